/*
 * Shows a rating screen for one shop. The amount and score arrive as intent extras, and the shop
 * id comes from stored user data. A signed GET fetches the shop name and logo once, at creation.
 * The confirm button sends the score and the trimmed comment for the stored order with a second
 * signed GET. Both requests build a sign map from the logged-in base fields plus their own fields,
 * sign it, send the same values as query parameters, then branch on statusCode 200, 403 or
 * anything else.
 */
package com.jalrevex.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.ShopDetailBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks for the back arrow, the input area and the confirm button, all routed
 * through onClick by view id.
 */
public class EvaluateActivity extends AppCompatActivity implements View.OnClickListener {

    private SimpleDraweeView mImgIcon;
    private ImageView mImgBack;
    private TextView mTvTitle;
    private TextView mTvName;
    private TextView mTvCount;
    private TextView mTvScore;
    /**
     * Amount text from the "count" extra; it is only shown after a currency sign and is never sent
     * to the server.
     */
    private String count;
    /**
     * Score from the "score" extra; it seeds both the rating bar and its label, and it is the
     * value submitted in submitEvaluation.
     */
    private float score;
    /**
     * Read in initView, so getShopDetail depends on initView having run first.
     */
    private String shopId;
    private RatingBar ratingBar;
    private EditText mEdtSuggestion;
    private Button mBtnSure;
    private RelativeLayout mLayoutInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evaluate);
        initView();
        // Must follow initView, because the request uses shopId and the callback writes into
        // mTvName and mImgIcon, which must already be bound.
        getShopDetail();
    }

    private void initView() {
        count = getIntent().getStringExtra("count");
        // Falls back to 5f when the extra is absent; 5f then shows as "5.0分" below, because float
        // concatenation keeps one decimal (4.5f gives "4.5分").
        score = getIntent().getFloatExtra("score", 5f);
        shopId = GetUserMsg.getShopId(this);

        mImgIcon = (SimpleDraweeView) findViewById(R.id.evaluate_img_icon);

        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);

        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("评价");

        mTvName = (TextView) findViewById(R.id.evaluate_tv_shopname);
        mTvCount = (TextView) findViewById(R.id.evaluate_tv_count);
        mTvScore = (TextView) findViewById(R.id.evaluate_tv_score);
        mTvScore.setText(score+"分");
        ratingBar = (RatingBar) findViewById(R.id.evaluate_ratingbar);
        ratingBar.setRating(score);

        mEdtSuggestion = (EditText) findViewById(R.id.evaluate_edt_suggestion);
        mBtnSure = (Button) findViewById(R.id.evaluate_btn_sure);
        mBtnSure.setOnClickListener(this);

        mTvCount.setText("¥"+count);

        // Tapping anywhere in this area focuses the suggestion field and opens the keyboard (see
        // onClick).
        mLayoutInput = (RelativeLayout) findViewById(R.id.evaluate_layout_input);
        mLayoutInput.setOnClickListener(this);
    }

    /**
     * Loads the shop name and logo. Without a network it only shows a toast, and on any non-200
     * result the header fields keep their layout defaults.
     */
    private void getShopDetail() {
        if (NetWorkUtils.isNetworkConnected(this)){
            // Captured once, so the signed timestamp and the sent timestamp are the same string.
            String timestamp = System.currentTimeMillis() + "";
            //生成sign:
            Map<String, String> map = new HashMap<String, String>();
            // The base fields go in first, then the fields for this request; the sign covers the
            // whole map, so any field put in after getSign is not signed.
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            map.put("shopId", shopId + "");
            String sign = GetSign.getSign(map);

            OkHttpUtils
                    .get()
                    .url("https://api.backend.example/v2/get-shop-detail")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("shopId", shopId + "")
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            // A transport failure only shows a toast; there is no retry.
                            Toast.makeText(EvaluateActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response) {
                            // An empty body is ignored without a message; a body without
                            // statusCode throws JSONException, which is only logged.
                            if (!TextUtils.isEmpty(response)){

                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200){
                                        // The body is parsed a second time into the bean only on
                                        // success; the name and logo both come from its data
                                        // object.
                                        ShopDetailBean data = new Gson().fromJson(response, ShopDetailBean.class);
                                        mTvName.setText(data.getData().getShopName());
                                        mImgIcon.setImageURI(Uri.parse(data.getData().getLogoUrl()));
                                    }else if (returnCode == 403){
                                        Toast.makeText(EvaluateActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(EvaluateActivity.this);
                                        startActivity(new Intent(EvaluateActivity.this, LoginActivity.class));
                                        finish();
                                    }else {
                                        // For any other code the server's message is shown; if
                                        // message is absent, getString throws and the catch only
                                        // logs it.
                                        Toast.makeText(EvaluateActivity.this,object.getString("message"),Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
        }else {
            Toast.makeText(this,"请检查网络",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_img_back:
                onBackPressed();
                // Hides the keyboard tied to the suggestion field's window so it does not stay
                // open after leaving.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEdtSuggestion.getWindowToken(), 0);     //强制隐藏键盘
                break;

            case R.id.evaluate_layout_input:
                // The field takes focus first so that showSoftInput has a focused view to attach
                // the keyboard to.
                mEdtSuggestion.requestFocus();
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(mEdtSuggestion, 0);
                break;

            case R.id.evaluate_btn_sure:
                // The text is trimmed before the check, so whitespace-only input counts as empty
                // and is not submitted.
                if (TextUtils.isEmpty(mEdtSuggestion.getText().toString().trim())){
                    Toast.makeText(this,"请输入评价内容",Toast.LENGTH_SHORT).show();
                }else {
                    submitEvaluation();
                }
                break;
        }
    }

    /**
     * 提交评论
     */
    private void submitEvaluation() {
        // Without a network only a toast appears and nothing is sent.
        if (NetWorkUtils.isNetworkConnected(this)){
            String timestamp = System.currentTimeMillis() + "";

            //生成sign:
            Map<String, String> map = new HashMap<String, String>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            // The order id comes from stored user data, not from the intent. It is read again for
            // the query below, so the signed and sent values match only if stored data does not
            // change between the two reads.
            map.put("orderId", GetUserMsg.getOrderId(this));
            map.put("score", score+"");
            // The comment is trimmed here and again in addParams, so the signed text and the sent
            // text are identical.
            map.put("comment", mEdtSuggestion.getText().toString().trim());
            String sign = GetSign.getSign(map);

            OkHttpUtils
                    .get()
                    .url("https://api.backend.example/v2/submit-score")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("orderId", GetUserMsg.getOrderId(this))
                    .addParams("score", score+"")
                    .addParams("comment", mEdtSuggestion.getText().toString().trim())
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            Toast.makeText(EvaluateActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response) {
                            if (!TextUtils.isEmpty(response)){
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200){
                                        Toast.makeText(EvaluateActivity.this,"评论成功",Toast.LENGTH_SHORT).show();
                                        // On success the main screen opens with toOrder=true and
                                        // this screen finishes.
                                        startActivity(new Intent(EvaluateActivity.this, MainActivity.class)
                                                .putExtra("toOrder", true));
                                        finish();
                                    }else if (returnCode == 403){
                                        Toast.makeText(EvaluateActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(EvaluateActivity.this);
                                        startActivity(new Intent(EvaluateActivity.this, LoginActivity.class));
                                        finish();
                                    }else {
                                        Toast.makeText(EvaluateActivity.this,object.getString("message"),Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
        }else {
            Toast.makeText(this,"请检查网络",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports resume to the analytics agent; it pairs with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
