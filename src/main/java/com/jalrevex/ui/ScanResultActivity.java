/*
 * Shows text passed in by the launching screen: initView reads the "scanresult" string extra into
 * the content view and sets the title, and the back icon returns via onBackPressed. MobclickAgent
 * session calls bracket the visible period.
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
 * 扫描结果：显示扫到的文字。
 */
public class ScanResultActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mTvTitle;
    private ImageView mImgBack;
    private TextView mTvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);
        initView();
    }

    private void initView() {
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("扫描结果");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTvContent = (TextView) findViewById(R.id.scan_result_tv_content);
        // If the extra is absent, getStringExtra returns null and the TextView is left showing
        // nothing.
        mTvContent.setText(getIntent().getStringExtra("scanresult"));
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is registered here; other ids are ignored.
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
