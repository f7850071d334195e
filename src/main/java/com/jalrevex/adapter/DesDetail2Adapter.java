/*
 * Lists records in which an amount is deducted and a fee is charged. Each row shows the amount as
 * a negative figure, the handling fee, a colored status label and a time that depends on the
 * status. Rows are recycled through a holder stored in the view tag.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.bean.DepositListBean;

import java.util.List;

public class DesDetail2Adapter extends BaseAdapter {
    private Context context;
    private List<DepositListBean.DataBean> mListData;

    public DesDetail2Adapter(Context context, List<DepositListBean.DataBean> data) {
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
            myViewHolder = new MyViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.desposit_detail2_list_item, null);
            myViewHolder.tvCount = (TextView) view.findViewById(R.id.detail2_list_tv_count);
            myViewHolder.tvStatus = (TextView) view.findViewById(R.id.detail2_list_tv_status);
            myViewHolder.tvTime = (TextView) view.findViewById(R.id.detail2_list_tv_time);
            myViewHolder.tvShouxu = (TextView) view.findViewById(R.id.detail2_list_tv_shouxufei);
            view.setTag(myViewHolder);
        } else {
            myViewHolder = (MyViewHolder) view.getTag();
        }
        // The amount is shown with a leading minus, so 50.0 becomes -50.0.
        myViewHolder.tvCount.setText("-" + mListData.get(i).getAmount());
        // The label 手续费 means handling fee and is followed by the fee value.
        myViewHolder.tvShouxu.setText("手续费:" + mListData.get(i).getPoundage());
        // Status picks the color, label and time: -1 is failed in grey with the request time, 0 is
        // processing with the request time, and 1 is completed with the completion time. Any other
        // value sets neither the status nor the time.
        switch (mListData.get(i).getStatus()) {
            case -1:
                myViewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.text_color_grey));
                myViewHolder.tvStatus.setText("失败");
                myViewHolder.tvTime.setText(mListData.get(i).getRequestTime());
                break;
            case 0:
                myViewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.mine_bar_bg));
                myViewHolder.tvStatus.setText("处理中");
                myViewHolder.tvTime.setText(mListData.get(i).getRequestTime());
                break;
            case 1:
                myViewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.text_order_complete));
                myViewHolder.tvStatus.setText("已完成");
                myViewHolder.tvTime.setText(mListData.get(i).getCompleteTime());
                break;
        }
        return view;
    }

    private class MyViewHolder {
        TextView tvCount;
        TextView tvStatus;
        TextView tvTime;
        TextView tvShouxu;
    }
}
