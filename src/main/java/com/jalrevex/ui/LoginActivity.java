/*
 * Offers login by username and password plus a WeChat authorization entry, and links to
 * registration, password recovery and phone login. A password login checks that both fields are
 * non-empty and that a network is connected. It then signs the parameters and sends them in a GET
 * request. If the JSON statusCode is 200, the "data" string is saved as the token, MainActivity
 * opens, the keyboard is hidden and this screen finishes; otherwise the server message is shown.
 * The WeChat client is created in initWeChat before initView wires any click listeners, so the api
 * field is set before a WeChat tap can reach it. The Alipay and QQ buttons only show toasts.
 */
package com.jalrevex.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMap;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.SaveUserMsg;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mImgBack;
    private TextView mTvTitle;
    private EditText mEdtUserName;
    private EditText mEdtPass;
    private ImageView mImgIsPassShow;
    private ImageView mWechat;
    private ImageView mAlipay;
    private ImageView mQQ;
    private Button mBtnSure;
    private TextView mTvRegister;
    private TextView mTvForget;
    private TextView mTvPhoneogin;

    /**
     * Flipped on every tap of the eye icon. The first tap takes the else branch, which applies the
     * masking method and sets the flag to true; the second tap switches to plain text.
     */
    private boolean isPassShow = false;

    /**
     * Set once in initWeChat and used by sendWeChatLogin.
     */
    private IWXAPI api = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initWeChat();
        initView();
    }

    private void initWeChat() {
        // The null check means the WeChat API is created and registered at most once per activity
        // instance.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
            api.registerApp("YOUR_WECHAT_APP_ID");
        }
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("欢迎您");
        mEdtUserName = (EditText) findViewById(R.id.login_edt_username);
        mEdtPass = (EditText) findViewById(R.id.login_edt_password);
        mImgIsPassShow = (ImageView) findViewById(R.id.login_img_ispass_show);
        mImgIsPassShow.setOnClickListener(this);
        mWechat = (ImageView) findViewById(R.id.login_by_wechat);
        mWechat.setOnClickListener(this);
        mAlipay = (ImageView) findViewById(R.id.login_by_alipay);
        mAlipay.setOnClickListener(this);
        mQQ = (ImageView) findViewById(R.id.login_by_qq);
        mQQ.setOnClickListener(this);
        mBtnSure = (Button) findViewById(R.id.login_btn_sure);
        mBtnSure.setOnClickListener(this);
        // The title bar's right-hand text is reused as the link to registration.
        mTvRegister = (TextView) findViewById(R.id.bar_right);
        mTvRegister.setText("注册");
        mTvRegister.setOnClickListener(this);
        mTvForget = (TextView) findViewById(R.id.login_tv_forget_pass);
        mTvForget.setOnClickListener(this);
        mTvPhoneogin = (TextView) findViewById(R.id.login_check_phone_to_login);
        mTvPhoneogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.bar_right:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.login_img_ispass_show:

                if (isPassShow) {
                    mEdtPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mImgIsPassShow.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.hide));
                    isPassShow = !isPassShow;
                } else {
                    mEdtPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mImgIsPassShow.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.display));
                    isPassShow = !isPassShow;
                }
                break;
            case R.id.login_btn_sure:
                final String userName = mEdtUserName.getText().toString().trim();
                // The password is not trimmed, unlike the username, so leading and trailing spaces
                // are sent as typed.
                final String password = mEdtPass.getText().toString();
                if (TextUtils.isEmpty(userName)) {
                    Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }

                if (!NetWorkUtils.isNetworkConnected(this)) {
                    Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
                } else {
                    // The same timestamp value goes into the signed map and into the query.
                    String timestamp = System.currentTimeMillis() + "";
                    Map<String, String> params = new HashMap<>();
                    // The base map is merged first, so the timestamp, username and password put
                    // below replace any same-named keys.
                    params.putAll(GetSignBaseMap.getSignBaseMap(this));
                    params.put("timestamp", timestamp);
                    params.put("username", userName);
                    params.put("password", password);
                    // The sign covers every map entry. The query below repeats timestamp, username
                    // and password with exactly the signed values.
                    String sign = GetSign.getSign(params);
                    OkHttpUtils.get().url("https://api.rebate-app.example/v2/login-by-password")
                            .addParams("clientId", "1002")
                            .addParams("version", GetVersion.getVersion(this))
                            .addParams("timestamp", timestamp)
                            .addParams("username", userName)
                            .addParams("password", password)
                            .addParams("sign", sign)
                            .build().execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            // Any transport failure is reported to the user as a network problem.
                            Toast.makeText(LoginActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(response);
                                    // Success is decided by the statusCode inside the JSON body,
                                    // not by the HTTP status.
                                    int statusCode = jsonObject.getInt("statusCode");
                                    if (statusCode == 200) {
                                        // On success, "data" holds the token string, which is
                                        // stored before MainActivity starts.
                                        String token = jsonObject.getString("data");
                                        SaveUserMsg.saveToken(LoginActivity.this, token);
                                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                        // The keyboard is hidden before finish so it does not stay
                                        // open over the next screen.
                                        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        manager.hideSoftInputFromWindow(mEdtPass.getWindowToken(), 0);
                                        finish();
                                    } else {
                                        // Any non-200 code shows the server's message. If
                                        // "message" is missing, getString throws and the catch
                                        // below handles it.
                                        Toast.makeText(LoginActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // Unparseable responses are only logged, and the user sees no
                                    // feedback.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.login_tv_forget_pass:
                startActivity(new Intent(this, FindPassActivity.class));
                break;
            case R.id.login_check_phone_to_login:
                startActivity(new Intent(this, LoginByPhoneActivity.class));
                break;
            case R.id.login_by_wechat:
                sendWeChatLogin();
                break;
            case R.id.login_by_alipay:
                Toast.makeText(this, "暂不支持支付宝登录", Toast.LENGTH_SHORT).show();
                break;
            case R.id.login_by_qq:
                Toast.makeText(this, "暂不支持QQ登录", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * 微信登录
     */
    private void sendWeChatLogin() {
        // send oauth request
        if (!api.isWXAppInstalled()) {
            // Without the WeChat app installed, no authorization request is sent.
            Toast.makeText(LoginActivity.this, "没有安装微信,请先安装微信!", Toast.LENGTH_SHORT).show();
        } else {
            final SendAuth.Req req = new SendAuth.Req();
            // This scope requests the user-info authorization, and the state string is echoed back
            // with the authorization response.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            api.sendReq(req);
            // The activity closes right after sending the request, so it does not wait here for
            // the authorization result.
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the MobclickAgent.onPause call below to mark when the screen is visible.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
