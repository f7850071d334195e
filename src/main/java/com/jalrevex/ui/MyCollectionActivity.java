/*
 * Lists the user's favorite shops in a pull-to-refresh list, loading them on create and again on
 * each pull-down. initData sends a signed request that includes the stored location and, on status
 * 200, appends the returned shops to mListData before notifying mAdapter. Row actions reach
 * MyHandler as messages whose arg1 is the row position: what 1 removes that shop from the
 * favorites right away through changeCollectionStatus, with no confirmation step, and what 2 opens
 * ShopDetailActivity for it. Status 403 from either request clears the stored user id, opens
 * LoginActivity and finishes this screen.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.adapter.MyCollectionListAdapter;
import com.jalrevex.bean.MyCollectionListBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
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

public class MyCollectionActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageView mImgBack;
    private PullToRefreshListView mListView;
    /**
     * Backing list given to mAdapter; initData appends to it, so any caller wanting a fresh list
     * must clear it first, as the refresh listener does.
     */
    private List<MyCollectionListBean.DataBean> mListData=new ArrayList<>();
    private MyCollectionListAdapter mAdapter;
    /**
     * Field-initialised, so it binds to the main thread's looper; mAdapter receives it and sends
     * row actions as messages.
     */
    private MyHandler mHandler=new MyHandler();
    private TextView mTitle;
    /**
     * Row position of the latest action; changeCollectionStatus reads it synchronously inside
     * handleMessage, before any later message can overwrite it.
     */
    private int mDelPosition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
        initView();
        // onResume does not reload here, so this is the only automatic load; later loads come from
        // pull-down.
        initData();
    }

    private void initData() {
        if (NetWorkUtils.isNetworkConnected(this)){
            String timestamp=System.currentTimeMillis()+"";
            Map<String, String> parmas = new HashMap<>();
            parmas.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            parmas.put("timestamp",timestamp);
            // The location is part of the signed map as well as the query.
            parmas.put("location", GetUserMsg.getLocation(this));
            String sign = GetSign.getSign(parmas);
            OkHttpUtils
                    .get()
                    .url("https://api.rebate-server.example/v2/get-favorite-shops")
                    .addParams("clientId","1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp",timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("location", GetUserMsg.getLocation(this))
                    .addParams("sign",sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            Toast.makeText(MyCollectionActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                            mListView.onRefreshComplete();
                        }

                        @Override
                        public void onResponse(String response) {
                            mListView.onRefreshComplete();
                            if (!TextUtils.isEmpty(response)){
                                try {
                                    JSONObject object=new JSONObject(response);
                                    int returnCode=object.getInt("statusCode");
                                    if (returnCode==200){
                                        MyCollectionListBean data = new Gson().fromJson(response, MyCollectionListBean.class);
                                        // Appends rather than replaces, so a fresh load depends on
                                        // mListData being cleared first; with [A] still present
                                        // and a reply of [A, B], the list would become [A, A, B].
                                        mListData.addAll(data.getData());
                                        mAdapter.notifyDataSetChanged();
                                    }else if (returnCode==403){
                                        Toast.makeText(MyCollectionActivity.this,"登录已失效，请重新登录",Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(MyCollectionActivity.this);
                                        startActivity(new Intent(MyCollectionActivity.this,LoginActivity.class));
                                        finish();
                                    }else {
                                        Toast.makeText(MyCollectionActivity.this,object.getString("message"),Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }else {
            Toast.makeText(MyCollectionActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            // Also ends the refresh header when a pull-down finds no connection.
            mListView.onRefreshComplete();
        }
    }

    private void initView() {
        mTitle= (TextView) findViewById(R.id.bar_title);
        mTitle.setText("我的收藏");
        mImgBack= (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mListView= (PullToRefreshListView) findViewById(R.id.my_collection_listview);
        mAdapter=new MyCollectionListAdapter(mListData,this,mHandler);
        mListView.setAdapter(mAdapter);
        // Inflated without a parent and set as the inner ListView's empty view, which ListView
        // shows in place of rows when the adapter has none.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.collection_none_layout, null);
        mListView.getRefreshableView().setEmptyView(emptyView);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing and notifying before the request empties the screen at once and gives
                // the appending 200 branch an empty list to fill.
                mListData.clear();
                mAdapter.notifyDataSetChanged();
                initData();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bar_img_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Requires mDelPosition to index a current row when called. Example: with [S1, S2, S3] and
     * arg1 1, S2 is captured and its shopId is signed and sent; a 200 reply removes S2 and shows a
     * success toast.
     */
    private void changeCollectionStatus(){
        if (NetWorkUtils.isNetworkConnected(this)){
            //回调时列表可能已刷新或点了别的商家，按商家而不是位置删除
            final MyCollectionListBean.DataBean shop = mListData.get(mDelPosition);
            String timestamp=System.currentTimeMillis()+"";
            Map<String, String> parmas = new HashMap<>();
            parmas.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            parmas.put("timestamp",timestamp);
            parmas.put("shopId",mListData.get(mDelPosition).getShopId()+"");
            String sign = GetSign.getSign(parmas);
            OkHttpUtils
                    .get()
                    .url("https://api.rebate-server.example/v2/switch-favorite-shop")
                    .addParams("clientId","1002")
                    .addParams("version",GetVersion.getVersion(this))
                    .addParams("timestamp",timestamp)
                    .addParams("token",GetUserMsg.getToken(this))
                    .addParams("shopId",""+mListData.get(mDelPosition).getShopId())
                    .addParams("sign",sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            Toast.makeText(MyCollectionActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response) {
                            if (!TextUtils.isEmpty(response)){
                                try {
                                    JSONObject object=new JSONObject(response);
                                    int returnCode=object.getInt("statusCode");
                                    if (returnCode==200){
                                        // remove(Object) drops the captured entry wherever it now
                                        // sits, and leaves the list unchanged if it is no longer
                                        // there.
                                        mListData.remove(shop);
                                        mAdapter.notifyDataSetChanged();
                                        Toast.makeText(MyCollectionActivity.this,"删除成功",Toast.LENGTH_SHORT).show();
                                    }else if (returnCode==403){
                                        Toast.makeText(MyCollectionActivity.this,"登录已失效，请重新登录",Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(MyCollectionActivity.this);
                                        startActivity(new Intent(MyCollectionActivity.this,LoginActivity.class));
                                        finish();
                                    }else {
                                        Toast.makeText(MyCollectionActivity.this,object.getString("message"),Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }else {
            Toast.makeText(MyCollectionActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the analytics session resumes; the list is not reloaded on return to this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * what 1 and what 2 are checked independently, and both take arg1 as the row position in
     * mListData.
     */
    public class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (1 == msg.what) {
                mDelPosition = msg.arg1;
                changeCollectionStatus();
            }
            if (2 == msg.what){
                mDelPosition = msg.arg1;
                // The shop id travels as the "shopId" extra; mDelPosition holds this position too,
                // although nothing is deleted on this path.
                startActivity(new Intent(MyCollectionActivity.this,ShopDetailActivity.class).putExtra("shopId",mListData.get(mDelPosition).getShopId()));
            }
        }
    }
}
