/*
 * Shows the signed-in user's bank cards in a pull-to-refresh list and lets the user delete one or
 * add another. getBankCard sends a signed request and, on status 200, replaces the contents of the
 * shared mData list and notifies mAdapter; it runs on create, on every resume and on pull-down.
 * Deletion goes through MyHandler: a message with what 1 stores the row position in mDelPosition
 * and builds a confirmation dialog whose confirm button calls deleteBankCard, which removes that
 * same position once the server answers 200. Both requests treat status 403 as an expired login:
 * they clear the stored user id, open LoginActivity and finish this screen.
 */
package com.jalrevex.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.adapter.BankCardListAdapter;
import com.jalrevex.bean.BankCardListBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.MyDialog;
import com.jalrevex.utils.NetWorkUtils;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class MyBankCardActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView mImgBack;
    private ImageView mImgAdd;
    private PullToRefreshListView mListView;
    private BankCardListAdapter mAdapter;
    /**
     * Backing list handed to mAdapter; every change below mutates it in place and is followed by
     * notifyDataSetChanged, so keep this one instance rather than reassigning the field.
     */
    private List<BankCardListBean.DataBean> mData=new ArrayList<>();
    /**
     * Created with the field, so it binds to the looper of the thread constructing the activity,
     * the main thread; it is passed to mAdapter, and handleMessage reacts only to what 1.
     */
    private MyHandler mHandler=new MyHandler();
    /**
     * Row index chosen for deletion; written in handleMessage and read twice: when confirm is
     * pressed to fetch the card id, and when a 200 reply removes the row.
     */
    private int mDelPosition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bank_card);
        initView();
        // onResume runs right after this and calls getBankCard again, so the first open sends two
        // loads; each 200 reply clears mData before adding, so the list ends with one copy of the
        // cards, not two.
        getBankCard();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mImgAdd= (ImageView) findViewById(R.id.bar_right);
        mImgAdd.setOnClickListener(this);

        mListView= (PullToRefreshListView) findViewById(R.id.my_bankcard_listview);
        mAdapter=new BankCardListAdapter(mData,this,mHandler);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing here empties the list at once; the 200 branch clears again, so a reply
                // that arrives after another load still leaves a single copy.
                mData.clear();
                getBankCard();
            }
        });
    }

    private void getBankCard(){
        if (NetWorkUtils.isNetworkConnected(this)){
            // The same timestamp string goes into the signed map and the query, so the sign and
            // the sent value agree.
            String timestamp = System.currentTimeMillis()+"";
            Map<String, String> parmas = new HashMap<>();
            parmas.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            parmas.put("timestamp",timestamp);
            String sign = GetSign.getSign(parmas);
            OkHttpUtils
                    .get()
                    .url("https://api.rebate-server.example/v2/get-bankcards")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("userId", GetUserMsg.getUserId(this))
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            Toast.makeText(MyBankCardActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                            // Ends the pull-to-refresh header on failure too; without it the
                            // header would stay in its refreshing state.
                            mListView.onRefreshComplete();
                        }
                        @Override
                        public void onResponse(String response) {
                            mListView.onRefreshComplete();
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        // Replaces rather than appends: a list [A, B] followed by
                                        // a reply of [B, C] shows [B, C].
                                        mData.clear();
                                        BankCardListBean data = new Gson().fromJson(response, BankCardListBean.class);
                                        // An empty data array skips addAll but still notifies, so
                                        // the list is drawn empty after the clear above.
                                        if (data.getData().size() != 0){
                                            mData.addAll(data.getData());
                                        }
                                        mAdapter.notifyDataSetChanged();
                                    } else if (returnCode == 403) {
                                        Toast.makeText(MyBankCardActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(MyBankCardActivity.this);
                                        startActivity(new Intent(MyBankCardActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        // Any other status shows the server's message field; if
                                        // that field is missing, getString throws JSONException,
                                        // which the catch below handles.
                                        Toast.makeText(MyBankCardActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // Malformed JSON or a missing statusCode only prints the stack
                                    // trace; the list keeps whatever rows it held at that point.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }else {
            // Without a connection no request is sent and the list is left unchanged.
            Toast.makeText(MyBankCardActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.bar_right:
                // When the user comes back from BindBankCardActivity, onResume reloads the list,
                // so a newly bound card appears without extra code here.
                startActivity(new Intent(this,BindBankCardActivity.class));
                break;
        }
    }
    /**
     * Sends the server-side bankcardId, while the row removed on success is picked by position
     * through mDelPosition, so both must refer to the same row when the reply arrives.
     */
    private void deleteBankCard(int bankcardId){
        if (NetWorkUtils.isNetworkConnected(this)){
            String timestamp = System.currentTimeMillis()+"";
            Map<String, String> parmas = new HashMap<>();
            parmas.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            parmas.put("timestamp",timestamp);
            parmas.put("bankcardId",bankcardId+"");
            String sign = GetSign.getSign(parmas);
            OkHttpUtils
                    .get()
                    .url("https://api.rebate-server.example/v2/del-bankcard")
                    .addParams("clientId", "1002")
                    .addParams("version",GetVersion.getVersion(this))
                    .addParams("timestamp",timestamp)
                    .addParams("token",GetUserMsg.getToken(this))
                    .addParams("bankcardId",bankcardId+"")
                    .addParams("sign",sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            Toast.makeText(MyBankCardActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response) {
                            if (!TextUtils.isEmpty(response)){
                                try {
                                    JSONObject object=new JSONObject(response);
                                    int returnCode=object.getInt("statusCode");
                                    if (returnCode==200){
                                        // Example: with [A, B, C] and row 1 confirmed, B's id was
                                        // sent and this removes index 1, leaving [A, C].
                                        mData.remove(mDelPosition);
                                        mAdapter.notifyDataSetChanged();

                                    }else if (returnCode==403){
                                        Toast.makeText(MyBankCardActivity.this,"登录已失效，请重新登录",Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(MyBankCardActivity.this);
                                        startActivity(new Intent(MyBankCardActivity.this,LoginActivity.class));
                                        finish();
                                    }else {
                                        Toast.makeText(MyBankCardActivity.this,object.getString("message"),Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }else {
            Toast.makeText(MyBankCardActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Reloads on every return to the screen, including the first resume after onCreate.
        getBankCard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    /**
     * Receives row actions for the list; only what 1 is handled, and its arg1 must be a valid
     * index into mData.
     */
    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (1 == msg.what) {//删除
                // Stored before the dialog is built so that the confirm callback, which runs
                // later, reads the position of this message.
                mDelPosition=msg.arg1;
                final MyDialog dialog = new MyDialog("", "确认要删除该银行卡吗？",MyBankCardActivity.this,"确认");
                dialog.setOnclickListener(new MyDialog.OnClickListener() {
                    @Override
                    public void onClickSure(Button sure, Dialog dialog) {
                        // The card id is read when confirm is pressed, from the row at
                        // mDelPosition at that moment; execute only queues an asynchronous
                        // request, so dismiss runs without waiting for the reply.
                        deleteBankCard(mData.get(mDelPosition).getBankcardId());
                        dialog.dismiss();
                    }
                    @Override
                    public void onClickCancle(Button cancle, Dialog dialog) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }
}
