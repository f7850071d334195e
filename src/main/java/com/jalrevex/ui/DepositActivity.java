/*
 * Lets a logged-in user withdraw part of their balance to the first bank card the server returns.
 * When the network is connected, each creation and each resume fires two signed GET requests, one
 * for the balance limits and fee rate and one for the card list. Their callbacks fill the views
 * and the fields canCrash, mMinCrash, bankcardId, bankName and cardNo. The submit click checks the
 * typed amount against those fields and sends a third signed request. On success it passes the
 * card name, card number and amount to DepositResultActivity. Any response with status 403 clears
 * the stored user, opens LoginActivity and closes this screen.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.BankCardListBean;
import com.jalrevex.bean.RestMoneyBean;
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
 * One click listener serves the back icon, the withdraw-all text (deposit_tv_deposit_all), the
 * submit button and both card layouts, and onClick picks the action by view id.
 */
public class DepositActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mTvTitle;
    private ImageView mImgBack;
    private TextView mTvCanUse;
    private Button mBtnSure;
    private SimpleDraweeView mSimImg;
    private EditText mCount;
    private TextView mBankName;
    private TextView mCardEnd;
    private TextView mDesAll;
    /**
     * Largest amount that may be withdrawn, taken from the balance response. It stays at -1 until
     * that response arrives, so until then any positive amount fails the upper-limit check in
     * onClick.
     */
    private double canCrash = -1;
    /**
     * Smallest allowed amount, from the same response. It is -1 until loaded, so until then every
     * non-negative amount passes the lower-limit check.
     */
    private double mMinCrash = -1;
    /**
     * Id of the card the withdrawal goes to. 0 means no card has been loaded, and onClick then
     * ignores the submit button without any message.
     */
    private int bankcardId = 0;
    private TextView mMin;
    private LinearLayout mUnBind;
    private LinearLayout mBind;
    private TextView mFeeRate;
    /**
     * Name and number of the first card, kept only to pass on to the result screen.
     */
    private String bankName;
    private String cardNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit);
        // Views are bound before the watcher is attached and before any request callback can write
        // to them.
        initView();
        initEdittext();
        // Both requests are asynchronous, so their callbacks may finish in either order. Each
        // callback writes only its own fields.
        getRestMoney();
        getBankCard();
    }

    /**
     * Keeps the amount field in money format by rewriting the text inside onTextChanged. Each
     * setText calls this callback again, and on that second pass the text is already valid, so
     * nothing changes.
     */
    private void initEdittext() {
        mCount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cuts the text to two digits after the point. For "12.345" the point is at index
                // 2 and the length is 6; 6-1-2 = 3 > 2, so the text becomes subSequence(0, 5) =
                // "12.34".
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0,
                                s.toString().indexOf(".") + 3);
                        mCount.setText(s);
                        // setText replaces the text, so the cursor is placed again at the end of
                        // the shortened value.
                        mCount.setSelection(s.length());
                    }
                }
                // A lone point becomes "0." and the cursor goes after it, at position 2.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    mCount.setText(s);
                    mCount.setSelection(2);
                }

                // A leading zero may only be followed by a point. "05" has '5' at index 1, so it
                // is cut back to "0", while "0.5" is left alone.
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        mCount.setText(s.subSequence(0, 1));
                        mCount.setSelection(1);
                        return;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Loads the user's bank cards and shows the first one, or shows the bind-a-card layout when
     * the list is empty.
     */
    private void getBankCard() {
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            // GetSign signs the base map from GetSignBaseMapLogined plus the timestamp. The same
            // timestamp string is also sent as its own query parameter, and clientId, version and
            // token are added to the query separately.
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            String sign = GetSign.getSign(map);
            OkHttpUtils
                    .get()
                    .url("https://api.rebate-host.example/v2/get-bankcards")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("sign", sign)
                    .build()
                    .execute(
                            new StringCallback() {
                                @Override
                                public void onError(Call call, Exception e) {
                                    // A request failure only shows a toast; the views keep
                                    // whatever they showed before.
                                    Toast.makeText(DepositActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onResponse(String response) {
                                    Log.i("==bankcard==", response);
                                    // An empty body is ignored silently. A body without a readable
                                    // statusCode lands in the JSONException catch, which only
                                    // prints the trace.
                                    if (!TextUtils.isEmpty(response)) {
                                        try {
                                            JSONObject object = new JSONObject(response);
                                            // The branch is chosen by the statusCode field inside
                                            // the JSON body, not by the HTTP status.
                                            int returnCode = object.getInt("statusCode");
                                            if (returnCode == 200) {
                                                // The body is parsed twice: once as a JSONObject for
                                                // statusCode, then by Gson into BankCardListBean for
                                                // the card data.
                                                BankCardListBean data = new Gson().fromJson(response, BankCardListBean.class);
                                                // An empty list shows the bind-a-card layout, hides
                                                // the card layout and gives the submit button the
                                                // dark background.
                                                if (data.getData().size() == 0) {
                                                    mUnBind.setVisibility(View.VISIBLE);
                                                    mBind.setVisibility(View.GONE);
                                                    mBtnSure.setBackgroundResource(R.drawable.shape_btn_submit_black);
                                                } else {
                                                    mUnBind.setVisibility(View.GONE);
                                                    mBind.setVisibility(View.VISIBLE);
                                                    // Only element 0 is used; other cards in the list
                                                    // are neither shown nor selectable here.
                                                    bankName = data.getData().get(0).getBankName();
                                                    cardNo = data.getData().get(0).getCardNo() + "";
                                                    mBankName.setText(data.getData().get(0).getBankName());
                                                    mCardEnd.setText(data.getData().get(0).getCardNo() + "");
                                                    bankcardId = data.getData().get(0).getBankcardId();
                                                    String logoUrl = data.getData().get(0).getIconUrl();
                                                    // The icon is set only when the server sends a URL,
                                                    // so a card without one keeps the image already in
                                                    // the view.
                                                    if (logoUrl != null) {
                                                        mSimImg.setImageURI(Uri.parse(logoUrl));
                                                    }
                                                    // A loaded card gives the submit button its normal
                                                    // background.
                                                    mBtnSure.setBackgroundResource(R.drawable.shape_btn_submit);
                                                }
                                            } else if (returnCode == 403) {
                                                Toast.makeText(DepositActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                                ClearUserMsg.clearUserId(DepositActivity.this);
                                                startActivity(new Intent(DepositActivity.this, LoginActivity.class));
                                                finish();
                                            } else {
                                                // Any other status shows the server's message field
                                                // as a toast.
                                                Toast.makeText(DepositActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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
     * Loads the withdrawal limits and the fee rate, using the same signing and status handling as
     * getBankCard.
     */
    private void getRestMoney() {
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            String sign = GetSign.getSign(map);
            OkHttpUtils
                    .get()
                    .url("https://api.rebate-host.example/v2/get-balance")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("sign", sign)
                    .build()
                    .execute(
                            new StringCallback() {

                                @Override
                                public void onError(Call call, Exception e) {
                                    Toast.makeText(DepositActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onResponse(String response) {
                                    Log.i("==rest_money==", response);
                                    if (!TextUtils.isEmpty(response)) {
                                        try {
                                            JSONObject object = new JSONObject(response);
                                            int returnCode = object.getInt("statusCode");
                                            if (returnCode == 200) {
                                                RestMoneyBean data = new Gson().fromJson(response,
                                                        RestMoneyBean.class);
                                                // The fee rate arrives as a fraction and is turned
                                                // into a percentage by plain double concatenation,
                                                // so 0.5 shows as "50.0%".
                                                mFeeRate.setText((data.getData().getFeeRate() * 100.0) + "%");
                                                mTvCanUse.setText(data.getData().getMax2cashAmount() + "");
                                                // canCrash and mMinCrash drive the range check in
                                                // onClick. They are set from the same values the
                                                // user sees, so the check matches the screen.
                                                canCrash = data.getData().getMax2cashAmount();
                                                mMin.setText(data.getData().getMin2cashAmount() + "");
                                                mMinCrash = data.getData().getMin2cashAmount();
                                            } else if (returnCode == 403) {
                                                Toast.makeText(DepositActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                                ClearUserMsg.clearUserId(DepositActivity.this);
                                                startActivity(new Intent(DepositActivity.this, LoginActivity.class));
                                                finish();
                                            } else {
                                                Toast.makeText(DepositActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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
     * Binds the views from activity_deposit, sets the bar title in code and registers this
     * activity as click listener on the five clickable views.
     */
    private void initView() {
        mMin = (TextView) findViewById(R.id.deposit_tv_min_money);
        mFeeRate = (TextView) findViewById(R.id.deposit_tv_shouxufei);
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("提现");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mSimImg = (SimpleDraweeView) findViewById(R.id.deposit_img_cardicon);
        mCount = (EditText) findViewById(R.id.deposit_edt_count);
        mBankName = (TextView) findViewById(R.id.deposit_tv_bankname);
        mCardEnd = (TextView) findViewById(R.id.deposit_tv_card_endnumber);
        mTvCanUse = (TextView) findViewById(R.id.deposit_tv_canuser);
        mDesAll = (TextView) findViewById(R.id.deposit_tv_deposit_all);
        mDesAll.setOnClickListener(this);
        mBtnSure = (Button) findViewById(R.id.deposit_btn_sure);
        mBtnSure.setOnClickListener(this);
        mUnBind = (LinearLayout) findViewById(R.id.deposit_layout_unbindedcard);
        mUnBind.setOnClickListener(this);
        mBind = (LinearLayout) findViewById(R.id.deposit_layout_bindedcard);
        mBind.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the shown card opens MyBankCardActivity, and the bind-a-card layout opens
            // BindBankCardActivity. onResume reloads both requests when the user comes back.
            case R.id.deposit_layout_bindedcard:
                startActivity(new Intent(this, MyBankCardActivity.class));
                break;
            case R.id.deposit_layout_unbindedcard:
                startActivity(new Intent(this, BindBankCardActivity.class));
                break;
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.deposit_tv_deposit_all:
                // Copies canCrash into the amount field in its double text form, so 120.5 becomes
                // "120.5". The text watcher then treats it like typed input.
                mCount.setText(canCrash + "");
                break;
            case R.id.deposit_btn_sure:
                // Declared final so the success callback can pass the exact checked text to the
                // result screen.
                final String count = mCount.getText().toString().trim();
                if (bankcardId != 0) {
                    if (TextUtils.isEmpty(count)) {
                        Toast.makeText(this, "提现金额不能为空", Toast.LENGTH_SHORT).show();
                    } else {
                        // With canCrash 100 and mMinCrash 10, "150" gets the not-enough-balance
                        // toast, "5" gets the minimum-amount toast showing 10.0, and "50" goes on
                        // to the request.
                        if (Double.parseDouble(count) > canCrash) {
                            Toast.makeText(this, "可提现余额不足", Toast.LENGTH_SHORT).show();
                        } else if (Double.parseDouble(count) < mMinCrash) {
                            Toast.makeText(this, "最低提现金额为" + mMinCrash + "元", Toast.LENGTH_SHORT).show();
                        } else {
                            if (NetWorkUtils.isNetworkConnected(this)) {
                                String timestamp = System.currentTimeMillis() + "";
                                Map<String, String> map = new HashMap<>();
                                map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
                                map.put("timestamp", timestamp);
                                // Amount and card id go into the signed map as well as the query,
                                // so the signature covers them.
                                map.put("amount", mCount.getText().toString().trim());
                                map.put("bankcardId", bankcardId + "");
                                String sign = GetSign.getSign(map);
                                // Disabled while the request is in flight, which blocks repeated
                                // taps from sending another request until a callback runs.
                                mBtnSure.setEnabled(false);
                                OkHttpUtils
                                        .get()
                                        .url("https://api.rebate-host.example/v2/balance2cash")
                                        .addParams("clientId", "1002")
                                        .addParams("version", GetVersion.getVersion(this))
                                        .addParams("timestamp", timestamp)
                                        .addParams("token", GetUserMsg.getToken(this))
                                        .addParams("amount", mCount.getText().toString().trim())
                                        .addParams("bankcardId", bankcardId + "")
                                        .addParams("sign", sign)
                                        .build()
                                        .execute(new StringCallback() {
                                            @Override
                                            public void onError(Call call, Exception e) {
                                                // Both callbacks re-enable the button before looking
                                                // at the result, so every outcome frees it again.
                                                mBtnSure.setEnabled(true);
                                                Toast.makeText(DepositActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void onResponse(String response) {
                                                mBtnSure.setEnabled(true);
                                                if (!TextUtils.isEmpty(response)) {
                                                    try {
                                                        JSONObject object = new JSONObject(response);
                                                        int returnCode = object.getInt("statusCode");
                                                        if (returnCode == 200) {
                                                            // On success the balance is requested again and the
                                                            // result screen gets the card name, card number and
                                                            // amount as typed. Then this activity finishes.
                                                            getRestMoney();
                                                            startActivity(new Intent(DepositActivity.this, DepositResultActivity.class)
                                                                    .putExtra("bankcardname", bankName)
                                                                    .putExtra("bankcardnumber", cardNo)
                                                                    .putExtra("depositcount", count));
                                                            finish();
                                                        } else if (returnCode == 403) {
                                                            Toast.makeText(DepositActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                                            ClearUserMsg.clearUserId(DepositActivity.this);
                                                            startActivity(new Intent(DepositActivity.this, LoginActivity.class));
                                                            finish();
                                                        } else {
                                                            Toast.makeText(DepositActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to MobclickAgent, paired with the call in onPause.
        MobclickAgent.onResume(this);
        // onResume also runs right after onCreate, so the first display issues each request twice.
        // Later resumes refresh the balance and card after returning from the card screens.
        getRestMoney();
        getBankCard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
