/*
 * Shows one shop's detail page. It takes a shopId or a scanned QR string from the launching
 * Intent, asks the server for that shop, and fills the banner, name, distance, rating, hours,
 * address, notice board and an embedded web page from the reply. Every server call here builds a
 * parameter map, passes it to GetSign.getSign, and sends the same values plus that sign as a GET
 * query through OkHttpUtils; it then reads statusCode from the JSON reply, where 200 updates
 * state, 403 calls ClearUserMsg.clearUserId and opens LoginActivity, and any other code toasts the
 * server's message. Fields such as shopId, shop, shopTel, shareContent and the two collection
 * flags are written by these callbacks and read by later click handlers, so collecting, paying,
 * calling and sharing all rely on earlier replies having arrived. Sharing chains getShareContent,
 * goShare and getShareBitmap, and the report dialog sets issueType before report sends it.
 */
package com.jalrevex.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.adapter.ShopDetailBannerAdapter;
import com.jalrevex.bean.ShareContentBean;
import com.jalrevex.bean.ShopDetailBean;
import com.jalrevex.utils.BitmapUtil;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.DialogShare;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.MyDialog;
import com.jalrevex.utils.MyScrollView;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.SaveUserMsg;
import com.jalrevex.utils.ShareUtil;
import com.google.gson.Gson;
import com.jude.rollviewpager.OnItemClickListener;
import com.jude.rollviewpager.RollPagerView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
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
 * One onClick serves every view that initView registers, telling them apart by id. Of the
 * MyScrollView.OnScrollListener methods, only onScrollChanged has a body; it swaps the two header
 * bars.
 */
public class ShopDetailActivity extends AppCompatActivity implements View.OnClickListener, MyScrollView.OnScrollListener {

