/*
 * Static help screen on the shared text-page layout: onCreate sets the layout and then calls
 * initView, which fills the bar title and the fixed body text and wires the back icon. onResume
 * and onPause report the page's visible period to MobclickAgent in matching pairs.
 */
package com.jalrevex.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevex.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 加速说明（订单列表的“加速”）。
 */
public class QuickExplainActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mImgBack;
    private TextView mTvTitle;
    private TextView mTvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run after setContentView, since findViewById finds none of these views
        // before the layout is set.
        setContentView(R.layout.activity_text_page);
        initView();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("加速说明");
        mTvContent = (TextView) findViewById(R.id.text_page_tv_content);
        mTvContent.setText("1. 在商家付款后，订单获得返利，返利按进度发放。\n\n2. 之后其他顾客在同一商家的每一笔付款，都会为之前的订单加速返利进度。\n\n3. 当进度达到100%时，返利转入您的余额，可以提现或用于付款。\n\n4. 加速记录可在订单的加速详情中查看。");
    }

    @Override
    public void onClick(View v) {
        // Only the back icon registers this listener, so any other id falls through with no
        // action.
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
