/*
 * First registration step: the user enters a phone number, which is checked only for being
 * non-empty and exactly 11 characters after trimming. The number is then passed as the "phone"
 * extra to SetPassActivity, started for a result. When that screen returns RESULT_OK under
 * setPassRequestCode, this screen finishes too, so both close together.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 注册第一步：输入手机号，验证码和密码在 SetPassActivity 里完成
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private TextView mTitle;
    private EditText mEdtPhone;
    private Button mBtnNext;
    /**
     * Request code matched in onActivityResult; any other code or a cancelled result keeps this
     * screen open.
     */
    private int setPassRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.bar_title);
        mTitle.setText("注册账号");
        mEdtPhone = (EditText) findViewById(R.id.register_one_edt_phone);
        mBtnNext = (Button) findViewById(R.id.register_one_btn_next);
        mBtnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.register_one_btn_next:
                // Trimmed so leading or trailing spaces don't count toward the length; the
                // characters themselves are not checked to be digits.
                String phone = mEdtPhone.getText().toString().trim();
                // Example: "138 0000 0000" keeps its inner spaces after trim, so its length is 13
                // and it is rejected with the toast.
                if (!TextUtils.isEmpty(phone) && phone.length() == 11) {
                    // 验证码由下一步发送
                    startActivityForResult(new Intent(this, SetPassActivity.class).putExtra("phone", phone), setPassRequestCode);
                } else {
                    Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 注册成功后一起关闭
        if (requestCode == setPassRequestCode && resultCode == RESULT_OK) {
            finish();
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
