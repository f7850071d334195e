/*
 * Feeds category cells to a grid, each showing the icon loaded from the item's icon URL above the
 * category name. The list passed in is stored, not copied, so the grid's count and cells follow
 * whatever that list holds when the grid next asks. Each new cell keeps a holder with its two
 * views in its tag, so a recycled cell skips the view lookups.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.bean.CategoriesBean;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 首页/商家页的分类宫格：图标在上，分类名在下
 */
public class MainGridAdapter extends BaseAdapter {
    private List<CategoriesBean.DataBean> mListData;
    private Context context;

    /**
     * data must not be null, because getCount calls size() on it.
     */
    public MainGridAdapter(List<CategoriesBean.DataBean> data, Context context) {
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
        // The position serves as the id, so an id names a slot, not a category.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyViewHolder myViewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.main_grid_item, null);
            myViewHolder = new MyViewHolder();
            myViewHolder.img = (SimpleDraweeView) view.findViewById(R.id.main_grid_item_img);
            myViewHolder.tvName = (TextView) view.findViewById(R.id.main_grid_item_tv_name);
            view.setTag(myViewHolder);
        } else {
            myViewHolder = (MyViewHolder) view.getTag();
        }
        myViewHolder.img.setImageURI(Uri.parse(mListData.get(i).getIconUrl()));
        myViewHolder.tvName.setText(mListData.get(i).getCategoryName());
        return view;
    }

    private class MyViewHolder {
        SimpleDraweeView img;
        TextView tvName;
    }
}