    private RollPagerView mBanner;
    /**
     * The list object is never replaced, only cleared and refilled by the detail callbacks. It is
     * the same instance handed to ShopDetailBannerAdapter in initBanner, and notifyDataSetChanged
     * is called after each refill.
     */
    private List<String> mBannerData = new ArrayList<>(); //banner数据
    private ShopDetailBannerAdapter mBannerAdapter;
    private TextView mShopName; //店名
    private RatingBar mRatingBar; //评分星级
    private TextView mDistance; //距离
    private TextView mRecode; //评分
    private TextView mTime; //服务时间
    private TextView mAddress; //商家地址
    private RelativeLayout mTvNavagation; //导航
    private RelativeLayout mBtnConnect; //联系商家
    private Button mBtnPay; //立即支付
    private ImageView mImgBack; //返回
    private ImageView mImgShare; //分享
    private ImageView mImgReport; //举报
    private ImageView mImgCollect; //收藏
    private ImageView mImgBack2;
    private ImageView mImgShare2;
    private ImageView mImgCollect2;
    private ImageView mImgReport2;
    /**
     * Becomes true only when getCollectionStatus gets statusCode 200 with data 0 or 1. Until then
     * goCollect changes nothing, so the collect icons do nothing before that reply arrives.
     */
    private boolean getCollectionFlag = false;
    /**
     * Local copy of the collected state. getCollectionStatus sets it from the server, and
     * goCollect flips it on each tap without waiting for changeCollectionStatus to answer.
     */
    private boolean isCollectionFlag = false;
    /**
     * Created once in initView and replaced by a new instance on every goShare; getShareBitmap
     * dismisses whichever instance this field holds at load time.
     */
    private DialogShare dialogShare;
    /**
     * Written by the chosen option in showReport just before report() reads it, so it always holds
     * the most recently tapped option.
     */
    private String issueType; //举报反馈类型
    private MyScrollView scrollView;
    /**
     * The whole parsed detail reply, kept so goPay can pass it to OrderSureActivity as a
     * Serializable extra under the key "shop".
     */
    private ShopDetailBean shop;
    /**
     * Set to true together with shop in both detail callbacks; goPay starts the order screen only
     * once this is true, so a tap before the reply does nothing.
     */
    private boolean getShopFlag = false;
    private String scanStr; //二维码扫描解析出来的字符串
    /**
     * After a scan, the shop id from the server reply overwrites -1, so later requests
     * (collection, share, report) send the real id.
     */
    private int shopId; //商家Id 从上一个页面中获得，如果为-1，则用二维码扫描
    private LinearLayout header1;
    private LinearLayout header2;
    private ImageView mImgCall; //拨打商家电话
    /**
     * Stays null until a detail reply sets it, so callShop before that builds its dialog and dial
     * Uri with null.
     */
    private String shopTel; //商家电话号码
    private LinearLayout mBoardLayout; //公告栏布局
    private TextView mNotice; //公告栏内容显示
    /**
     * Filled by a 200 reply from getShareContent. goShare's listeners read its data list by index.
     */
    private ShareContentBean shareContent; //分享内容bean
    private Target shareTarget; //Picasso 只弱引用 Target，由此处持有直到图片加载完
    private TextView mTvIntroduce; //商家简介
    private WebView mWebView;
    /**
     * initView must run before the requests because it reads shopId and scanStr from the Intent.
     * initBanner must also come first, because the detail callbacks call
     * mBannerAdapter.notifyDataSetChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_detail);
        Log.i("==shopDetail==","in");
        initView();
        initBanner();
        // shopId is -1 when the Intent carried no "shopId" extra. In that case the shop is looked
        // up by scanStr instead.
        if(shopId==-1){
            getshopDetailByScan();
        }else {
            getShopDetail();
        }
        // The collection status needs a real shop id. For a scan, the scan callback makes this
        // request itself once it learns the id.
        if (shopId != -1 && GetUserMsg.isLogin(this)) {
            getCollectionStatus();
        }
    }

    //扫码后解析店家信息
    private void getshopDetailByScan() {
        // Resolves the scanned string to a shop by calling the shop-detail endpoint with qrcode
        // and location instead of shopId. On success it fills the same views as getShopDetail, and
        // it also sets shopId and, when logged in, fetches the collection status.
        if (NetWorkUtils.isNetworkConnected(this)) {
            // Computed once so the map passed to GetSign.getSign and the query string carry the
            // same timestamp value.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            // The base map from GetSignBaseMapLogined is copied in first; the request-specific
            // keys are then added, replacing any base entries with the same names.
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            map.put("location", GetUserMsg.getLocation(this));
            map.put("qrcode", scanStr);
            String sign = GetSign.getSign(map);
            // The query repeats timestamp, location and qrcode from the signed map and adds
            // clientId, version, token and the computed sign.
            OkHttpUtils.get()
                    .url("https://api.rebate-app.example/v2/get-shop-detail")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("qrcode", scanStr)
                    .addParams("location", GetUserMsg.getLocation(this))
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            Log.i("==scan_response==", response);
                            // An empty body does nothing: no toast and no navigation.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // statusCode is read with org.json before any Gson parsing. A
                                    // reply without that key throws JSONException, which ends in
                                    // the catch below and leaves the screen unchanged.
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        ShopDetailBean data = new Gson().fromJson(response, ShopDetailBean.class);
                                        // A null data object or a shop id of 0 is treated as "no
                                        // shop for this code" and goes to the else branch.
                                        if (data.getData() != null && data.getData().getShopId() != 0) {
                                            // shopId is updated first so that getCollectionStatus,
                                            // called right after, sends the resolved id rather
                                            // than -1.
                                            shopId = data.getData().getShopId();
                                            if (GetUserMsg.isLogin(ShopDetailActivity.this)) {
                                                getCollectionStatus();
                                            }
                                            mBannerData.clear();
                                            // Persists the resolved id through SaveUserMsg,
                                            // overwriting the -1 that initView saved.
                                            SaveUserMsg.saveShopId(ShopDetailActivity.this, data.getData().getShopId() + "");
                                            shop = data;
                                            getShopFlag = true;
                                            String photoStr = data.getData().getPhotoUrls();
                                            // Photo URLs arrive as one comma-separated string. For
                                            // example, "a.jpg,b.jpg" yields two banner pages, and
                                            // trailing empty pieces are dropped by String.split.
                                            String[] photoUrls = photoStr.split(",");
                                            for (String pic : photoUrls) {
                                                mBannerData.add(pic);
                                            }
                                            mBannerAdapter.notifyDataSetChanged();
                                            // A null board and an empty board both hide the notice
                                            // layout. Any other text is shown, and the layout
                                            // keeps the visibility it had in the layout file.
                                            String board = data.getData().getBoard();
                                            //公告栏是否显示
                                            if (board != null) {
                                                if (TextUtils.isEmpty(board)) {
                                                    mBoardLayout.setVisibility(View.GONE);
                                                } else {
                                                    mNotice.setText(board);
                                                }
                                            } else {
                                                mBoardLayout.setVisibility(View.GONE);
                                            }
                                            mShopName.setText(data.getData().getShopName());
                                            // getDistance must hold a whole number as text for
                                            // parseInt. Integer division then gives whole
                                            // kilometres: 1500 shows "1km", 999 shows "999m", and
                                            // exactly 1000 shows "1km".
                                            int distance = Integer.parseInt(data.getData().getDistance());
                                            if (distance >= 1000) {
                                                mDistance.setText((distance / 1000) + "km");
                                            } else {
                                                mDistance.setText(distance + "m");
                                            }
                                            mRatingBar.setRating((float) data.getData().getScore());
                                            // Unlike getShopDetail, this path always appends the
                                            // unit, so a score of 0 shows as "0.0分".
                                            mRecode.setText(data.getData().getScore() + "分");
                                            mTime.setText(data.getData().getServiceTimes());
                                            mAddress.setText(data.getData().getAddress());
                                            // Kept for callShop, which shows it in the dialog and
                                            // dials it.
                                            shopTel = data.getData().getTelephone();
                                            // JavaScript is turned on before loading the shop's
                                            // detail page.
                                            mWebView.getSettings().setJavaScriptEnabled(true);
                                            mWebView.loadUrl(data.getData().getDetailUrl());
                                            // Navigations inside the page are loaded in this same
                                            // WebView; returning true tells the WebView that the
                                            // app has handled the URL itself.
                                            mWebView.setWebViewClient(new WebViewClient() {
                                                //拦截url,不会跳转系统浏览器
                                                @Override
                                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                    view.loadUrl(url);
                                                    return true;
                                                }
                                            });
                                        }else{
                                            // No shop matched the scanned code. The user is sent
                                            // to FindShopNullActivity, and this screen closes so
                                            // Back does not return to an empty detail page.
                                            startActivity(new Intent(ShopDetailActivity.this,FindShopNullActivity.class));
                                            finish();
                                        }

                                    } else if (returnCode == 403) {
                                        // statusCode 403 ends the login: the stored user id is
                                        // cleared through ClearUserMsg, LoginActivity opens, and
                                        // this screen finishes. The other callbacks in this class
                                        // handle 403 the same way.
                                        Toast.makeText(ShopDetailActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(ShopDetailActivity.this);
                                        startActivity(new Intent(ShopDetailActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        // For any other status, the server's own "message" text is
                                        // shown. A reply without "message" throws JSONException,
                                        // which is caught below.
                                        Toast.makeText(ShopDetailActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // JSON errors are only printed, so a malformed reply leaves
                                    // the views as they were.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            // With no network, no request is sent and only this toast appears.
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    //获取分享内容
    private void getShareContent() {
        // Fetches what to share for the current shopId, with a fixed shareType. It is reached only
        // from the share icons, and only when the user is logged in.
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            map.put("shareType", "3");
            map.put("shopId", shopId + "");
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.rebate-app.example/v2/get-share-content")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("shareType", "3")
                    .addParams("shopId", shopId + "")
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            Log.i("==share_content==", response);
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        // The share dialog opens only after this reply is stored,
                                        // so the dialog's listeners always find shareContent
                                        // non-null on this path.
                                        shareContent = new Gson().fromJson(response, ShareContentBean.class);
                                        goShare();
                                    } else if (returnCode == 403) {
                                        Toast.makeText(ShopDetailActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(ShopDetailActivity.this);
                                        startActivity(new Intent(ShopDetailActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(ShopDetailActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    //获取店铺收藏状态
    private void getCollectionStatus() {
        // Asks whether the current shopId is in the user's collection. The answer sets both
        // collection flags and, when the shop is collected, switches both collect icons to their
        // collected images.
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            map.put("shopId", shopId + "");
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.rebate-app.example/v2/get-favorite-status")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("shopId", shopId + "")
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
                                    if (returnCode == 200) {
                                        // "data" is read as an int. Values other than 0 or 1 leave
                                        // getCollectionFlag false, which keeps goCollect inactive.
                                        int isCollection = object.getInt("data");
                                        if (isCollection == 0) {
                                            getCollectionFlag = true;
                                            isCollectionFlag = false;
                                        } else if (isCollection == 1) {
                                            getCollectionFlag = true;
                                            isCollectionFlag = true;
                                            // Both headers carry a collect icon, so both are
                                            // updated: collection04 in one header and collection03
                                            // in the other mark the collected state.
                                            mImgCollect.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.collection04));
                                            mImgCollect2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.collection03));
                                        }
                                    } else if (returnCode == 403) {
                                        Toast.makeText(ShopDetailActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(ShopDetailActivity.this);
                                        startActivity(new Intent(ShopDetailActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(ShopDetailActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    //获取店铺详情
    private void getShopDetail() {
        // Loads the shop by the shopId passed in the Intent, then fills every detail view and
        // configures the WebView for the shop's introduction page.
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            map.put("location", GetUserMsg.getLocation(this));
            map.put("shopId", shopId + "");
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.rebate-app.example/v2/get-shop-detail")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("location", GetUserMsg.getLocation(this))
                    .addParams("shopId", shopId + "")
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            Log.i("==shop_detail_data==", response);
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        // The old banner URLs are cleared before parsing. If the
                                        // Gson step throws, the banner list stays empty until the
                                        // next successful reply.
                                        mBannerData.clear();
                                        ShopDetailBean data = new Gson().fromJson(response, ShopDetailBean.class);
                                        // Persists the id from the reply through SaveUserMsg,
                                        // replacing the value initView saved from the Intent.
                                        SaveUserMsg.saveShopId(ShopDetailActivity.this, data.getData().getShopId() + "");
                                        shop = data;
                                        getShopFlag = true;
                                        String photoStr = data.getData().getPhotoUrls();
                                        // Same comma splitting as the scan path:
                                        // "a.jpg,b.jpg,c.jpg" becomes three banner pages.
                                        String[] photoUrls = photoStr.split(",");
                                        for (String pic : photoUrls) {
                                            mBannerData.add(pic);
                                        }
                                        mBannerAdapter.notifyDataSetChanged();
                                        String board = data.getData().getBoard();
                                        //公告栏是否显示
                                        if (board != null) {
                                            if (TextUtils.isEmpty(board)) {
                                                mBoardLayout.setVisibility(View.GONE);
                                            } else {
                                                mNotice.setText(board);
                                            }
                                        } else {
                                            mBoardLayout.setVisibility(View.GONE);
                                        }
                                        mShopName.setText(data.getData().getShopName());
                                        // Needs a numeric string. For example, 2350 shows "2km"
                                        // because integer division drops the remainder, and 350
                                        // shows "350m".
                                        int distance = Integer.parseInt(data.getData().getDistance());

                                        if (distance >= 1000) {
                                            mDistance.setText((distance / 1000) + "km");
                                        } else {
                                            mDistance.setText(distance + "m");
                                        }
                                        mRatingBar.setRating((float) data.getData().getScore());
                                        // A score of exactly 0 leaves the score text blank while
                                        // the RatingBar shows no stars. A score of 4.5 shows
                                        // "4.5分" and 4.5 stars.
                                        double score = data.getData().getScore();
                                        if (score == 0) {
                                            mRecode.setText("");
                                        } else {
                                            mRecode.setText(score + "分");
                                        }
                                        mTime.setText(data.getData().getServiceTimes());
                                        mAddress.setText(data.getData().getAddress());
                                        shopTel = data.getData().getTelephone();
                                        //加载html
                                        WebSettings webSettings = mWebView.getSettings();
                                        // 设置与Js交互的权限
                                        webSettings.setJavaScriptEnabled(true);
                                        // 开启DOM存储
                                        webSettings.setDomStorageEnabled(true);
                                        // These two settings make the WebView honour the page's
                                        // viewport and start zoomed out to fit the page width,
                                        // instead of using a fixed desktop-width layout.
                                        webSettings.setUseWideViewPort(true);
                                        webSettings.setLoadWithOverviewMode(true);
                                        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                                        String detailUrl = data.getData().getDetailUrl();
                                        // With no detail URL, the introduction title is hidden and
                                        // the WebView is left without content.
                                        if (!TextUtils.isEmpty(detailUrl)) {
                                            Log.i("==shop_url==", data.getData().getDetailUrl());
                                            mTvIntroduce.setVisibility(View.VISIBLE);
                                            mWebView.loadDataWithBaseURL(detailUrl, null,
                                                    "text/html", "utf-8", null);
                                            mWebView.loadUrl(detailUrl);
                                            mWebView.setWebViewClient(new WebViewClient() {
                                                //拦截url,不会跳转系统浏览器
                                                @Override
                                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                                    view.loadUrl(url);
                                                    return false;
                                                }
                                            });
                                        } else {
                                            mTvIntroduce.setVisibility(View.GONE);
                                        }
                                    } else if (returnCode == 403) {
                                        Toast.makeText(ShopDetailActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(ShopDetailActivity.this);
                                        startActivity(new Intent(ShopDetailActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(ShopDetailActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    private void initView() {
        // Both extras are read here, before any request, because onCreate branches on shopId right
        // after initView returns.
        scanStr = getIntent().getStringExtra("scanresult");
        // A missing "shopId" extra gives -1, the signal that scanStr must be used to look the shop
        // up.
        shopId = getIntent().getIntExtra("shopId", -1);
        Log.i("==shopDetail==",""+shopId);
        mBoardLayout = (LinearLayout) findViewById(R.id.shop_detail_board_layout);
        // Saves the Intent's id, which may be -1 for a scan, until a detail reply overwrites it
        // with the server's id.
        SaveUserMsg.saveShopId(this, shopId + "");
        dialogShare = new DialogShare(this);
        mTvIntroduce = (TextView) findViewById(R.id.shop_detail_introduce);
        mWebView = (WebView) findViewById(R.id.shop_detail_webview);
        mNotice = (TextView) findViewById(R.id.shop_detail_tv_notice);
        mShopName = (TextView) findViewById(R.id.shop_detail_tv_shop_name);
        mDistance = (TextView) findViewById(R.id.shop_detail_tv_one_consume);
        mRecode = (TextView) findViewById(R.id.shop_detail_tv_score);
        mAddress = (TextView) findViewById(R.id.shop_detail_tv_shop_address);
        mTime = (TextView) findViewById(R.id.shop_detail_tv_serve_time);
        mRatingBar = (RatingBar) findViewById(R.id.shop_detail_ratingbar);
        mTvNavagation = (RelativeLayout) findViewById(R.id.shop_detail_radbtn_navigation);
        // Every clickable view is registered with this activity, and onClick routes each one by
        // its view id.
        mTvNavagation.setOnClickListener(this);
        mBtnConnect = (RelativeLayout) findViewById(R.id.shop_detail_radbtn_connection);
        mBtnConnect.setOnClickListener(this);
        mBtnPay = (Button) findViewById(R.id.shop_detail_radbtn_pay);
        mBtnPay.setOnClickListener(this);
        mImgBack = (ImageView) findViewById(R.id.shop_detail_img_back);
        mImgBack.setOnClickListener(this);
        mImgShare = (ImageView) findViewById(R.id.shop_detail_img_share);
        mImgShare.setOnClickListener(this);
        mImgCollect = (ImageView) findViewById(R.id.shop_detail_img_collection);
        mImgCollect.setOnClickListener(this);
        mImgReport = (ImageView) findViewById(R.id.shop_detail_img_report);
        mImgReport.setOnClickListener(this);
        mImgBack2 = (ImageView) findViewById(R.id.shop_detail_img_back2);
        mImgBack2.setOnClickListener(this);
        mImgShare2 = (ImageView) findViewById(R.id.shop_detail_img_share2);
        mImgShare2.setOnClickListener(this);
        mImgCollect2 = (ImageView) findViewById(R.id.shop_detail_img_collection2);
        mImgCollect2.setOnClickListener(this);
        mImgReport2 = (ImageView) findViewById(R.id.shop_detail_img_report2);
        mImgReport2.setOnClickListener(this);
        mImgCall = (ImageView) findViewById(R.id.shop_detail_img_callphone);
        mImgCall.setOnClickListener(this);
        scrollView = (MyScrollView) findViewById(R.id.shop_detail_scrollview);
        // Registers this activity for scroll callbacks so onScrollChanged can switch between
        // header1 and header2.
        scrollView.setOnScrollListener(this);
        header1 = (LinearLayout) findViewById(R.id.shop_detail_header1);
        header2 = (LinearLayout) findViewById(R.id.shop_detail_header2);
    }

    /**
     * Binds the banner to mBannerData while the list is still empty. The detail callbacks later
     * fill the list and notify the adapter.
     */
    private void initBanner() {
        mBanner = (RollPagerView) findViewById(R.id.shop_detail_banner);
        //设置适配器
        mBannerAdapter = new ShopDetailBannerAdapter(mBannerData, this);
        mBanner.setAdapter(mBannerAdapter);
        mBanner.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // The two header bars have matching back, share, collect and report icons, and each pair
        // maps to the same action here.
        switch (v.getId()) {
            case R.id.shop_detail_img_callphone: //拨打商家电话
                callShop();
                break;
            case R.id.shop_detail_img_back:
                onBackPressed();
                break;
            case R.id.shop_detail_img_collection:
                goCollect();
                break;
            case R.id.shop_detail_img_share:
                // Sharing needs a login because the share-content request sends the user's token.
                // Without a login, only LoginActivity is opened.
                if (GetUserMsg.isLogin(this)) {
                    getShareContent();
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.shop_detail_img_report:
                if (GetUserMsg.isLogin(this)) {
                    showReport();
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;

            case R.id.shop_detail_img_back2:
                onBackPressed();
                break;
            case R.id.shop_detail_img_collection2:
                goCollect();
                break;
            case R.id.shop_detail_img_share2:
                if (GetUserMsg.isLogin(this)) {
                    getShareContent();
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.shop_detail_img_report2:
                showReport();
                break;

            case R.id.shop_detail_radbtn_navigation:
                Toast.makeText(this, "功能开发中...", Toast.LENGTH_SHORT).show();
                break;
            case R.id.shop_detail_radbtn_connection:
                callShop();
                break;
            // goPay performs its own login and data checks.
            case R.id.shop_detail_radbtn_pay:
                goPay();
                break;
            default:
                break;
        }
    }

    //举报弹窗
    private void showReport() {
        // Builds a bottom sheet of four report options and a cancel option. Each option sets
        // issueType, sends the report, then closes the dialog.
        View view = LayoutInflater.from(this).inflate(R.layout.shop_detail_layout_report, null);
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialog_without_bg).create();
        // show() runs before the window's content is replaced. AlertDialog installs its own
        // content when it is shown, so the inflated view is set afterwards.
        dialog.show();
        final Window window = dialog.getWindow();
        window.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // Zero decor padding, MATCH_PARENT width and bottom gravity make the sheet span the full
        // screen width along the bottom edge.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setWindowAnimations(R.style.PopupWindowAnimation);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
        lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        TextView tv1 = (TextView) view.findViewById(R.id.dialog_report_tv_1);
        TextView tv2 = (TextView) view.findViewById(R.id.dialog_report_tv_2);
        TextView tv3 = (TextView) view.findViewById(R.id.dialog_report_tv_3);
        TextView tv4 = (TextView) view.findViewById(R.id.dialog_report_tv_4);
        TextView tvCancle = (TextView) view.findViewById(R.id.dialog_report_tv_cancle);
        // issueType must be assigned before report(), because report reads the field rather than
        // taking a parameter.
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                issueType = "1";
                report();
                dialog.dismiss();
            }
        });
        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                issueType = "2";
                report();
                dialog.dismiss();
            }
        });
        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                issueType = "3";
                report();
                dialog.dismiss();
            }
        });
        tv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                issueType = "4";
                report();
                dialog.dismiss();
            }
        });
        // Cancel only closes the dialog. A tap outside does the same because of
        // setCanceledOnTouchOutside(true).
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //举报反馈
    private void report() {
        // Sends shopId and the chosen issueType. A 200 reply shows a thank-you toast, and the
        // usual 403 and message handling applies otherwise.
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            map.put("shopId", shopId + "");
            map.put("issueType", issueType);
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.rebate-app.example/v2/send-feedback")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("shopId", shopId + "")
                    .addParams("issueType", issueType)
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
                                    if (returnCode == 200) {
                                        Toast.makeText(ShopDetailActivity.this, "提交成功，感谢您的反馈。", Toast.LENGTH_SHORT).show();
                                    } else if (returnCode == 403) {
                                        Toast.makeText(ShopDetailActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(ShopDetailActivity.this);
                                        startActivity(new Intent(ShopDetailActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(ShopDetailActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    //收藏
    private void goCollect() {
        // When not logged in, LoginActivity is started. The code below still runs, but
        // getCollectionFlag is normally false without a login because onCreate only fetched the
        // status for logged-in users.
        if (!GetUserMsg.isLogin(this)) {
            startActivity(new Intent(this, LoginActivity.class));
        }
        // The toggle runs only once the server has reported the current status, so the first tap
        // cannot start from an unknown state.
        if (getCollectionFlag) {
            if (isCollectionFlag) {
                // Un-collect path: the request is sent, the icons switch to collection01 and
                // collection02, and the flag flips at once. The toast shows before the server
                // answers.
                changeCollectionStatus();
                mImgCollect.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.collection01));
                mImgCollect2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.collection02));
                isCollectionFlag = !isCollectionFlag;
                Toast.makeText(this, "取消收藏", Toast.LENGTH_SHORT).show();
            } else {
                // Collect path: the icons switch to the collected images first, then the same
                // request is sent and the flag flips. changeCollectionStatus carries only shopId,
                // not the wanted state.
                mImgCollect.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.collection04));
                mImgCollect2.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.collection03));
                changeCollectionStatus();
                isCollectionFlag = !isCollectionFlag;
                Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //去支付
    private void goPay() {
        // Payment needs both a login and a loaded shop. A logged-in tap before the detail reply
        // silently does nothing.
        if (GetUserMsg.isLogin(this)) {
            if (getShopFlag) {
                Bundle bundle = new Bundle();
                // The whole ShopDetailBean goes to OrderSureActivity; putSerializable only accepts
                // it because the bean is Serializable.
                bundle.putSerializable("shop", shop);
                startActivity(new Intent(ShopDetailActivity.this, OrderSureActivity.class).putExtras(bundle));
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }

    }

    //分享
    private void goShare() {
        // Called from the getShareContent callback. Each call builds a new DialogShare, so
        // dialogShare always points at the dialog currently on screen.
        if (GetUserMsg.isLogin(this)) {
            dialogShare = new DialogShare(this);
            dialogShare.showDialog();
            dialogShare.setOnShareListener(new DialogShare.OnShareListener() {
                @Override
                public void shareWeChat(View view) {
                    // Each entry whose shareChannel is 1 starts its own image load. With several
                    // matches, several shares can start, and shareTarget keeps only the last
                    // Target.
                    if (shareContent != null && shareContent.getData().size() != 0) {
                        for (int i = 0; i < shareContent.getData().size(); i++) {
                            //分享到微信好友
                            int shareChannel = shareContent.getData().get(i).getShareChannel();
                            if (shareChannel == 1) {
                                getShareBitmap(i, 1);
                            }
                        }
                    }
                }

                @Override
                public void shareFriendCicle(View view) {
                    // Same scan for channel 2. There is no size check here, but an empty list
                    // simply skips the loop.
                    if (shareContent != null) {
                        for (int i = 0; i < shareContent.getData().size(); i++) {
                            int shareChannel = shareContent.getData().get(i).getShareChannel();
                            //分享到微信朋友圈
                            if (shareChannel == 2) {
                                getShareBitmap(i, 2);
                            }
                        }
                    }
                }

                @Override
                public void shareMessage(View view) {

                }

                @Override
                public void shareCopy(View view) {

                }
            });
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    //加载Bitmap
    private void getShareBitmap(final int position, final int shareChannel) {
        Log.i("==position==", position + "==" + shareChannel);
        // The entry is fixed by position at call time and captured by the Target, so the title,
        // content and link belong to the same entry as the image.
        final ShareContentBean.DataBean data = shareContent.getData().get(position);
        Log.i("==imgurl==", data.getImgUrl());
        // Assigning the new Target to shareTarget keeps a strong reference to it for the whole
        // load; a Target held only by Picasso could be dropped before the image arrives.
        Picasso.with(this).load(data.getImgUrl()).into(shareTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The bitmap returned by BitmapUtil.comp, not the original download, is what gets
                // handed to ShareUtil.
                Bitmap smallBitmap = BitmapUtil.comp(bitmap);
                Log.i("==share_start==", "complete");
                // The share dialog is closed only after the image has loaded, so it stays visible
                // during the download.
                dialogShare.dissmiss();
                // Channel 1 goes to ShareUtil.shareToWeChatFriends and channel 2 to
                // shareToWeChatFriendsCirle. goShare only passes 1 or 2, so no other branch is
                // needed.
                switch (shareChannel) {
                    case 1:
                        ShareUtil.shareToWeChatFriends(data.getTitle(), data.getContent(), data.getLinkUrl(), smallBitmap, ShopDetailActivity.this);
                        break;
                    case 2:
                        ShareUtil.shareToWeChatFriendsCirle(data.getTitle(), data.getContent(), data.getLinkUrl(), smallBitmap, ShopDetailActivity.this);
                        break;
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // On a failed load only a log line is written; the share dialog stays open and
                // nothing is shared.
                Log.i("==share_failed==", "complete");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.i("==share_prepareload==", "complete");
            }
        });
    }

    //拨打电话
    private void callShop() {
        // The dialog shows shopTel, which stays null until a detail reply has set it.
        new MyDialog("联系商家", shopTel, this, "呼叫").setOnclickListener(new MyDialog.OnClickListener() {
            @Override
            public void onClickSure(Button sure, Dialog dialog) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Uri uri = Uri.parse("tel:" + shopTel);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
                dialog.dismiss();
            }

            @Override
            public void onClickCancle(Button cancle, Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    //改变收藏状态
    private void changeCollectionStatus() {
        // Sends only shopId to the collection switch endpoint, with the usual signed query. The
        // result is not fed back into isCollectionFlag.
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            map.put("shopId", shopId + "");
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.rebate-app.example/v2/switch-favorite-shop")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("shopId", shopId + "")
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
                                    // Nothing to do on success, because goCollect has already
                                    // updated the icons and the flag before this reply arrives.
                                    if (returnCode == 200) {

                                    } else if (returnCode == 403) {
                                        Toast.makeText(ShopDetailActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(ShopDetailActivity.this);
                                        startActivity(new Intent(ShopDetailActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(ShopDetailActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the MobclickAgent.onPause call in onPause so the analytics agent records
        // when this page is visible.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onScrollStateChanged(MyScrollView view, int scrollState) {

    }

    @Override
    public void onBottomArrived() {

    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Past 200 the second header replaces the first. For example, t = 250 shows header2, and
        // scrolling back to t = 150 shows header1 again. The else-if covers every remaining value,
        // so one of the two headers is always visible.
        if (t > 200) {
            header1.setVisibility(View.GONE);
            header2.setVisibility(View.VISIBLE);
        } else if (t <= 200) {
            header1.setVisibility(View.VISIBLE);
            header2.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the analytics page session opened in onResume.
        MobclickAgent.onPause(this);
    }
}
