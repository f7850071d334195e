/*
 * Lists plain strings in the row layout shared with menus that show a count, filling only the name
 * and leaving the count empty. Rows are recycled through a holder stored in each row's tag, so
 * each row looks up its two TextViews once.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.R;

import java.util.List;

/**
 * 筛选菜单（排序、区域）的纯文字列表，行布局与带数量的菜单相同，数量留空
 */
public class MenuLeftAdapter extends BaseAdapter {
    private List<String> mListData;
    private Context context;

    public MenuLeftAdapter(List<String> data, Context context) {
        this.mListData = data;
        this.context = context;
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
        // A new row is inflated only when the list has none to recycle; otherwise the holder saved
        // by setTag is read back.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.menu_with_count_white, null);
            myViewHolder = new MyViewHolder();
            myViewHolder.tvName = (TextView) view.findViewById(R.id.menu_with_count_white_tv_categroy);
            myViewHolder.tvNumber = (TextView) view.findViewById(R.id.menu_with_count_white_tv_count);
            view.setTag(myViewHolder);
        } else {
            myViewHolder = (MyViewHolder) view.getTag();
        }
        myViewHolder.tvName.setText(mListData.get(i));
        // The count is cleared on every bind, so the column stays blank whatever text the shared
        // layout or a reused row held.
        myViewHolder.tvNumber.setText("");
        return view;
    }

    private class MyViewHolder {
        TextView tvName;
        TextView tvNumber;
    }
}
