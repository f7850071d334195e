/*
 * Lists balance changes as a vertical timeline, each row showing the kind of change, when it
 * happened and the amount changed. The last row gets a different line background from the rest.
 * Rows are recycled through a holder stored in the view tag.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.bean.DepositDetailBean;

import java.util.List;

public class DesDetailAdapter extends BaseAdapter {
    private Context context;
    private List<DepositDetailBean.DataBean> mListData;
    private int size;

    public DesDetailAdapter(Context context, List<DepositDetailBean.DataBean> data) {
        this.context = context;
        this.mListData = data;
        size = mListData.size();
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
        // Inflates a row and caches its holder on first use; later calls take the holder from the
        // recycled view's tag.
        ViewHolder myViewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.desposit_detail_list_item, null);
            myViewHolder = new ViewHolder();
            myViewHolder.mWay = (TextView) view.findViewById(R.id.detail_list_item_tv_type);
            myViewHolder.mTime = (TextView) view.findViewById(R.id.detail_list_item_tv_time);
            myViewHolder.mchange = (TextView) view.findViewById(R.id.detail_list_item_tv_count);
            view.setTag(myViewHolder);
        } else {
            myViewHolder = (ViewHolder) view.getTag();
        }
        // The background is set on every bind, because rows are recycled: the last row uses
        // circularline02 and every other row uses circularline01.
        if (i == mListData.size() - 1) {
            myViewHolder.mWay.setBackgroundResource(R.mipmap.circularline02);
        } else {
            myViewHolder.mWay.setBackgroundResource(R.mipmap.circularline01);
        }

        // The offset type picks the label: 1 reward, 2 refund, -1 payment, -2 withdrawal and -3
        // handling fee; any other value sets no text.
        if (mListData.get(i).getOffsetType() == 1) {
            myViewHolder.mWay.setText("奖励");
        } else if (mListData.get(i).getOffsetType() == 2) {
            myViewHolder.mWay.setText("退款");
        } else if (mListData.get(i).getOffsetType() == -1) {
            myViewHolder.mWay.setText("支付");
        } else if (mListData.get(i).getOffsetType() == -2) {
            myViewHolder.mWay.setText("提现");
        }else if (mListData.get(i).getOffsetType() == -3) {
            myViewHolder.mWay.setText("手续费");
        }
        // Concatenating with "" turns the time and the amount into text, so a numeric value is
        // never passed to setText(int) and read as a string resource id.
        myViewHolder.mTime.setText("" + mListData.get(i).getHappenTime());
        myViewHolder.mchange.setText("" + mListData.get(i).getOffsetAmount());
        return view;
    }

    private class ViewHolder {
        TextView mWay;
        TextView mTime;
        TextView mchange;
        TextView mRest;
    }
}
