/*
 * Runs the search entry screen, which shows two keyword grids: hot keywords fetched from a signed
 * GET endpoint and recent keywords read from local storage. onCreate wires the views and adapters,
 * then fills both lists, and onResume reloads the recent list so that a keyword saved before
 * opening the result screen appears on return. Submitting a non-empty query saves it and starts
 * SearchResultActivity with it as the "keywords" extra. The delete icon clears the stored
 * keywords, and the change icon clears and re-fetches the hot list.
 */
package com.jalrevex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.adapter.SimpleRecycleAdapter;
import com.jalrevex.bean.HotSearchBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.SaveUserMsg;
import com.google.gson.Gson;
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
 * 功能描述：搜索功能
 */
public class SearchActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView recyclerViewHot;
    private RecyclerView recyclerViewRecently;
    private LinearLayout recentlyHead;
    private EditText mEdtContent;
    private TextView mTvSearch;
    private ImageView mImgBack;
    private ImageView mImgDelete;
    private ImageView mImgChange;

    /**
     * Both lists are owned here and shared by reference with their adapters, so each change must
     * be followed by notifyDataSetChanged.
     */
    private List<String> dataHot = new ArrayList<>();
    private List<String> dataRecently = new ArrayList<>();
    private String keyWords = "";
    private SimpleRecycleAdapter mRecentlyAdapter;
    private SimpleRecycleAdapter mHotAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // initView and both init methods run before any data load, since getRecentlyData uses
        // recentlyHead and mRecentlyAdapter and the hot callback notifies mHotAdapter.
        initView();
        initRecyclerViewHot();
        initRecyclerViewRecently();

        getHotData();
        getRecentlyData();
    }

    /**
     * Replaces the recent list with the stored keywords and hides the header row when there are
     * none, so an empty section shows no title.
     */
    private void getRecentlyData() {
        dataRecently.clear();
        dataRecently.addAll(GetUserMsg.getKeyWords(this));
        if (dataRecently.size() == 0)
            recentlyHead.setVisibility(View.GONE);
        else
            recentlyHead.setVisibility(View.VISIBLE);
        mRecentlyAdapter.notifyDataSetChanged();
    }

    private void initRecyclerViewRecently() {
        recyclerViewRecently = (RecyclerView) findViewById(R.id.search_recycleview_recently);
        // Uses four columns of vertically stacked cells, so keywords of different lengths pack
        // into a grid.
        RecyclerView.LayoutManager recentManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        recyclerViewRecently.setLayoutManager(recentManager);
        mRecentlyAdapter = new SimpleRecycleAdapter(dataRecently, SearchActivity.this);
        recyclerViewRecently.setAdapter(mRecentlyAdapter);
    }

    /**
     * Appends the returned hot keywords to dataHot without clearing it, so callers that want a
     * fresh list, such as the change icon, clear dataHot first.
     */
    private void getHotData() {
        if (NetWorkUtils.isNetworkConnected(SearchActivity.this)) {
            // Read once so the signed map and the query carry the same timestamp.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(SearchActivity.this));
            map.put("timestamp", timestamp);
            // Signs the base map plus the timestamp; no other request-specific key is added to the
            // map here.
            String sign = GetSign.getSign(map);
            OkHttpUtils.get().url("https://api.service.example/v2/get-hot-keywords")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(SearchActivity.this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(SearchActivity.this))
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                        }

                        @Override
                        public void onResponse(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");

                                    // Only a 200 body is mapped with Gson; the status is read
                                    // first from a plain JSONObject.
                                    if (returnCode == 200) {
                                        Gson gson = new Gson();
                                        HotSearchBean data = gson.fromJson(response, HotSearchBean.class);
                                        // Adds each keyword in the order the server returned it.
                                        for (String words : data.getData()) {
                                            dataHot.add(words);
                                        }
                                        mHotAdapter.notifyDataSetChanged();
                                    } else if (returnCode == 403) {
                                        Toast.makeText(SearchActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(SearchActivity.this);
                                        startActivity(new Intent(SearchActivity.this, LoginActivity.class));
                                        // Finishing this activity after starting LoginActivity
                                        // keeps back from returning to the search screen.
                                        finish();
                                    } else {
                                        // Any other status shows the server's message text.
                                        Toast.makeText(SearchActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            Toast.makeText(SearchActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
        }


    }

    private void initRecyclerViewHot() {
        recyclerViewHot = (RecyclerView) findViewById(R.id.search_reclview_hot);
        RecyclerView.LayoutManager hotManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        recyclerViewHot.setLayoutManager(hotManager);
        mHotAdapter = new SimpleRecycleAdapter(dataHot, SearchActivity.this);
        recyclerViewHot.setAdapter(mHotAdapter);
    }

    private void initView() {
        recentlyHead = (LinearLayout) findViewById(R.id.search_rellayout_recently_head);
        mEdtContent = (EditText) findViewById(R.id.search_edt_content);
        mTvSearch = (TextView) findViewById(R.id.search_tv_search);
        mTvSearch.setOnClickListener(this);
        mImgBack = (ImageView) findViewById(R.id.search_img_back);
        mImgBack.setOnClickListener(this);
        mImgDelete = (ImageView) findViewById(R.id.search_img_delete);
        mImgDelete.setOnClickListener(this);
        mImgChange = (ImageView) findViewById(R.id.search_img_change);
        mImgChange.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_img_back:
                // After onBackPressed, the keyboard is hidden using the edit text's window token.
                onBackPressed();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEdtContent.getWindowToken(), 0);
                break;
            case R.id.search_tv_search:
                // Trimmed, so input of only spaces counts as empty and is rejected.
                keyWords = mEdtContent.getText().toString().trim();
                if (TextUtils.isEmpty(keyWords)) {
                    Toast.makeText(this, "请输入搜索关键词", Toast.LENGTH_SHORT).show();
                } else {
                    // Saved before the result screen starts, so onResume shows it in the recent
                    // list on return.
                    SaveUserMsg.saveKeyWords(SearchActivity.this, keyWords);
                    startActivity(new Intent(SearchActivity.this, SearchResultActivity.class).putExtra("keywords", keyWords));
                }
                break;
            case R.id.search_img_delete:
                // Clears storage first, so getRecentlyData then reads an empty list and hides the
                // header.
                ClearUserMsg.clearKeyWords(SearchActivity.this);
                getRecentlyData();
                break;
            case R.id.search_img_change:
                // Cleared here because getHotData only appends.
                dataHot.clear();
                getHotData();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the recent keywords each time the screen comes back, picking up words saved by
        // the search button.
        getRecentlyData();
        //统计时长
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
