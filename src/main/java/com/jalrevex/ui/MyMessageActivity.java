/*
 * Shows the user's messages ten per page in a list that refreshes from the top and loads more from
 * the bottom. pageNumber is the state shared by the pull listeners and getData: pull-down resets
 * it to 1 and clears the list, pull-up advances it, and getData signs and sends that page number,
 * appending each 200 reply to data. When a page fails through a network error, a status other than
 * 200 or 403, or unreadable JSON, pageNumber steps back by one, never below 1, so the next pull-up
 * asks for the same page again.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.adapter.MessageListAdapter;
import com.jalrevex.bean.MessageBean;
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

public class MyMessageActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageView mImgBack;
    private TextView tvTitle;
    private PullToRefreshListView mListView;
    private List<MessageBean.DataBean> data=new ArrayList<>();
    private MessageListAdapter adapter;
    /**
     * 1-based page that getData will request; only the pull listeners raise or reset it, and the
     * failure paths lower it again.
     */
    private int pageNumber=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        initView();
        // First load uses page 1; onResume does not reload, so later loads come only from the pull
        // gestures.
        getData();
    }

    private void getData() {
        if (NetWorkUtils.isNetworkConnected(this)){
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> parmas = new HashMap<>();
            parmas.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            parmas.put("timestamp", timestamp);
            // Page number and size are signed together with the timestamp and sent with the same
            // strings, so the signed and sent values match.
            parmas.put("pageNo",pageNumber+"");
            parmas.put("pageSize","10");
            String sign = GetSign.getSign(parmas);
            OkHttpUtils
                    .get()
                    .url("https://api.rebate-server.example/v2/get-messages")
                    .addParams("clientId","1002")
                    .addParams("version",GetVersion.getVersion(this))
                    .addParams("timestamp",timestamp)
                    .addParams("token",GetUserMsg.getToken(this))
                    .addParams("pageNo",pageNumber+"")
                    .addParams("pageSize","10")
                    .addParams("sign",sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            Toast.makeText(MyMessageActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                            mListView.onRefreshComplete();
                            // Example: pull-up moves page 2 to 3, the request fails, and
                            // pageNumber returns to 2, so the next pull-up requests 3 again; at
                            // page 1 it stays 1.
                            if (pageNumber > 1) pageNumber--;
                        }

                        @Override
                        public void onResponse(String response) {
                            mListView.onRefreshComplete();
                            if (!TextUtils.isEmpty(response)){
                                try {
                                    JSONObject object=new JSONObject(response);
                                    int returnCode=object.getInt("statusCode");
                                    if (returnCode==200){
                                        MessageBean message = new Gson().fromJson(response, MessageBean.class);
                                        // Pages are appended in arrival order; the clear in
                                        // pull-down is what makes a new first page start an empty
                                        // list.
                                        data.addAll(message.getData());
                                        adapter.notifyDataSetChanged();
                                    }else if (returnCode==403){
                                        Toast.makeText(MyMessageActivity.this,"登录已失效，请重新登录",Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(MyMessageActivity.this);
                                        startActivity(new Intent(MyMessageActivity.this,LoginActivity.class));
                                        // pageNumber is left as is here, since the screen
                                        // finishes.
                                        finish();
                                    }else {
                                        Toast.makeText(MyMessageActivity.this,object.getString("message"),Toast.LENGTH_SHORT).show();
                                        if (pageNumber > 1) pageNumber--;
                                    }
                                } catch (JSONException e) {
                                    // A parse failure is treated as a failed page and rolled back
                                    // like the other failure paths.
                                    if (pageNumber > 1) pageNumber--;
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }else {
            Toast.makeText(MyMessageActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    private void initView() {
        tvTitle= (TextView) findViewById(R.id.bar_title);
        tvTitle.setText("消息中心");
        mImgBack= (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mListView= (PullToRefreshListView) findViewById(R.id.message_listview);
        adapter=new MessageListAdapter(this,data);
        mListView.setAdapter(adapter);
        View view = LayoutInflater.from(this).inflate(R.layout.message_none_layout, null);
        mListView.getRefreshableView().setEmptyView(view);
        // BOTH enables pull-down and pull-up, which is why OnRefreshListener2 with its two
        // callbacks is used.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reset and clear happen before the request, so page 1 arrives into an empty list.
                pageNumber=1;
                data.clear();
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Advances before the request so getData sends the next page; the failure paths
                // undo this step.
                pageNumber++;
                getData();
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

    @Override
    protected void onResume() {
        super.onResume();
        // Only the analytics session resumes; the message list is not reloaded here.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
