/*
 * Shows shops matching a keyword, paged ten at a time from a signed search endpoint. The keyword
 * arrives as the "keywords" extra. onCreate sets up the list, then getCurrentCity resolves the
 * city for the stored location and, on success, stores its id and loads the first page through
 * getListData. Pull-down reloads from page 1, pull-up asks for the next page, and each successful
 * page is appended to mListData. Tapping a row opens ShopDetailActivity for that shop, and a 403
 * from either request clears the user id and opens LoginActivity.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.adapter.SecendListAdapter;
import com.jalrevex.bean.BusinessListBean;
import com.jalrevex.bean.CurrentCityBean;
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

/**
 * 功能描述：搜索结果
 */
public class SearchResultActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ImageView mImgBack;
    private TextView mTvTitle;

    private PullToRefreshListView mListView;
    private SecendListAdapter mAdapter;

    /**
     * Holds the rows shown by SecendListAdapter, shared by reference; pages are appended in the
     * order they arrive.
     */
    private List<BusinessListBean.DataBean> mListData = new ArrayList<>();
    /**
     * One-based page index that is raised before a pull-up request and lowered when that request
     * fails.
     */
    private int pageNumber = 1;
    private String keyWords;
    /**
     * Sent as cityId; it holds 0 until getCurrentCity succeeds, and only that method sets it.
     */
    private int currentCityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        initView();
    }

    private void initView() {
        // May be null when the extra is absent; the pull handlers check it with TextUtils.isEmpty
        // before requesting.
        keyWords = getIntent().getStringExtra("keywords");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("搜索");
        initListView();
        // The first page is not loaded here directly; getCurrentCity's success branch requests it,
        // so that cityId carries the resolved id.
        getCurrentCity();
    }

    private void initListView() {
        // Inflated without a parent and used as the empty view of the inner ListView, which shows
        // it whenever the adapter holds no rows.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_no_search_result, null);
        mListView = (PullToRefreshListView) findViewById(R.id.search_listview);
        mAdapter = new SecendListAdapter(mListData, SearchResultActivity.this);
        mListView.setAdapter(mAdapter);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.getRefreshableView().setEmptyView(view);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!TextUtils.isEmpty(keyWords)) {
                    mListData.clear();
                    // Notified right after clearing, so the old rows vanish while page 1 loads.
                    mAdapter.notifyDataSetChanged();
                    pageNumber = 1;
                    getListData();
                } else {
                    // With no keyword nothing is requested, but the pull indicator still has to be
                    // stopped.
                    mListView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!TextUtils.isEmpty(keyWords)) {
                    pageNumber++;
                    getListData();
                } else {
                    mListView.onRefreshComplete();
                }
            }
        });

    }

    /**
     * Requests page pageNumber of ten shops for keyWords, the current city and the stored
     * location, then appends the rows; it never clears mListData.
     */
    private void getListData() {
        if (NetWorkUtils.isNetworkConnected(SearchResultActivity.this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(SearchResultActivity.this));
            map.put("timestamp", timestamp);
            map.put("location", GetUserMsg.getLocation(SearchResultActivity.this));
            map.put("keywords", keyWords);
            map.put("cityId", currentCityId + "");
            map.put("pageNo", pageNumber + "");
            map.put("pageSize", "10");
            // The signature covers the base map plus timestamp, location, keywords, cityId, pageNo
            // and pageSize, and each of these is also sent as a query parameter with the same
            // value.
            String sign = GetSign.getSign(map);

            OkHttpUtils.get().url("https://api.service.example/v2/search-shops")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(SearchResultActivity.this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(SearchResultActivity.this))
                    .addParams("cityId", currentCityId + "")
                    .addParams("keywords", keyWords)
                    .addParams("location", GetUserMsg.getLocation(SearchResultActivity.this))
                    .addParams("pageNo", pageNumber + "")
                    .addParams("pageSize", "10")
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            Toast.makeText(SearchResultActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                            mListView.onRefreshComplete();
                            // Undoes the pull-up increment so the next pull-up retries the same
                            // page; for example, with page 2 loaded a pull-up sends 3, and an
                            // error sets it back to 2.
                            if (pageNumber > 1) pageNumber--;
                        }

                        @Override
                        public void onResponse(String response) {
                            Log.i("==main_list_res==", response);
                            mListView.onRefreshComplete();
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");

                                    if (returnCode == 200) {
                                        Gson gson = new Gson();
                                        BusinessListBean data = gson.fromJson(response, BusinessListBean.class);
                                        // Appends the page, so after pages 1 and 2 with pageSize
                                        // 10 the list holds up to 20 rows.
                                        mListData.addAll(data.getData());
                                        mAdapter.notifyDataSetChanged();

                                    } else if (returnCode == 403) {
                                        Toast.makeText(SearchResultActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(SearchResultActivity.this);
                                        startActivity(new Intent(SearchResultActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(SearchResultActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
        } else {
            Toast.makeText(SearchResultActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            // Without a network no request is made, so the indicator is stopped and the page
            // increment undone here.
            mListView.onRefreshComplete();
            if (pageNumber > 1) pageNumber--;
        }

    }

    /**
     * Resolves the city id for the stored location and, on a 200 status, starts the first list
     * load; on any other result no list request is made and currentCityId keeps its value.
     */
    private void getCurrentCity() {
        if (NetWorkUtils.isNetworkConnected(SearchResultActivity.this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(SearchResultActivity.this));
            map.put("timestamp", timestamp);
            map.put("location", GetUserMsg.getLocation(SearchResultActivity.this));
            String sign = GetSign.getSign(map);
            OkHttpUtils.get().url("https://api.service.example/v2/get-current-citys")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(SearchResultActivity.this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(SearchResultActivity.this))
                    .addParams("location", GetUserMsg.getLocation(SearchResultActivity.this))
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            Toast.makeText(SearchResultActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        Gson gson = new Gson();
                                        CurrentCityBean city = gson.fromJson(response, CurrentCityBean.class);
                                        // Stored before getListData runs, because that method
                                        // reads currentCityId into both the signed map and the
                                        // query.
                                        currentCityId = city.getData().getCityId();
                                        getListData();
                                    } else if (returnCode == 403) {
                                        Toast.makeText(SearchResultActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(SearchResultActivity.this);
                                        startActivity(new Intent(SearchResultActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(SearchResultActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(SearchResultActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // the pull-to-refresh header occupies position 0
        i -= 1;
        // Passes the tapped row's shopId to ShopDetailActivity; with the offset above, the first
        // row at position 1 maps to index 0.
        startActivity(new Intent(SearchResultActivity.this, ShopDetailActivity.class).putExtra("shopId", mListData.get(i).getShopId()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        //统计时长
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
