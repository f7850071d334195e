/*
 * Builds the home screen: a city label, a rolling banner, a category grid and a paged shop list.
 * On creation it fills the banner, grid and list from responses cached by earlier loads, then
 * requests fresh data. If the saved location, city id or city name is missing, it first takes a
 * one-shot location fix, asks the server for the matching city, and only then loads the list and
 * banner. Each request signs its parameters, and a 403 status clears the user id and opens the
 * login screen. Fields location, cityId, cityName and pageNumber are shared by every list and
 * banner request, and refresh, load-more, city picking and the location callbacks all change them.
 */
package com.jalrevex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.jalrevex.R;
import com.jalrevex.adapter.MainBannerAdapter;
import com.jalrevex.adapter.MainGridAdapter;
import com.jalrevex.adapter.MainListAdapter;
import com.jalrevex.bean.BannerBean;
import com.jalrevex.bean.BusinessListBean;
import com.jalrevex.bean.CategoriesBean;
import com.jalrevex.bean.CurrentCityBean;
import com.jalrevex.myview.MyGridView;
import com.jalrevex.utils.ACache;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.SaveUserMsg;
import com.jalrevex.zxing.activity.CaptureActivity;
import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.google.gson.Gson;
import com.jude.rollviewpager.OnItemClickListener;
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

