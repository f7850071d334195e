/*
 * Shows a confirmation screen for an order passed in the starting Intent and pays it from the
 * account balance, through Alipay or through WeChat Pay. onCreate binds the views, fills the shop,
 * order and amount labels, then asks the server for the user's balance. Taps on the balance switch
 * and on the two channel choices update shared flags, and those flags decide which confirm control
 * is shown and which request is sent. Every server call is a signed GET whose timestamp is both
 * signed and sent. Alipay runs on a worker thread and reports back through mHandler, while WeChat
 * gets a PayReq built from the server's JSON.
 */
package com.jalrevex.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.jalrevex.R;
import com.jalrevex.bean.OrderBean;
import com.jalrevex.bean.RestMoneyBean;
import com.jalrevex.bean.ShopDetailBean;
import com.jalrevex.bean.WeChatPayBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.NumberFormatUtil;
import com.jalrevex.utils.PayResult;
import com.jalrevex.utils.SaveUserMsg;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class PaySureActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack, mImgRestMoney, mImgWeChat, mImgAlipay;//Title回调,余额,微信,支付宝
    private TextView mTvShopName, mTvOrderNumber, mTvOrderMoney, mTvRestMoney, mTvRealMoney, mTvSure;//商店名,订单号,订单金额,余额,实际支付,确定支付
    /**
     * pay and payWay are hidden together when the balance alone covers the order, and shown again
     * when balance payment is switched off.
     */
    private LinearLayout mLayoutRestMoney, mLayoutWeChat, mLayoutAlipay, pay;//切换,切换,切换,pay
    private Button mBtnSure;//确定支付

    private LinearLayout payWay;//支付方式

    //支付参数
    private String authString;

    //判断是否切换
    private boolean isRestMoney = false;//余额
    /**
     * Switching one of isWeChat and isAlipay on turns the other off, but a selected one can also
     * be switched off by tapping it again, so both may be false; Alipay starts selected.
     */
    private boolean isWeChat = false;//微信
    private boolean isAlipay = true;//支付宝

    /**
     * Stays 0 until the balance request succeeds, so toggling balance payment before then compares
     * the order amount against zero.
     */
    private double balance;//当前余额
    /**
     * Raw amount from the Intent extra "count"; it is parsed by both BigDecimal and
     * Double.parseDouble, so it must be a plain decimal number.
     */
    private String count;//需要支付的总额

    private ShopDetailBean shop;//商店
    private OrderBean order;//订单
    /**
     * Overwritten in initView with the parsed count and reset to it when balance payment is
     * switched off; switching balance payment on leaves it unchanged.
     */
    private double realCount = -1;//实际支付
    /**
     * Set to "wx" or "alipay" in the confirm-text tap handler just before submitPayRequest signs
     * and sends it; the response callback reads it again to pick which SDK to launch.
     */
    private String payChannel;//支付方式

    //支付宝参数
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Both the channel payments and the balance-only payment go to this endpoint; the userBalance
     * and payChannel parameters tell them apart.
     */
    private static final String URL_CONSUMEPAY = "https://api.payserver.example/v2/submit-pay";
    private static final String URL_GETBALANCE = "https://api.payserver.example/v2/get-balance";

    /**
     * Built on the main thread while the activity is constructed, so handleMessage runs there;
     * this lets the Alipay worker thread pass its result back before any Toast or startActivity
     * happens.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // On success the screen is replaced by TradeDetailActivity, and finish
                        // removes this screen from the back stack.
                        Intent intent = new Intent(PaySureActivity.this, TradeDetailActivity.class);
                        startActivity(intent);
                        finish();

                    } else {
                        // Any status other than 9000 only logs the result text and shows a failure
                        // toast; the activity stays open, so another attempt or channel can be
                        // chosen.
                        Log.i("==resultInfo==", resultInfo);
                        Toast.makeText(PaySureActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView looks up the views, and getRestMoney runs last
        // because its callback writes into mTvRestMoney.
        setContentView(R.layout.activity_pay_sure);
        initView();
        getRestMoney();
    }

    //获得余额的网络请求
    private void getRestMoney() {
        // Without a connection only a toast is shown, and balance keeps its current value.
        if (NetWorkUtils.isNetworkConnected(PaySureActivity.this)) {
            // One timestamp string goes into both the signed map and the query, so the sign is
            // computed over exactly the timestamp that is sent.
            final String nowTime = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<String, String>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(PaySureActivity.this));
            map.put("timestamp", nowTime);
            String sign = GetSign.getSign(map);
            OkHttpUtils
                    .get()
                    .url(URL_GETBALANCE)
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(PaySureActivity.this))
                    .addParams("timestamp", nowTime)
                    .addParams("token", GetUserMsg.getToken(PaySureActivity.this))
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                        }

                        @Override
                        public void onResponse(String response) {
                            // An empty body is ignored; JSON without a statusCode makes getInt
                            // throw, which ends in the catch block below.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int statusCode = object.getInt("statusCode");
                                    if (statusCode == 200) {
                                        Gson gson = new Gson();
                                        // statusCode is read from the raw JSONObject while the
                                        // balance is read through RestMoneyBean, so the body is
                                        // parsed twice; for example a balance of 30.5 is stored in
                                        // balance and shown as "¥" plus
                                        // NumberFormatUtil.getDoubleStr(30.5).
                                        RestMoneyBean bean = gson.fromJson(response, RestMoneyBean.class);
                                        double real = bean.getData().getBalance();
                                        balance = real;
                                        mTvRestMoney.setText("¥" + NumberFormatUtil.getDoubleStr(real));
                                    } else if (statusCode == 403) {
                                        Toast.makeText(PaySureActivity.this, "登陆已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(PaySureActivity.this);
                                        Intent loginIntent = new Intent(PaySureActivity.this,LoginActivity.class);
                                        startActivity(loginIntent);
                                        finish();
                                    } else {
                                        // Any other code shows the server's message field; if that
                                        // field is absent, getString throws JSONException and no
                                        // toast appears.
                                        Toast.makeText(PaySureActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
        } else {
            Toast.makeText(PaySureActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    private void initView() {
        // The caller must supply the "shop", "order" and "count" extras; a missing order throws on
        // the next line, and a missing or non-numeric count throws in parseDouble.
        shop = (ShopDetailBean) getIntent().getSerializableExtra("shop");
        order = (OrderBean) getIntent().getSerializableExtra("order");
        // The order id is saved through SaveUserMsg as soon as the screen opens, before any
        // payment request is made.
        SaveUserMsg.saveOrderId(PaySureActivity.this, order.getData().getOrderId() + "");
        count = getIntent().getStringExtra("count");
        realCount = Double.parseDouble(count);

        //Title回调
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);

        //商店,订单号,订单金额
        mTvShopName = (TextView) findViewById(R.id.pay_sure_tv_shop_name);
        mTvOrderNumber = (TextView) findViewById(R.id.pay_sure_tv_order_number);
        mTvOrderMoney = (TextView) findViewById(R.id.pay_sure_tv_order_money);

        //余额,实际支付
        mTvRestMoney = (TextView) findViewById(R.id.pay_sure_tv_restmoney);
        mTvRealMoney = (TextView) findViewById(R.id.pay_sure_tv_real_count);
        // This text is the confirm control for channel payments; mBtnSure below is the one for
        // balance-only payment.
        mTvSure = (TextView) findViewById(R.id.pay_sure_tv_sure);
        mTvSure.setOnClickListener(this);

        //余额切换
        mImgRestMoney = (ImageView) findViewById(R.id.pay_sure_img_switch_restmoney);
        mLayoutRestMoney = (LinearLayout) findViewById(R.id.pay_sure_layout_switch_restmoney);
        mLayoutRestMoney.setOnClickListener(this);

        //微信切换
        mImgWeChat = (ImageView) findViewById(R.id.pay_sure_img_switch_wechat);
        mLayoutWeChat = (LinearLayout) findViewById(R.id.pay_sure_layout_switch_wechat);
        mLayoutWeChat.setOnClickListener(this);

        //支付宝切换
        mImgAlipay = (ImageView) findViewById(R.id.pay_sure_img_switch_alipay);
        mLayoutAlipay = (LinearLayout) findViewById(R.id.pay_sure_layout_switch_alipay);
        mLayoutAlipay.setOnClickListener(this);

        payWay = (LinearLayout) findViewById(R.id.pay_sure_layout_pay_way);

        pay = (LinearLayout) findViewById(R.id.pay_sure_layout_pay);

        //确定支付
        mBtnSure = (Button) findViewById(R.id.pay_sure_btn_sure);
        mBtnSure.setOnClickListener(this);

        //初始化数据
        initData();
    }

    //初始化订单信息
    private void initData() {
        // Runs at the end of initView because it needs both the views and the shop, order and
        // count values set there; both amount labels start at the full order amount.
        mTvShopName.setText(shop.getData().getShopName());
        mTvOrderNumber.setText(order.getData().getOrderNo());
        mTvOrderMoney.setText("¥" + count);
        mTvRealMoney.setText(count);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_img_back:
                PaySureActivity.this.onBackPressed();
                break;
            case R.id.pay_sure_layout_switch_restmoney: //切换余额支付
                // Switching balance payment off brings back the channel area, hides mBtnSure and
                // restores the full amount in both the label and realCount.
                if (isRestMoney) {
                    mImgRestMoney.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.switch02));
                    isRestMoney = !isRestMoney;
                    payWay.setVisibility(View.VISIBLE);
                    pay.setVisibility(View.VISIBLE);
                    mBtnSure.setVisibility(View.GONE);


                    mTvRealMoney.setText(count);
                    realCount = Double.parseDouble(count);
                } else {
                    mImgRestMoney.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.switch01));
                    isRestMoney = !isRestMoney;

                    //余额支付时，当余额小于所需支付额时，显示实际支付的金额
                    if (balance >= new BigDecimal(count).doubleValue()) {
                        payWay.setVisibility(View.GONE);
                        pay.setVisibility(View.GONE);
                        mBtnSure.setVisibility(View.VISIBLE);

                    } else {
                        // Example: count "50.00" with balance 30.5 gives 50.00 − 30.5 = 19.50, the
                        // scale of 2 coming from the larger operand, and this is shown as the
                        // amount still due. Building the BigDecimal from balance + "" keeps it at
                        // 30.5 rather than the binary expansion that new BigDecimal(double) would
                        // give.
                        BigDecimal nowvalue = new BigDecimal(count).subtract(new BigDecimal(balance + ""));
                        mTvRealMoney.setText(nowvalue.toString());
                    }
                }
                break;
            case R.id.pay_sure_btn_sure:
                // Reachable only while mBtnSure is visible, which is after balance payment was
                // switched on with a balance that covers the order.
                submitPayRequestByRestMoney();
                break;

            case R.id.pay_sure_layout_switch_wechat:    //切换微信支付
                // Tapping the selected WeChat option deselects it; selecting it also deselects
                // Alipay, so at most one channel is active.
                if (isWeChat) {
                    mImgWeChat.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.choice02));
                    isWeChat = !isWeChat;
                } else {
                    mImgWeChat.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.choice01));
                    isWeChat = !isWeChat;
                    mImgAlipay.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.choice02));
                    isAlipay = false;
                }
                break;

            case R.id.pay_sure_layout_switch_alipay:    //切换支付宝支付
                // Mirrors the WeChat case: deselect when already selected, otherwise select Alipay
                // and clear WeChat.
                if (isAlipay) {
                    mImgAlipay.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.choice02));
                    isAlipay = !isAlipay;
                } else {
                    mImgAlipay.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.choice01));
                    isAlipay = !isAlipay;
                    mImgWeChat.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.choice02));
                    isWeChat = false;
                }
                break;

            case R.id.pay_sure_tv_sure: //确定支付
                // When balance payment is on but the balance falls short, this path still runs,
                // and submitPayRequest then sends userBalance "1" together with the chosen
                // channel.
                if (isWeChat) {
                    payChannel = "wx";
                    //微信支付
                    submitPayRequest();
                } else if (isAlipay) {
                    payChannel = "alipay";
                    //支付宝支付
                    submitPayRequest();
                } else {
                    // Reached when both channels have been tapped off.
                    Toast.makeText(PaySureActivity.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;

        }
    }

    //    userBalance: 是否使用余额   0:不用余额  1:使用余额
//    payChannel : 支付渠道  wx:微信   alipay:支付宝
    private void submitPayRequest() {
        String userBalance;
        if (isRestMoney) {
            userBalance = "1";
        } else {
            userBalance = "0";
        }
        if (NetWorkUtils.isNetworkConnected(PaySureActivity.this)) {
            final String nowTime = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<String, String>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(PaySureActivity.this));
            map.put("timestamp", nowTime);
            // Each signed value is also sent unchanged as a query parameter; orderId is turned
            // into a string with + "" in both places, so the two strings match.
            map.put("orderId", order.getData().getOrderId() + "");
            map.put("userBalance", userBalance);
            map.put("payChannel", payChannel);
            String sign = GetSign.getSign(map);
            OkHttpUtils
                    .get()
                    .url(URL_CONSUMEPAY)
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(PaySureActivity.this))
                    .addParams("timestamp", nowTime)
                    .addParams("token", GetUserMsg.getToken(PaySureActivity.this))
                    .addParams("orderId", order.getData().getOrderId() + "")
                    .addParams("userBalance", userBalance)
                    .addParams("payChannel", payChannel)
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
                                    int statusCode = object.getInt("statusCode");
                                    if (statusCode == 200) {
                                        // data is the channel's payment string: it is passed
                                        // straight to PayTask.payV2 for Alipay, or parsed as
                                        // WeChatPayBean JSON for WeChat.
                                        authString = object.getString("data");
                                        // The SDK is the one of the payChannel the server was sent.
                                        if ("wx".equals(payChannel)) {
                                            callWeChat();
                                        } else if ("alipay".equals(payChannel)) {
                                            callAlipay();
                                        }
                                    } else if (statusCode == 403) {
                                        Toast.makeText(PaySureActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(PaySureActivity.this);
                                        Intent loginIntent = new Intent(PaySureActivity.this,LoginActivity.class);
                                        startActivity(loginIntent);
                                        finish();
                                    } else {
                                        Toast.makeText(PaySureActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(PaySureActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    //用余额支付
    private void submitPayRequestByRestMoney() {
        if (NetWorkUtils.isNetworkConnected(PaySureActivity.this)) {
            final String nowTime = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<String, String>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(PaySureActivity.this));
            map.put("timestamp", nowTime);
            // Unlike submitPayRequest, no payChannel is signed or sent, and userBalance is fixed
            // at "1".
            map.put("orderId", order.getData().getOrderId() + "");
            map.put("userBalance", "1");
            String sign = GetSign.getSign(map);
            OkHttpUtils
                    .get()
                    .url(URL_CONSUMEPAY)
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(PaySureActivity.this))
                    .addParams("timestamp", nowTime)
                    .addParams("token", GetUserMsg.getToken(PaySureActivity.this))
                    .addParams("orderId", order.getData().getOrderId() + "")
                    .addParams("userBalance", "1")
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
                                    int statusCode = object.getInt("statusCode");
                                    if (statusCode == 200) {
                                        // Success goes straight to TradeDetailActivity because no
                                        // SDK step follows a balance-only payment.
                                        Intent intent = new Intent(PaySureActivity.this, TradeDetailActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else if (statusCode == 403) {
                                        Toast.makeText(PaySureActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(PaySureActivity.this);
                                        Intent loginIntent = new Intent(PaySureActivity.this,LoginActivity.class);
                                        startActivity(loginIntent);
                                        finish();
                                    } else {
                                        Toast.makeText(PaySureActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(PaySureActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    //发起支付宝支付
    private void callAlipay() {
        // Covers a successful reply whose data was empty; otherwise authString holds the string
        // from the latest successful submit.
        if (TextUtils.isEmpty(authString)) {
            Toast.makeText(PaySureActivity.this, "未获取到authString，请稍后再试。", Toast.LENGTH_SHORT).show();
            return;
        }
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 调用支付接口，获取支付结果
                PayTask alipay = new PayTask(PaySureActivity.this);
                // payV2 blocks until the Alipay flow ends, which is why it runs in a Runnable on
                // its own Thread; its second argument asks the SDK to show a loading indicator.
                Map<String, String> result = alipay.payV2(authString, true);
                Log.i("msp", result.toString());

                // The result map is sent to mHandler because the Toast and startActivity in
                // handleMessage must run on the main thread.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);

            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    //微信进行支付
    private void callWeChat() {
        Log.i("==authString==", authString);
        if (!TextUtils.isEmpty(authString)) {
            Gson gson = new Gson();
            // authString must be a JSON object whose fields map onto WeChatPayBean; Gson's
            // fromJson throws JsonSyntaxException on malformed JSON.
            WeChatPayBean bean = gson.fromJson(authString, WeChatPayBean.class);
            // The API object is created and registered on every call, and registerApp comes before
            // sendReq so the request is made under that app id.
            IWXAPI msgApi = WXAPIFactory.createWXAPI(getApplicationContext(), null);
            msgApi.registerApp("YOUR_WECHAT_APP_ID");
            PayReq request = new PayReq();
            request.appId = bean.getAppid();
            request.partnerId = bean.getPartnerid();
            request.prepayId = bean.getPrepayid();
            request.packageValue = bean.getPackageX();
            request.nonceStr = bean.getNoncestr();
            request.timeStamp = bean.getTimestamp();
            request.sign = bean.getSign();
            // sendReq only hands the request to WeChat; this activity neither finishes nor
            // navigates at this point.
            msgApi.sendReq(request);
        } else {
            Toast.makeText(PaySureActivity.this, "未获取到authString，请稍后再试。", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics times each page session from an onResume and onPause pair, so both calls
        // are needed in every activity it tracks.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
