/*
 * Shows a static notice screen with a fixed title; its back arrow returns to the previous screen,
 * and nothing is loaded.
 */
package com.jalrevex.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevex.R;

public class FindShopNullActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private TextView mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_shop_null);
        initView();
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.bar_title);
        mTitle.setText("台卡未激活");

        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow has this listener, so its id is the only case handled.
        switch (v.getId()){
            case R.id.bar_img_back:
                onBackPressed();
                break;
        }
    }
}
