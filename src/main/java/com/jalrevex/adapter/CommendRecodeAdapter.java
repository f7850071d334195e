/*
 * Shows a list of referred users, each row with a display name, registration time, phone number
 * and avatar. Rows come from a list of CommendListBean entries and are recycled through a holder
 * stored in the view tag.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.bean.CommendListBean;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class CommendRecodeAdapter extends BaseAdapter {
    private List<CommendListBean.DataBean> mListData;
    private Context context;

    public CommendRecodeAdapter(List<CommendListBean.DataBean> mListData, Context context) {
        this.mListData = mListData;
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
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.commend_recode_list_item, null);
            myViewHolder = new MyViewHolder();
            myViewHolder.tvName = (TextView) view.findViewById(R.id.commend_recode_list_tv_name);
            myViewHolder.tvTime = (TextView) view.findViewById(R.id.commend_recode_list_tv_time);
            myViewHolder.tvPhone = (TextView) view.findViewById(R.id.commend_recode_list_tv_phone);
            myViewHolder.imgHeader = (SimpleDraweeView) view.findViewById(R.id.commend_recode_list_img_header);
            view.setTag(myViewHolder);
        } else {
            myViewHolder = (MyViewHolder) view.getTag();
        }
        // TextUtils.isEmpty treats null and "" alike, so the nickname is used whenever the real
        // name is missing; for example, a user with no real name and the nickname Tom shows Tom.
        if (TextUtils.isEmpty(mListData.get(i).getRealname())) {
            myViewHolder.tvName.setText(mListData.get(i).getNickname());
        } else {
            myViewHolder.tvName.setText(mListData.get(i).getRealname());
        }
        // Registration time and phone are shown exactly as received, with no formatting.
        myViewHolder.tvTime.setText(mListData.get(i).getRegisterTime());
        myViewHolder.tvPhone.setText(mListData.get(i).getPhone());
        // The avatar URL string is parsed to a Uri and loaded by the Fresco SimpleDraweeView.
        myViewHolder.imgHeader.setImageURI(Uri.parse(mListData.get(i).getHeadImgUrl()));
        return view;
    }

    private class MyViewHolder {
        TextView tvName;
        TextView tvTime;
        TextView tvPhone;
        SimpleDraweeView imgHeader;
    }
}
