/*
 * Shows keyword strings in a RecyclerView and turns a tap on one into a search: the word is saved
 * through SaveUserMsg, then SearchResultActivity is started with it in the "keywords" extra. The
 * context both inflates rows and starts the activity, so it needs to be one that can start
 * activities, such as an Activity.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.ui.SearchResultActivity;
import com.jalrevex.utils.SaveUserMsg;

import java.util.List;

/**
 * 搜索页的最近搜索/热门搜索关键词，点击即按该词搜索
 */
public class SimpleRecycleAdapter extends RecyclerView.Adapter<SimpleRecycleAdapter.MyViewHolder> {
    private List<String> mListData;
    private Context context;

    public SimpleRecycleAdapter(List<String> data, Context context) {
        this.mListData = data;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout params but not attached;
        // RecyclerView attaches it itself.
        MyViewHolder holder = new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.simple_recycle_item, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final String keyWords = mListData.get(position);
        holder.tvWords.setText(keyWords);
        // A new listener is set on each bind, replacing the one a recycled holder had for its
        // earlier position; keyWords is final so the listener can capture it.
        holder.tvWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //与搜索按钮相同：保存关键词并跳转搜索结果
                SaveUserMsg.saveKeyWords(context, keyWords);
                context.startActivity(new Intent(context, SearchResultActivity.class).putExtra("keywords", keyWords));
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvWords;

        public MyViewHolder(View itemView) {
            super(itemView);
            tvWords = (TextView) itemView.findViewById(R.id.simple_recycle_item_tv);
        }
    }
}
