/*
 * Static agreement page on the shared text-page layout: initView fills the title and the fixed
 * body, and the back icon calls onBackPressed. onResume and onPause pair MobclickAgent session
 * calls.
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
 * 服务协议（订单确认页的协议链接）。
 */
public class ServiceAgreementActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mImgBack;
    private TextView mTvTitle;
    private TextView mTvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        // initView has to come after setContentView so the bar and content views exist.
        initView();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        // OrderSureActivity 传入 "xieyi"=2，目前只有这一份协议
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("服务协议");
        mTvContent = (TextView) findViewById(R.id.text_page_tv_content);
        mTvContent.setText("1. 您通过本应用向商家付款，款项经平台支付给商家，订单金额以您确认的金额为准。\n\n2. 付款成功后，平台按订单金额给予返利，返利进度与到账规则见“加速说明”。\n\n3. 商品和服务由商家提供，如有问题可在订单中投诉，平台将协助处理。\n\n4. 请确认付款对象和金额无误后再付款。");
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is registered here.
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onResume() {
        // Paired with onPause so the page's visible time is measured.
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
