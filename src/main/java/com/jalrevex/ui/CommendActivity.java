/*
 * Shows the logged-in user's referral screen: on creation it fires two independent signed GET
 * requests, one filling the avatar and name and one turning the returned string into a QR code
 * image. Tapping the share icon fetches share content, stores it in shareContent and then opens a
 * share dialog whose channel handlers load each matching entry's image with Picasso and hand it to
 * ShareUtil. Every request follows the same pattern: a timestamp goes into a map with the base
 * logged-in fields, the map is signed, and the response's statusCode picks success, a 403 logout
 * to LoginActivity, or a toast of the server message.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.GetQrCodeBean;
import com.jalrevex.bean.ShareContentBean;
import com.jalrevex.bean.UserInfoBean;
import com.jalrevex.utils.BitmapUtil;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.DialogShare;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.ShareUtil;
import com.jalrevex.zxing.encoding.EncodingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐有奖
 */

public class CommendActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private ImageView mImgQrCode, mImgShare;
    private SimpleDraweeView mImgHeader;
    private TextView mTvName;
    private Button mBtnRecode;
    /**
     * Created fresh on every successful share-content response; its listener methods dismiss it
     * after starting image loads.
     */
    private DialogShare dialogShare;
    /**
     * Stays null until a share-content response with statusCode 200 arrives; the dialog handlers
     * read it later, when a channel is tapped.
     */
    private ShareContentBean shareContent = null;
    private Target shareTarget; //Picasso 只弱引用 Target，由此处持有直到图片加载完

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commend);
        initView();
    }

    /**
     * 初始化界面
     */
    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mImgShare = (ImageView) findViewById(R.id.bar_right);
        mImgShare.setOnClickListener(this);

        mTvName = (TextView) findViewById(R.id.commend_tv_name);
        mImgQrCode = (ImageView) findViewById(R.id.commend_img_qr_code);
        mImgHeader = (SimpleDraweeView) findViewById(R.id.commend_img_header);
        mBtnRecode = (Button) findViewById(R.id.commend_btn_recode);
        mBtnRecode.setOnClickListener(this);
        // Both requests run asynchronously and independently, so their responses can arrive in
        // either order; each one fills only its own views.
        getPresonalData();
        getQrCode();
    }

    /**
     * 获取推荐有奖的链接
     */
    private void getQrCode() {
        if (NetWorkUtils.isNetworkConnected(this)) {
            // The same timestamp string goes into both the signed map and the query, so the signed
            // value matches the value that is sent.
            String timestamp = "" + System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            // GetSign only sees the map, so a query parameter that must be covered by the
            // signature has to be put into the map as well.
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.rebate-service.example/v2/get-qrcode")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("sign", sign)
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    Toast.makeText(CommendActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String response) {
                    // An empty body is ignored silently, with no toast and no retry.
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // getInt throws JSONException when statusCode is missing or not
                            // numeric; the catch below only prints the stack trace, so the user
                            // sees nothing.
                            int returnCode = object.getInt("statusCode");
                            if (returnCode == 200) {
                                // The body is parsed a second time, now into the bean, whose data
                                // string is the text encoded into the QR code.
                                GetQrCodeBean data = new Gson().fromJson(response, GetQrCodeBean.class);
                                String qrStr = data.getData();
                                createQrImage(qrStr);
                            } else if (returnCode == 403) {
                                Toast.makeText(CommendActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                ClearUserMsg.clearUserId(CommendActivity.this);
                                startActivity(new Intent(CommendActivity.this, LoginActivity.class));
                                finish();
                            } else {
                                Toast.makeText(CommendActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    /**
     * 根据字符串生成二维码
     */
    private void createQrImage(String qrStr) {
        // Width and height are both 600, so the encoder is asked for a square 600 by 600 bitmap,
        // which the ImageView then scales.
        int size = 600;// 设置二维码大小
        Bitmap qrCodeBitmap = EncodingUtils.createQRCode(qrStr, size, size, null);
        mImgQrCode.setImageBitmap(qrCodeBitmap);
    }

    @Override
    public void onClick(View view) {
        // Any other view id falls through with no action.
        switch (view.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.commend_btn_recode:
                startActivity(new Intent(this, CommendRecodeActivity.class));
                break;
            // The tap only requests share content; the dialog opens later, from the response
            // callback.
            case R.id.bar_right://分享
                getShareContent();
                break;
        }
    }

    /**
     * 获取个人信息
     */
    private void getPresonalData() {
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = "" + System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.rebate-service.example/v2/get-userinfo")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("sign", sign)
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    Toast.makeText(CommendActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String response) {
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject object = new JSONObject(response);
                            int returnCode = object.getInt("statusCode");
                            if (returnCode == 200) {
                                UserInfoBean userInfo = new Gson().fromJson(response, UserInfoBean.class);
                                // The avatar URL from the response is handed to the
                                // SimpleDraweeView, which loads it on its own.
                                mImgHeader.setImageURI(Uri.parse(userInfo.getData().getHeadImgUrl()));
                                //姓名显示，有真实姓名就显示真实姓名，没有再显示昵称
                                if (!TextUtils.isEmpty(userInfo.getData().getRealname())) {
                                    mTvName.setText(userInfo.getData().getRealname());
                                } else {
                                    mTvName.setText(userInfo.getData().getNickname());
                                }
                            } else if (returnCode == 403) {
                                Toast.makeText(CommendActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                ClearUserMsg.clearUserId(CommendActivity.this);
                                startActivity(new Intent(CommendActivity.this, LoginActivity.class));
                                finish();
                            } else {
                                Toast.makeText(CommendActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    /**
     * 获取分享内容
     */
    private void getShareContent() {
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = "" + System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            // shareType is put in the map as well as in the query below, so it is covered by the
            // signature with the same value "1".
            map.put("shareType", "1");
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.rebate-service.example/v2/get-share-content")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("shareType", "1")
                    .addParams("sign", sign)
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    Toast.makeText(CommendActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(String response) {
                    // The raw body is logged before the empty check, so even an empty response
                    // produces a log line.
                    Log.i("==share_content==", response);
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject object = new JSONObject(response);
                            int returnCode = object.getInt("statusCode");
                            if (returnCode == 200) {
                                // The parsed content is stored before goShare runs, because the
                                // dialog handlers read this field only when a channel is tapped.
                                shareContent = new Gson().fromJson(response, ShareContentBean.class);
                                goShare();
                            } else if (returnCode == 403) {
                                Toast.makeText(CommendActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                ClearUserMsg.clearUserId(CommendActivity.this);
                                startActivity(new Intent(CommendActivity.this, LoginActivity.class));
                                finish();
                            } else {
                                Toast.makeText(CommendActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    /**
     * 分享
     */
    private void goShare() {
        // The login check comes after the content was fetched; when not logged in, the login
        // screen opens and no dialog is shown.
        if (GetUserMsg.isLogin(this)) {//已经登录
            dialogShare = new DialogShare(this);
            dialogShare.showDialog();
            // Each handler scans every entry and starts an image load for each one whose
            // shareChannel matches, so two channel-1 entries start two loads and two shares.
            dialogShare.setOnShareListener(new DialogShare.OnShareListener() {
                @Override
                public void shareWeChat(View v) {
                    if (shareContent != null && shareContent.getData().size() != 0) {
                        for (int i = 0; i < shareContent.getData().size(); i++) {
                            if (shareContent.getData().get(i).getShareChannel() == 1) {//to-we-chat
                                //请求图片
                                getShareBitmap(i, 1);
                            }
                        }
                    }
                    // The dialog is dismissed whether or not any entry matched; loads already
                    // started keep running after it closes.
                    dialogShare.dissmiss();
                }

                @Override
                public void shareFriendCicle(View v) {
                    // Only null is checked here; an empty list just skips the loop.
                    if (shareContent != null) {
                        for (int i = 0; i < shareContent.getData().size(); i++) {
                            if (shareContent.getData().get(i).getShareChannel() == 2) {//to-wechat-moments
                                //请求图片
                                getShareBitmap(i, 2);
                            }
                        }
                    }
                    dialogShare.dissmiss();
                }

                // Message and copy taps do nothing and leave the dialog open.
                @Override
                public void shareMessage(View v) {
                }

                @Override
                public void shareCopy(View v) {
                }
            });
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }


    /**
     * Loads the image of the entry at position and, once it arrives, runs it through
     * BitmapUtil.comp and shares title, content, link and the result on the given channel. Channel
     * 1 goes to shareToWeChatFriends and channel 2 to shareToWeChatFriendsCirle; any other value
     * loads the image but shares nothing. For example, position 0 with channel 2 shares entry 0
     * through the second method.
     */
    private void getShareBitmap(final int position, final int shareChannel) {
        final ShareContentBean.DataBean bean = shareContent.getData().get(position);
        Picasso.with(this)
                .load(bean.getImgUrl())
                .into(shareTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Bitmap smallBitmap = BitmapUtil.comp(bitmap);
                        switch (shareChannel) {
                            case 1:
                                ShareUtil.shareToWeChatFriends(bean.getTitle(), bean.getContent(), bean.getLinkUrl(), smallBitmap, CommendActivity.this);
                                break;
                            case 2:
                                ShareUtil.shareToWeChatFriendsCirle(bean.getTitle(), bean.getContent(), bean.getLinkUrl(), smallBitmap, CommendActivity.this);
                                break;
                        }
                    }

                    // On failure nothing is shared and no message is shown.
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the onPause call so the analytics library can measure time spent on this
        // screen.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
