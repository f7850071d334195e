/*
 * Feeds a category menu in which each row shows a category name and, from the second row on, a
 * count. The count list is offset by one against the category list, because row 0 has no count.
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

public class MenuLeftWithCountAdapter extends BaseAdapter {
    private List<String> categoryList;
    /**
     * Counts for rows 1 onward: entry k belongs to category k + 1.
     */
    private List<Integer> categoryNumList;
    private Context context;

    public MenuLeftWithCountAdapter(List<String> categoryList, List<Integer> categoryNumList, Context context) {
        this.categoryList = categoryList;
        this.categoryNumList = categoryNumList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public Object getItem(int i) {
        return categoryList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyViewHolder myViewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.menu_with_count_white, null);
            myViewHolder = new MyViewHolder();
            myViewHolder.tvCategroy = (TextView) view.findViewById(R.id.menu_with_count_white_tv_categroy);
            myViewHolder.tvNumber = (TextView) view.findViewById(R.id.menu_with_count_white_tv_count);
            view.setTag(myViewHolder);
        } else {
            myViewHolder = (MyViewHolder) view.getTag();
        }
        myViewHolder.tvCategroy.setText(categoryList.get(i));
        // Row 0 shows an empty count, and row i reads categoryNumList at i - 1, so row 3 shows the
        // third count; categoryNumList therefore needs at least getCount() - 1 entries.
        if (i == 0) {
            myViewHolder.tvNumber.setText("");
        } else {
            myViewHolder.tvNumber.setText(String.valueOf(categoryNumList.get(i - 1)));
        }
        return view;
    }

    private class MyViewHolder {
        TextView tvCategroy;
        TextView tvNumber;
    }
}
