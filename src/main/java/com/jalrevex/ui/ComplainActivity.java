/*
 * Lets the user write a complaint about one order and submit it. The order id comes from the
 * launching intent, the text from an EditText, and submission sends both in a signed GET request.
 * A 200 response shows a success toast, hides the keyboard and closes the screen; a 403 clears the
 * stored user id and goes to login; any other code shows the server's message.
 */
package com.jalrevex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * 投诉
 */

public class ComplainActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private TextView mTitle;
    private EditText mEdtSuggestion;
    private Button mBtnSure;
    private LinearLayout mLayoutInput;

    /**
     * Read once in initView and sent unchanged with the complaint.
     */
    private int orderId ;//投诉订单id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complain);
        initView();
    }

    private void initView() {
        Intent intent = getIntent() ;
        // Without an orderId extra the value is -1, and the request then sends "-1".
        orderId = intent.getIntExtra("orderId" ,-1) ;

        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.bar_title);
        mTitle.setText("投诉详情");

        mEdtSuggestion = (EditText) findViewById(R.id.complain_edt_suggestion);

        mBtnSure = (Button) findViewById(R.id.complain_btn_sure);
        mBtnSure.setOnClickListener(this);

        mLayoutInput = (LinearLayout) findViewById(R.id.complain_layout_input);
        mLayoutInput.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Back is handled first and the keyboard is hidden afterwards, using the EditText's
            // window token.
            case R.id.bar_img_back://返回
                onBackPressed();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEdtSuggestion.getWindowToken(), 0);
                break;
            case R.id.complain_btn_sure://确认
                submitComplaint();
                break;
            // Tapping anywhere in the input area moves focus to the EditText and asks for the soft
            // keyboard, so the text can be entered even when the field itself is not hit.
            case R.id.complain_layout_input://点击输入框之外的区域
                mEdtSuggestion.requestFocus();
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(mEdtSuggestion, 0);
                break;
        }
    }

    /**
     * Checks the text first, then the network, and only then builds and sends the signed request;
     * each failed check shows a toast and sends nothing.
     */
    private void submitComplaint() {
        // Trimming makes text that is only whitespace count as empty, so "   " shows the prompt
        // instead of being submitted.
        String content = mEdtSuggestion.getText().toString().trim() ;
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入您的意见或建议", Toast.LENGTH_SHORT).show();
        } else {
            if (NetWorkUtils.isNetworkConnected(this)) {
                // As in the other requests, this one timestamp string is used both in the signed
                // map and in the query.
                String timestamp = "" + System.currentTimeMillis();
                Map<String, String> map = new HashMap<>();
                map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
                map.put("timestamp", timestamp);
                // orderId and comment go into the signed map with the same strings as the query
                // parameters below, so the signature covers them.
                map.put("orderId" ,""+orderId );
                map.put("comment" ,content);
                String sign = GetSign.getSign(map);
                OkHttpUtils.get()
                        .url("https://api.rebate-service.example/v2/submit-complaint")
                        .addParams("clientId", "1002")
                        .addParams("version", GetVersion.getVersion(this))
                        .addParams("timestamp", timestamp)
                        .addParams("token", GetUserMsg.getToken(this))
                        .addParams("orderId" ,""+orderId )
                        .addParams("comment" ,content)
                        .addParams("sign", sign)
                        .build().execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        Toast.makeText(ComplainActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        // An empty body is ignored, so the screen stays open with no message.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int returnCode = object.getInt("statusCode");
                                // Only a 200 response closes the screen; the keyboard is hidden
                                // before finishing.
                                if (returnCode == 200) {
                                    Toast.makeText(ComplainActivity.this, "投诉成功", Toast.LENGTH_SHORT).show();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(mEdtSuggestion.getWindowToken(), 0);
                                    ComplainActivity.this.finish();
                                } else if (returnCode == 403) {
                                    Toast.makeText(ComplainActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                    ClearUserMsg.clearUserId(ComplainActivity.this);
                                    startActivity(new Intent(ComplainActivity.this, LoginActivity.class));
                                    finish();
                                } else {
                                    Toast.makeText(ComplainActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON or lacks statusCode ends here with only
                                // a printed stack trace.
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
        // Paired with the onPause call for the analytics library's time tracking of this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
