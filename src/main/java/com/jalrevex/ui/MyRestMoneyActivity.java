/*
 * Shows the logged-in user's account balance and sends withdrawal taps to a screen chosen by
 * real-name certification status. getRestMoney fetches the balance when the screen is created and
 * again on every resume, and writes the formatted value into mTvMoney. Tapping the withdrawal row
 * calls getPresonalData, which fetches user info and, depending on the certification code, asks
 * the user to certify, opens the certification screen, or opens the deposit screen. Both requests
 * sign their parameters the same way and handle status 200, 403 and other codes the same way; the
 * other rows open detail screens.
 */
package com.jalrevex.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.NameCheckMsgBean;
import com.jalrevex.bean.RestMoneyBean;
import com.jalrevex.bean.UserInfoBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.MyDialog;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.NumberFormatUtil;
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
 * One click listener serves every tappable view wired in initView, and onClick tells them apart by
 * view id.
 */
public class MyRestMoneyActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private TextView mTitle, mRight;
    private ImageView mImgExplain;
    private NameCheckMsgBean checkMsgBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_rest_money);

        initView();
        // onResume runs right after onCreate and also calls getRestMoney, so the balance reloads
        // whenever the screen comes back to the foreground.
        getRestMoney();
    }

    /**
     * Fetches the balance from the get-balance endpoint and shows it formatted; with no network it
     * only shows a toast and leaves the shown amount unchanged.
     */
    private void getRestMoney() {
        if (NetWorkUtils.isNetworkConnected(this)) {
            // The same timestamp string goes into both the signed map and the request params, so
            // the server recomputes the sign over the value it actually receives; creating it
            // twice could let the two differ by a millisecond.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            // The signed map is the base map plus timestamp; params added to the request below but
            // not to this map are covered by the sign only if the base map already holds them.
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            OkHttpUtils.get().url("https://api.service.example/v2/get-balance").addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("userId", GetUserMsg.getUserId(this)).addParams("token", GetUserMsg.getToken(this))
                    .addParams("sign",
                            GetSign.getSign(map))
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                }

                @Override
                public void onResponse(String response) {
                    // An empty body is ignored, so the previous balance stays on screen.
                    if (!TextUtils.isEmpty(response)) {
                        try {

                            JSONObject object = new JSONObject(response);
                            // getInt throws JSONException when statusCode is missing or not
                            // numeric; that goes to the catch below and is only printed.
                            int returnCode = object.getInt("statusCode");
                            if (returnCode == 200) {
                                // 解析JSON
                                RestMoneyBean data = new Gson().fromJson(response, RestMoneyBean.class);
                                // Gson maps the whole response onto RestMoneyBean, so the balance
                                // is read from the nested data object.
                                double balance=data.getData().getBalance();
                                // NumberFormatUtil.getDoubleStr turns the double into the display
                                // string; any rounding is decided there.
                                String finalBalance = NumberFormatUtil.getDoubleStr(balance);
                                Log.i("==balance==", finalBalance);

                                // initView assigns mTvMoney, and onCreate calls it before
                                // getRestMoney, so the field is already set when a response
                                // arrives.
                                mTvMoney.setText(finalBalance);
                            }
                            else if (returnCode == 403) {//登录失效，重新登录
                                Toast.makeText(MyRestMoneyActivity.this,
                                        "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                // Clearing the stored user id marks the user as logged out; finish
                                // removes this screen, so Back from the login screen does not come
                                // back here.
                                ClearUserMsg.clearUserId(MyRestMoneyActivity.this);
                                startActivity(new Intent(MyRestMoneyActivity.this,
                                        LoginActivity.class));
                                finish();
                            }
                            else {
                                // Any other code shows the server's message field; if that field
                                // is missing, getString throws and the catch swallows it, so no
                                // toast appears.
                                Toast.makeText(MyRestMoneyActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            Toast.makeText(MyRestMoneyActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * These views are found once in initView and then shared by the response callback and onClick.
     */
    private TextView mTvMoney;
    private RelativeLayout mLookWithdrawals, mWithdrawals;

    /**
     * Binds the title bar and balance views and registers this activity as their click listener;
     * it must run before any request, because the balance callback writes to mTvMoney.
     */
    private void initView() {
        mTitle = (TextView) findViewById(R.id.bar_title);
        mTitle.setText("我的余额");
        mRight = (TextView) findViewById(R.id.bar_right);
        mRight.setText("明细");
        mRight.setOnClickListener(this);

        mTvMoney = (TextView) findViewById(R.id.mine_rest_money_count);

        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mImgExplain = (ImageView) findViewById(R.id.mine_restmoney_img_explain);
        mImgExplain.setOnClickListener(this);

        mWithdrawals = (RelativeLayout) findViewById(R.id.mine_restmoney_withdrawals);
        mWithdrawals.setOnClickListener(this);
        mLookWithdrawals=(RelativeLayout) findViewById(R.id.mine_restmoney_look_withdrawals);
        mLookWithdrawals.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; any registered view without a case falls into default and does
        // nothing.
        switch (view.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.bar_right:
                startActivity(new Intent(MyRestMoneyActivity.this, MoneyDetailActivity.class));
                break;
            case R.id.mine_restmoney_withdrawals:
                // Withdrawal does not open directly: getPresonalData first checks certification
                // status and picks the screen from the server's answer.
                getPresonalData();
                break;
            case R.id.mine_restmoney_look_withdrawals:
                startActivity(new Intent(MyRestMoneyActivity.this,DepositDetailActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Fetches user info and picks the next screen from certStatus; nothing opens until the
     * response arrives, and with no network only a toast is shown.
     */
    private void getPresonalData() {
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String,String> mData=new HashMap<String,String>();
            mData.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            // Signed the same way as getRestMoney: base map plus this timestamp, with the same
            // value sent as a param below.
            mData.put("timestamp",timestamp);
            OkHttpUtils.get().url("https://api.service.example/v2/get-userinfo").addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("sign",
                            GetSign.getSign(mData))
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {

                }

                @Override
                public void onResponse(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        Log.i("==personal_data==",response);
                        try {

                            JSONObject object = new JSONObject(response);
                            int returnCode = object.getInt("statusCode");
                            if (returnCode == 200) {
                                // 解析JSON
                                UserInfoBean userInfo = new Gson().fromJson(response, UserInfoBean.class);
                                // 实名认证状态
                                int code = userInfo.getData().getCertStatus();

                                Log.i("==name_status==",code+"");

                                // certStatus picks the route: -9 and -1 both show the same dialog
                                // offering certification, 0 opens NameCheckActivity straight away,
                                // 1 opens DepositActivity, and any other value does nothing. For
                                // example, a response with certStatus 1 goes straight to the
                                // deposit screen.
                                switch (code) {
                                    case -9:
                                        // The sure button opens NameCheckActivity and closes the
                                        // dialog; cancel only closes it and leaves the user on
                                        // this screen.
                                        new MyDialog("温馨提示","为了您的资金安全,请先实名认证",MyRestMoneyActivity.this,"立即认证").setOnclickListener(new MyDialog.OnClickListener() {
                                            @Override
                                            public void onClickSure(Button sure,Dialog dialog) {
                                                startActivity(new Intent(MyRestMoneyActivity.this,NameCheckActivity.class));
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onClickCancle(Button cancle,Dialog dialog) {
                                                dialog.dismiss();
                                            }
                                        });
                                        break;
                                    case -1:
                                        // Same dialog and actions as the -9 case.
                                        new MyDialog("温馨提示","为了您的资金安全,请先实名认证",MyRestMoneyActivity.this,"立即认证").setOnclickListener(new MyDialog.OnClickListener() {
                                            @Override
                                            public void onClickSure(Button sure,Dialog dialog) {
                                                startActivity(new Intent(MyRestMoneyActivity.this,NameCheckActivity.class));
                                                dialog.dismiss();
                                            }

                                            @Override
                                            public void onClickCancle(Button cancle,Dialog dialog) {
                                                dialog.dismiss();
                                            }
                                        });
                                        break;
                                    case 0:
                                        startActivity(new Intent(MyRestMoneyActivity.this,NameCheckActivity.class));
                                        break;
                                    case 1:
                                        startActivity(new Intent(MyRestMoneyActivity.this,DepositActivity.class));
                                        break;
                                    default:
                                        break;
                                }
                            }

                            else if (returnCode == 403) {//登录失效，重新登录
                                Toast.makeText(MyRestMoneyActivity.this,
                                        "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                // Same expired-session handling as in getRestMoney: clear the user
                                // id, open LoginActivity and finish this screen.
                                ClearUserMsg.clearUserId(MyRestMoneyActivity.this);
                                startActivity(new Intent(MyRestMoneyActivity.this,
                                        LoginActivity.class));
                                finish();
                            }
                            else {
                                Toast.makeText(MyRestMoneyActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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
        // Reloads the balance each time the activity returns to the foreground, so a change made
        // on another screen shows on return.
        getRestMoney();
        // Umeng page analytics needs this onResume call paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
