/*
 * Shows the outcome of a withdrawal from three string extras set by DepositActivity: the amount
 * with a currency suffix, the bank name and the last four characters of the card number. Its two
 * click targets open MainActivity with toMine set, or MoneyDetailActivity.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.R;
import com.umeng.analytics.MobclickAgent;

public class DepositResultActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView mTvCount;
    private TextView mTvName;
    private TextView mTvCardNo;
    private TextView mTvComplete;
    private String bankCradName;
    private String bankCardNo;
    private String depositCount;
    private RelativeLayout mDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_result);
        initView();
    }

    private void initView() {
        // The extras are read by the same keys DepositActivity writes: bankcardname,
        // bankcardnumber and depositcount.
        bankCradName = getIntent().getStringExtra("bankcardname");
        bankCardNo = getIntent().getStringExtra("bankcardnumber");
        depositCount = getIntent().getStringExtra("depositcount");
        mTvCount = (TextView) findViewById(R.id.deposit_result_tv_count);
        mTvCount.setText(depositCount + "元");
        mTvName = (TextView) findViewById(R.id.deposit_result_tv_bankname);
        mTvName.setText(bankCradName);
        mTvCardNo = (TextView) findViewById(R.id.deposit_result_tv_cardno);
        // substring(length - 4, length) keeps the last four characters, so "6222001234" gives
        // "1234", shown in parentheses after a prefix.
        mTvCardNo.setText("(尾号" + bankCardNo.substring(bankCardNo.length() - 4, bankCardNo.length()) + ")");
        mTvComplete = (TextView) findViewById(R.id.bar_right);
        mTvComplete.setOnClickListener(this);
        mDetail = (RelativeLayout) findViewById(R.id.deposit_result_see_details);
        mDetail.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_right:
                // The complete button opens MainActivity with the boolean extra toMine set to
                // true; this activity is not finished here.
                startActivity(new Intent(this, MainActivity.class).putExtra("toMine", true));
                break;
            case R.id.deposit_result_see_details:
                startActivity(new Intent(this, MoneyDetailActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause to report this screen to MobclickAgent.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
