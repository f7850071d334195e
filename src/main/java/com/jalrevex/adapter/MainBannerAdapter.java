/*
 * Supplies banner pager pages, each an ImageView whose picture Picasso loads from the banner
 * entry's image URL.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrevex.bean.BannerBean;
import com.jude.rollviewpager.adapter.StaticPagerAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MainBannerAdapter extends StaticPagerAdapter {
    private List<BannerBean.DataBean> mBannerData;
    private Context context;

    public MainBannerAdapter(List<BannerBean.DataBean> data, Context context) {
        this.mBannerData = data;
        this.context = context;
    }

    @Override
    public View getView(ViewGroup container, int position) {
        // Creates a new ImageView for each page; Picasso fills it asynchronously, and CENTER_CROP
        // with MATCH_PARENT makes the image cover the whole page.
        ImageView viewImg = new ImageView(context);
        Picasso.with(context).load(mBannerData.get(position).getImgUrl()).into(viewImg);
        viewImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        viewImg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return viewImg;
    }

    @Override
    public int getCount() {
        return mBannerData.size();
    }
}
