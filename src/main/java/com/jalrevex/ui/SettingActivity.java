/*
 * Settings screen that shows the signed-in user's phone, real-name status, cache size and app
 * version, and sends each row tap to a detail screen or, when no user is signed in, to the login
 * screen. onCreate binds views, prepares the update progress dialog, shows the cache size and
 * requests the profile; onResume requests the profile again so changes made on other screens
 * appear on return. The profile reply sets hasPassFlag and isNameCheck, which onClick reads later.
 * Updates run checkVersion, then showUpdateDialog, then downFile on a worker thread, then down and
 * update back on the main thread to open the saved package.
 */
package com.jalrevex.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.UpdateMsgBean;
import com.jalrevex.bean.UserInfoBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.DataCleanManager;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.MyDialog;
import com.jalrevex.utils.NetWorkUtils;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页面
 */

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {


    private TextView mTitle;
    private TextView mTvPhone;
    private TextView mTvNameCheck;
    private TextView mTvCaChe;
    private TextView mTvVersion;
    private RelativeLayout mPersonalMsg;
    private RelativeLayout mNameCheck;
    private RelativeLayout mBindPhone;
    private RelativeLayout mShejiao;
    private RelativeLayout mLoginPass;
    private RelativeLayout mClear;
    private RelativeLayout mUpdate;
    private RelativeLayout mMsgNotify;
    private ImageView mImgBack;
    private Button mBtnExit;
    /**
     * Stays -1 until a profile reply arrives, then holds the server's password flag. Only the
     * value 0 sends the password row to SetThreePassActivity, so -1 and every other value open
     * ChangeLoginPassActivity.
     */
    private int hasPassFlag = -1;
    /**
     * Set true by the profile reply for certification status 1 or 0, and false for -1. While it is
     * true, tapping the real-name row does nothing. Before any reply it is false, so an early tap
     * opens NameCheckActivity.
     */
    private boolean isNameCheck = false;

    //更新用的参数
    private Handler m_mainHandler;
    /**
     * Built once in initUpdate and reused by every download. downFile sets its maximum to the
     * response's content length.
     */
    private ProgressDialog m_progressDlg;
    /**
     * File name inside the app's external files directory. downFile writes this path and update
     * opens the same path, so both must use this one field.
     */
    private String m_appNameStr;
    /**
     * Written by checkVersion's reply just before showUpdateDialog. The dialog's confirm button
     * reads it, so it always holds the most recently reported download address.
     */
    private String UpdateUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // innitView must run first because getCaChe and getPresonalData write into the text views
        // it looks up.
        setContentView(R.layout.activity_seeting);
        innitView();
        initUpdate();
        getCaChe();
        getPresonalData();
    }

    private void getCaChe() {
        try {
            // getTotalCacheSize may throw. The exception is only logged, and the label keeps
            // whatever text it had before.
            mTvCaChe.setText(DataCleanManager.getTotalCacheSize(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void innitView() {
        mTvPhone = (TextView) findViewById(R.id.setting_tv_phone);
        mTvCaChe = (TextView) findViewById(R.id.setting_tv_cache);
        mTvVersion = (TextView) findViewById(R.id.setting_tv_version);
        // getVerName writes the version label as a side effect, so it must come after mTvVersion
        // is looked up on the line above.
        getVerName(this);
        mTitle = (TextView) findViewById(R.id.bar_title);
        mTitle.setText("设置");
        mTvNameCheck = (TextView) findViewById(R.id.setting_tv_isname_check);
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mPersonalMsg = (RelativeLayout) findViewById(R.id.setting_personal_msg);
        mPersonalMsg.setOnClickListener(this);
        mNameCheck = (RelativeLayout) findViewById(R.id.setting_name_check);
        mNameCheck.setOnClickListener(this);
        mBindPhone = (RelativeLayout) findViewById(R.id.setting_bind_phone);
        mBindPhone.setOnClickListener(this);
        mShejiao = (RelativeLayout) findViewById(R.id.setting_bind_shejiao);
        mShejiao.setOnClickListener(this);
        mLoginPass = (RelativeLayout) findViewById(R.id.setting_change_loginpass);
        mLoginPass.setOnClickListener(this);
        mClear = (RelativeLayout) findViewById(R.id.setting_clear);
        mClear.setOnClickListener(this);
        mUpdate = (RelativeLayout) findViewById(R.id.setting_check_to_update);
        mUpdate.setOnClickListener(this);
        mMsgNotify = (RelativeLayout) findViewById(R.id.setting_msg_notify);
        mMsgNotify.setOnClickListener(this);
        mBtnExit = (Button) findViewById(R.id.setting_btn_exit);
        mBtnExit.setOnClickListener(this);
        // Visibility is set only here, so the exit button's state reflects the sign-in state at
        // creation time.
        if (!GetUserMsg.isLogin(this)) {
            mBtnExit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the profile is requested twice when the
        // screen first appears.
        getPresonalData();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.setting_personal_msg:
                if (GetUserMsg.isLogin(this)) {
                    // When signed out, each guarded row opens the login screen and finishes this
                    // one, so leaving the login screen does not return here.
                    startActivity(new Intent(this, PersonalMsgActivity.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
                break;
            case R.id.setting_name_check:
                if (GetUserMsg.isLogin(this)) {
                    // Skipped when the user is verified or under review, so the real-name screen
                    // opens only for status -1 or before any reply arrives.
                    if (!isNameCheck) {
                        startActivity(new Intent(this, NameCheckActivity.class));
                    }
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
                break;
            // Both binding rows act only when signed out, and then they redirect to login.
            case R.id.setting_bind_phone:
                if (!GetUserMsg.isLogin(this)) {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
                break;
            case R.id.setting_bind_shejiao:
                if (!GetUserMsg.isLogin(this)) {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
                break;
            case R.id.setting_change_loginpass:
                if (GetUserMsg.isLogin(this)) {
                    // 没有密码的账号(如微信注册)先设置密码
                    startActivity(new Intent(this, hasPassFlag == 0 ? SetThreePassActivity.class : ChangeLoginPassActivity.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                }
                break;
            case R.id.setting_clear:
                // The cache is cleared first and then re-measured, so the label shows the size
                // after clearing.
                DataCleanManager.clearAllCache(this);
                Toast.makeText(this, "缓存清理成功", Toast.LENGTH_SHORT).show();
                getCaChe();
                break;
            case R.id.setting_check_to_update:
                checkVersion();
                break;
            case R.id.setting_btn_exit:

                // Sign-out clears the stored token and the cache, then opens login. Unlike the
                // other login redirects, finish is not called here.
                ClearUserMsg.clearToken(this);

                DataCleanManager.clearAllCache(this);

                startActivity(new Intent(this, LoginActivity.class));

                break;
        }
    }

    private void getPresonalData() {
        // Returns silently when signed out, so no request and no toast. The labels keep their
        // layout text.
        if (!GetUserMsg.isLogin(this)) {
            return;
        }
        if (NetWorkUtils.isNetworkConnected(this)) {
            // The same millisecond string goes into the signed map and into the query, so the
            // signature covers the timestamp actually sent.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.appbackend.example/v2/get-userinfo")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("userId", GetUserMsg.getUserId(this))
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        // Failures are ignored, so the labels and both flags keep their previous
                        // values.
                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // getInt throws JSONException when statusCode is missing. The
                                    // catch below only logs it.
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        UserInfoBean userInfo = new Gson().fromJson(response, UserInfoBean.class);
                                        mTvPhone.setText(userInfo.getData().getPhone() + "");
                                        hasPassFlag = userInfo.getData().getHasPassword();
                                        // Status 1 shows the real name, -1 shows the unverified
                                        // text, and 0 shows the under-review text. Any other value
                                        // leaves both the label and isNameCheck unchanged.
                                        if (userInfo.getData().getCertStatus() == 1) {
                                            mTvNameCheck.setText(userInfo.getData().getRealname());
                                            isNameCheck = true;
                                        } else if (userInfo.getData().getCertStatus() == -1) {
                                            mTvNameCheck.setText("未认证");
                                            isNameCheck = false;
                                        } else if (userInfo.getData().getCertStatus() == 0) {
                                            mTvNameCheck.setText("审核中");
                                            isNameCheck = true;
                                        }
                                    } else if (returnCode == 403) {
                                        Toast.makeText(SettingActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(SettingActivity.this);
                                        startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                                        finish();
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


    // 初始化
    private void initUpdate() {
        // Created on the main thread during onCreate, so the runnables that down posts run on the
        // UI thread.
        m_mainHandler = new Handler();
        m_progressDlg = new ProgressDialog(SettingActivity.this);
        m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_progressDlg.setIndeterminate(false);
        m_appNameStr = "jalrevex.apk";
    }

    private void checkVersion() {
        // The request is signed the same way as the profile request. This one sends the token but
        // no userId parameter.
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            String sign = GetSign.getSign(map);

            OkHttpUtils.get()
                    .url("https://api.appbackend.example/v2/get-latest-app")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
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
                                        UpdateMsgBean data = new Gson().fromJson(response, UpdateMsgBean.class);
                                        // The versions are compared as strings, so any difference
                                        // counts as an update. For example, a server value of
                                        // 1.2.0 against a local 1.3.0 still offers one.
                                        // TextUtils.equals treats a null value as unequal, which
                                        // is why the null check follows it. getVerName also
                                        // rewrites the version label.
                                        if (!TextUtils.equals(data.getData().getVersion(), getVerName(SettingActivity.this) + "") && data.getData().getVersion() != null){
                                            UpdateUrl = data.getData().getDownloadUrl();
                                            showUpdateDialog();
                                        } else {
                                            Toast.makeText(SettingActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (returnCode == 403) {
                                        Toast.makeText(SettingActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(SettingActivity.this);
                                        startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        // Any other code shows the server's message. getString
                                        // throws if that message is missing, and the exception is
                                        // caught and logged.
                                        Toast.makeText(SettingActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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

    // 提示更新
    private void showUpdateDialog() {

        MyDialog myDialog = new MyDialog("提醒", "有新版本可更新!", SettingActivity.this, "更新");
        myDialog.setOnclickListener(new MyDialog.OnClickListener() {
            @Override
            public void onClickSure(Button sure, Dialog dialog) {
                // The confirm button starts the download with the address checkVersion saved, then
                // closes the dialog. The cancel button only closes it.
                downFile(UpdateUrl);
                dialog.dismiss();
            }

            @Override
            public void onClickCancle(Button cancle, Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    // 下载安装包到本应用的外部存储目录
    private void downFile(final String url) {
        // Shown on the calling UI thread before the worker starts, so the dialog is already
        // visible when the first bytes arrive.
        m_progressDlg.show();
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // getContentLength returns a negative value when the length is unknown. In
                    // that case the loop below never sets progress.
                    long length = entity.getContentLength();
                    m_progressDlg.setMax((int) length); // 设置进度条最大值
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {

                        File file = new File(
                                getExternalFilesDir(null),
                                m_appNameStr);

                        fileOutputStream = new FileOutputStream(file);

                        // Reads in 1024-byte chunks and keeps a running total. For example, reads
                        // of 1024, 1024 and 500 bytes set progress to 1024, 2048 and then 2548.
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            if (length > 0) {
                                m_progressDlg.setProgress(count);
                            }
                        }
                        is.close();
                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    // Reached only when no exception was thrown. It hands control back to the main
                    // thread to close the dialog and install.
                    down();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    // 下载完成（创建handler对线程进行管理，主要是对主线程）并且进行更新
    private void down() {
        // The dialog and startActivity are handled on the main thread, so the worker thread posts
        // this work through the handler made in initUpdate.
        m_mainHandler.post(new Runnable() {
            public void run() {
                m_progressDlg.cancel();
                update();
            }
        });
    }

    // 更新
    void update() {
        // ACTION_VIEW with the package-archive MIME type asks the system to open the file in the
        // file path that downFile wrote.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(
                        getExternalFilesDir(null), m_appNameStr)),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }


    // 获取版本号
    public int getVerCode(Context context) {
        // Returns -1 when the package name is not found.
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo("com.jalrevex", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verCode;
    }

    // 获取版本名称
    public String getVerName(Context context) {
        // Returns an empty string when the package is not found. On success it also sets the
        // version label, so every call refreshes that label.
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    "com.jalrevex", 0).versionName;
            mTvVersion.setText("V" + verName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verName;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the analytics resume call in onResume.
        MobclickAgent.onPause(this);
    }
}
