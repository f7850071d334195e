/*
 * Fixed rules page on the shared text-page layout: initView sets the bar title and the static body
 * text and wires the back icon to onBackPressed. onResume and onPause report the page session to
 * MobclickAgent in matching pairs.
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
 * 活动规则（排行榜的规则图标）。
 */
public class RewardRulesActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mImgBack;
    private TextView mTvTitle;
    private TextView mTvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        // Must follow setContentView, otherwise the findViewById calls in initView find nothing.
        initView();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("活动规则");
        mTvContent = (TextView) findViewById(R.id.text_page_tv_content);
        mTvContent.setText("1. 排队打榜：列出最新获得返利的订单。\n\n2. 幸运抽奖：列出返利金额最大的订单。\n\n3. 在商家付款即可参与，返利规则见订单中的加速说明。");
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is registered with this listener.
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call so the page's visible time is measured.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
