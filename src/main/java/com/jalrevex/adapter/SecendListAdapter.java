/*
 * Binds a list of shop records to rows with name, district, distance, keywords or address, a star
 * rating with its score, and a logo image. Inflated rows are reused through a holder kept in the
 * view tag, and every field is rewritten on each bind so a recycled row shows only the current
 * shop.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.bean.BusinessListBean;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * 下拉刷新adapter
 */

public class SecendListAdapter extends BaseAdapter {

    private List<BusinessListBean.DataBean> mListData;
    private Context context;

    public SecendListAdapter(List<BusinessListBean.DataBean> mListData, Context context) {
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
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A single layout is used, so a recycled convertView's tag is always this holder type.
        myViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.main_list_item_pulltorefresh, null);
            holder = new myViewHolder();
            holder.img = (SimpleDraweeView) convertView.findViewById(R.id.main_list_item_img);
            holder.tvName = (TextView) convertView.findViewById(R.id.main_list_item_tv_shop_name);
            holder.tvArea = (TextView) convertView.findViewById(R.id.main_list_item_tv_area);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.main_list_item_tv_distance);
            holder.tvKeyWords = (TextView) convertView.findViewById(R.id.main_list_item_tv_keywords);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.main_list_item_ratingbar);
            holder.mScore = (TextView) convertView.findViewById(R.id.main_list_item_tv_score);
            convertView.setTag(holder);
        } else {
            holder = (myViewHolder) convertView.getTag();
        }


        holder.tvArea.setText(mListData.get(i).getDistrictName());
        holder.tvName.setText(mListData.get(i).getShopName());

        int distance = mListData.get(i).getDistance();
        // Distances of 1000 or more are shown in whole kilometres using integer division, so 1999
        // shows 1公里 and 2500 shows 2公里; smaller values are shown in metres, so 850 gives 距您850米.
        if (distance >= 1000) {
            holder.tvDistance.setText("距您" + (distance / 1000) + "公里");
        } else {
            holder.tvDistance.setText("距您" + distance + "米");
        }

        // TextUtils.isEmpty treats null the same as an empty string, so either one shows the
        // address in place of the keywords.
        if (TextUtils.isEmpty(mListData.get(i).getWords())) {
            holder.tvKeyWords.setText(mListData.get(i).getAddress());
        } else {
            holder.tvKeyWords.setText(mListData.get(i).getWords());
        }

        double score = mListData.get(i).getScore();
        // The double score is narrowed to float for the rating bar, which shows the same value as
        // stars.
        holder.ratingBar.setRating((float) score);
        // A score of exactly 0 leaves the text blank while the rating bar still shows zero stars.
        // Other values print the double as it is, so 4 appears as 4.0分 and 4.5 as 4.5分.
        if (score == 0) {
            holder.mScore.setText("");
        } else {
            holder.mScore.setText(score + "分");
        }
        // The logo is given to the SimpleDraweeView as a parsed Uri, and the view loads the image
        // itself.
        holder.img.setImageURI(Uri.parse(mListData.get(i).getLogoUrl()));
        return convertView;
    }

    private class myViewHolder {
        TextView tvName;            //商家名称
        TextView tvArea;          //地区
        TextView tvDistance;      //距离
        TextView tvKeyWords;      //关键字，为空时显示地址
        RatingBar ratingBar;        //星级
        TextView mScore;              //评分
        SimpleDraweeView img;       //图片
    }
}
