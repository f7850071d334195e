/*
 * Generic paged record list: a subclass passes the API path, title and empty-state text to the
 * constructor and supplies createAdapter and parseData. onCreate builds the views, then getData
 * fetches page pageNumber with a signed GET of 10 rows. Pull-down resets pageNumber to 1 and
 * pull-up increments it before calling getData again. Each successful response either replaces
 * (page 1) or appends to the shared data list the adapter was built on, then notifies the adapter.
 * A 403 status clears the stored login and sends the user to LoginActivity.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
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

/**
 * 记录列表（余额明细、提现记录、推荐记录）：每页10条，下拉刷新，上拉加载下一页。
 * 子类给出接口、标题、空列表文字、适配器和解析。
 */
public abstract class RecordListActivity<T> extends AppCompatActivity implements View.OnClickListener {
    private ImageView mImgBack;
    private TextView tvTitle;
    private PullToRefreshListView mListView;
    /**
     * Backing list handed to the adapter once in initView; it is cleared and refilled in place,
     * never reassigned, so the adapter keeps seeing each update.
     */
    private List<T> data = new ArrayList<>();
    private BaseAdapter adapter;
    /**
     * 1-based page index sent as pageNo; the response handler reads its current value, so page 1
     * means replace rather than append.
     */
    private int pageNumber = 1;
    private final String path, title, noneText;

    /**
     * path is appended to the v2 base URL, title goes in the bar and noneText goes on the
     * empty-state view.
     */
    protected RecordListActivity(String path, String title, String noneText) {
        this.path = path;
        this.title = title;
        this.noneText = noneText;
    }

    /**
     * Called once from initView with the shared data list; the adapter must render from that same
     * list to see later refreshes.
     */
    protected abstract BaseAdapter createAdapter(List<T> data);

    /**
     * Receives the raw body only after statusCode 200; the returned rows are appended as they are.
     */
    protected abstract List<T> parseData(String response);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);
        initView();
        // initView runs first because getData and its callbacks use mListView and adapter.
        getData();
    }

    private void getData() {
        if (NetWorkUtils.isNetworkConnected(this)) {
            // The same timestamp string goes into the signed map and into the request, so both
            // carry identical values.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> parmas = new HashMap<>();
            // The signed map starts from the base logged-in fields, then adds timestamp, pageNo
            // and pageSize before the sign is computed over it.
            parmas.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            parmas.put("timestamp", timestamp);
            parmas.put("pageNo", pageNumber + "");
            parmas.put("pageSize", "10");
            String sign = GetSign.getSign(parmas);
            OkHttpUtils
                    .get()
                    .url("https://api.rebate-server.example/v2/" + path)
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("pageNo", pageNumber + "")
                    .addParams("pageSize", "10")
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            // Ends the pull spinner on failure; the list contents are left
                            // unchanged.
                            mListView.onRefreshComplete();
                        }

                        @Override
                        public void onResponse(String response) {
                            mListView.onRefreshComplete();
                            // An empty body does nothing beyond stopping the spinner.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        //第一页（含下拉刷新）替换旧数据
                                        if (pageNumber == 1) {
                                            data.clear();
                                        }
                                        // Example: a pull-up from page 1 sets pageNumber to 2, so
                                        // the next 10 rows are appended after the first 10.
                                        data.addAll(parseData(response));
                                        adapter.notifyDataSetChanged();
                                    } else if (returnCode == 403) {
                                        // 403 means the login has expired: clear userId and token,
                                        // open the login screen, and close this list.
                                        Toast.makeText(RecordListActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(RecordListActivity.this);
                                        startActivity(new Intent(RecordListActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        // Any other status shows the server's message field; if
                                        // that field is missing, getString throws JSONException,
                                        // which is caught below.
                                        Toast.makeText(RecordListActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // Malformed JSON is only logged and the list stays as it was.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            // Without a network no request is sent, but the spinner still has to be stopped or a
            // pull gesture would stay in its refreshing state.
            mListView.onRefreshComplete();
            Toast.makeText(RecordListActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.bar_title);
        tvTitle.setText(title);
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mListView = (PullToRefreshListView) findViewById(R.id.record_listview);
        adapter = createAdapter(data);
        mListView.setAdapter(adapter);
        // The empty-state view carries noneText and is handed to the inner ListView as its empty
        // view.
        View view = LayoutInflater.from(this).inflate(R.layout.record_none_layout, null);
        ((TextView) view.findViewById(R.id.record_none_tv)).setText(noneText);
        mListView.getRefreshableView().setEmptyView(view);
        // BOTH enables pull-down (reload from page 1) and pull-up (next page).
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNumber = 1;
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNumber++;
                getData();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
        }
    }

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
