/*
 * Supplies the pages of the guide pager, one full image per page. Only the last page shows a next
 * button; tapping it opens MainActivity, stores the version name through SaveUserMsg and closes
 * the guide activity.
 */
package com.jalrevex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrevex.R;
import com.jalrevex.ui.MainActivity;
import com.jalrevex.utils.SaveUserMsg;
import com.jude.rollviewpager.adapter.StaticPagerAdapter;

import java.util.List;

public class GuideBannerAdapter extends StaticPagerAdapter {
    private List<Bitmap> pics;
    private Context context;
    private Activity guideActivity;

    public GuideBannerAdapter(List<Bitmap> pics, Context context, Activity activity) {
        this.pics = pics;
        this.context = context;
        guideActivity=activity;
    }

    @Override
    public View getView(ViewGroup container, int position) {
        // Each call inflates a new page layout and binds the picture at this position.
        View view = LayoutInflater.from(context).inflate(R.layout.guide_layout, null);
        ImageView imgMain= (ImageView) view.findViewById(R.id.guide_item_img_main);
        ImageView imgNext = (ImageView) view.findViewById(R.id.guide_item_img_next);
        // Visibility is set both ways for every page; with three pictures, for example, only
        // position 2 shows the next button.
        if(position==pics.size()-1){
            imgNext.setVisibility(View.VISIBLE);
        }else{
            imgNext.setVisibility(View.GONE);
        }
        imgMain.setImageBitmap(pics.get(position));
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity is started before the guide finishes, so the user lands on the main
                // screen rather than leaving the app.
                context.startActivity(new Intent(context, MainActivity.class));
                SaveUserMsg.saveVersionName(context);
                guideActivity.finish();
            }
        });
        return view;
    }


    @Override
    public int getCount() {
        return pics.size();
    }
}
