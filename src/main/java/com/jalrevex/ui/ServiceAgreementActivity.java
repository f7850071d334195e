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
public class ServiceAgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        // OrderSureActivity 传入 "xieyi"=2，目前只有这一份协议
        ((TextView) findViewById(R.id.bar_title)).setText("服务协议");
        ((TextView) findViewById(R.id.text_page_tv_content)).setText("1. 您通过本应用向商家付款，款项经平台支付给商家，订单金额以您确认的金额为准。\n\n2. 付款成功后，平台按订单金额给予返利，返利进度与到账规则见“加速说明”。\n\n3. 商品和服务由商家提供，如有问题可在订单中投诉，平台将协助处理。\n\n4. 请确认付款对象和金额无误后再付款。");
        ImageView imgBack = (ImageView) findViewById(R.id.bar_img_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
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
