/*
 * Screen shown after a payment that polls the backend for the payment result of the stored order
 * and then displays it. getData sends a signed GET for the order id kept by GetUserMsg. While the
 * returned status is not 1, it calls itself again every two seconds and adds the delay to time.
 * After about twenty seconds it stops and opens MainActivity. On status 1 it fills the amount,
 * channel, balance and cash views, and two seconds later swaps the loading panel for the result
 * panel. Rating opens EvaluateActivity with the loaded amount, and the bar's right-hand text
 * returns to MainActivity with toOrder set.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.PayResultBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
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

public class TradeDetailActivity extends AppCompatActivity implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {
/**
 * The bar's right-hand text is the only view registered with onClick, so every click handled there
 * comes from it.
 */
private TextView mTvSure;
    private TextView mTvThreePay;
    private TextView mTvPayRest;

    private TextView mTvCount;
    private TextView mTvPayWay;

    private RatingBar ratingBar;

    /**
     * Panel with the animated spinner, visible while polling; show replaces it once a finished
     * result has arrived.
     */
    private LinearLayout loading;

    private SimpleDraweeView img;

    private LinearLayout show;

    /**
     * Amount as text, set only when a result with status 1 arrives, so it is still null before
     * then; it is passed to EvaluateActivity.
     */
    private String count;

    /**
     * Milliseconds of retry delay added up so far; each retry adds 2000, and the 20000 limit ends
     * the polling.
     */
    private int time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_detail);
        initView();
        getData();
    }

    /**
     * Requests the payment result once; the retry path below reschedules it, so one call can grow
     * into a chain of requests.
     */
    private void getData() {
        if(NetWorkUtils.isNetworkConnected(this)) {
            // One timestamp is shared by the signed map and the query, so the server can check the
            // sign against the same values.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            map.put("orderId", GetUserMsg.getOrderId(this));
            String sign = GetSign.getSign(map);
            OkHttpUtils
                    .get()
                    .url("https://api.shop-backend.example/v2/get-order-pay")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("orderId", GetUserMsg.getOrderId(this))
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            Log.i("==pay_result_eror==", "eror");
                            Toast.makeText(TradeDetailActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response) {
                            // The log line prefixes the reply with the current retry delay, so
                            // successive polls can be told apart.
                            Log.i("==pay_result==", time + response);
                            if(TextUtils.isEmpty(response)){
                            } else {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if(returnCode == 200){
                                        // Once the code is 200 the whole reply is parsed again
                                        // into the bean; the JSONObject is used only for
                                        // statusCode and message.
                                        PayResultBean result = new Gson().fromJson(response, PayResultBean.class);
                                        // Status 1 means the payment has finished; any other
                                        // status sends control to the polling branch.
                                        if(result.getData().getStatus() == 1) {
                                            mTvCount.setText(result.getData().getAmount() + "");
                                            count = result.getData().getAmount() + "";
                                            String payWay = result.getData().getPayChannel();
                                            // TextUtils.equals allows null, so a missing or
                                            // unknown channel falls through to the generic label.
                                            if (TextUtils.equals(payWay, "alipay")) {
                                                mTvPayWay.setText("支付宝支付");
                                            } else if (TextUtils.equals(payWay, "wx")) {
                                                mTvPayWay.setText("微信支付");
                                            } else if (TextUtils.equals(payWay, "wx_pub")) {
                                                mTvPayWay.setText("微信公众号支付");
                                            } else {
                                                mTvPayWay.setText("其它支付");
                                            }
                                            mTvPayRest.setText(result.getData().getBalanceAmount() + "");
                                            mTvThreePay.setText(result.getData().getCashAmount() + "");
                                            // The result panel appears two seconds after the data
                                            // is filled in, so the spinner is seen for at least
                                            // that long.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loading.setVisibility(View.GONE);
                                                    show.setVisibility(View.VISIBLE);
                                                }
                                            }, 2000);
                                        } else {
                                            // Example: time starts at 0 and each retry adds 2000,
                                            // so after ten retries it reaches 20000 and the next
                                            // unfinished status shows the timeout toast and opens
                                            // MainActivity.
                                            if(time >= 20000){
                                                Toast.makeText(TradeDetailActivity.this, "支付结果请求超时，详情请查看您的订单。", Toast.LENGTH_SHORT).show();
                                                startActivity(new Intent(TradeDetailActivity.this, MainActivity.class));
                                            } else {
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // time is raised after getData returns, within the
                                                        // same scheduled run.
                                                        getData();
                                                        time = time + 2000;
                                                    }
                                                }, 2000);
                                            }
                                        }
                                    } else if(returnCode == 403){
                                        // A 403 means the login has expired: the stored user id is
                                        // cleared, the login screen opens and this screen closes.
                                        Toast.makeText(TradeDetailActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(TradeDetailActivity.this);
                                        startActivity(new Intent(TradeDetailActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        // For any other code, the server's message field is shown
                                        // as a toast.
                                        Toast.makeText(TradeDetailActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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
     * Binds the result views, the rating bar and both panels, and starts the spinner animation
     * before any data arrives.
     */
    private void initView() {
        mTvSure = (TextView) findViewById(R.id.bar_right);
        mTvSure.setOnClickListener(this);

        mTvCount = (TextView) findViewById(R.id.pay_result_tv_count);
        mTvPayWay = (TextView) findViewById(R.id.pay_result_tv_payway);
        mTvThreePay = (TextView) findViewById(R.id.pay_result_tv_threepay);
        mTvPayRest = (TextView) findViewById(R.id.pay_result_tv_restpay);

        ratingBar = (RatingBar) findViewById(R.id.pay_result_ratingbar);
        ratingBar.setOnRatingBarChangeListener(this);

        loading = (LinearLayout) findViewById(R.id.trade_detail_load);
        show = (LinearLayout) findViewById(R.id.trade_detail_show);

        img = (SimpleDraweeView) findViewById(R.id.trade_image_loading);
        DraweeController mDraweeController =  Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true)  //设置加载图片完成后并且可以动画的时候，是否播放动画
                .setUri(Uri.parse("res://" +
                        getPackageName() +
                        "/" + R.drawable.zhuanquan))
                .build();
        img.setController(mDraweeController);
    }

    /**
     * Each rating change opens EvaluateActivity with the amount string and the float score; if no
     * result has loaded yet, count is sent as null.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        startActivity(new Intent(this, EvaluateActivity.class).putExtra("count", count).putExtra("score", rating));
    }

    @Override
    public void onClick(View view) {
        // Leaves for MainActivity with toOrder set to true and finishes this screen, so going back
        // does not return to the result.
        startActivity(new Intent(this, MainActivity.class).putExtra("toOrder", true));
        finish();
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
