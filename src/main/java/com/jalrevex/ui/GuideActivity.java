/*
 * Shows a three-page guide banner and, at the same time, runs a one-shot location fix that is used
 * to look up and store the user's current city. onCreate starts the location client before
 * building the views. The location listener writes the shared location field as
 * "longitude,latitude" and then calls getCurrentCity. That method signs a request with that value
 * and, on success, saves the returned city name and id. If the saved version equals the installed
 * one, StartActivity is opened and this activity finishes. onDestroy stops and releases the
 * location client.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.jalrevex.R;
import com.jalrevex.adapter.GuideBannerAdapter;
import com.jalrevex.bean.CurrentCityBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.SaveUserMsg;
import com.google.gson.Gson;
import com.jude.rollviewpager.RollPagerView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends AppCompatActivity {
    private RollPagerView rollPagerView;

    /**
     * Filled by initPics with the three guide bitmaps. It must be populated before the adapter is
     * built in initView.
     */
    private List<Bitmap> pics = new ArrayList<>();

    private GuideBannerAdapter adapter;

    //定位相关
    public AMapLocationClient mLocationClient = null;
    public AMapLocationListener mLocationListener = null;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Written by the location listener and read by getCurrentCity. It stays "" when no successful
     * fix has happened, and that empty value is then sent and signed as-is.
     */
    private String location = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // Location starts before initView, so a fix is requested even when initView goes straight
        // on to StartActivity.
        getLocationInfo();
        initView();
    }



    private void initView() {
        //判断版本号
        String versionSaved = GetUserMsg.getVersionSaved(this);
        // A saved version equal to the current one means the guide was already shown for this
        // version.
        if (TextUtils.equals(versionSaved,GetVersion.getVersion(this))){//已经使用过新版
            startActivity(new Intent(this,StartActivity.class));
            finish();
        }
        //视图
        initPics();
        rollPagerView = (RollPagerView) findViewById(R.id.guide_viewpager);
        // The adapter receives the list already filled by initPics just above.
        adapter = new GuideBannerAdapter(pics,this,this);
        rollPagerView.setAdapter(adapter);
    }

    private void initPics() {
        pics.add(BitmapFactory.decodeResource(getResources(), R.mipmap.guide01));
        pics.add(BitmapFactory.decodeResource(getResources(), R.mipmap.guide02));
        pics.add(BitmapFactory.decodeResource(getResources(), R.mipmap.guide03));
    }


    /**
     * 获取高德定位信息
     */
    private void getLocationInfo() {
        mLocationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A null result is ignored entirely, so no city lookup happens for it.
                if (aMapLocation != null) {
                    // An error code of 0 means the fix succeeded. Any other code skips saving, but
                    // the city lookup still runs with the previous location value.
                    if (aMapLocation.getErrorCode() == 0) {
                        //可在其中解析amapLocation获取相应内容。
                        double longitude = aMapLocation.getLongitude();//获取经度
                        double latitude = aMapLocation.getLatitude();//获取纬度
                        // Longitude comes first; for example, 116.39 and 39.9 become
                        // "116.39,39.9". The listener saves this and passes it on to the city
                        // request through the field.
                        location = longitude + "," + latitude;
                        SaveUserMsg.saveLocation(GuideActivity.this, location);
                        getCurrentCity();
                        Log.i("==location==",(longitude+","+latitude));
                    } else {
                        getCurrentCity();
                    }
                }
            }
        };

        //初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位回调监听
        mLocationClient.setLocationListener(mLocationListener);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否只定位一次,默认为false
        mLocationOption.setOnceLocation(true);
        // Together with setOnceLocation(true), this asks for a single latest fix instead of
        // periodic updates.
        mLocationOption.setOnceLocationLatest(true);
        //设置是否返回地址信息（默认返回地址信息）
        mLocationOption.setNeedAddress(true);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }



    private void getCurrentCity() {
        // Without a network, only a toast is shown and nothing is requested or saved.
        if (!NetWorkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
        } else {
            // One millisecond timestamp string is used both in the signed map and in the query, so
            // the two carry identical values.
            final String timestamp = System.currentTimeMillis() + "";
            Map<String, String> params = new HashMap<>();
            // The base map is merged first, so the timestamp and location put below replace any
            // same-named keys from it.
            params.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            params.put("timestamp", timestamp);
            params.put("location", location);
            // The sign covers the map contents, and the query below repeats timestamp and location
            // with exactly the signed values.
            final String sign = GetSign.getSign(params);
            OkHttpUtils.get().url("https://api.rebate-app.example/v2/get-current-citys")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("location", location)
                    .addParams("sign", sign)
                    .build().execute(new StringCallback() {
                // Request failures are dropped silently; no city is stored.
                @Override
                public void onError(Call call, Exception e) {

                }

                @Override
                public void onResponse(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            // statusCode is read from the JSON body. If it is missing, getInt
                            // throws JSONException, which is caught below.
                            int returnCode = jsonObject.getInt("statusCode");
                            if (returnCode == 200) {
                                Gson gson = new Gson();
                                CurrentCityBean currentCityBean = gson.fromJson(response, CurrentCityBean.class);
                                // The numeric city id is turned into a string by concatenating it
                                // with "".
                                String cityId = currentCityBean.getData().getCityId() + "";
                                String cityName = currentCityBean.getData().getCityName();
                                SaveUserMsg.saveCurrentCity(GuideActivity.this,cityName);
                                SaveUserMsg.saveCurrentCityId(GuideActivity.this,cityId);
                                // The same city name is stored as both the current city and the
                                // most recently used city.
                                SaveUserMsg.saveRecentlyCity(GuideActivity.this,cityName);

                            } else if (returnCode == 403) {
                                // A 403 is treated as an expired login: the user id is cleared,
                                // LoginActivity opens, and this screen finishes.
                                Toast.makeText(GuideActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                ClearUserMsg.clearUserId(GuideActivity.this);
                                startActivity(new Intent(GuideActivity.this, LoginActivity.class));
                                finish();
                            } else {
                                // Any other code shows the server's message after a fixed prefix.
                                Toast.makeText(GuideActivity.this, "获取当前城市id" + jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only logged; the user sees nothing.
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is created in onCreate through getLocationInfo, so it is non-null here. It is
        // stopped first and then destroyed.
        mLocationClient.stopLocation();//停止定位后，本地定位服务并不会被销毁
        mLocationClient.onDestroy();//销毁定位客户端，同时销毁本地定位服务。
    }
}