public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view inflated in onCreateView; every findViewById in the init methods goes through it,
     * so initView must only run after it is assigned.
     */
    private View view;
    private TextView mTvCity;
    private ImageView mImgSearch, mImgScan;
    private RollPagerView mBanner;
    private MyGridView mGridView;
    private LRecyclerView mListView;
    private LRecyclerViewAdapter mLRecyclerViewAdapter;
    /////定位相关
    public AMapLocationClient mLocationClient = null;
    //声明定位回调监听器
    public AMapLocationListener mLocationListener = null;
    //声明定位参数配置类
    public AMapLocationClientOption mLocationOption = null;
    private MainListAdapter mListAdapter;
    private MainGridAdapter mGridAdapter;
    /**
     * One-based page index sent as pageNo. Page 1 replaces the list and is cached, and higher
     * pages are appended. Load-more increments it before requesting, and a failed or offline
     * request decrements it again, but never below 1.
     */
    private int pageNumber = 1;
    /**
     * Holds "longitude,latitude" from the location fix or from saved user data; an empty value
     * makes initMainData start a location lookup.
     */
    private String location = "";
    /**
     * Each of these three lists is handed to its adapter in the init methods and is then changed
     * only in place with clear and addAll, followed by notifyDataSetChanged on that adapter.
     */
    private List<BusinessListBean.DataBean> mListData = new ArrayList<>();
    private List<BannerBean.DataBean> mBannerData = new ArrayList<>();
    private List<CategoriesBean.DataBean> mGridData = new ArrayList<>();
    private String cityId = "";
    /**
     * Passed when opening ChooseCityActivity; onActivityResult uses it to tell a city pick apart
     * from a scan result, which is started with request code 0.
     */
    private final int pickCityRequestCode = 201;
    /**
     * Shared by the list, grid and banner requests so onStop can cancel them as one group.
     */
    private final String tag = "mainFragment";
    //定位城市的请求离开页面后仍要完成，页面销毁时才取消
    private final String cityTag = "mainFragmentCity";
    private MainBannerAdapter mBannerAdapter;
    /**
     * Raw grid JSON read from the cache at startup; getGridPic skips a network response whose text
     * equals it, leaving the cached grid as drawn.
     */
    private String gridCacheData = "";
    private String listCacheData = "";
    /**
     * String cache holding the last successful page-1 list, banner and grid responses under the
     * keys mainListCache, mainBannerCache and mainGridCache.
     */
    ACache mCache;
    /**
     * City label text; together with location and cityId it decides in initMainData whether a
     * location lookup is needed.
     */
    private String cityName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_main, container, false);
        Log.i("==mainFragment==", "in");
        initView();
        return view;
    }

    /**
     * Resets paging and the three lists so a recreated view starts again from page 1, binds the
     * header controls and builds the adapters, then starts loading. The adapters must exist before
     * the cache loaders below call notifyDataSetChanged on them.
     */
    private void initView() {
        mCache = ACache.get(getActivity());
        pageNumber = 1;
        mListData.clear();
        mBannerData.clear();
        mGridData.clear();
        location = GetUserMsg.getLocation(getActivity());
        mTvCity = (TextView) view.findViewById(R.id.main_tv_city);
        // Shows the saved city name at once; initMainData or getCurrentCity may set the label
        // again later.
        mTvCity.setText(GetUserMsg.getCurrentCity(getActivity()));
        mTvCity.setOnClickListener(this);
        mImgSearch = (ImageView) view.findViewById(R.id.main_img_search);
        mImgSearch.setOnClickListener(this);
        mImgScan = (ImageView) view.findViewById(R.id.main_img_scan);
        mImgScan.setOnClickListener(this);
        initListView();
        initBanner();
        initGridView();
        location = GetUserMsg.getLocation(getActivity());
        // cityId and cityName come from saved user data here, just before initMainData checks
        // whether any of the three values is empty.
        cityId = GetUserMsg.getCurrentCityId(getActivity());
        cityName = GetUserMsg.getCurrentCity(getActivity());
        initMainData();
        getGridCacheData();
        getListCacheData();
        getBannerCache();

        // Categories are requested regardless of location, while the list and banner wait until a
        // city is known.
        getGridPic();
    }


    /**
     * If location, cityId or cityName is empty, it starts the location lookup, whose chain ends in
     * getCurrentCity loading the list and banner. Otherwise it loads both straight away with the
     * saved values. For example, a first launch with nothing saved takes the lookup path, while a
     * later launch with all three saved goes directly to getListData.
     */
    private void initMainData() {
        if (TextUtils.equals(location, "") || TextUtils.equals(cityId, "") || TextUtils.equals(cityName, "")) {
            getLocationInfo();
        } else {
            mTvCity.setText(cityName);
            getListData();
            getBannerPic();
        }

    }

    /**
     * Requests page pageNumber of ten shops for the current location and cityId. The map handed to
     * GetSign holds the same timestamp, location, cityId, pageNo and pageSize as the query
     * parameters below, so a parameter added to one side has to be added to the other.
     */
    private void getListData() {
        if (NetWorkUtils.isNetworkConnected(getActivity())) {
            // The timestamp is computed once so the signed value and the sent parameter are
            // identical.
            String timestamp = "" + System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(getActivity()));
            map.put("timestamp", timestamp);
            map.put("location", location);
            map.put("cityId", cityId);
            map.put("pageNo", "" + pageNumber);
            map.put("pageSize", "10");
            String sign = GetSign.getSign(map);
            OkHttpUtils.get().url("https://api.rebate-service.example/v2/guess-like-shops").tag(tag)
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(getActivity()))
                    .addParams("timestamp", timestamp)
                    .addParams("userId", GetUserMsg.getUserId(getActivity()))
                    .addParams("token", GetUserMsg.getToken(getActivity()))
                    .addParams("location", location)
                    .addParams("cityId", cityId)
                    .addParams("pageNo", "" + pageNumber)
                    .addParams("pageSize", "10")
                    .addParams("sign", sign)
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    // On a failed call it stops the refresh indicator and undoes the load-more
                    // increment. For example, loading page 3 fails, pageNumber drops back to 2,
                    // and the next load-more asks for page 3 again.
                    Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                    mListView.refreshComplete();
                    if (pageNumber > 1) pageNumber--;
                }

                @Override
                public void onResponse(String response) {
                    Log.i("==main_list_res==", response);
                    // The indicator is stopped before parsing, so it also ends when the body is
                    // empty or not valid JSON.
                    mListView.refreshComplete();
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject object = new JSONObject(response);
                            int returnCode = object.getInt("statusCode");
                            if (returnCode == 200) {
                                // Only page 1 is cached, and only page 1 clears the list. For
                                // example, page 1 returning 10 shops and then page 2 returning 10
                                // more leaves 20 items shown.
                                if (pageNumber == 1) {
                                    mCache.put("mainListCache", response);
                                    mListData.clear();
                                }
                                BusinessListBean listBean = new Gson().fromJson(response, BusinessListBean.class);
                                mListData.addAll(listBean.getData());
                                mListAdapter.notifyDataSetChanged();
                            } else if (returnCode == 403) {
                                Toast.makeText(getActivity(), "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                ClearUserMsg.clearUserId(getActivity());
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                getActivity().finish();
                            } else {
                                // Any other status shows the server's message field as a toast.
                                Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            });
        } else {
            // The offline path mirrors onError: it shows a toast, stops the indicator and rolls
            // back the page increment.
            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            mListView.refreshComplete();
            if (pageNumber > 1) pageNumber--;
        }
    }

    /**
     * Fetches the category grid. The signature covers only the base map plus the timestamp, and a
     * failed call leaves the grid showing whatever the cache supplied.
     */
    private void getGridPic() {
        //gridview图片
        if (NetWorkUtils.isNetworkConnected(getActivity())) {
            String timestamp = "" + System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(getActivity()));
            map.put("timestamp", timestamp);
            String sign = GetSign.getSign(map);
            OkHttpUtils.get().url("https://api.rebate-service.example/v2/get-categories").tag(tag)
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(getActivity()))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(getActivity()))
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            Log.i("==gridpicresponse==", response);
                            // An empty response, or one whose text matches the cached JSON read at
                            // startup, is ignored, so an unchanged category list is neither parsed
                            // nor redrawn.
                            if (!TextUtils.isEmpty(response) && !TextUtils.equals(response, gridCacheData)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        mGridData.clear();
                                        // A successful response replaces the cached grid text, and
                                        // the grid list is rebuilt from it.
                                        mCache.put("mainGridCache", response);
                                        CategoriesBean bean = new Gson().fromJson(response, CategoriesBean.class);
                                        mGridData.addAll(bean.getData());
                                        mGridAdapter.notifyDataSetChanged();
                                    } else if (returnCode == 403) {
                                        Toast.makeText(getActivity(), "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(getActivity());
                                        startActivity(new Intent(getActivity(), LoginActivity.class));
                                        getActivity().finish();
                                    } else {
                                        Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
        } else {
            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches banners for the current cityId. It runs after a city is known and again after the
     * user picks a city, and a failed call keeps the banners already shown.
     */
    private void getBannerPic() {
        if (NetWorkUtils.isNetworkConnected(getActivity())) {
            //bannerpic获取中
            String timestamp = "" + System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(getActivity()));
            map.put("timestamp", timestamp);
            map.put("cityId", "" + cityId);
            String sign = GetSign.getSign(map);
            OkHttpUtils.get().url("https://api.rebate-service.example/v2/get-banners").tag(tag)
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(getActivity()))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(getActivity()))
                    .addParams("cityId", "" + cityId)
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            Log.i("==main_banner_res==", response);
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        // The banner list is replaced wholesale rather than
                                        // appended to.
                                        mBannerData.clear();
                                        mCache.put("mainBannerCache", response);
                                        BannerBean bean = new Gson().fromJson(response, BannerBean.class);
                                        mBannerData.addAll(bean.getData());
                                        mBannerAdapter.notifyDataSetChanged();
                                    } else if (returnCode == 403) {
                                        Toast.makeText(getActivity(), "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(getActivity());
                                        startActivity(new Intent(getActivity(), LoginActivity.class));
                                        getActivity().finish();
                                    } else {
                                        Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
        } else {
            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the category grid on mGridData. A tap uses the position to index that list and opens
     * ShopActivity with the category id.
     */
    private void initGridView() {
        mGridView = (MyGridView) view.findViewById(R.id.main_gridview);
        mGridAdapter = new MainGridAdapter(mGridData, getActivity());
        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(getActivity(), ShopActivity.class).putExtra("categorieyIdKey", mGridData.get(position).getCategoryId()));
            }
        });
    }

    /**
     * Builds the rolling banner on mBannerData. A tap opens BannerUrlShowActivity only when
     * banners are loaded and the tapped banner has a non-empty link URL.
     */
    private void initBanner() {
        mBanner = (RollPagerView) view.findViewById(R.id.main_banner);
        mBannerAdapter = new MainBannerAdapter(mBannerData, getActivity());
        mBanner.setAdapter(mBannerAdapter);
        mBanner.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                int size = mBannerData.size();
                // The size check ignores taps that arrive before any banner data has been loaded.
                if (size != 0) {
                    if (!TextUtils.isEmpty(mBannerData.get(position).getLinkUrl())) {
                        startActivity(new Intent(getActivity(), BannerUrlShowActivity.class).putExtra("bannerUrl", mBannerData.get(position).getLinkUrl()));
                    }
                }
            }
        });
    }


    /**
     * Wraps MainListAdapter in an LRecyclerViewAdapter, which the LRecyclerView uses for
     * pull-to-refresh and load-more. Tapping a row opens ShopDetailActivity with that shop's id.
     */
    private void initListView() {
        mListView = (LRecyclerView) view.findViewById(R.id.main_listview);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListAdapter = new MainListAdapter(mListData, getActivity());
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(mListAdapter);
        mListView.setAdapter(mLRecyclerViewAdapter);
        mLRecyclerViewAdapter.setOnItemClickListener(new com.github.jdsjlzx.interfaces.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.i("==mainFragmentshopId==", mListData.get(position).getShopId() + "");
                startActivity(new Intent(getActivity(), ShopDetailActivity.class).putExtra("shopId", mListData.get(position).getShopId()));

            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        // Pull-to-refresh first fills any empty location, cityId or cityName from saved data,
        // which the location lookup may have written in the meantime. If the list holds 1 to 4
        // items it sends no request and only stops the spinner after 500 ms. Otherwise it clears
        // the list, resets to page 1 and reloads. For example, 3 items means no request, while 0
        // or 10 items reload page 1.
        mListView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (TextUtils.equals(location, "")) {
                    location = GetUserMsg.getLocation(getActivity());
                }
                if (TextUtils.equals(cityId, "")) {
                    cityId = GetUserMsg.getCurrentCityId(getActivity());
                }
                if (TextUtils.equals(cityName, "")) {
                    cityName = GetUserMsg.getCurrentCity(getActivity());
                }
                if (mListData.size() < 5 && mListData.size() > 0) {
                    // new Handler() binds to the thread calling onRefresh, so the delayed
                    // refreshComplete runs on that same thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListView.refreshComplete();
                        }
                    }, 500);
                } else {
                    mListData.clear();
                    mListAdapter.notifyDataSetChanged();
                    pageNumber = 1;
                    getListData();
                }
            }
        });
        // Load-more moves to the next page before requesting it; getListData moves back if the
        // request fails or there is no network.
        mListView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                pageNumber++;
                getListData();
            }
        });
    }

    /**
     * Cancels the city request, which is kept past onStop, and releases the location client, which
     * exists only if getLocationInfo has run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(cityTag);
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
        }
    }

    /**
     * Cancels any outstanding list, grid and banner requests once the fragment is no longer
     * visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        OkHttpUtils.getInstance().cancelTag(tag);
    }

    /**
     * The city label opens the city picker for a result, the search icon opens SearchActivity, and
     * the scan icon opens CaptureActivity with request code 0.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_tv_city:
                startActivityForResult(new Intent(getActivity(), ChooseCityActivity.class), pickCityRequestCode);
                break;
            case R.id.main_img_search:
                startActivity(new Intent(getActivity(), SearchActivity.class));
                break;
            case R.id.main_img_scan:
                Intent openCameraIntent = new Intent(getActivity(),
                        CaptureActivity.class);
                startActivityForResult(openCameraIntent, 0);
                break;
            default:
                break;
        }
    }

    /**
     * A successful city pick resets the list to page 1, reloads the list and banner, updates the
     * label and records the city as recent. Any other successful result is treated as a scan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pickCityRequestCode && resultCode == Activity.RESULT_OK) {
            // The cityId field changes here, so later refreshes and load-mores use the picked
            // city.
            cityId = data.getStringExtra("cityid");
            mListData.clear();
            mListAdapter.notifyDataSetChanged();
            pageNumber = 1;
            getListData();
            getBannerPic();
            // This local cityName shadows the field, so only the label and the recent-city record
            // receive the picked name; the cityName field and the saved current city are not
            // changed here.
            String cityName = data.getStringExtra("cityname");
            mTvCity.setText(cityName);
            SaveUserMsg.saveRecentlyCity(getActivity(), cityName);
        } else if (resultCode == Activity.RESULT_OK) {
            //扫码结果
            String result = data.getExtras().getString("result");
            // A scan result that begins with either of the two listed prefixes opens
            // ShopDetailActivity; any other text goes to ScanResultActivity. Both receive the raw
            // result under the key scanresult.
            if (!result.startsWith("http://qr.test.scan-codes.example") && !result.startsWith("http://qr.scan-codes.example")) {
                startActivity(new Intent(getActivity(), ScanResultActivity.class).putExtra("scanresult", result));
            } else {
                startActivity(new Intent(getActivity(), ShopDetailActivity.class).putExtra("scanresult", result));
            }
        }
    }


    /**
     * Sets up a single high-accuracy fix that includes an address. The callback stores the
     * position as "longitude,latitude", saves it and then resolves the city. For example,
     * longitude 120.1 and latitude 30.2 become "120.1,30.2".
     */
    private void getLocationInfo() {
        mLocationListener =
                new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation amapLocation) {
                        if (amapLocation != null) {
                            if (amapLocation.getErrorCode() == 0) {
                                double lon = amapLocation.getLongitude();
                                double lat = amapLocation.getLatitude();
                                //经度在前 纬度在后
                                location = lon + "," + lat;
                                SaveUserMsg.saveLocation(getActivity(), location);
                                getCurrentCity();
                                Log.i("==location==", lon + "," + lat);

                            } else {
                                // On a nonzero error code the city is still requested, using
                                // whatever location value the field already holds, which may be
                                // empty.
                                getCurrentCity();
                            }
                        }
                    }
                };
        // The application context is used because it outlives the hosting activity, and the client
        // is released in onDestroy.
        mLocationClient = new AMapLocationClient(getActivity().getApplicationContext());
        mLocationClient.setLocationListener(mLocationListener);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // With a one-time fix, the listener normally fires once for each getLocationInfo call.
        mLocationOption.setOnceLocation(true);
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setNeedAddress(true);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }


    /**
     * Sends the current location to the server and gets back a city id and name. It saves them as
     * the current, current-id and recent city, reloads the fields from saved data, updates the
     * label, and then loads the list and banner. It is tagged with cityTag, so onStop does not
     * cancel it.
     */
    private void getCurrentCity() {
        if (NetWorkUtils.isNetworkConnected(getActivity())) {
            String timestamp = "" + System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(getActivity()));
            map.put("timestamp", timestamp);
            map.put("location", location);
            String sign = GetSign.getSign(map);
            OkHttpUtils.get().url("https://api.rebate-service.example/v2/get-current-citys").tag(cityTag)
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(getActivity()))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(getActivity()))
                    .addParams("location", location)
                    .addParams("sign", sign)
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String response) {
                    //取消前已收到的回答仍会送达，页面已销毁时不再处理
                    if (getActivity() == null) return;
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject object = new JSONObject(response);
                            int returnCode = object.getInt("statusCode");
                            if (returnCode == 200) {
                                //解析成功
                                CurrentCityBean bean = new Gson().fromJson(response, CurrentCityBean.class);
                                // Appending to an empty string turns the bean's city id into the
                                // string form that the requests send.
                                String currentCityId = bean.getData().getCityId() + "";
                                String cityName = bean.getData().getCityName();
                                SaveUserMsg.saveCurrentCity(getActivity(), cityName);
                                SaveUserMsg.saveCurrentCityId(getActivity(), currentCityId);
                                SaveUserMsg.saveRecentlyCity(getActivity(), cityName);
                                // The fields are read back from the values just saved so that they
                                // match the stored user data. MainFragment.this is needed because
                                // the local cityName shadows the field.
                                location = GetUserMsg.getLocation(getActivity());
                                cityId = GetUserMsg.getCurrentCityId(getActivity());
                                MainFragment.this.cityName = GetUserMsg.getCurrentCity(getActivity());
                                mTvCity.setText(cityName);
                                getListData();
                                getBannerPic();
                            } else if (returnCode == 403) {
                                Toast.makeText(getActivity(), "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                ClearUserMsg.clearUserId(getActivity());
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                getActivity().finish();
                            } else {
                                // The server message is prefixed with a fixed label, so this
                                // failure can be told apart from the list, grid and banner errors.
                                Toast.makeText(getActivity(), "获取当前城市id" + object.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }

            });
        } else {

            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Shows the banners from the last cached success. The banner list is cleared first, so it
     * stays empty when nothing is cached.
     */
    private void getBannerCache() {
        String bannerCache = mCache.getAsString("mainBannerCache");
        mBannerData.clear();
        if (!TextUtils.isEmpty(bannerCache)) {
            try {
                JSONObject object = new JSONObject(bannerCache);
                int returnCode = object.getInt("statusCode");
                if (returnCode == 200) {
                    BannerBean bean = new Gson().fromJson(bannerCache, BannerBean.class);
                    mBannerData.addAll(bean.getData());
                    mBannerAdapter.notifyDataSetChanged();
                } else if (returnCode == 403) {
                    Toast.makeText(getActivity(), "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                    ClearUserMsg.clearUserId(getActivity());
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Shows the last cached page 1 and keeps its raw text in listCacheData. It also stops the
     * refresh indicator in case a refresh is in progress.
     */
    private void getListCacheData() {
        String listCache = mCache.getAsString("mainListCache");
        if (!TextUtils.isEmpty(listCache)) {
            try {
                JSONObject object = new JSONObject(listCache);
                int returnCode = object.getInt("statusCode");
                if (returnCode == 200) {
                    mListData.clear();
                    listCacheData = listCache;
                    BusinessListBean bean = new Gson().fromJson(listCache, BusinessListBean.class);
                    mListData.addAll(bean.getData());
                    mListAdapter.notifyDataSetChanged();
                    mListView.refreshComplete();
                } else if (returnCode == 403) {
                    Toast.makeText(getActivity(), "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                    ClearUserMsg.clearUserId(getActivity());
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Stores the raw cache text in gridCacheData before parsing, so getGridPic can compare against
     * it even if parsing fails.
     */
    private void getGridCacheData() {
        String gridCache = mCache.getAsString("mainGridCache");
        if (!TextUtils.isEmpty(gridCache)) {
            gridCacheData = gridCache;
            try {
                JSONObject object = new JSONObject(gridCacheData);
                int returnCode = object.getInt("statusCode");
                if (returnCode == 200) {
                    mGridData.clear();
                    CategoriesBean bean = new Gson().fromJson(gridCache, CategoriesBean.class);
                    mGridData.addAll(bean.getData());
                    mGridAdapter.notifyDataSetChanged();
                } else if (returnCode == 403) {
                    Toast.makeText(getActivity(), "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                    ClearUserMsg.clearUserId(getActivity());
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
