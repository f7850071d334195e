/*
 * Supplies the roll pager with one full-size, center-cropped ImageView per picture URL, fetching
 * each image through Picasso; the page count is simply the size of the list passed in.
 */
package com.jalrevex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jude.rollviewpager.adapter.StaticPagerAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ShopDetailBannerAdapter extends StaticPagerAdapter {



    private List<String> pics;
    private Context context;

    public ShopDetailBannerAdapter(List<String> pics, Context context) {
        this.pics = pics;
        this.context = context;


    }


    @Override
    public View getView(ViewGroup container, int position) {

        ImageView viewImg = new ImageView(context);

        // A null entry skips the load, leaving that page as a blank ImageView that still occupies
        // its slot, since getCount counts null entries too.
        if (pics.size() != 0) {
            if (pics.get(position) != null) {
                Picasso.with(context).load(pics.get(position)).into(viewImg);
            }
        }
        viewImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        viewImg.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return viewImg;

    }

    @Override
    public int getCount() {
        return pics.size();
    }
}
