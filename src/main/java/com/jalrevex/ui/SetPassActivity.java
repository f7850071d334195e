/*
 * Collects a verification code and a password for the phone number passed in the launching intent
 * under "phone", then registers the account through three signed requests. Tapping the code button
 * asks the server to send a verification code. The confirm button checks the input locally, asks
 * the server to check the code, and calls goRegister only when the response's data is 1.
 * goRegister submits phone, password and code, and on status 200 returns RESULT_OK and finishes.
 * Each request signs a map built from GetSignBaseMap plus its own fields with GetSign, and sends
 * the same fields as query parameters.
 */
package com.jalrevex.ui;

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

public class SetPassActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView mImgBack;
    private TextView mTitle;
    private EditText mEdtCheckid, mEdtPass;
    private TextView mBtnGetCheck;
    private Button mBtnSure;
    /**
     * Phone number read once from the intent in initView; null if the extra is absent, which the
     * code button checks for before sending.
     */
    private String mPhoneNumber;
    /**
     * Visibility toggle flag for the password field; it starts false, so the first tap on the eye
     * icon takes the masking branch in onClick.
     */
    private boolean isPassShow = false;
    private ImageView mImgIsPassShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pass);
        initView();
    }

    private void initView() {
        mImgIsPassShow = (ImageView) findViewById(R.id.setpass_ispass_show);
        mImgIsPassShow.setOnClickListener(this);
        // Read here, before any click can arrive, because every request built in onClick and
        // goRegister uses it.
        mPhoneNumber = getIntent().getStringExtra("phone");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.bar_title);
        mTitle.setText("注册账号");
        mEdtCheckid = (EditText) findViewById(R.id.register_two_edt_checkid);
        mEdtPass = (EditText) findViewById(R.id.register_two_edt_pass);
        mBtnGetCheck = (TextView) findViewById(R.id.register_two_btn_getcheckid);
        mBtnGetCheck.setOnClickListener(this);
        mBtnSure = (Button) findViewById(R.id.register_two_btn_sure);
        mBtnSure.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int clickId = view.getId();
        switch (clickId) {

            case R.id.bar_img_back:
                onBackPressed();
                break;

            case R.id.register_two_btn_getcheckid:
                // No request is made when the phone is missing or equals "-1"; the tap is ignored
                // with no message.
                if (TextUtils.isEmpty(mPhoneNumber) || mPhoneNumber.equals("-1")) {
                    return;
                }

                if (NetWorkUtils.isNetworkConnected(this)) {

                    // Computed once so the signed map and the query string carry the same value; a
                    // second currentTimeMillis call could differ, and the sign would then cover a
                    // timestamp other than the one sent.
                    String timestamp = "" + System.currentTimeMillis();

                    Map<String, String> map = new HashMap<String, String>();
                    // Base entries go in first, so the request-specific puts below overwrite any
                    // key of the same name.
                    map.putAll(GetSignBaseMap.getSignBaseMap(this));
                    map.put("phone", mPhoneNumber);
                    map.put("timestamp", timestamp);
                    // type is "1" both here and in the query below; the signed values and the sent
                    // values have to match.
                    map.put("type", "1");


                    // The sign covers only the map entries; clientId and version are added to the
                    // query separately below.
                    String sign = GetSign.getSign(map);

                    OkHttpUtils
                            .get()
                            .url("https://api.app-backend.example/v2/send-verify-code")
                            .addParams("clientId", "1002")
                            .addParams("version", GetVersion.getVersion(this))
                            .addParams("timestamp", timestamp)
                            .addParams("phone", mPhoneNumber)
                            .addParams("type", "1")
                            .addParams("sign", sign)
                            .build()
                            .execute(new StringCallback() {
                                // Transport failures end here, so the user gets no message and the
                                // button stays as it was.
                                @Override
                                public void onError(Call call, Exception e) {

                                }

                                @Override
                                public void onResponse(String response) {
                                    Log.i("==register==", response);
                                    if (!TextUtils.isEmpty(response)) {
                                        try {
                                            JSONObject object = new JSONObject(response);
                                            // getInt throws JSONException when statusCode is
                                            // missing or not numeric, which lands in the catch and
                                            // is only printed.
                                            int returnCode = object.getInt("statusCode");
                                            if (returnCode == 200) {
                                                // Only a 200 response hands the code button to
                                                // CountSecend.showCount; any other status shows the
                                                // server's message instead.
                                                CountSecend.showCount(mBtnGetCheck, SetPassActivity.this);
                                                Log.i("==获取验证码==", "获取验证码成功");
                                            } else {
                                                Toast.makeText(SetPassActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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
                break;

            case R.id.register_two_btn_sure:
                // Trimmed before the empty check, so a field holding only spaces counts as empty.
                String veriedCode = mEdtCheckid.getText().toString().trim();
                String pass = mEdtPass.getText().toString();
                if (TextUtils.isEmpty(veriedCode)) {
                    Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Rejects fewer than 6 characters: "abc12" (5) fails and "abc123" (6) passes. The
                // length is measured on the untrimmed text.
                if (TextUtils.isEmpty(pass) || pass.length() < 6) {
                    Toast.makeText(this, "请输入6位以上密码", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (NetWorkUtils.isNetworkConnected(this)) {

                    String timestamp = "" + System.currentTimeMillis();

                    Map<String, String> map = new HashMap<String, String>();
                    map.putAll(GetSignBaseMap.getSignBaseMap(this));
                    map.put("timestamp", timestamp);
                    map.put("phone", mPhoneNumber);
                    // This check request signs phone, timestamp and verifyCode with no type entry,
                    // matching the query parameters below.
                    map.put("verifyCode", veriedCode);

                    String sign = GetSign.getSign(map);

                    OkHttpUtils
                            .get()
                            .url("https://api.app-backend.example/v2/check-verify-code")
                            .addParams("clientId", "1002")
                            .addParams("version", GetVersion.getVersion(this))
                            .addParams("timestamp", timestamp)
                            .addParams("phone", mPhoneNumber)
                            .addParams("verifyCode", veriedCode)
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
                                                // data: 1 = code valid, 0 = code expired
                                                int isVaild = object.getInt("data");
                                                // A data value other than 1 or 0 falls through both
                                                // branches and leaves the screen unchanged.
                                                if (isVaild == 1) {
                                                    // Registration starts only after the server confirms
                                                    // the code; goRegister rereads both fields at this
                                                    // moment, so edits made while the check was pending
                                                    // are what get sent.
                                                    goRegister();
                                                } else if (isVaild == 0) {
                                                    Toast.makeText(SetPassActivity.this, "验证码已失效", Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(SetPassActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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
                break;
            case R.id.setpass_ispass_show:
                // Each branch flips the flag, so taps alternate: when true the text is revealed
                // and the hide icon shown, when false the text is masked and the display icon
                // shown.
                if (isPassShow) {
                    mEdtPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mImgIsPassShow.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.hide));
                    isPassShow = isPassShow ? false : true;
                } else {
                    mEdtPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mImgIsPassShow.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.display));
                    isPassShow = isPassShow ? false : true;
                }
                break;
        }
    }

    /**
     * Sends the registration request and is called only from the check-code callback. Password and
     * code are reread and trimmed here, and the same trimmed strings go into both the signed map
     * and the query so the sign matches what is sent.
     */
    private void goRegister() {
        if (NetWorkUtils.isNetworkConnected(this)) {

            String timestamp = "" + System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMap.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            map.put("phone", mPhoneNumber);
            map.put("password", mEdtPass.getText().toString().trim());
            map.put("verifyCode", mEdtCheckid.getText().toString().trim());
            String sign = GetSign.getSign(map);

            OkHttpUtils
                    .get()
                    .url("https://api.app-backend.example/v2/register")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("phone", mPhoneNumber)
                    .addParams("password", mEdtPass.getText().toString().trim())
                    .addParams("verifyCode", mEdtCheckid.getText().toString().trim())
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
                                        Toast.makeText(SetPassActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                                        // RESULT_OK tells the launching activity that registration
                                        // succeeded; no data intent is attached.
                                        setResult(RESULT_OK, null);
                                        finish();
                                    } else {
                                        Toast.makeText(SetPassActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the call in onPause so the analytics agent records each visible stretch of
        // this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }
}
