/*
 * Binds a list of speed-detail records to rows of a list view, one row per record in the order
 * given. getView reuses inflated rows through a ViewHolder stored in the view tag, then fills the
 * label, time, amount and detail text according to each record's speedType. The last row gets a
 * different background image from the others.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.bean.SpeedDetailBean;

import java.util.List;

public class SpeedDetailAdapter extends BaseAdapter {

    private Context context;
    private List<SpeedDetailBean.DataBean> mListData;
    private int size;
    public SpeedDetailAdapter(Context context, List<SpeedDetailBean.DataBean> list) {
        this.context = context;
        mListData = list;
        size=mListData.size();
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder myViewHolder=null;
        // The five TextView lookups run only when a row is first inflated; recycled rows fetch
        // them back from the tag set below.
        if (convertView==null){
            convertView=LayoutInflater.from(context).inflate(R.layout.speed_detail_item,null);
            myViewHolder=new ViewHolder();
            myViewHolder.mWay= (TextView) convertView.findViewById(R.id.speed_detail_tv_way);
            myViewHolder.mTime= (TextView) convertView.findViewById(R.id.speed_detail_tv_time);
            myViewHolder.mType= (TextView) convertView.findViewById(R.id.speed_detail_tv_type);
            myViewHolder.mTelOrMoney= (TextView) convertView.findViewById(R.id.speed_detail_tv_count_or_number);
            myViewHolder.mchange= (TextView) convertView.findViewById(R.id.speed_detail_tv_add);
            convertView.setTag(myViewHolder);
        }else{
            myViewHolder= (ViewHolder) convertView.getTag();
        }
        // Compares with the list size so that, with 3 records, only position 2 gets circularline02
        // and positions 0 and 1 get circularline01.
        if (position==mListData.size()-1){
            myViewHolder.mWay.setBackgroundResource(R.mipmap.circularline02);
        }else{
            myViewHolder.mWay.setBackgroundResource(R.mipmap.circularline01);
        }
        // Type 1 shows a reward with the helped user's phone; type 2 shows a consumption with the
        // order amount.
        if (mListData.get(position).getSpeedType()==1){
            myViewHolder.mWay.setText("奖励");
            myViewHolder.mType.setText("注册用户:");
            myViewHolder.mTelOrMoney.setText(mListData.get(position).getHelpUserPhone());
        }else if (mListData.get(position).getSpeedType()==2){
            myViewHolder.mWay.setText("消费");
            myViewHolder.mTelOrMoney.setText(""+mListData.get(position).getHelpOrderAmount());
            myViewHolder.mType.setText("消费金额:");
        }
        myViewHolder.mTime.setText(mListData.get(position).getSpeedTime());
        // String concatenation of a double prints a decimal part, so a speedAmount of 1 appears as
        // "1.0".
        myViewHolder.mchange.setText(""+mListData.get(position).getSpeedAmount());
        return convertView;
    }

    private class ViewHolder {
        TextView mWay, mTime,mType,mTelOrMoney,mchange;
    }
}
