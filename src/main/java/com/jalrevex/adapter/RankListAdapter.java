/*
 * Shows ranking entries as rows with shop name, amount, a masked phone number and the order date,
 * reusing inflated rows through a holder stored in the view tag.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.bean.RankListBean;

import java.util.List;

public class RankListAdapter extends BaseAdapter {
    private Context context;
    private List<RankListBean.DataBean> mListData;

    public RankListAdapter(Context context, List<RankListBean.DataBean> listData) {
        this.context = context;
        this.mListData = listData;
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
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // There is a single row layout, so any recycled convertView comes from rank_item and its
        // tag is always this ViewHolder.
        ViewHolder myViewHolder;
        if (convertView == null) {
            myViewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.rank_item, null);
            myViewHolder.tvShop = (TextView) convertView.findViewById(R.id.rank_item_shop_name);
            myViewHolder.tvCount = (TextView) convertView.findViewById(R.id.rank_item_money);
            myViewHolder.tvUser = (TextView) convertView.findViewById(R.id.rank_item_user);
            myViewHolder.tvDate = (TextView) convertView.findViewById(R.id.rank_item_time);
            convertView.setTag(myViewHolder);
        } else {
            myViewHolder = (ViewHolder) convertView.getTag();
        }

        myViewHolder.tvShop.setText(mListData.get(i).getShopName());
        // The amount is shown with a ¥ prefix, exactly as the data bean returns it.
        myViewHolder.tvCount.setText("¥" + mListData.get(i).getAmount());

        String userPhone = mListData.get(i).getUserPhone();
        // Keeps the first 3 and the digits at index 7–10, e.g. 13812345678 becomes 138****5678. A
        // phone number that is missing or shorter than 11 characters shows nothing.
        String phoneTemp = userPhone != null && userPhone.length() >= 11
                ? userPhone.substring(0, 3) + "****" + userPhone.substring(7, 11) : "";
        myViewHolder.tvUser.setText(phoneTemp);

        String time = mListData.get(i).getOrderTime();
        // Keeps only the first ten characters of the order time. A null or empty time clears the
        // field, so a recycled row does not keep another entry's date.
        if (!TextUtils.equals(time, "") && time != null) {
            String newdate = time.substring(0, 10);
            myViewHolder.tvDate.setText(newdate);
        } else {
            myViewHolder.tvDate.setText("");
        }

        return convertView;
    }

    /**
     * Holds the four text views of rank_item; each is rewritten on every bind.
     */
    private class ViewHolder {
        TextView tvShop;
        TextView tvCount;
        TextView tvUser;
        TextView tvDate;
    }
}
