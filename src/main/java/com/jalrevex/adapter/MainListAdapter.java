/*
 * Binds shops to a RecyclerView; each card shows a logo, shop name, district, distance, a
 * keywords-or-address line and a star rating. Each holder looks up its views once in its
 * constructor. onBindViewHolder only sets values, so recycled cards never search the view tree
 * again.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.bean.BusinessListBean;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class MainListAdapter extends RecyclerView.Adapter<MainListAdapter.myViewHolder> {
    private List<BusinessListBean.DataBean> mListData;
    private Context context;

    public MainListAdapter(List<BusinessListBean.DataBean> data, Context context) {
        this.mListData = data;
        this.context = context;
    }

    @Override
    public myViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent and attachToRoot set to false, so the layout params from the
        // item XML apply while RecyclerView attaches the view itself.
        myViewHolder holder = new myViewHolder(LayoutInflater.from(context).inflate(R.layout.main_list_item, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(myViewHolder holder, int position) {
        // A position outside the list leaves the card unbound instead of throwing.
        if (position < mListData.size()) {
            holder.tvName.setText(mListData.get(position).getShopName());
            holder.tvArea.setText(mListData.get(position).getDistrictName());
            int distance = mListData.get(position).getDistance();
            // Distances of 1000 or more use integer division and show whole kilometres, so 2500
            // gives 2km and 1999 gives 1km; smaller values show metres, such as 850m.
            if (distance >= 1000) {
                holder.tvDistance.setText((distance / 1000) + "km");
            } else {
                holder.tvDistance.setText(distance + "m");
            }
            // Falls back to the address when the keywords are null or empty.
            if (TextUtils.isEmpty(mListData.get(position).getWords())) {
                holder.tvKeyWords.setText(mListData.get(position).getAddress());
            } else {
                holder.tvKeyWords.setText(mListData.get(position).getWords());
            }
            double score = mListData.get(position).getScore();
            holder.ratingBar.setRating((float) score);
            // The score text is always cleared; the score appears only through the rating bar,
            // cast from double to float.
            holder.mScore.setText("");
            holder.img.setImageURI(Uri.parse(mListData.get(position).getLogoUrl()));
        }
    }

    @Override
    public int getItemCount() {
        return mListData.size();
    }

    class myViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView img;
        TextView tvName, tvArea, tvDistance, tvKeyWords;
        RatingBar ratingBar;
        TextView mScore;


        public myViewHolder(View itemView) {
            super(itemView);
            img = (SimpleDraweeView) itemView.findViewById(R.id.main_list_item_img);
            tvName = (TextView) itemView.findViewById(R.id.main_list_item_tv_shop_name);
            tvArea = (TextView) itemView.findViewById(R.id.main_list_item_tv_area);
            tvDistance = (TextView) itemView.findViewById(R.id.main_list_item_tv_distance);
            tvKeyWords = (TextView) itemView.findViewById(R.id.main_list_item_tv_keywords);
            ratingBar = (RatingBar) itemView.findViewById(R.id.main_list_item_ratingbar);
            mScore = (TextView) itemView.findViewById(R.id.main_list_item_tv_score);
        }
    }
}
