/*
 * Turns a list of area names and a list of counts, matched by index, into list rows showing each
 * name with its count. Rows are recycled by keeping a view holder in each row view's tag.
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

/*
这个类是中部显示商铺数量的adapter
 */
public class MenuMiddleWithCountAdapter extends BaseAdapter {

    private List<String> areaList;//数据源
    /**
     * Counts for the areas, where index i belongs to areaList entry i.
     */
    private List<Integer> areaNumList;
    private Context context;

    /**
     * Both lists are held by reference, so changes made by the caller show up after
     * notifyDataSetChanged; the row count follows areaList alone.
     */
    public MenuMiddleWithCountAdapter(List<String> areaList,  List<Integer> areaNumList,Context context){
        this.areaList=areaList;
        this.areaNumList=areaNumList;
        this.context=context;
    }

    @Override
    public int getCount() {
        return areaList.size();
    }

    @Override
    public Object getItem(int position) {
        return areaList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;
        if (convertView==null){
            // With a null parent the root layout params in the XML are not applied, so the
            // ListView gives the row its default size.
            convertView= LayoutInflater.from(context).inflate(R.layout.menu_witn_count_grey,null);
            holder=new MyViewHolder();
            holder.tvArea=(TextView)convertView.findViewById(R.id.menu_with_count_white_tv_area);
            holder.tvNumber=(TextView)convertView.findViewById(R.id.menu_with_count_white_tv_count);
            convertView.setTag(holder);
        }else{
            holder=(MyViewHolder)convertView.getTag();
        }
        holder.tvArea.setText(areaList.get(position));
        // Counts are written only when both lists are the same length. With 5 names and 4 counts,
        // no count is set, and a recycled row keeps whatever count text it showed before.
        if(areaList.size()==areaNumList.size()){
            holder.tvNumber.setText(String.valueOf(areaNumList.get(position)));
        }
        return convertView;
    }

    private class MyViewHolder{
        TextView tvArea;
        TextView tvNumber;
    }
}
