/*
 * Shows the shops for one first-level category, which arrives in the Intent. Above a paged,
 * pull-to-refresh shop list sit a banner carousel and a grid of second-level categories, both
 * added as list headers. Three filter menus (category, district and area, sort order) share one
 * popup dialog. Each pick updates the filter fields, resets to page 1 and reloads through
 * getListData. At start-up, cached list and banner JSON is shown first. The current city is then
 * requested, and its reply triggers the shop list, the district tree and a repeated banner
 * request. Every request signs its parameters with GetSign, and every reply is handled alike:
 * status 200 fills data, 403 logs the user out and opens login, and any other status shows the
 * server message.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.adapter.MainBannerAdapter;
import com.jalrevex.adapter.MainGridAdapter;
import com.jalrevex.adapter.MenuLeftAdapter;
import com.jalrevex.adapter.MenuLeftWithCountAdapter;
import com.jalrevex.adapter.MenuMiddleWithCountAdapter;
import com.jalrevex.adapter.SecendListAdapter;
import com.jalrevex.bean.AreaTreeBean;
import com.jalrevex.bean.BannerBean;
import com.jalrevex.bean.BusinessListBean;
import com.jalrevex.bean.CategoriesBean;
import com.jalrevex.bean.CurrentCityBean;
import com.jalrevex.myview.MyGridView;
import com.jalrevex.utils.ACache;
import com.jalrevex.utils.ChooseShopDialogOne;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jude.rollviewpager.OnItemClickListener;
import com.jude.rollviewpager.RollPagerView;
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
 * Implements the click listener itself, so the back, search and six filter-bar buttons all arrive
 * in onClick and are told apart by view id.
 */
