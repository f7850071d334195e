/*
 * Shows speed-up details for one order. The caller's progress value appears as a percentage label
 * and a bar, above a pull-to-refresh list of rows fetched from the server. initView reads the
 * intent extras, binds views, builds the list and makes the first request. mData is the adapter's
 * backing list: replies append to it, and a pull clears it before fetching again. The list's
 * refresh indicator is stopped on every reply and every error.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.adapter.SpeedDetailAdapter;
import com.jalrevex.bean.SpeedDetailBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.NumberFormatUtil;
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

public class SpeedDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private TextView mTvTitle;
    private TextView mTvProgress;
    private ProgressBar progressBar;
    private PullToRefreshListView mListView;
    private SpeedDetailAdapter mAdapter;
    /**
     * This list is shared with the adapter, so it is changed in place and never replaced;
     * otherwise the adapter would keep showing the old list.
     */
    private List<SpeedDetailBean.DataBean> mData = new ArrayList<>();
    private int orderId;
    private double speedupProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_detail);
        initView();
    }

    private void initView() {
        // Both extras default to -1 when the caller omits them. The request then sends an orderId
        // of -1.
        orderId = getIntent().getIntExtra("orderId", -1);
        speedupProgress = getIntent().getDoubleExtra("speedupProgressKey", -1);
        Log.i("==speedupprogress==",  "orderId="+orderId+"progress="+speedupProgress);
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("加速明细");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTvProgress = (TextView) findViewById(R.id.speed_detail_tv_progress);
        mTvProgress.setText(NumberFormatUtil.getDoubleStrPercent(speedupProgress));
        progressBar = (ProgressBar) findViewById(R.id.speed_detail_progressbar);
        // The progress is a fraction scaled to whole percent, and the cast truncates. For example,
        // 0.37 gives 37 and 0.999 gives 99.
        progressBar.setProgress((int) (speedupProgress * 100));
        initListView();
        getListData();
    }

    private void getListData() {
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            // orderId goes into both the signed map and the query, so the signature covers the
            // order being requested.
            map.put("orderId", orderId + "");
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.appbackend.example/v2/get-speedup-detail")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("orderId", orderId + "")
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            Toast.makeText(SpeedDetailActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                            // The refresh indicator is stopped on failure too, so a failed pull
                            // does not keep spinning.
                            mListView.onRefreshComplete();
                        }

                        @Override
                        public void onResponse(String response) {
                            // The indicator is stopped before any parsing, so it also stops on an
                            // empty reply or a JSON error.
                            mListView.onRefreshComplete();
                            if (!TextUtils.isEmpty(response)) {
                                Log.i("==speed_detail==", response);
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        SpeedDetailBean dataTemp = new Gson().fromJson(response, SpeedDetailBean.class);
                                        // Rows are appended, not replaced. Only the pull handler
                                        // clears mData, so the first load and each pull show one
                                        // copy of the rows.
                                        mData.addAll(dataTemp.getData());
                                        mAdapter.notifyDataSetChanged();

                                    } else if (returnCode == 403) {
                                        // An expired session clears the stored user id, opens
                                        // login and closes this screen. Any other code shows the
                                        // server's message.
                                        Toast.makeText(SpeedDetailActivity.this, "登陆已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(SpeedDetailActivity.this);
                                        startActivity(new Intent(SpeedDetailActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(SpeedDetailActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    private void initListView() {
        mListView = (PullToRefreshListView) findViewById(R.id.speed_detail_listview);
        mAdapter = new SpeedDetailAdapter(this, mData);
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The list is cleared and redrawn before the request, so it shows empty while
                // loading and the reply does not duplicate the earlier rows.
                mData.clear();
                mAdapter.notifyDataSetChanged();
                getListData();
            }
        });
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
        }
    }
}
