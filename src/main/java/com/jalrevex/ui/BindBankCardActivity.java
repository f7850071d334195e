/*
 * Lets a logged-in user enter a card holder's name, card number and deposit bank, pick the bank
 * itself from ChooseBankCardActivity, and submit them to the backend. Clicks are routed through
 * onClick; the bank picker returns its choice in onActivityResult, which writes it into the
 * TextView that submitBindCard later reads. submitBindCard validates input, checks connectivity,
 * signs the parameters and sends a GET request whose JSON status decides whether the screen
 * closes, sends the user to login, or shows the server's message. The analytics agent is told
 * about each resume and pause.
 */
package com.jalrevex.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定银行卡的Activity
 */

public class BindBankCardActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack, mImgNotify;
    private Button mBtbSure;
    private TextView mTvTitle, mTvChooseBank;
    private EditText mEdtName, mEdtCardId, mEdtBankName;
    private List<String> mBankList = new ArrayList<>();
    private ArrayAdapter<String> arrAdapter;
    /**
     * Request code matched in onActivityResult to recognise the reply from ChooseBankCardActivity.
     */
    private int bankRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_bank_card);
        initView();
    }

    private void initView() {
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("添加银行卡");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTvChooseBank = (TextView) findViewById(R.id.bind_card_spinner);
        mTvChooseBank.setOnClickListener(this);
        mEdtName = (EditText) findViewById(R.id.bind_card_edt_username);
        mEdtCardId = (EditText) findViewById(R.id.bind_card_edt_card_number);
        mEdtBankName = (EditText) findViewById(R.id.bind_card_edt_bankname);
        mBtbSure = (Button) findViewById(R.id.bind_card_btn_sure);
        mBtbSure.setOnClickListener(this);
        mImgNotify = (ImageView) findViewById(R.id.bind_card_img_notify);
        mImgNotify.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bind_card_img_notify:
                showDialog();
                break;
            case R.id.bind_card_spinner:
                startActivityForResult(new Intent(this, ChooseBankCardActivity.class), bankRequestCode);
                break;
            case R.id.bind_card_btn_sure:
                submitBindCard();
                break;
            case R.id.bar_img_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the code and RESULT_OK must match, so a cancelled picker leaves the previously
        // shown bank name untouched.
        if (requestCode == bankRequestCode && resultCode == RESULT_OK) {
            mTvChooseBank.setText(data.getStringExtra("bankcardname"));
        }
    }


    //提交数据
    private void submitBindCard() {
        String personName = mEdtName.getText().toString().trim();
        String cardNo = mEdtCardId.getText().toString().trim();
        // Read from the TextView filled in by onActivityResult, so the bank sent is whatever that
        // view shows at submit time.
        String mBankName = mTvChooseBank.getText().toString();
        String depositBank = mEdtBankName.getText().toString().trim();

        // Checks run in order and only the first failure is reported; for example a 15-character
        // card number is rejected even with a name filled in, while any length from 16 to 19
        // passes.
        if (TextUtils.isEmpty(personName)) {
            Toast.makeText(this, "请输入持卡人姓名", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(cardNo)||cardNo.length()>19||cardNo.length()<16) {
            Toast.makeText(this, "请输入正确的银行卡号", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(depositBank)) {
            Toast.makeText(this, "请输入开户行", Toast.LENGTH_SHORT).show();
        } else {
            if (NetWorkUtils.isNetworkConnected(this)) {
                // The same timestamp string goes into the signed map and the request, so the
                // signature covers the value actually sent.
                String timestamp = System.currentTimeMillis() + "";
                Map<String, String> map = new HashMap<>();
                // Starts from the shared logged-in base map, then adds the per-request fields
                // before GetSign computes the signature over the whole map.
                map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
                map.put("timestamp", timestamp);
                map.put("bankName", mBankName);
                map.put("cardNo", cardNo);
                map.put("personName", personName);
                map.put("depositBank", depositBank);
                String sign = GetSign.getSign(map);
                // Sends each field as a query parameter alongside the client id, app version,
                // session token and the sign computed above.
                OkHttpUtils
                        .get()
                        .url("https://api.rebate-backend.example/v2/add-bankcard")
                        .addParams("clientId", "1002")
                        .addParams("version", GetVersion.getVersion(this))
                        .addParams("timestamp", timestamp)
                        .addParams("token", GetUserMsg.getToken(this))
                        .addParams("bankName", mBankName)
                        .addParams("cardNo", cardNo)
                        .addParams("personName", personName)
                        .addParams("depositBank", depositBank)
                        .addParams("sign", sign)
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e) {
                                // Any transport failure shows the same network message as the
                                // offline branch.
                                Toast.makeText(BindBankCardActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(String response) {

                                // An empty body is ignored with no message to the user.
                                if (!TextUtils.isEmpty(response)) {
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        // getInt throws JSONException if statusCode is missing,
                                        // which lands in the catch below and is only logged.
                                        int returnCode = object.getInt("statusCode");
                                        if (returnCode == 200) {
                                            Toast.makeText(BindBankCardActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                                            finish();
                                        } else if (returnCode == 403) {
                                            Toast.makeText(BindBankCardActivity.this, "登陆已失效，请重新登陆", Toast.LENGTH_SHORT).show();
                                            ClearUserMsg.clearUserId(BindBankCardActivity.this);
                                            startActivity(new Intent(BindBankCardActivity.this, LoginActivity.class));
                                            finish();
                                        } else {
                                            // Any other status shows the server's message text.
                                            Toast.makeText(BindBankCardActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    //提示dialog
    private void showDialog() {
        // The dialog is shown before its window content is replaced, since an AlertDialog installs
        // its own layout when first shown and would cover a view set earlier.
        final Dialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        View clickView = LayoutInflater.from(this).inflate(R.layout.dialog_notify, null);
        Window window = dialog.getWindow();
        window.setContentView(clickView);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets this window interact with the soft keyboard like a
        // normal focusable window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        TextView button = (TextView) clickView.findViewById(R.id.dialog_notify_btn_sure);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call below so the analytics agent can track time spent on this
        // screen.
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }




}
