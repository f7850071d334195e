/*
 * Lets a logged-in user change the login password. The new password and its repeat are checked on
 * the device, then a signed GET request carries the old and new passwords to the server, and the
 * JSON reply decides whether the user is sent back to the login screen. initView makes the
 * activity the click listener for every clickable view, and the single onClick branches on the
 * view id. Each of the three eye icons flips its own boolean field, which tracks the state of its
 * password field. onResume and onPause report the screen's lifetime to the MobclickAgent analytics
 * agent.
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

public class ChangeLoginPassActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mEdtOld, mEdtNew, mEdtNewAgain;
    private Button mBtnSure;
    private TextView mTitle;
    private ImageView mImgBack;
    private ImageView mImgOldPass, mImgNewPass, mImgNewAgain;
    /**
     * Each flag starts false and is inverted on every tap of its eye icon. What true means differs
     * between the old-password icon and the two new-password icons, as traced in onClick.
     */
    private boolean isOldPassShow = false;
    private boolean isNewPassShow = false;
    private boolean isNewAgainShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_login_pass);
        initView();
    }

    /**
     * Looks views up in the layout set by onCreate, so it must run after setContentView. The
     * activity itself handles clicks on the back arrow, the confirm button and the three eye
     * icons.
     */
    private void initView() {
        mTitle = ((TextView) findViewById(R.id.bar_title));
        mTitle.setText("修改密码");
        mImgBack = ((ImageView) findViewById(R.id.bar_img_back));
        mImgBack.setOnClickListener(this);

        mEdtOld = ((EditText) findViewById(R.id.change_login_pass_edt_oldpass));
        mEdtNew = ((EditText) findViewById(R.id.change_login_pass_edt_newpass));
        mEdtNewAgain = ((EditText) findViewById(R.id.change_login_pass_edt_newpass_again));
        mBtnSure = ((Button) findViewById(R.id.change_login_pass_btn_sure));
        mBtnSure.setOnClickListener(this);

        mImgOldPass = ((ImageView) findViewById(R.id.change_login_pass_img_oldpass));
        mImgOldPass.setOnClickListener(this);
        mImgNewPass = ((ImageView) findViewById(R.id.change_login_pass_img_newpass));
        mImgNewPass.setOnClickListener(this);
        mImgNewAgain = ((ImageView) findViewById(R.id.change_login_pass_img_newpass_again));
        mImgNewAgain.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.change_login_pass_btn_sure:
                // The checks below run in order, and the first one that fails shows its toast and
                // leaves the switch with break, so one tap shows at most one message. The old
                // password is sent exactly as typed.
                String oldPass = mEdtOld.getText().toString();
                String newPass = mEdtNew.getText().toString();
                String newPassAgain = mEdtNewAgain.getText().toString();
                if (TextUtils.isEmpty(newPass)) {
                    Toast.makeText(ChangeLoginPassActivity.this, "请输入6位以上新密码", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Length counts UTF-16 chars: "abcde" (5) is rejected, while "abcdef" (6) passes.
                if (newPass.length() < 6) {
                    Toast.makeText(ChangeLoginPassActivity.this, "请输入6位以上新密码", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(newPassAgain)) {
                    Toast.makeText(ChangeLoginPassActivity.this, "重复密码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The comparison is exact, case-sensitive and untrimmed, so "abc123" and "abc123 "
                // differ.
                if (!newPass.equals(newPassAgain)) {
                    Toast.makeText(ChangeLoginPassActivity.this, "两次新密码不一致", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The network check comes last, so input errors are reported even when offline.
                if (!NetWorkUtils.isNetworkConnected(ChangeLoginPassActivity.this)) {
                    Toast.makeText(ChangeLoginPassActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                    break;
                }
                // One timestamp is read and used both in the map that is signed and in the query
                // string, so the two values cannot differ.
                String timestamp = String.valueOf(System.currentTimeMillis());
                Map<String, String> map = new HashMap<>();
                // The base map is copied in first. The three puts after it overwrite any keys of
                // the same name before GetSign computes the signature over the whole map.
                map.putAll(GetSignBaseMapLogined.getSignBaseMap(ChangeLoginPassActivity.this));
                map.put("timestamp", timestamp);
                map.put("oldPassword", oldPass);
                map.put("newPassword", newPass);
                final String sign = GetSign.getSign(map);
                // execute returns at once and the break below follows. The callback runs later,
                // when the server's reply arrives.
                OkHttpUtils
                        .get()
                        .url("https://api.rebate-app.example/v2/change-password")
                        .addParams("clientId", "1002")
                        .addParams("version", GetVersion.getVersion(ChangeLoginPassActivity.this))
                        .addParams("timestamp", timestamp)
                        .addParams("userId", GetUserMsg.getUserId(ChangeLoginPassActivity.this))
                        .addParams("token", GetUserMsg.getToken(ChangeLoginPassActivity.this))
                        .addParams("oldPassword", oldPass)
                        .addParams("newPassword", newPass)
                        .addParams("sign", sign)
                        .build().execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {

                    }

                    @Override
                    public void onResponse(String response) {
                        // A null or empty body is ignored, and no message is shown.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // getInt throws JSONException when statusCode is missing or not
                                // numeric. That case, and any body that is not valid JSON, lands
                                // in the catch below, which only prints a stack trace.
                                int returnCode = jsonObject.getInt("statusCode");
                                // On 200 the stored token is cleared and the login screen is
                                // started. finish removes this screen, so Back does not return to
                                // it.
                                if (returnCode == 200) {
                                    Toast.makeText(ChangeLoginPassActivity.this, "修改密码成功,请您重新登录", Toast.LENGTH_SHORT).show();
                                    ClearUserMsg.clearToken(ChangeLoginPassActivity.this);
                                    startActivity(new Intent(ChangeLoginPassActivity.this,LoginActivity.class));
                                    finish();
                                } else if (returnCode == 403) {
                                    Toast.makeText(ChangeLoginPassActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                    ClearUserMsg.clearUserId(ChangeLoginPassActivity.this);
                                    startActivity(new Intent(ChangeLoginPassActivity.this,LoginActivity.class));
                                    finish();
                                } else {
                                    Toast.makeText(ChangeLoginPassActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                break;
            // When the flag is true, the old-password field is masked again and the icon becomes
            // mipmap.display. Otherwise the text is shown plainly and the icon becomes
            // mipmap.hide. Starting from false, the first tap reveals the old password.
            case R.id.change_login_pass_img_oldpass:
                if (isOldPassShow) {
                    mEdtOld.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mImgOldPass.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.display));
                    isOldPassShow = !isOldPassShow;
                } else {
                    mEdtOld.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mImgOldPass.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.hide));
                    isOldPassShow = !isOldPassShow;
                }
                break;
            // This icon uses the opposite mapping. From the starting false, the first tap applies
            // PasswordTransformationMethod with mipmap.display, and the second tap shows plain
            // text with mipmap.hide.
            case R.id.change_login_pass_img_newpass:
                if (isNewPassShow) {
                    mEdtNew.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mImgNewPass.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.hide));
                    isNewPassShow = !isNewPassShow;
                } else {
                    mEdtNew.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mImgNewPass.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.display));
                    isNewPassShow = !isNewPassShow;
                }
                break;
            // The repeat field's eye uses the same mapping as the new-password eye.
            case R.id.change_login_pass_img_newpass_again:
                if (isNewAgainShow) {
                    mEdtNewAgain.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mImgNewAgain.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.hide));
                    isNewAgainShow = !isNewAgainShow;
                } else {
                    mEdtNewAgain.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mImgNewAgain.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.display));
                    isNewAgainShow = !isNewAgainShow;
                }
                break;
        }
    }

    /**
     * Each return to the foreground is reported to MobclickAgent, paired with the call in onPause.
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
