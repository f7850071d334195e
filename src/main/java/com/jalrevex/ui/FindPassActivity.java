/*
 * Lets a user reset a password by phone. One button asks the server to send a verification code to
 * the entered phone; another submits phone, code and new password. Both calls use a signed GET
 * built on the non-logged-in base sign map and carry no token. A successful code request starts a
 * countdown on the code button through CountSecend, and a successful reset sends the user to
 * login. An eye icon swaps the password field's transformation method, and isPassShow tracks the
 * state.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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

public class FindPassActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private EditText mEdtPhone;
    private Button mBtnSure;
    private TextView mBtnGetCkid;
    /**
     * Last phone read from the input. It is read again on each code request and each submit, so an
     * edited phone is always the one used.
     */
    private String mPhoneNumber = "";
    private EditText mEdtCheckId;
    private EditText mEdtPass;
    private TextView mTitle;
    private ImageView mImgIsPassShow;
    /**
     * State of the eye toggle, flipped on every tap in onClick.
     */
    private boolean isPassShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pass);
        initView();
    }

    private void initView() {
        mImgIsPassShow = (ImageView) findViewById(R.id.find_ispass_show);
        mImgIsPassShow.setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.bar_title);
        mTitle.setText("找回密码");

        mImgBack = (ImageView) this.findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);

        mEdtPhone = (EditText) findViewById(R.id.findpass_edt_phone);
        mEdtCheckId = (EditText) findViewById(R.id.findpass_edt_checkid);
        mEdtPass = (EditText) findViewById(R.id.findpass_edt_pass);
        mBtnSure = (Button) findViewById(R.id.findpass_btn_submit);
        mBtnSure.setOnClickListener(this);

        mBtnGetCkid = (TextView) findViewById(R.id.findpass_btn_getcheckid);
        mBtnGetCkid.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int clickId = v.getId();
        switch (clickId) {
            case R.id.bar_img_back:
                onBackPressed();
                break;

            case R.id.findpass_btn_getcheckid:
                //获取手机验证码
                mPhoneNumber = mEdtPhone.getText().toString().trim();
                // An empty phone does nothing at all, not even a toast.
                if (!TextUtils.isEmpty(mPhoneNumber)) {
                    if (NetWorkUtils.isNetworkConnected(this)) {
                        // One timestamp string is used for both the sign and the query parameter.
                        String timestamp = System.currentTimeMillis() + "";
                        //生成sign:
                        Map<String, String> signMap = new HashMap<String, String>();
                        // The non-logged-in base map is used, and no token is added to either the
                        // sign map or the query.
                        signMap.putAll(GetSignBaseMap.getSignBaseMap(this));
                        signMap.put("phone", mPhoneNumber);
                        signMap.put("timestamp", timestamp);
                        // The type value is both signed and sent, so the two literals must stay
                        // the same.
                        signMap.put("type", "5");
                        String signStr = GetSign.getSign(signMap);
                        OkHttpUtils
                                .get()
                                .url("https://api.backend.example/v2/send-verify-code")
                                .addParams("clientId", "1002")
                                .addParams("version", GetVersion.getVersion(this))
                                .addParams("timestamp", timestamp)
                                .addParams("phone", mPhoneNumber)
                                .addParams("type", "5")
                                .addParams("sign", signStr)
                                .build()
                                .execute(new StringCallback() {
                                    @Override
                                    public void onError(Call call, Exception e) {

                                    }

                                    @Override
                                    public void onResponse(String response) {

                                        Log.i("==register==", response);

                                        if (!TextUtils.isEmpty(response)) {
                                            try {
                                                JSONObject object = new JSONObject(response);
                                                if (object.getInt("statusCode") == 200) {
                                                    // The countdown on the code button starts only after
                                                    // statusCode 200; other codes show the server's
                                                    // message instead.
                                                    CountSecend.showCount(mBtnGetCkid, FindPassActivity.this);
                                                    Log.i("==获取验证码==", "获取验证码成功");
                                                } else {
                                                    Toast.makeText(FindPassActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });

                    } else {
                        Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
                    }

                }
                break;

            case R.id.find_ispass_show:
                // Each tap sets one transformation method and icon, then inverts isPassShow, so
                // the next tap takes the other branch.
                if (isPassShow) {
                    mEdtPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mImgIsPassShow.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.hide));
                    // !isPassShow ? true : false evaluates the same as !isPassShow.
                    isPassShow = !isPassShow ? true : false;
                } else {
                    mEdtPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mImgIsPassShow.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.display));
                    isPassShow = !isPassShow ? true : false;
                }
                break;

            case R.id.findpass_btn_submit:
                goFind();
                break;
        }
    }

    /**
     * 找回密码-提交
     */
    private void goFind() {

        // Phone and code are trimmed, but the password is taken as typed, so leading or trailing
        // spaces count toward its length.
        mPhoneNumber = mEdtPhone.getText().toString().trim();
        String chickId = mEdtCheckId.getText().toString().trim();
        String pass = mEdtPass.getText().toString();

        if (TextUtils.isEmpty(mPhoneNumber)) {
            Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(chickId)) {
            Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pass) || pass.length() < 6) {
            Toast.makeText(this, "请输入6位以上密码", Toast.LENGTH_SHORT).show();
        } else {
            if (NetWorkUtils.isNetworkConnected(this)) {

                String timestamp = System.currentTimeMillis() + "";

                //生成sign:
                Map<String, String> map = new HashMap<String, String>();
                // The sign covers timestamp, phone, verifyCode and newPassword on top of the base
                // fields, the same values sent as query parameters below.
                map.putAll(GetSignBaseMap.getSignBaseMap(this));
                map.put("timestamp", timestamp);
                map.put("phone", mPhoneNumber);
                map.put("verifyCode", chickId);
                map.put("newPassword", pass);
                String sign = GetSign.getSign(map);

                OkHttpUtils
                        .get()
                        .url("https://api.backend.example/v2/find-password")
                        .addParams("clientId", "1002")
                        .addParams("version", GetVersion.getVersion(this))
                        .addParams("timestamp", timestamp)
                        .addParams("phone", mPhoneNumber)
                        .addParams("verifyCode", chickId)
                        .addParams("newPassword", pass)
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
                                        // On success the login screen opens and this one finishes,
                                        // so pressing back does not return here.
                                        if (returnCode == 200) {
                                            Toast.makeText(FindPassActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                                            startActivity(new Intent(FindPassActivity.this, LoginActivity.class));
                                            finish();
                                        } else if (returnCode == 403) {
                                            Toast.makeText(FindPassActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                            ClearUserMsg.clearUserId(FindPassActivity.this);
                                            startActivity(new Intent(FindPassActivity.this, LoginActivity.class));
                                            finish();
                                        } else {
                                            // For any other code the server's message is shown; a
                                            // missing message throws, and the catch only logs it.
                                            Toast.makeText(FindPassActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        });
            } else {
                Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports resume to the analytics agent, paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
