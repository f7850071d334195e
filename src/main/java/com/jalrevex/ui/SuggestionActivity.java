/*
 * Screen where a user types feedback and sends it to the backend. initView connects the back icon,
 * the submit button and the input panel to one onClick dispatcher. submitSuggestion checks the
 * trimmed text and the connection, builds a signed parameter map and sends a GET request. The JSON
 * statusCode in the reply decides whether the screen closes, the user is sent to log in again, or
 * the server's message is shown. onResume and onPause report the screen to the analytics agent.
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

public class SuggestionActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvTitle;

    private TextView tvRight;

    private EditText mEdtContent;

    private Button mBtnSure;

    private ImageView mImgBack;

    /**
     * Tapping anywhere in this input panel focuses the edit box and opens the keyboard, so the tap
     * target is larger than the text field itself.
     */
    private LinearLayout mLayoutInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        initView();
    }

    /**
     * Looks up the title bar and form views and makes this activity the click listener for the
     * back icon, the submit button and the input panel.
     */
    private void initView() {
        tvTitle = (TextView) findViewById(R.id.bar_title);
        tvTitle.setText("意见反馈");
        tvRight = (TextView) findViewById(R.id.bar_right);
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mBtnSure = (Button) findViewById(R.id.suggestion_btn_sure);
        mBtnSure.setOnClickListener(this);
        mEdtContent = (EditText) findViewById(R.id.suggestion_edt_content);
        mLayoutInput = (LinearLayout) findViewById(R.id.suggestion_layout_input);
        mLayoutInput.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // All three registered views share this listener, so the view id picks the action.
        switch (view.getId()){
            case R.id.bar_img_back:
                onBackPressed();
                // The keyboard is hidden through the edit box's window token, so it closes even
                // though the activity is already going back.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEdtContent.getWindowToken(), 0);
                break;
            case R.id.suggestion_btn_sure:
                submitSuggestion();
                break;
            case R.id.suggestion_layout_input:
                // Focus is requested first because the input method shows the keyboard for the
                // focused view.
                mEdtContent.requestFocus();
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(mEdtContent, 0);
                break;
        }
    }

    /**
     * Input that is empty after trimming, such as only spaces, is rejected with a toast before any
     * network check or request is made.
     */
    private void submitSuggestion() {
        String content = mEdtContent.getText().toString().trim();
        if(TextUtils.isEmpty(content)){
            Toast.makeText(this, "请输入您的意见或建议", Toast.LENGTH_SHORT).show();
        } else if(NetWorkUtils.isNetworkConnected(this)) {
            // The same timestamp string goes into the signed map and into the query, so the sign
            // covers the values that are actually sent.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            // The base map is copied first, so the timestamp and comment put after it replace any
            // entries with the same keys.
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            map.put("comment", content);
            String sign = GetSign.getSign(map);
            OkHttpUtils
                    .get()
                    .url("https://api.shop-backend.example/v2/submit-suggest")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("comment", content)
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            if(TextUtils.isEmpty(response)){
                            }else {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if(returnCode == 200){
                                        Toast.makeText(SuggestionActivity.this, "反馈成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else if(returnCode == 403){
                                        Toast.makeText(SuggestionActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(SuggestionActivity.this);
                                        startActivity(new Intent(SuggestionActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        // For any other code, the server's message field is shown
                                        // to the user.
                                        Toast.makeText(SuggestionActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    /**
     * The analytics agent is told when the screen resumes and pauses so it can measure time on
     * screen.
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
