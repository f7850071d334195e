/*
 * Lets the user pick a city and returns its id and name to the caller. There are three sources:
 * the saved current city, a row of recently chosen names, and a full list loaded from the server
 * when the screen is created. mCityNames and mCityIds are parallel lists that the city response
 * fills together, so an index in one names the same city in the other. Every choice goes through
 * backCity, which sets the result and finishes.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 选择城市：当前定位城市、最近选择的城市、全部城市（/v2/get-citys）。
 * 返回 RESULT_OK，String extras "cityid"、"cityname"。
 */
public class ChooseCityActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mTvTitle;
    private ImageView mImgBack;
    private TextView mTvCurrent;
    private LinearLayout mLayoutRecent;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    /**
     * This is the ArrayAdapter's backing list. It is cleared and refilled in place rather than
     * replaced, so the adapter sees the new rows after notifyDataSetChanged.
     */
    private List<String> mCityNames = new ArrayList<>();
    /**
     * Holds ids as strings at the same positions as mCityNames, so the two lists must always
     * change together.
     */
    private List<String> mCityIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_city);
        initView();
        getCitys();
    }

    private void initView() {
        mTvTitle = (TextView) findViewById(R.id.bar_title);
        mTvTitle.setText("选择城市");
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTvCurrent = (TextView) findViewById(R.id.choose_city_tv_current);
        mTvCurrent.setText(GetUserMsg.getCurrentCity(this));
        mTvCurrent.setOnClickListener(this);
        mLayoutRecent = (LinearLayout) findViewById(R.id.choose_city_layout_recent);
        // Recent names become plain text buttons once, at creation, in the order returned. An
        // empty list leaves the row empty.
        for (final String name : GetUserMsg.getrecentlyCity(this)) {
            TextView tv = new TextView(this);
            tv.setText(name);
            tv.setTextSize(15);
            tv.setTextColor(0xff333333);
            tv.setGravity(Gravity.CENTER);
            // Raw pixels, not scaled by screen density.
            tv.setPadding(24, 0, 24, 0);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //最近城市只存了名字，id 从全部城市中查
                    int index = mCityNames.indexOf(name);
                    // indexOf returns the first equal name, so a duplicated name maps to the first
                    // id. Before the list arrives, or when the name is absent, the result is -1
                    // and only a toast appears.
                    if (index >= 0) {
                        backCity(mCityIds.get(index), name);
                    } else {
                        Toast.makeText(ChooseCityActivity.this, "城市列表加载中", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            mLayoutRecent.addView(tv);
        }
        mListView = (ListView) findViewById(R.id.choose_city_listview);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mCityNames);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter shows exactly mCityNames, so a list position indexes both parallel
                // lists.
                backCity(mCityIds.get(position), mCityNames.get(position));
            }
        });
    }

    private void backCity(String id, String name) {
        // Both extras are strings; a cityId of 101 comes back as "101".
        setResult(RESULT_OK, new Intent().putExtra("cityid", id).putExtra("cityname", name));
        finish();
    }

    /**
     * Requests the whole city list once. The signature covers the logged-in base parameters plus
     * the timestamp. Without a network, only a toast is shown and the list stays empty.
     */
    private void getCitys() {
        if (NetWorkUtils.isNetworkConnected(this)) {
            // Computed once, so the value put into the signed map and the value sent are the same
            // string.
            String timestamp = "" + System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            String sign = GetSign.getSign(map);
            OkHttpUtils.get().url("https://api.rebate-service.example/v2/get-citys")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("sign", sign)
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    Toast.makeText(ChooseCityActivity.this, "获取城市列表失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String response) {
                    // Empty bodies are ignored. statusCode 200 refills the lists, 403 clears the
                    // saved user and opens login, and any other code shows the server's message.
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject object = new JSONObject(response);
                            int returnCode = object.getInt("statusCode");
                            if (returnCode == 200) {
                                JSONArray array = object.getJSONArray("data");
                                // Both lists are cleared first, so a later response replaces the
                                // rows rather than appending. A JSON error midway leaves them
                                // partly filled, and the adapter is not notified.
                                mCityNames.clear();
                                mCityIds.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject city = array.getJSONObject(i);
                                    // cityId is read as an int and stored as text, so ids exist
                                    // here only as strings.
                                    mCityIds.add("" + city.getInt("cityId"));
                                    mCityNames.add(city.getString("cityName"));
                                }
                                mAdapter.notifyDataSetChanged();
                            } else if (returnCode == 403) {
                                Toast.makeText(ChooseCityActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                ClearUserMsg.clearUserId(ChooseCityActivity.this);
                                // Login replaces this screen, and no result was set, so the caller
                                // receives RESULT_CANCELED.
                                startActivity(new Intent(ChooseCityActivity.this, LoginActivity.class));
                                finish();
                            } else {
                                Toast.makeText(ChooseCityActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key is only logged, and the screen stays
                            // as it was.
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.choose_city_tv_current:
                // The current city is returned only when a saved id exists; with an empty id the
                // tap does nothing.
                String id = GetUserMsg.getCurrentCityId(this);
                if (!TextUtils.isEmpty(id)) {
                    backCity(id, GetUserMsg.getCurrentCity(this));
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports session resume and pause to the analytics agent in step with the activity
        // lifecycle.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
