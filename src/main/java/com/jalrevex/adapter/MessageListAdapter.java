/*
 * Renders message entries as rows with title, creation time and content, read from the MessageBean
 * item at each position. A row is inflated only when none is offered for reuse, and its holder
 * goes into the tag, so the three views are found once per row. The stored list is the caller's
 * own, so edits to it show once the list view asks again.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.bean.MessageBean;

import java.util.List;

/**
 * 消息列表：标题、时间、内容
 */
public class MessageListAdapter extends BaseAdapter {
    private Context context;
    private List<MessageBean.DataBean> mListData;

    /**
     * Takes the context first and the data second, the reverse of the other adapters here.
     */
    public MessageListAdapter(Context context, List<MessageBean.DataBean> data) {
        this.context = context;
        this.mListData = data;
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int i) {
        return mListData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyViewHolder myViewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.message_list_item, null);
            myViewHolder = new MyViewHolder();
            myViewHolder.tvTitle = (TextView) view.findViewById(R.id.message_list_item_tv_title);
            myViewHolder.tvTime = (TextView) view.findViewById(R.id.message_list_item_tv_time);
            myViewHolder.tvContent = (TextView) view.findViewById(R.id.message_list_item_tv_content);
            view.setTag(myViewHolder);
        } else {
            myViewHolder = (MyViewHolder) view.getTag();
        }
        // All three fields are written on every call, so a reused row keeps nothing from its
        // previous message.
        myViewHolder.tvTitle.setText(mListData.get(i).getTitle());
        myViewHolder.tvTime.setText(mListData.get(i).getCreateTime());
        myViewHolder.tvContent.setText(mListData.get(i).getContent());
        return view;
    }

    private class MyViewHolder {
        TextView tvTitle;
        TextView tvTime;
        TextView tvContent;
    }
}
