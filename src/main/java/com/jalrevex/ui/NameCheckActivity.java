/*
 * Collects a real name and an ID number, checks them locally and submits them in a signed request.
 * Validation stops at the first failing field with a toast: the name must be non-empty after
 * trimming, and the ID number must be exactly 18 characters long. On success the screen closes. An
 * expired login clears the saved user and opens login, and other status codes show the server's
 * message.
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
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证：提交真实姓名和身份证号，结果在 NameCheckMsgActivity 查看
 */
public class NameCheckActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private TextView mTitle;
    private EditText mEdtName, mEdtIdCard;
    private Button mBtnSure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_check);
        initView();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.bar_title);
        mTitle.setText("实名认证");
        mEdtName = (EditText) findViewById(R.id.name_check_edt_name);
        mEdtIdCard = (EditText) findViewById(R.id.name_check_edt_idno);
        mBtnSure = (Button) findViewById(R.id.name_check_btn_sure);
        mBtnSure.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow and the submit button are wired to this listener; other ids fall
        // through.
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.name_check_btn_sure:
                submitCert();
                break;
        }
    }

    //提交认证信息
    private void submitCert() {
        // Both values are trimmed before checking and sending, so surrounding spaces neither count
        // toward the 18 characters nor reach the server.
        String realName = mEdtName.getText().toString().trim();
        String idNo = mEdtIdCard.getText().toString().trim();
        if (TextUtils.isEmpty(realName)) {
            Toast.makeText(this, "真实姓名不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the length is checked, so any 18 characters pass, while 17 or 19 are rejected.
        if (idNo.length() != 18) {
            Toast.makeText(this, "请输入18位身份证号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Validation runs before the network check, so bad input gets its own message even when
        // offline.
        if (NetWorkUtils.isNetworkConnected(this)) {
            // Computed once, so the signed timestamp and the sent timestamp are identical.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            // The signed map carries the same realName and idNo values that are sent as parameters
            // below.
            map.put("realName", realName);
            map.put("idNo", idNo);
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.service.example/v2/submit-cert")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("realName", realName)
                    .addParams("idNo", idNo)
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        // Transport failures produce no message and leave the screen open.
                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            // An empty body is ignored, and the user stays on the form.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        Toast.makeText(NameCheckActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else if (returnCode == 403) {
                                        Toast.makeText(NameCheckActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        // Clears the saved user before opening login and closing
                                        // the form, so the entered values are discarded.
                                        ClearUserMsg.clearUserId(NameCheckActivity.this);
                                        startActivity(new Intent(NameCheckActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(NameCheckActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // Malformed JSON or a missing key is only logged, and the form
                                    // stays open.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports session resume and pause to the analytics agent in step with the activity
        // lifecycle.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