public class ShopActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private ACache mCache;
    /**
     * Location string read once in initView from stored user data; it is sent unchanged with the
     * city request and every shop-list request.
     */
    private String location;
    /**
     * Part of the banner and grid header. Filter-button taps hide it when the list is short, and
     * any touch on the list shows it again.
     */
    private View mCollpseLayout;
    /**
     * Filter bar added as the second list header; its three buttons are mirrored by the pinned
     * copies inside mStayTop, and both copies always get the same labels.
     */
    private View mStay;
    private ImageView mImgSearch;
    private View viewLeft;
    private View viewRight;
    private RollPagerView mBanner;
    private MainBannerAdapter mBannerAdapter;
    /**
     * Backing list for the banner adapter. Cache readers and network replies clear and refill it
     * in place, so the adapter keeps the same list object.
     */
    private List<BannerBean.DataBean> mBannerData = new ArrayList<>();
    private MainGridAdapter mGridAdapter;
    private List<CategoriesBean.DataBean> mGridData = new ArrayList<>();
    private MyGridView mGridView;
    private PullToRefreshListView mListView;
    private SecendListAdapter mListAdapter;
    private List<BusinessListBean.DataBean> mListData = new ArrayList<>();
    private TextView mBtnLeft;
    private TextView mBtnMillde;
    private TextView mBtnRight;
    /**
     * 1-based page of the shop list, ten shops per page. Pull-up raises it, every filter change or
     * pull-down resets it to 1, and a failed load steps it back.
     */
    private int pageNumber = 1;
    private MenuLeftWithCountAdapter mLeftAdapter;
    /**
     * Chosen second-level category id. The value -1 means all categories, which getListData sends
     * as an empty categoryId2.
     */
    private int currentCategoriesId = -1;
    /**
     * Sort code from 1 to 4, matching sortList rows 0 to 3; 1 is the default.
     */
    private int sortBy = 1;
    /**
     * District and area filters. Here -1 means no filter, which getListData turns into an empty
     * parameter value.
     */
    private int districtId = -1;
    private int areaId = -1;
    /**
     * categoryList and categoryIdList run parallel by index for the category menu. Row 0 is the
     * all entry with id -1, and row n is category n-1 of the last grid response.
     */
    private List<String> categoryList = new ArrayList<>();
    private List<Integer> categoryIdList = new ArrayList<>();
    private List<Integer> categoryNumList = new ArrayList<>();
    private View viewMiddle;
    /**
     * Left column of the district menu. Row 0 is the nearby entry with id -1, and row n matches
     * mAreaTree.getData() index n-1.
     */
    private List<String> districtList = new ArrayList<>();
    private List<Integer> districtIdList = new ArrayList<>();
    /**
     * Right column of the district menu, rebuilt on each district tap. Row 0 is the whole district
     * with id -1, and row n is area n-1 of that district.
     */
    private List<String> areaList = new ArrayList<>();
    private List<Integer> areaIdList = new ArrayList<>();
    private List<Integer> areaNumList = new ArrayList<>();
    private MenuLeftAdapter mMiddleLeftAdapter;
    private int currentCityId;
    private MenuMiddleWithCountAdapter mMiddleRightAdapter;
    private View mBannerAndGrid;
    private LinearLayout mStayTop;
    /**
     * Index into mAreaTree.getData() of the district last tapped in the left column. The right
     * column's handler reads it to know which district its rows belong to.
     */
    private int districtPosition;
    private TextView mTvTop;
    private TextView mBtnLeftTop;
    private TextView mBtnMilldeTop;
    private TextView mBtnRightTop;
    /**
     * One dialog shared by all three menus. showDialog is given the menu view to display, and each
     * selection handler closes it.
     */
    private ChooseShopDialogOne mPopWindow;
    /**
     * Null until getAreaList gets a 200 reply; the district menu handlers index into it.
     */
    private AreaTreeBean mAreaTree;
    private String currentCity;
    private List<String> sortList = new ArrayList<>();
    private MenuLeftAdapter mRightAdapter;
    /**
     * True while the list is scrolled far enough that the pinned filter bar should stay visible.
     * The touch handler checks it before hiding the bar.
     */
    private boolean stayTopFlag = false;
    /**
     * First-level category read from the Intent, or -1 when the extra is missing. It is sent with
     * the list, grid and banner requests.
     */
    private int parentCategorieId;

    /**
     * Builds the whole screen through initView; all loading starts from there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        initView();
    }

    private void initView() {
        // Disk cache holding the last successful list, banner and grid responses under fixed keys.
        mCache = ACache.get(this);
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);

        mImgSearch = (ImageView) findViewById(R.id.shop_img_search);
        mImgSearch.setOnClickListener(this);
        // Both header views are inflated without a parent because initListView adds them to the
        // list as headers. The pinned bar and its anchor text come from the activity layout.
        mBannerAndGrid = LayoutInflater.from(this).inflate(R.layout.layout_secend_banner_and_gridview, null);
        mCollpseLayout = mBannerAndGrid.findViewById(R.id.collaps_layout);
        mStay = LayoutInflater.from(this).inflate(R.layout.layout_secend_stay, null);
        mStayTop = (LinearLayout) findViewById(R.id.shop_radgroup_top);
        mTvTop = (TextView) findViewById(R.id.shop_tv_window_top);
        location = GetUserMsg.getLocation(this);

        mListData.clear();
        mBannerData.clear();
        mGridData.clear();

        //获得一级分类Id
        parentCategorieId = getIntent().getIntExtra("categorieyIdKey", -1);

        // Order matters here. The views and adapters created by initStay, initMenuView,
        // initListView, initBanner and initGridView must exist before the cache readers below call
        // notifyDataSetChanged and onRefreshComplete on them.
        initSortList();
        initStay();
        initMenuView();
        // Asynchronous. Its success reply supplies currentCityId and then requests the shop list,
        // the district tree and the banner again.
        getCurrentCity();
        initListView();
        initBanner();
        initGridView();
        // The cached page-1 list and banner responses are shown first, so the screen has content
        // while the network calls run.
        getListCacheData();
        getBannerCache();
        // This banner request goes out before the city is known, so it carries cityId 0, the int
        // default. getCurrentCity's reply repeats it with the real city id.
        getBannerPic();
        // One category response fills both the grid and the category menu.
        getGridPic();
    }

    /**
     * Row order fixes the sort codes, because the sort menu maps row i to sortBy i+1.
     */
    private void initSortList() {
        sortList.add("智能排序");
        sortList.add("离我最近");
        sortList.add("好评优先");
        sortList.add("人气最高");
    }

    /**
     * 初始化分类、区域、排序三个筛选菜单
     */
    private void initMenuView() {
        // Builds the three menu views once. Later, only their backing lists change and their
        // adapters are notified.
        mPopWindow = new ChooseShopDialogOne(this);

        viewLeft = LayoutInflater.from(this).inflate(R.layout.menu_listview_left, null);
        ListView listViewLeft = (ListView) viewLeft.findViewById(R.id.menu_listview);
        // The adapter wraps categoryList and categoryNumList, which stay empty until getGridPic's
        // reply fills them.
        mLeftAdapter = new MenuLeftWithCountAdapter(categoryList, categoryNumList, this);
        listViewLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //重新设置CategorieId
                currentCategoriesId = categoryIdList.get(i);
                // Both copies of the filter bar get the new label so they stay in step. The list
                // is then emptied and reloaded from page 1 with the chosen category; row 0 sends
                // the category as empty.
                mBtnLeft.setText(categoryList.get(i));
                mBtnLeftTop.setText(categoryList.get(i));
                mListData.clear();
                mListAdapter.notifyDataSetChanged();
                pageNumber = 1;
                getListData();
                mPopWindow.dissMiss();

            }
        });
        listViewLeft.setAdapter(mLeftAdapter);
        // The sort menu reuses the single-column layout of the category menu.
        viewRight = LayoutInflater.from(this).inflate(R.layout.menu_listview_left, null);
        ListView listViewRight = (ListView) viewRight.findViewById(R.id.menu_listview);
        mRightAdapter = new MenuLeftAdapter(sortList, this);
        listViewRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Sort row i sets sortBy to i+1; for example, row 2 gives sortBy 3. A row outside
                // 0 to 3 leaves sortBy as it was but still reloads below.
                if (i == 0) {
                    sortBy = 1;
                    mBtnRight.setText(sortList.get(0));
                    mBtnRightTop.setText(sortList.get(0));
                } else if (i == 1) {
                    sortBy = 2;
                    mBtnRight.setText(sortList.get(1));
                    mBtnRightTop.setText(sortList.get(1));
                } else if (i == 2) {
                    sortBy = 3;
                    mBtnRight.setText(sortList.get(2));
                    mBtnRightTop.setText(sortList.get(2));
                } else if (i == 3) {
                    sortBy = 4;
                    mBtnRight.setText(sortList.get(3));
                    mBtnRightTop.setText(sortList.get(3));
                }
                // A sort change keeps all other filters and restarts paging at 1.
                mListData.clear();
                mListAdapter.notifyDataSetChanged();
                pageNumber = 1;
                getListData();
                mPopWindow.dissMiss();

            }
        });
        listViewRight.setAdapter(mRightAdapter);
        // Two-column menu: the left column lists districts, and the right column lists the areas
        // of the tapped district.
        viewMiddle = LayoutInflater.from(this).inflate(R.layout.menu_double_listview_middle, null);
        //点击左边，显示右边对应的值
        ListView listMiddleLeft = (ListView) viewMiddle.findViewById(R.id.menu_double_listview_left);

        // Filled by getAreaList's reply; it stays empty if that request fails or the city is
        // unknown.
        mMiddleLeftAdapter = new MenuLeftAdapter(districtList, this);
        listMiddleLeft.setAdapter(mMiddleLeftAdapter);
        listMiddleLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // areaNumList is cleared in both branches before the right column is rebuilt.
                areaNumList.clear();
                // Row 0 is the nearby entry. Both district and area filters are dropped and the
                // list reloads at once, without going through the right column.
                if (i == 0) {
                    //重新设置，不传入值
                    areaId = -1;
                    districtId = -1;

                    mListData.clear();
                    mListAdapter.notifyDataSetChanged();
                    pageNumber = 1;
                    getListData();
                    mPopWindow.dissMiss();
                    mBtnMillde.setText("附近");
                    mBtnMilldeTop.setText("附近");
                    areaList.clear();
                    areaIdList.clear();

                } else {
                    // For a real district, row i maps to mAreaTree data i-1 because of the nearby
                    // row 0. The right column first gets a whole-district row with id -1 and the
                    // district's total shop count, then one row per area. For example, tapping
                    // left row 3 rebuilds the right column from district index 2.
                    areaList.clear();
                    areaIdList.clear();
                    //获得这个区域的Id传给BusinessList
                    areaIdList.add(-1);
                    areaNumList.add(mAreaTree.getData().get(i - 1).getShopNums());
                    areaList.add("全部" + mAreaTree.getData().get(i - 1).getDistrictName());

                    // A district whose areas are null or empty ends up with only the
                    // whole-district row on the right.
                    if (mAreaTree.getData().get(i - 1).getAreas() == null) {
                        mMiddleRightAdapter.notifyDataSetChanged();
                    } else {
                        if (mAreaTree.getData().get(i - 1).getAreas().size() == 0) {
                            mMiddleRightAdapter.notifyDataSetChanged();
                        } else {
                            for (AreaTreeBean.DataBean.AreasBean area : mAreaTree.getData().get(i - 1).getAreas()) {
                                areaList.add(area.getAreaName());
                                areaIdList.add(area.getAreaId());
                                areaNumList.add(area.getShopNums());

                                mMiddleRightAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // Tapping a district does not reload the list or close the dialog. Only a pick
                    // in the right column applies the filter, using this saved index.
                    districtPosition = i - 1;
                }
            }
        });
        // Each right-column pick applies the district, and possibly an area, then reloads page 1
        // and closes the dialog.
        ListView listMiddleRight = (ListView) viewMiddle.findViewById(R.id.menu_double_listview_right);
        mMiddleRightAdapter = new MenuMiddleWithCountAdapter(areaList, areaNumList, this);
        listMiddleRight.setAdapter(mMiddleRightAdapter);
        listMiddleRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //开始加载商家数据
                if (i == 0) {
                    // Row 0 is the whole-district entry. The list is filtered by district only,
                    // and areaId -1 is sent as empty.
                    districtId = mAreaTree.getData().get(districtPosition).getDistrictId();
                    areaId = -1;
                    mListData.clear();
                    mListAdapter.notifyDataSetChanged();
                    pageNumber = 1;
                    getListData();
                    mPopWindow.dissMiss();
                    mBtnMillde.setText(mAreaTree.getData().get(districtPosition).getDistrictName());
                    mBtnMilldeTop.setText(mAreaTree.getData().get(districtPosition).getDistrictName());
                } else {
                    // Other rows map to area i-1 of the remembered district; for example, right
                    // row 2 is getAreas().get(1). Both the district and area ids are sent.
                    districtId = mAreaTree.getData().get(districtPosition).getDistrictId();
                    areaId = mAreaTree.getData().get(districtPosition).getAreas().get(i - 1).getAreaId();
                    mListData.clear();
                    mListAdapter.notifyDataSetChanged();
                    pageNumber = 1;
                    getListData();
                    mPopWindow.dissMiss();
                    // With an area chosen, the bar shows the area name instead of the district
                    // name.
                    mBtnMillde.setText(mAreaTree.getData().get(districtPosition).getAreas().get(i - 1).getAreaName());
                    mBtnMilldeTop.setText(mAreaTree.getData().get(districtPosition).getAreas().get(i - 1).getAreaName());
                }

            }
        });

    }

    /**
     * Wires the three buttons in the in-list header and their pinned copies in the activity layout
     * to onClick. The pinned copies only open menus, while the in-list ones also scroll first.
     */
    private void initStay() {
        mBtnLeft = (TextView) mStay.findViewById(R.id.shop_radbtn_left);
        mBtnLeft.setOnClickListener(this);
        mBtnMillde = (TextView) mStay.findViewById(R.id.shop_radbtn_midlle);
        mBtnMillde.setOnClickListener(this);
        mBtnRight = (TextView) mStay.findViewById(R.id.shop_radbtn_right);
        mBtnRight.setOnClickListener(this);

        mBtnLeftTop = (TextView) findViewById(R.id.shop_radbtn_left_top);
        mBtnLeftTop.setOnClickListener(this);
        mBtnMilldeTop = (TextView) findViewById(R.id.shop_radbtn_midlle_top);
        mBtnMilldeTop.setOnClickListener(this);
        mBtnRightTop = (TextView) findViewById(R.id.shop_radbtn_right_top);
        mBtnRightTop.setOnClickListener(this);

    }

    /**
     * Resolves the city for the stored location. The shop list, district tree and banner all need
     * the city id, so all three are requested from the success reply.
     */
    private void getCurrentCity() {
        // When offline, nothing further is loaded from here, so the list keeps only whatever the
        // cache supplied.
        if (!NetWorkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }

        // The timestamp and request values go into the same map as the base parameters so that
        // GetSign covers them. The same values are then sent as query parameters along with the
        // sign.
        String timestamp = System.currentTimeMillis() + "";
        Map<String, String> map = new HashMap<>();
        map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
        map.put("timestamp", timestamp);
        map.put("location", location);
        String sign = GetSign.getSign(map);

        OkHttpUtils.get()
                .url("https://api.shopservice.example/v2/get-current-citys")
                .addParams("clientId", "1002")
                .addParams("version", GetVersion.getVersion(this))
                .addParams("timestamp", timestamp)
                .addParams("token", GetUserMsg.getToken(this))
                .addParams("location", location)
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        Toast.makeText(ShopActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int returnCode = object.getInt("statusCode");
                                if (returnCode == 200) {
                                    CurrentCityBean city = new Gson().fromJson(response, CurrentCityBean.class);
                                    // currentCityId is stored before the three calls below because
                                    // each of them reads it.
                                    currentCityId = city.getData().getCityId();
                                    getListData();
                                    getAreaList();
                                    getBannerPic();
                                } else if (returnCode == 403) {
                                    Toast.makeText(ShopActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                    ClearUserMsg.clearUserId(ShopActivity.this);
                                    startActivity(new Intent(ShopActivity.this, LoginActivity.class));
                                    finish();
                                } else {
                                    Toast.makeText(ShopActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // A malformed reply is only logged; the screen keeps its cached
                                // content.
                                e.printStackTrace();
                            }
                        }

                    }
                });

    }

    /**
     * Loads the districts of currentCityId, each with its areas and shop counts, for the district
     * menu.
     */
    private void getAreaList() {
        if (!NetWorkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String timestamp = System.currentTimeMillis() + "";
        Map<String, String> map = new HashMap<>();
        map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
        map.put("timestamp", timestamp);
        map.put("cityId", currentCityId + "");
        String sign = GetSign.getSign(map);

        OkHttpUtils.get()
                .url("https://api.shopservice.example/v2/get-region-area-tree")
                .addParams("clientId", "1002")
                .addParams("version", GetVersion.getVersion(this))
                .addParams("timestamp", timestamp)
                .addParams("token", GetUserMsg.getToken(this))
                .addParams("cityId", currentCityId + "")
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {
                    // A failed request does nothing, and the district menu stays empty.
                    @Override
                    public void onError(Call call, Exception e) {

                    }

                    @Override
                    public void onResponse(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            Log.i("==area_tree==", response);
                            try {
                                JSONObject object = new JSONObject(response);
                                int returnCode = object.getInt("statusCode");
                                if (returnCode == 200) {
                                    AreaTreeBean data = new Gson().fromJson(response, AreaTreeBean.class);
                                    // Kept whole because the menu handlers later read district and
                                    // area ids and names from it by index.
                                    mAreaTree = data;
                                    // The nearby entry goes first, so left row n matches data
                                    // index n-1.
                                    districtList.add("附近");
                                    districtIdList.add(-1);
                                    for (AreaTreeBean.DataBean dis : data.getData()) {
                                        districtList.add(dis.getDistrictName());
                                        districtIdList.add(dis.getDistrictId());
                                    }
                                    mMiddleLeftAdapter.notifyDataSetChanged();
                                } else if (returnCode == 403) {
                                    Toast.makeText(ShopActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                    ClearUserMsg.clearUserId(ShopActivity.this);
                                    startActivity(new Intent(ShopActivity.this, LoginActivity.class));
                                    finish();
                                } else {
                                    Toast.makeText(ShopActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

    }

    /**
     * Loads one page of shops with the current filters. Page 1 replaces mListData and is saved as
     * the list cache, while later pages are appended. Every filter handler and both refresh
     * gestures call it after setting pageNumber.
     */
    private void getListData() {
        String currentId;
        // Each -1 sentinel becomes an empty string, so the parameter is still sent and signed, but
        // blank.
        if (currentCategoriesId == -1) {
            currentId = "";
        } else {
            currentId = currentCategoriesId + "";
        }
        String currentDstrictId;
        if (districtId == -1) {
            currentDstrictId = "";
        } else {
            currentDstrictId = districtId + "";
        }
        String currentAreaId;
        if (areaId == -1) {
            currentAreaId = "";
        } else {
            currentAreaId = areaId + "";
        }

        // When offline, the refresh spinner is stopped and the pull-up increment is undone. For
        // example, page 3 goes back to 2, so the next pull-up asks for 3 again; page 1 is never
        // lowered.
        if (!NetWorkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
            mListView.onRefreshComplete();
            if (pageNumber > 1) pageNumber--;
            return;
        }

        String timestamp = System.currentTimeMillis() + "";
        Map<String, String> map = new HashMap<>();
        map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
        map.put("timestamp", timestamp);
        map.put("location", location);
        map.put("pageNo", pageNumber + "");
        map.put("sortBy", sortBy + "");
        map.put("categoryId2", currentId);
        map.put("categoryId1", parentCategorieId + "");
        map.put("areaId", currentAreaId);
        map.put("districtId", currentDstrictId);
        map.put("cityId", currentCityId + "");
        // The page size here must match the pageSize query parameter, since both are part of the
        // signed map.
        map.put("pageSize", "10");
        String sign = GetSign.getSign(map);

        OkHttpUtils.get()
                .url("https://api.shopservice.example/v2/search-shops")
                .addParams("clientId", "1002")
                .addParams("version", GetVersion.getVersion(this))
                .addParams("timestamp", timestamp)
                .addParams("token", GetUserMsg.getToken(this))
                .addParams("cityId", currentCityId + "")
                .addParams("districtId", currentDstrictId)
                .addParams("areaId", currentAreaId)
                .addParams("categoryId1", parentCategorieId + "")
                .addParams("categoryId2", currentId)
                .addParams("sortBy", sortBy + "")
                .addParams("location", location)
                .addParams("pageNo", pageNumber + "")
                .addParams("pageSize", "10")
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // Same rollback as the offline path, so a failed page can be requested
                        // again.
                        Toast.makeText(ShopActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                        mListView.onRefreshComplete();
                        if (pageNumber > 1) pageNumber--;
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.i("==main_list_res==", response);
                        // The spinner is stopped for every reply, whatever its status.
                        mListView.onRefreshComplete();
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int returnCode = object.getInt("statusCode");
                                if (returnCode == 200) {
                                    // Only a first-page reply replaces the list and is cached, so
                                    // the cache always holds page 1 of the last filters used.
                                    if (pageNumber == 1) {
                                        mListData.clear();
                                        mCache.put("secendListCache", response);
                                    }
                                    BusinessListBean data = new Gson().fromJson(response, BusinessListBean.class);
                                    // Later pages are appended after the rows already shown.
                                    mListData.addAll(data.getData());
                                    mListAdapter.notifyDataSetChanged();
                                } else if (returnCode == 403) {
                                    Toast.makeText(ShopActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                    ClearUserMsg.clearUserId(ShopActivity.this);
                                    startActivity(new Intent(ShopActivity.this, LoginActivity.class));
                                    finish();
                                } else {
                                    Toast.makeText(ShopActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

    }

    /**
     * Loads the second-level categories under parentCategorieId. One reply fills both the grid
     * header and the category menu.
     */
    private void getGridPic() {
        if (!NetWorkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }

        String timestamp = System.currentTimeMillis() + "";
        Map<String, String> map = new HashMap<>();
        map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
        map.put("timestamp", timestamp);
        map.put("parentId", parentCategorieId + "");
        String sign = GetSign.getSign(map);

        OkHttpUtils.get()
                .url("https://api.shopservice.example/v2/get-categories")
                .addParams("clientId", "1002")
                .addParams("version", GetVersion.getVersion(this))
                .addParams("timestamp", timestamp)
                .addParams("token", GetUserMsg.getToken(this))
                .addParams("parentId", parentCategorieId + "")
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                    }

                    @Override
                    public void onResponse(String response) {
                        Log.i("==gridpicresponse==", response);
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject object = new JSONObject(response);
                                int returnCode = object.getInt("statusCode");
                                if (returnCode == 200) {
                                    // The grid is rebuilt from scratch, and the raw reply is
                                    // cached under secendGridCache.
                                    mGridData.clear();
                                    mCache.put("secendGridCache", response);
                                    CategoriesBean data = new Gson().fromJson(response, CategoriesBean.class);
                                    mGridData.addAll(data.getData());
                                    mGridAdapter.notifyDataSetChanged();

                                    // The category menu is rebuilt with the all entry (id -1)
                                    // first, so grid index i equals menu row i+1.
                                    categoryList.clear();
                                    categoryIdList.clear();
                                    categoryList.add("全部");
                                    categoryIdList.add(-1);
                                    //设置分类菜单Data
                                    for (CategoriesBean.DataBean dataBean : data.getData()) {
                                        categoryIdList.add(dataBean.getCategoryId());
                                        categoryList.add(dataBean.getCategoryName());
                                        categoryNumList.add(dataBean.getShopNumbers());
                                        mLeftAdapter.notifyDataSetChanged();
                                    }
                                } else if (returnCode == 403) {
                                    Toast.makeText(ShopActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                    ClearUserMsg.clearUserId(ShopActivity.this);
                                    startActivity(new Intent(ShopActivity.this, LoginActivity.class));
                                    finish();
                                } else {
                                    Toast.makeText(ShopActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }


    /**
     * Loads banners for the first-level category and current city, and caches the raw reply on
     * success.
     */
    private void getBannerPic() {
        if (!NetWorkUtils.isNetworkConnected(this)) {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }

        String timestamp = System.currentTimeMillis() + "";
        Map<String, String> map = new HashMap<>();
        map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
        map.put("timestamp", timestamp);
        map.put("categoryId", parentCategorieId + "");
        map.put("cityId", currentCityId + "");
        String sign = GetSign.getSign(map);

        OkHttpUtils.get()
                .url("https://api.shopservice.example/v2/get-banners")
                .addParams("clientId", "1002")
                .addParams("version", GetVersion.getVersion(this))
                .addParams("timestamp", timestamp)
                .addParams("token", GetUserMsg.getToken(this))
                .addParams("categoryId", parentCategorieId + "")
                .addParams("cityId", currentCityId + "")
                .addParams("sign", sign)
                .build()
                .execute(new StringCallback() {
                    // A failed request leaves the cached banners in place.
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
                                    // The raw reply is cached before parsing, under the key that
                                    // getBannerCache reads.
                                    mCache.put("secendBannerCache", response);
                                    mBannerData.clear();
                                    BannerBean data = new Gson().fromJson(response, BannerBean.class);
                                    mBannerData.addAll(data.getData());
                                    mBannerAdapter.notifyDataSetChanged();
                                } else if (returnCode == 403) {
                                    Toast.makeText(ShopActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                    ClearUserMsg.clearUserId(ShopActivity.this);
                                    startActivity(new Intent(ShopActivity.this, LoginActivity.class));
                                    finish();
                                } else {
                                    Toast.makeText(ShopActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * The grid lives inside the banner and grid header view, not in the activity layout.
     */
    private void initGridView() {
        mGridView = (MyGridView) mBannerAndGrid.findViewById(R.id.main_gridview);
        mGridAdapter = new MainGridAdapter(mGridData, this);
        mGridView.setAdapter(mGridAdapter);
        // The size check skips taps made before the categories have loaded. For example, with five
        // categories categoryIdList has six entries, so grid index 4 picks entry 5. Unlike the
        // menu, this path touches no dialog.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //分类列表首项为"全部"，宫格第i项对应分类列表第i+1项
                if (categoryIdList.size() > i + 1) {
                    currentCategoriesId = categoryIdList.get(i + 1);
                    mListData.clear();
                    mListAdapter.notifyDataSetChanged();
                    mBtnLeft.setText(categoryList.get(i+1));
                    mBtnLeftTop.setText(categoryList.get(i+1));
                    pageNumber = 1;
                    getListData();
                }
            }
        });
    }

    /**
     * The banner view shares mBannerData with its adapter, so refills only need
     * notifyDataSetChanged.
     */
    private void initBanner() {
        mBanner = (RollPagerView) mBannerAndGrid.findViewById(R.id.main_banner);
        mBannerAdapter = new MainBannerAdapter(mBannerData, this);
        mBanner.setAdapter(mBannerAdapter);

        mBanner.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int i) {
                // Taps are ignored while there are no banners, and a banner with an empty link
                // opens nothing. Otherwise the link is passed to BannerUrlShowActivity as
                // bannerUrl.
                int size = mBannerData.size();
                if (size != 0) {
                    if (!TextUtils.isEmpty(mBannerData.get(i).getLinkUrl())) {
                        startActivity(new Intent(ShopActivity.this, BannerUrlShowActivity.class)
                                .putExtra("bannerUrl", mBannerData.get(i).getLinkUrl()));
                    }
                }
            }
        });
    }

    /**
     * Sets up the shop list with two headers, sticky-bar handling, item clicks and both refresh
     * directions.
     */
    private void initListView() {
        mListView = (PullToRefreshListView) findViewById(R.id.main_listview);
        mListAdapter = new SecendListAdapter(mListData, this);

        ListView listView = mListView.getRefreshableView();
        // The headers are added before setAdapter, which older ListView versions require.
        listView.addHeaderView(mBannerAndGrid);
        listView.addHeaderView(mStay);
        mListView.setAdapter(mListAdapter);

        // BOTH enables pull-down to reload and pull-up to load the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        // Any touch restores the collapsed banner block. It also hides the pinned bar unless the
        // list is scrolled past the headers. Returning false lets the list still handle the touch.
        mListView.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mCollpseLayout.setVisibility(View.VISIBLE);
                if (!stayTopFlag) {
                    mStayTop.setVisibility(View.GONE);
                }
                return false;
            }
        });
        mListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // From first visible index 2 onward, the pinned copy of the filter bar is shown;
                // below that, it is hidden. The flag is set along with the visibility.
                if (firstVisibleItem >= 2) {
                    mStayTop.setVisibility(View.VISIBLE);
                    stayTopFlag = true;
                } else {
                    mStayTop.setVisibility(View.GONE);
                    stayTopFlag = false;
                }
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //减去列表前面的三个头部
                int position = i - 3;
                // position indexes mListData. The shop id goes to the detail screen as the shopId
                // extra.
                startActivity(new Intent(ShopActivity.this, ShopDetailActivity.class)
                        .putExtra("shopId", mListData.get(position).getShopId()));
            }
        });
        // Pull-down restarts at page 1. Pull-up requests the next page, and getListData undoes
        // that increment if the load fails.
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mListData.clear();
                mListAdapter.notifyDataSetChanged();
                pageNumber = 1;
                getListData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNumber += 1;
                getListData();
            }
        });
    }

    /**
     * Routes every registered button by its view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_img_back:
                //返回
                onBackPressed();
                break;
            case R.id.shop_img_search:
                //去搜索页面
                startActivity(new Intent(ShopActivity.this, SearchActivity.class));
                break;
            // The pinned buttons only open their menu, anchored at mTvTop.
            case R.id.shop_radbtn_left_top:
                mPopWindow.showDialog(viewLeft, mTvTop);
                break;
            case R.id.shop_radbtn_midlle_top:
                mPopWindow.showDialog(viewMiddle, mTvTop);
                break;
            case R.id.shop_radbtn_right_top:
                mPopWindow.showDialog(viewRight, mTvTop);
                break;
            // The in-list buttons first bring the filter bar to the top. With six or more shops
            // the list jumps to row 2; with fewer, the banner block is collapsed, since the list
            // may be too short to scroll. The pinned bar is then shown and the category menu
            // opened.
            case R.id.shop_radbtn_left:
                //弹出左侧菜单
                if (mListData.size() >= 6) {
                    mListView.getRefreshableView().setSelection(2);
                } else {
                    mCollpseLayout.setVisibility(View.GONE);
                }
                mStayTop.setVisibility(View.VISIBLE);
                mPopWindow.showDialog(viewLeft, mTvTop);
                break;
            // Same steps as the left button, opening the district menu.
            case R.id.shop_radbtn_midlle:
                if (mListData.size() >= 6) {
                    mListView.getRefreshableView().setSelection(2);
                } else {
                    mCollpseLayout.setVisibility(View.GONE);
                }
                mStayTop.setVisibility(View.VISIBLE);
                mPopWindow.showDialog(viewMiddle, mTvTop);
                break;
            // Same steps as the left button, opening the sort menu.
            case R.id.shop_radbtn_right:
                if (mListData.size() >= 6) {
                    mListView.getRefreshableView().setSelection(2);
                } else {
                    mCollpseLayout.setVisibility(View.GONE);
                }
                mStayTop.setVisibility(View.VISIBLE);
                mPopWindow.showDialog(viewRight, mTvTop);
                break;
        }
    }


    //获取缓存中的Banner
    private void getBannerCache() {
        // Unlike the list reader, this clears mBannerData even when no cache exists. A cached 200
        // response is parsed exactly like a fresh one.
        String banner = mCache.getAsString("secendBannerCache");
        mBannerData.clear();
        if (!TextUtils.isEmpty(banner)) {
            try {
                JSONObject object = new JSONObject(banner);
                int returnCode = object.getInt("statusCode");
                if (returnCode == 200) {
                    BannerBean data = new Gson().fromJson(banner, BannerBean.class);
                    mBannerData.addAll(data.getData());
                    mBannerAdapter.notifyDataSetChanged();
                } else if (returnCode == 403) {
                    Toast.makeText(ShopActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                    ClearUserMsg.clearUserId(ShopActivity.this);
                    startActivity(new Intent(ShopActivity.this, LoginActivity.class));
                    finish();
                } else {
                    Toast.makeText(ShopActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //获取ListView缓存
    private void getListCacheData() {
        // Replays the last cached page-1 list. The status branches mirror the network handler, so
        // a cached non-200 body would also trigger the logout or message path.
        String listdata = mCache.getAsString("secendListCache");
        if (!TextUtils.isEmpty(listdata)) {
            try {
                JSONObject object = new JSONObject(listdata);
                int returnCode = object.getInt("statusCode");
                if (returnCode == 200) {
                    mListData.clear();
                    BusinessListBean data = new Gson().fromJson(listdata, BusinessListBean.class);
                    mListData.addAll(data.getData());
                    mListAdapter.notifyDataSetChanged();
                    mListView.onRefreshComplete();
                } else if (returnCode == 403) {
                    Toast.makeText(ShopActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                    ClearUserMsg.clearUserId(ShopActivity.this);
                    startActivity(new Intent(ShopActivity.this, LoginActivity.class));
                    finish();
                } else {
                    Toast.makeText(ShopActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //获取二级分类缓存
    private void getGridCacheData() {
        // Same pattern for the cached category response; it refills only the grid, not the
        // category menu lists.
        String gridCache = mCache.getAsString("secendGridCache");
        if (!TextUtils.isEmpty(gridCache)) {
            try {
                JSONObject object = new JSONObject(gridCache);
                int returnCode = object.getInt("statusCode");
                if (returnCode == 200) {
                    mGridData.clear();
                    CategoriesBean data = new Gson().fromJson(gridCache, CategoriesBean.class);
                    mGridData.addAll(data.getData());
                    mGridAdapter.notifyDataSetChanged();
                } else if (returnCode == 403) {
                    Toast.makeText(ShopActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                    ClearUserMsg.clearUserId(ShopActivity.this);
                    startActivity(new Intent(ShopActivity.this, LoginActivity.class));
                    finish();
                } else {
                    Toast.makeText(ShopActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause so the analytics agent can time this screen's visible session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
