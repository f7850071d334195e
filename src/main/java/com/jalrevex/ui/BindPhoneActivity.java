/*
 * Links a WeChat login to a phone number and then signs in with it. On creation it reads the
 * WeChat code from the launching intent and tries a WeChat login at once; a 200 reply saves the
 * returned token and opens MainActivity. Otherwise the user requests an SMS code with getCheckId
 * and types it in. The confirm button then runs checkId, whose success calls bindPhone, and a
 * successful bind calls loginByWeChat again. Each request builds a parameter map, signs it with
 * GetSign, and sends those values plus the signature as GET parameters.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.CountSecend;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMap;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.SaveUserMsg;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks; the only flow state it keeps is the WeChat code and whatever is typed
 * into the phone and code fields.
 */
public class BindPhoneActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private TextView mTitle, mBtnCheckId;
    private Button mBtnSure;
    private EditText mEdtPhone, mEdtCheck;
    /**
     * WeChat code from the intent extra "wechatcode", signed and sent as "code" by both bindPhone
     * and loginByWeChat; getStringExtra gives null when the extra is absent.
     */
    private String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        initView();
    }

    /**
     * Binds the views and listeners, then starts loginByWeChat straight away, so code must be read
     * from the intent before that call; the login runs before the user has touched the form.
     */
    private void initView() {
        mBtnCheckId = (TextView) findViewById(R.id.bind_phone_btn_getcheckid);
        mBtnCheckId.setOnClickListener(this);
        mBtnSure = (Button) findViewById(R.id.bind_phone_btn_sure);
        mBtnSure.setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.bar_title);
        mTitle.setText("绑定手机号");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);

        mEdtPhone = (EditText) findViewById(R.id.bind_phone_edt_phone);
        mEdtCheck = (EditText) findViewById(R.id.bind_phone_edt_checkid);
        code = getIntent().getStringExtra("wechatcode");
        loginByWeChat();
    }

    @Override
    public void onClick(View v) {
        // The get-code button only asks for an SMS; the confirm button starts the verify, bind and
        // login chain.
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.bind_phone_btn_getcheckid:
                getCheckId();
                break;
            case R.id.bind_phone_btn_sure:
                checkId();
                break;
        }
    }

    /**
     * Trims both fields and asks the server whether the code is valid for the phone. Only a 200
     * reply whose data is 1 goes on to bindPhone. Data 0 shows an expired-code toast, any other
     * data value does nothing, and a non-200 reply shows the server's message.
     */
    private void checkId() {
        String checkId = mEdtCheck.getText().toString().trim();
        String mPhoneNumber = mEdtPhone.getText().toString().trim();
        // The phone is checked first, so with both fields empty only the phone message appears.
        if (TextUtils.isEmpty(mPhoneNumber)) {
            Toast.makeText(BindPhoneActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(checkId)) {
            Toast.makeText(BindPhoneActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
        } else {
            if (NetWorkUtils.isNetworkConnected(BindPhoneActivity.this)) {

                //获取时间戳
                String timestamp = System.currentTimeMillis() + "";
                // The timestamp string is taken once and used both in the signed map and in the
                // request, so the signature covers exactly the value that is sent.
                Map<String, String> map = new HashMap<>();
                //获取所用到的公共参数
                map.putAll(GetSignBaseMap.getSignBaseMap(this));
                //添加上本接口特有的参数
                map.put("timestamp", timestamp);
                map.put("phone", mPhoneNumber);
                map.put("verifyCode", checkId);
                //对参数进行签名
                String sign = GetSign.getSign(map);

                // Sends clientId and version, then the same timestamp, phone and verifyCode that
                // went into the map, then the signature of that map.
                OkHttpUtils
                        .get()
                        .url("https://api.sample-shop.example/v2/check-verify-code")
                        .addParams("clientId", "1002")
                        .addParams("version", GetVersion.getVersion(this))
                        .addParams("timestamp", timestamp)
                        .addParams("phone", mPhoneNumber)
                        .addParams("verifyCode", checkId)
                        .addParams("sign", sign)
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e) {

                            }

                            @Override
                            public void onResponse(String response) {
                                // An empty body is ignored, and malformed JSON or a missing field
                                // is only printed by the catch, so the user sees no message in
                                // those cases.
                                if (!TextUtils.isEmpty(response)) {
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        if (object.getInt("statusCode") == 200) {
                                            // Example: {statusCode:200, data:1} calls bindPhone;
                                            // {statusCode:200, data:0} shows the expired toast.
                                            int isVaild = object.getInt("data");
                                            if (isVaild == 1) {
                                                bindPhone();
                                            } else if (isVaild == 0) {
                                                Toast.makeText(BindPhoneActivity.this, "验证码已失效", Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Toast.makeText(BindPhoneActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

            } else {
                Toast.makeText(BindPhoneActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //绑定手机号
    private void bindPhone() {
        // Binds the phone and WeChat code using the logged-in base map. Phone and code are read
        // from the fields again and trimmed at send time, rather than passed in from checkId.
        if (NetWorkUtils.isNetworkConnected(this)) {
            //获取时间戳
            String timestamp = System.currentTimeMillis() + "";

            Map<String, String> map = new HashMap<>();
            //获取所用到的公共参数
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            //添加上本接口特有的参数
            map.put("timestamp", timestamp);
            map.put("phone", mEdtPhone.getText().toString().trim());
            map.put("verifyCode", mEdtCheck.getText().toString().trim());
            map.put("code", code);
            //对参数进行签名
            String sign = GetSign.getSign(map);

            // Unlike the verify request, this one also sends the stored token from GetUserMsg,
            // which this method does not put into the signed map.
            OkHttpUtils
                    .get()
                    .url("https://api.sample-shop.example/v2/bind-weixin")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("phone", mEdtPhone.getText().toString().trim())
                    .addParams("verifyCode", mEdtCheck.getText().toString().trim())
                    .addParams("code", code)
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    // On 200 the same WeChat code is used to log in again, and
                                    // that login's success is what opens MainActivity.
                                    if (returnCode == 200) {
                                        loginByWeChat();
                                    } else if (returnCode == 403) {
                                        Toast.makeText(BindPhoneActivity.this, "登陆已失效，请重新登陆", Toast.LENGTH_SHORT).show();
                                        //清楚本地保存的信息
                                        ClearUserMsg.clearUserId(BindPhoneActivity.this);
                                        //跳转到登陆页面
                                        startActivity(new Intent(BindPhoneActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(BindPhoneActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(BindPhoneActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    //微信登陆
    private void loginByWeChat() {
        // Runs from initView and again after a successful bind. On 200, data holds a token string
        // that is saved before MainActivity opens and this activity finishes. A 458 reply is
        // passed over without a message and leaves the form in place. A 403 clears local data and
        // goes to the login screen, and any other code shows the server's message.
        if (NetWorkUtils.isNetworkConnected(this)) {
            //获取时间戳
            String timestamp = System.currentTimeMillis() + "";

            Map<String, String> map = new HashMap<>();
            //获取所用到的公共参数
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            //添加上本接口特有的参数
            map.put("timestamp", timestamp);
            map.put("code", code);
            //对参数进行签名
            String sign = GetSign.getSign(map);

            OkHttpUtils
                    .get()
                    .url("https://api.sample-shop.example/v2/login-by-weixin")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("code", code)
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        // If data is missing, getString throws into the catch
                                        // below, so no token is saved and no screen opens.
                                        String token = object.getString("data");
                                        //保存token
                                        SaveUserMsg.saveToken(BindPhoneActivity.this, token);
                                        //跳转到主界面
                                        startActivity(new Intent(BindPhoneActivity.this, MainActivity.class));
                                        finish();
                                    } else if (returnCode == 458) {
                                    } else if (returnCode == 403) {
                                        Toast.makeText(BindPhoneActivity.this, "登陆已失效，请重新登陆", Toast.LENGTH_SHORT).show();
                                        //清楚本地保存的信息
                                        ClearUserMsg.clearUserId(BindPhoneActivity.this);
                                        //跳转到登陆页面
                                        startActivity(new Intent(BindPhoneActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(BindPhoneActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(BindPhoneActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    //获取验证码
    private boolean canSendCheckId = true;

    /**
     * Asks the server to text a code to the phone field, but only while canSendCheckId is true.
     * The input must be exactly 11 characters and not "-1", so a 10-character entry is refused
     * with a toast. The request signs phone, timestamp and type "4" over the non-logged-in base
     * map. On 200 the get-code button is passed to CountSecend.showCount.
     */
    private void getCheckId() {
        if (canSendCheckId) {
            final String mPhoneNumber = mEdtPhone.getText().toString();
            // The phone text is not trimmed here, unlike in checkId, so a trailing space counts
            // toward the 11 characters.
            if (TextUtils.isEmpty(mPhoneNumber) || mPhoneNumber.equals("-1") || mPhoneNumber.length() != 11) {
                Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
            } else {
                if (NetWorkUtils.isNetworkConnected(this)) {
                    //获取时间戳
                    String timestamp = System.currentTimeMillis() + "";
                    Map<String, String> signMap = new HashMap<>();
                    //获取所有的公共参数
                    signMap.putAll(GetSignBaseMap.getSignBaseMap(this));
                    //添加本接口特有的参数
                    signMap.put("phone", mPhoneNumber);
                    signMap.put("timestamp", timestamp);
                    signMap.put("type", "4");
                    //对参数进行签名
                    String signStr = GetSign.getSign(signMap);
                    //进行网络请求
                    OkHttpUtils
                            .get()
                            .url("https://api.sample-shop.example/v2/send-verify-code")
                            .addParams("clientId", "1002")
                            .addParams("version", GetVersion.getVersion(BindPhoneActivity.this))
                            .addParams("timestamp", timestamp)
                            .addParams("phone", mPhoneNumber)
                            .addParams("type", "4")
                            .addParams("sign", signStr)
                            .build()
                            .execute(new StringCallback() {
                                @Override
                                public void onError(Call call, Exception e) {

                                }

                                @Override
                                public void onResponse(String response) {
                                    // Logs the raw body before the empty check.
                                    Log.i("==register==", response);
                                    if (!TextUtils.isEmpty(response)) {
                                        try {
                                            JSONObject object = new JSONObject(response);
                                            if (object.getInt("statusCode") == 200) {
                                                CountSecend.showCount(mBtnCheckId, BindPhoneActivity.this);
                                                Log.i("==获取验证码==", "获取验证码成功");
                                            } else {
                                                Toast.makeText(BindPhoneActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            });

                } else {
                    Toast.makeText(BindPhoneActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Paired with onPause so the analytics agent records when this screen is in the foreground.
     */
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
