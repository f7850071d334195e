/*
 * Lets a signed-in user set a new password entered twice, then sends it in a signed
 * change-password request. The confirm button requires both fields to be non-empty and equal. It
 * then builds a map from GetSignBaseMapLogined plus timestamp and newPassword, signs it with
 * GetSign, and sends userId and token from GetUserMsg alongside. The response callback shows
 * success, sends the user to LoginActivity on 403, or otherwise shows the server's message. Two
 * eye icons toggle masking of each field independently.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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

public class SetThreePassActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView mTitle;
    private ImageView mImgBack;
    private EditText mEdtNew, mEdtNewAgain;
    private Button mBtnSure;
    /**
     * Separate flags for the two fields, both false at start, so each icon's first tap takes its
     * masking branch.
     */
    private boolean isNewPassShow = false;
    private boolean isNewAgainShow = false;
    private ImageView mImgNewPass;
    private ImageView mImgNewAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_three_pass);
        initView();

    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.bar_title);
        mTitle.setText("设置密码");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mEdtNew = (EditText) findViewById(R.id.change_login_pass_edt_newpass);
        mEdtNewAgain = (EditText) findViewById(R.id.change_login_pass_edt_newpass_again);
        mBtnSure = (Button) findViewById(R.id.change_login_pass_btn_sure);
        mBtnSure.setOnClickListener(this);
        mImgNewPass = (ImageView) findViewById(R.id.change_login_pass_img_newpass);
        mImgNewPass.setOnClickListener(this);
        mImgNewAgain = (ImageView) findViewById(R.id.change_login_pass_img_newpass_again);
        mImgNewAgain.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.change_login_pass_btn_sure:
                // Both fields are trimmed, so a field of spaces counts as empty. Unlike
                // registration, no minimum length is checked here.
                String newpass = mEdtNew.getText().toString().trim();
                String newpassagain = mEdtNewAgain.getText().toString().trim();
                if (TextUtils.isEmpty(newpass)) {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                } else if (TextUtils.isEmpty(newpassagain)) {
                    Toast.makeText(this, "重复密码不能为空", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!newpass.equals(newpassagain)) {
                    Toast.makeText(this, "两次新密码不一致", Toast.LENGTH_SHORT).show();
                    return;
                }


                if (NetWorkUtils.isNetworkConnected(this)) {
                    // One timestamp serves both the signed map and the query so the two carry the
                    // same value.
                    String timestamp = "" + System.currentTimeMillis();
                    Map<String, String> map = new HashMap<>();
                    map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
                    map.put("timestamp", timestamp);
                    // The signed map holds the base entries, timestamp and newPassword, while
                    // userId and token are added to the query directly from GetUserMsg.
                    map.put("newPassword", newpass);
                    String sign = GetSign.getSign(map);
                    OkHttpUtils
                            .get()
                            .url("https://api.app-backend.example/v2/change-password")
                            .addParams("clientId", "1002")
                            .addParams("version", GetVersion.getVersion(this))
                            .addParams("timestamp", timestamp)
                            .addParams("userId", GetUserMsg.getUserId(this))
                            .addParams("token", GetUserMsg.getToken(this))
                            .addParams("newPassword", newpass)
                            .addParams("sign", sign)
                            .build()
                            .execute(new StringCallback() {
                                // Transport failures end here with no message to the user.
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
                                                // On success the screen stays open; the user leaves
                                                // with the back button.
                                                Toast.makeText(SetThreePassActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                            } else if (returnCode == 403) {
                                                // Session expired: clear the stored user and return to login
                                                Toast.makeText(SetThreePassActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                                // The stored user is cleared before LoginActivity
                                                // starts, and finish removes this screen so back
                                                // does not return to it.
                                                ClearUserMsg.clearUserId(SetThreePassActivity.this);
                                                startActivity(new Intent(SetThreePassActivity.this, LoginActivity.class));
                                                finish();
                                            } else {
                                                Toast.makeText(SetThreePassActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();

                                            }
                                        } catch (JSONException e) {
                                            // A malformed response is only printed; the user sees
                                            // nothing.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                } else {
                    Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();

                }

                break;
            case R.id.change_login_pass_img_newpass:
                // Each branch flips the flag, so taps alternate: true reveals the new password
                // with the hide icon, false masks it with the display icon.
                if (isNewPassShow) {
                    mEdtNew.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mImgNewPass.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.hide));
                    isNewPassShow = isNewPassShow ? false : true;
                } else {
                    mEdtNew.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mImgNewPass.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.display));
                    isNewPassShow = isNewPassShow ? false : true;
                }
                break;
            case R.id.change_login_pass_img_newpass_again:
                // Same alternation as above for the repeat field, driven by its own flag, so the
                // two fields can differ in visibility.
                if (isNewAgainShow) {
                    mEdtNewAgain.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mImgNewAgain.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.hide));
                    isNewAgainShow = isNewAgainShow ? false : true;
                } else {
                    mEdtNewAgain.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mImgNewAgain.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.display));
                    isNewAgainShow = isNewAgainShow ? false : true;
                }
                break;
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
