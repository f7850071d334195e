package com.jalrevex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.R;

import java.util.List;

/*
这个类是中部显示商铺数量的adapter
 */
public class MenuMiddleWithCountAdapter extends BaseAdapter {

    private List<String> categoryList;//数据源
    private List<Integer> areaNumList;
    private Context context;

    /**
     * Both lists are held by reference, so changes made by the caller show up after
     * notifyDataSetChanged; the row count follows categoryList alone.
     */
    public MenuMiddleWithCountAdapter(List<String> categoryList,  List<Integer> areaNumList,Context context){
        this.categoryList=categoryList;
        this.areaNumList=areaNumList;
        this.context=context;
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public Object getItem(int position) {
        return categoryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;
        if (convertView==null){
            // Inflated with a null parent, so layout params from the root of the row layout are
            // not applied.
            convertView= LayoutInflater.from(context).inflate(R.layout.menu_witn_count_grey,null);
            holder=new MyViewHolder();
            holder.tvCategroy=(TextView)convertView.findViewById(R.id.menu_with_count_white_tv_area);
            holder.tvNumber=(TextView)convertView.findViewById(R.id.menu_with_count_white_tv_count);
            convertView.setTag(holder);
        }else{
            holder=(MyViewHolder)convertView.getTag();
        }
        holder.tvCategroy.setText(categoryList.get(position));
        // The count is shown only when both lists have the same size; otherwise the count view
        // keeps whatever text it had, which on a recycled row is the previous item's count.
        if(categoryList.size()==areaNumList.size()){
            holder.tvNumber.setText(""+String.valueOf(areaNumList.get(position)));
        }
        return convertView;
    }

    private class MyViewHolder{
        TextView tvCategroy;
        TextView tvNumber;
    }
}
