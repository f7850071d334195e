/*
 * Confirms a payment to one shop: it reads a serialized shop from the launching intent, shows its
 * name, score and logo, takes an amount and an optional message, and sends a signed order request.
 * onCreate binds the views and the shop, installs the amount-format watcher, and only then fills
 * in the shop fields, because those fields need both the views and the shop. The message comes
 * back from LeaveMsgActivity through onActivityResult into leaveMsg, which createOrder later
 * sends. A successful order opens PaySureActivity with the parsed order, the shop and the
 * submitted amount.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.OrderBean;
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

public class OrderSureActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView mImgBack;
    private ImageView mImgShare;
    private SimpleDraweeView mImgIcon;
    private TextView mTvShopName;
    private TextView mTvScore;
    private RatingBar ratingBar;
    private TextView mTvNotice;
    private RelativeLayout mLeaveMsg;
    private TextView mTvMessage;
    private Button mBtnSure;
    private ShopDetailBean shop;
    private EditText mEdtCount;

    /**
     * Used both to launch the message screen and to recognise its result in onActivityResult.
     */
    private final int requestCode = 0;
    /**
     * Starts empty, so the order carries an empty comment until a message screen returns RESULT_OK
     * with a "msg" extra.
     */
    private String leaveMsg = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_sure);
        initView();
        initEdittext();
        initShopData();
    }

    /**
     * 对EditText的内容随着用户的输入时动态处理
     */
    private void initEdittext() {
        mEdtCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    // Allows at most two decimals: for "12.345" the dot is at 2 and 6-1-2 = 3 > 2,
                    // so the text is cut to indexOf+3 = 5 chars, "12.34", with the cursor at the
                    // end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        mEdtCount.setText(s);
                        mEdtCount.setSelection(s.length());
                    }
                }
                // A lone "." becomes "0.", with the cursor after the dot at position 2.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    mEdtCount.setText(s);
                    mEdtCount.setSelection(2);
                }

                // A leading zero may only be followed by a dot: typing "05" collapses the text
                // back to "0", while "0.5" is kept.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        mEdtCount.setText(s.subSequence(0, 1));
                        mEdtCount.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    private void initView() {
        // The launching intent must supply a ShopDetailBean under "shop", because initShopData and
        // createOrder read shop.getData() without a check.
        shop = (ShopDetailBean) getIntent().getSerializableExtra("shop");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mImgShare = (ImageView) findViewById(R.id.bar_right);
        mImgShare.setOnClickListener(this);
        mImgIcon = (SimpleDraweeView) findViewById(R.id.order_sure_img_headicon);
        mTvShopName = (TextView) findViewById(R.id.order_sure_tv_shop_name);
        mTvScore = (TextView) findViewById(R.id.order_sure_tv_score);
        mTvNotice = (TextView) findViewById(R.id.order_sure_tv_xieyi);
        mTvNotice.setOnClickListener(this);
        mLeaveMsg = (RelativeLayout) findViewById(R.id.order_sure_relative_leave_msg);
        mLeaveMsg.setOnClickListener(this);
        mTvMessage = (TextView) findViewById(R.id.order_sure_message_content);
        mEdtCount = (EditText) findViewById(R.id.order_sure_edt_count);
        // 新建一个可以添加属性的文本对象
        SpannableString ss = new SpannableString("请输入付款金额");
        // 新建一个属性对象,设置文字的大小
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(18,true);
        // 附加属性到文本
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 设置hint
        mEdtCount.setHint(new SpannedString(ss));
        ratingBar = (RatingBar) findViewById(R.id.order_sure_ratingbar);
        mBtnSure = (Button) findViewById(R.id.order_sure_btn_sure);
        mBtnSure.setOnClickListener(this);
    }

    private void initShopData() {
        mTvShopName.setText(shop.getData().getShopName());
        // The numeric score drives both the star bar, cast to float, and the label, which appends
        // "分" to the number.
        ratingBar.setRating((float) shop.getData().getScore());
        mTvScore.setText(shop.getData().getScore() + "分");
        // The logo URL string is parsed to a Uri so the Fresco drawee view can load it.
        mImgIcon.setImageURI(Uri.parse(shop.getData().getLogoUrl()));
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id, so only the four ids below do anything; a click on any other
        // registered view falls through.
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.order_sure_relative_leave_msg:
                Intent leaveIntent = new Intent(this,LeaveMsgActivity.class);
                startActivityForResult(leaveIntent,requestCode);
                break;
            case R.id.order_sure_btn_sure:
                String count = mEdtCount.getText().toString().trim();
                // The empty check comes first so that parseDouble never sees an empty string.
                // Amounts such as "0" or "0.00" are rejected with a toast and no request is sent.
                if (TextUtils.isEmpty(count)||Double.parseDouble(count)<=0){
                    Toast.makeText(this,"请输入正确的付款金额",Toast.LENGTH_SHORT).show();
                }else {
                    createOrder();
                }
                break;
            case R.id.order_sure_tv_xieyi:
                Intent intent = new Intent(this, ServiceAgreementActivity.class);
                intent.putExtra("xieyi",2);
                startActivity(intent);
                break;
        }
    }

    private void createOrder() {
        // When offline, nothing is sent and only a toast is shown.
        if (NetWorkUtils.isNetworkConnected(this)){
            // One timestamp string and one amount string are reused for the signed map and the
            // request parameters, so the two always carry the same values.
            String timestamp = System.currentTimeMillis() + "";
            final String amount = mEdtCount.getText().toString().trim();
            Map<String, String> map = new HashMap<>();
            // The base sign map is copied first and the order fields are put after it, so these
            // keys override any base entries that share their names before the map is signed.
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp",timestamp);
            map.put("shopId", shop.getData().getShopId() + "");
            map.put("amount", amount);
            map.put("comment", leaveMsg);
            // The signature covers this map. Any change to a signed order field must therefore be
            // made in both the map and the request parameters.
            String sign = GetSign.getSign(map);
            // The order is sent as a GET with every field as a query parameter, including the
            // token and the sign computed above.
            OkHttpUtils
                    .get()
                    .url("https://api.rebate-service.example/v2/create-order")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("shopId", shop.getData().getShopId() + "")
                    .addParams("amount", amount)
                    .addParams("comment", leaveMsg)
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            // Any transport failure only tells the user to check the network, and
                            // the order screen stays open for a retry.
                            Toast.makeText(OrderSureActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response) {
                            // An empty body is ignored. A body that is not JSON or that lacks
                            // "statusCode" only prints a stack trace, so the user sees no feedback
                            // in either case.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    // Status 200 opens the payment screen with the parsed order,
                                    // the shop and the amount the order was created with. Status
                                    // 403 clears the stored user id, opens login and closes this
                                    // screen. Any other status shows the server's "message" field.
                                    if (returnCode == 200) {
                                        // The whole response is mapped onto OrderBean by Gson, so
                                        // the bean's fields must mirror the response's JSON keys.
                                        OrderBean order = new Gson().fromJson(response,OrderBean.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable("order",order);
                                        bundle.putSerializable("shop",shop);
                                        // The amount captured when the request was built goes
                                        // forward, not the field's current text. Edits made while
                                        // the request was in flight therefore don't reach the
                                        // payment screen.
                                        bundle.putString("count",amount);
                                        startActivity(new Intent(OrderSureActivity.this,PaySureActivity.class).putExtras(bundle));
                                    } else if(returnCode == 403){
                                        Toast.makeText(OrderSureActivity.this,"登录已失效，请重新登录",Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(OrderSureActivity.this);
                                        startActivity(new Intent(OrderSureActivity.this,LoginActivity.class));
                                        finish();
                                    }else {
                                        Toast.makeText(OrderSureActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and RESULT_OK must match. A cancelled message screen leaves the
        // previous message and its label unchanged.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            leaveMsg = data.getStringExtra("msg");
            mTvMessage.setText(leaveMsg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking needs onResume and onPause paired on every screen, so both
        // lifecycle hooks forward to MobclickAgent.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
