package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevex.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 扫描结果：显示扫到的文字，是网址时可以打开。
 */
public class ScanResultActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mTvTitle;
    private ImageView mImgBack;
    private TextView mTvContent;
    private Button mBtnOpen;
    private String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);
        initView();
    }

    private void initView() {
        result = getIntent().getStringExtra("scanresult");
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("扫描结果");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTvContent = (TextView) findViewById(R.id.scan_result_tv_content);
        mTvContent.setText(result);
        mBtnOpen = (Button) findViewById(R.id.scan_result_btn_open);
        mBtnOpen.setOnClickListener(this);
        if (result.startsWith("http://") || result.startsWith("https://")) {
            mBtnOpen.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.scan_result_btn_open:
                startActivity(new Intent(this, BannerUrlShowActivity.class).putExtra("bannerUrl", result));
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
