/*
 * Shows a fixed list of banks and returns the one the user taps. onCreate fills three parallel
 * lists of names, icon resource URIs and background drawables, and only then builds
 * ChooseBankAdapter from them. Tapping a row puts that row's name into the extra bankcardname with
 * RESULT_OK and closes the screen. The back arrow closes it without a result.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.R;
import com.jalrevex.adapter.ChooseBankAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ChooseBankCardActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView mImgBack;
    private TextView mTitle;
    private ListView mListView;
    /**
     * The three lists are parallel: index i of each describes the same row, so they must keep the
     * same length and order. Each holds 12 entries after onCreate.
     */
    private List<String> bankNameList = new ArrayList<>();
    private List<String> bankPicList = new ArrayList<>();
    private List<Integer> bankBgList = new ArrayList<>();
    private ChooseBankAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_bank_card);
        // initView only sets up the title bar. The three fills must run before initListView so the
        // lists are full when the adapter receives them.
        initView();
        initBankName();
        initBankPic();
        initBankBgData();
        initListView();
    }

    /**
     * Background shapes, one per bank, placed at the same index as the bank's name in
     * initBankName.
     */
    private void initBankBgData() {
        bankBgList.add(R.drawable.shape_bank_chongqing_nongshang);
        bankBgList.add(R.drawable.shape_bank_gongshang);
        bankBgList.add(R.drawable.shape_bank_guangda);
        bankBgList.add(R.drawable.shape_bank_jiaotong);
        bankBgList.add(R.drawable.shape_bank_jianshe);
        bankBgList.add(R.drawable.shape_bank_nongye);
        bankBgList.add(R.drawable.shape_bank_pingan);
        bankBgList.add(R.drawable.shape_bank_xingye);
        bankBgList.add(R.drawable.shape_bank_youzheng);
        bankBgList.add(R.drawable.shape_bank_zhongguo_bank);
        bankBgList.add(R.drawable.shape_bank_zhaoshang);
        bankBgList.add(R.drawable.shape_bank_zhongxin);
    }

    // Resource URIs of the bank icons, in the same order as the bank names
    private void initBankPic() {
        bankPicList.add("res://rebateapp/2130903065");
        bankPicList.add("res://rebateapp/2130903092");
        bankPicList.add("res://rebateapp/2130903093");
        bankPicList.add("res://rebateapp/2130903113");
        bankPicList.add("res://rebateapp/2130903112");
        bankPicList.add("res://rebateapp/2130903131");
        bankPicList.add("res://rebateapp/2130903143");
        bankPicList.add("res://rebateapp/2130903202");
        bankPicList.add("res://rebateapp/2130903204");
        bankPicList.add("res://rebateapp/2130903211");
        bankPicList.add("res://rebateapp/2130903205");
        bankPicList.add("res://rebateapp/2130903214");
    }

    /**
     * The order here fixes the row order, and onItemClick relies on these same indexes.
     */
    private void initBankName() {
        bankNameList.add("重庆农村商业银行");
        bankNameList.add("工商银行");
        bankNameList.add("光大银行");
        bankNameList.add("交通银行");
        bankNameList.add("建设银行");
        bankNameList.add("农业银行");
        bankNameList.add("平安银行");
        bankNameList.add("兴业银行");
        bankNameList.add("中国邮政");
        bankNameList.add("中国银行");
        bankNameList.add("招商银行");
        bankNameList.add("中信银行");
    }

    private void initListView() {
        mListView = ((ListView) findViewById(R.id.choose_bank_listview));
        // The adapter receives all three lists together and pairs them by index for each row.
        mAdapter = new ChooseBankAdapter(ChooseBankCardActivity.this,bankNameList,bankPicList,bankBgList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    private void initView() {
        mImgBack = ((ImageView) findViewById(R.id.bar_img_back));
        mImgBack.setOnClickListener(this);
        mTitle = ((TextView) findViewById(R.id.bar_title));
        mTitle.setText("银行类别");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_img_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the bank name is returned; the icon and background stay local to this screen.
        setResult(RESULT_OK,new Intent().putExtra("bankcardname",bankNameList.get(position)));
        finish();
    }

    /**
     * Reports the screen's foreground time to MobclickAgent, paired with onPause.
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
