/*
 * Hosts a four-tab bottom bar (main, messages, orders, mine) that swaps one fragment at a time
 * into a single container, and also runs a self-update flow. onCreate loads the tab icons and
 * chooses the first tab from the launching intent's toMine and toOrder extras; only when neither
 * is set does it ask the server for the latest version. A newer version opens a dialog, and
 * confirming it downloads the package on a worker thread into the app's external files directory
 * while a progress dialog counts bytes. The download then posts back through m_mainHandler to open
 * the system installer. The fields mustUpdate and UpdateUrl carry the version response to the
 * dialog buttons, and a second back press within two seconds ends the process.
 */
package com.jalrevex.ui;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.UpdateMsgBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.jalrevex.utils.UpdateDialog;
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

public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener{
    private RadioGroup mRadioGroup;
    private RadioButton mBtnMessage, mBtnMain, mBtnOrder, mBtnMine;
    /**
     * Time in milliseconds of the last back press that showed the exit hint. It starts at 0, so
     * the first press always shows only the hint.
     */
    private long mExitTime;
    private FragmentManager manager;
    /**
     * Each tab has a plain icon and a Check icon for the selected state. setCompoundDrawables
     * draws using each drawable's own bounds, which is why initView sets them once for all eight.
     */
    private Drawable main, mainCheck, message, messageCheck, order, orderCheck, mine, mineCheck;

    private ProgressDialog m_progressDlg;
    private String m_appNameStr;
    /**
     * Starts as true, so a cancel press ends the app unless the response reports required as 0. A
     * required value other than 0 or 1 leaves the current value unchanged.
     */
    private boolean mustUpdate = true;
    /**
     * Download address taken from the version response and read later by the dialog's confirm
     * button.
     */
    private String UpdateUrl;
    /**
     * Created on the main thread so that down() can move the install step from the download thread
     * back to that thread.
     */
    private Handler m_mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();//初始化各个控件
        // initView may already send the version request, but the handler and progress dialog built
        // here are only used after the user confirms the update dialog, so this order is enough.
        initUpdate();//初始下载调用的方法
    }

    private void initView() {
        // 主页面
        main = this.getResources().getDrawable(R.mipmap.home02);
        // Bounds are set to the drawable's minimum size. The same pattern follows for every icon
        // below.
        main.setBounds(0, 0, main.getMinimumWidth(), main.getMinimumHeight());
        mainCheck = this.getResources().getDrawable(R.mipmap.home01);
        mainCheck.setBounds(0, 0, mainCheck.getMinimumWidth(), mainCheck.getMinimumHeight());
        //消息
        message = this.getResources().getDrawable(R.mipmap.dixiaoxi02);
        message.setBounds(0, 0, message.getMinimumWidth(), message.getMinimumHeight());
        messageCheck = this.getResources().getDrawable(R.mipmap.dixiaoxi01);
        messageCheck.setBounds(0, 0, messageCheck.getMinimumWidth(), messageCheck.getMinimumHeight());
        //订单
        order = this.getResources().getDrawable(R.mipmap.orderform02);
        order.setBounds(0, 0, order.getMinimumWidth(), order.getMinimumHeight());
        orderCheck = this.getResources().getDrawable(R.mipmap.orderform01);
        orderCheck.setBounds(0, 0, orderCheck.getMinimumWidth(), orderCheck.getMinimumHeight());
        //我的
        mine = this.getResources().getDrawable(R.mipmap.mine02);
        mine.setBounds(0, 0, mine.getMinimumWidth(), mine.getMinimumHeight());
        mineCheck = this.getResources().getDrawable(R.mipmap.mine01);
        mineCheck.setBounds(0, 0, mineCheck.getMinimumWidth(), mineCheck.getMinimumHeight());

        // Stored before initMain, which uses it to place the first fragment.
        manager = this.getSupportFragmentManager();
        mRadioGroup = (RadioGroup) this.findViewById(R.id.main_radiogroup_switch);

        mBtnMain = (RadioButton) this.findViewById(R.id.main_radbtn_main);
        mBtnMessage = (RadioButton) this.findViewById(R.id.main_radbtn_rank);
        mBtnOrder = (RadioButton) this.findViewById(R.id.main_radbtn_order);
        mBtnMine = (RadioButton) this.findViewById(R.id.main_radbtn_mine);

        // initMain runs before the listener is attached. Its setChecked call therefore selects the
        // starting tab without firing onCheckedChanged and replacing the fragment a second time.
        initMain();
        mRadioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Prepares what downFile, down and update share: a determinate horizontal progress dialog
     * whose maximum is later set from the response length, and one fixed file name used both for
     * saving and for installing.
     */
    private void initUpdate(){
        m_mainHandler = new Handler();
        m_progressDlg = new ProgressDialog(this);
        m_progressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_progressDlg.setIndeterminate(false);
        m_appNameStr = "jalrevex.apk";
    }

    //版本更新
    private void checkVersion() {

        // When offline, only a hint is shown. The signature is computed over the logged-in base
        // parameters plus the same timestamp string that is sent with the request.
        if (NetWorkUtils.isNetworkConnected(MainActivity.this)) {
            String timestamp = "" + System.currentTimeMillis();

            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(MainActivity.this));
            map.put("timestamp", timestamp);
            String sign = GetSign.getSign(map);

            OkHttpUtils
                    .get()//
                    .url("https://api.rebate-host.example/v2/get-latest-app")//
                    .addParams("clientId", "1002")//
                    .addParams("version", GetVersion.getVersion(MainActivity.this))//
                    .addParams("timestamp", timestamp)//
                    .addParams("token", GetUserMsg.getToken(MainActivity.this))//
                    .addParams("sign", sign)
                    .build()//
                    .execute(new StringCallback() {

                        // Request failures are ignored, so the app carries on with no update
                        // prompt.
                        @Override
                        public void onError(Call call, Exception e) {
                        }

                        @Override
                        public void onResponse(String response) {
                            Log.i("==update_response==", response);
                            // An empty body is ignored. A body that is not JSON, or that has no
                            // statusCode, ends in the JSONException handler with no message to the
                            // user.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");

                                    // 200 parses the body a second time into UpdateMsgBean. 403
                                    // means the login has expired: the stored user id is cleared
                                    // and the login screen replaces this activity. Any other code
                                    // shows the server's message text.
                                    if (returnCode == 200) {
                                        UpdateMsgBean data = new Gson().fromJson(response, UpdateMsgBean.class);
                                        // An update is offered only when the server version is
                                        // non-null and differs as a string from the installed
                                        // versionName. For example, server 1.2.0 against installed
                                        // 1.2.0 shows nothing, but server 1.1.9 against installed
                                        // 1.2.0 still prompts, because no ordering is compared.
                                        if (!TextUtils.equals(data.getData().getVersion(), "" + getVerName(MainActivity.this))&&data.getData().getVersion()!=null) {
                                            //0不强制更新，1强制更新
                                            if (data.getData().getRequired() == 1) {
                                                mustUpdate = true;
                                            }else if(data.getData().getRequired() == 0){
                                                mustUpdate = false;
                                            }
                                            // Kept in a field because the dialog callbacks read it
                                            // later.
                                            UpdateUrl = data.getData().getDownloadUrl();
                                            showUpdateDialog();
                                        }
                                    } else if (returnCode == 403) {
                                        Toast.makeText(MainActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(MainActivity.this);
                                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(MainActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

        }else {
            Toast.makeText(MainActivity.this,"请检查网络",Toast.LENGTH_SHORT).show();
        }
    }

    //检查版本更新弹框
    private void showUpdateDialog() {
        // Confirm downloads from UpdateUrl when it is non-empty and otherwise shows an address
        // error; in both cases the dialog closes. Cancel ends the process for a forced update and
        // only closes the dialog otherwise.
        new UpdateDialog("提醒","有新版本可更新!",MainActivity.this,"更新").setOnclickListener(new UpdateDialog.OnClickListener() {
            @Override
            public void onClickSure(Button sure ,Dialog dialog) {
                //获取下载地址，开启下载
                if (UpdateUrl!=null&&!TextUtils.isEmpty(UpdateUrl)){
                    downFile(UpdateUrl);
                }else {
                    Toast.makeText(MainActivity.this,"下载地址错误",Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }

            @Override
            public void onClickCancle(Button cancle ,Dialog dialog) {
                if (mustUpdate){//如果是强制更新，退出软件
                    // Ending the process here means a forced update cannot be dismissed by
                    // cancelling.
                    System.exit(0);
                }else {
                    dialog.dismiss();
                }
            }
        });
    }

    //更新下载
    private void downFile(final String url) {
        // The dialog is shown on the calling thread before the blocking network and file work
        // begins on a new thread.
        m_progressDlg.show();
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // The value is negative when the server sends no length. It is still cast and
                    // set as the maximum, but the check inside the loop then skips progress
                    // updates.
                    long length = entity.getContentLength();
                    m_progressDlg.setMax((int) length);
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {
                        // Saved under m_appNameStr in the app-specific external files directory. A
                        // new FileOutputStream truncates any earlier file with that name.
                        File file = new File(
                                getExternalFilesDir(null),
                                m_appNameStr
                        );
                        fileOutputStream = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        // Copies in 1024-byte chunks, and count is the running total written. For
                        // example, after three full reads and one 500-byte read, count is 3572,
                        // and the bar is set to that number against its maximum.
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            if (length > 0) {
                                m_progressDlg.setProgress(count);
                            }
                        }
                        is.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    // Reached only when no exception was thrown, including the case where the
                    // entity gave no stream. The handlers below only print the stack trace.
                    down();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void down() {
        // Posting to the handler cancels the dialog and starts the installer on the thread that
        // created m_mainHandler, which is the main thread.
        m_mainHandler.post(new Runnable() {
            public void run() {
                m_progressDlg.cancel();
                update();
            }

        });
    }

    //更新安装
    void update() {
        // Opens the saved file with the package-archive MIME type so the system installer handles
        // it. The path must match the one downFile wrote.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri
                        .fromFile(new File(
                                        getExternalFilesDir(null), m_appNameStr
                                )
                        ),
                "application/vnd.android.package-archive"
        );
        startActivity(intent);
    }

    //获取版本号
    public int getVerCode(Context context) {
        // Looks up the fixed package name rather than the context's own, and returns -1 when that
        // package is not found.
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo("com.jalrevex", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return verCode;
    }
    //获取版本名
    public String getVerName(Context context) {
        // Falls back to an empty string when the package is not found. That never equals a
        // non-empty server version, so checkVersion would then prompt whenever the server sends
        // one.
        String verName ="";
        try {
            verName = context.getPackageManager().getPackageInfo("com.jalrevex", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verName;
    }

    private void initMain() {
        // The launching intent chooses the first tab. toOrder wins over toMine when both are set,
        // and with neither set the main tab opens.
        boolean toMine = getIntent().getBooleanExtra("toMine", false);
        boolean toOrder = getIntent().getBooleanExtra("toOrder", false);
        if (toOrder) {
            mBtnOrder.setChecked(true);
            FragmentTransaction trans = manager.beginTransaction();
            trans.replace(R.id.main_framelayout_replace, new OrderFragment());
            trans.commit();
            // Icons are set by hand because onCheckedChanged is not attached yet. Exactly one
            // button gets its Check icon.
            mBtnMain.setCompoundDrawables(null, main, null, null);
            mBtnMessage.setCompoundDrawables(null, message, null, null);
            mBtnOrder.setCompoundDrawables(null, orderCheck, null, null);
            mBtnMine.setCompoundDrawables(null, mine, null, null);
        } else if (toMine) {
            mBtnMine.setChecked(true);
            FragmentTransaction trans = manager.beginTransaction();
            trans.replace(R.id.main_framelayout_replace, new MineFragment());
            trans.commit();
            mBtnMain.setCompoundDrawables(null, main, null, null);
            mBtnMessage.setCompoundDrawables(null, message, null, null);
            mBtnOrder.setCompoundDrawables(null, order, null, null);
            mBtnMine.setCompoundDrawables(null, mineCheck, null, null);
        } else {
            // Only this default path calls checkVersion, so opening directly on the order or mine
            // tab skips the update check.
            mBtnMain.setChecked(true);
            FragmentTransaction trans = manager.beginTransaction();
            trans.replace(R.id.main_framelayout_replace, new MainFragment());
            trans.commit();
            mBtnMain.setCompoundDrawables(null, mainCheck, null, null);
            mBtnMessage.setCompoundDrawables(null, message, null, null);
            mBtnOrder.setCompoundDrawables(null, order, null, null);
            mBtnMine.setCompoundDrawables(null, mine, null, null);
            //检查版本升级
            checkVersion();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each case puts a new fragment instance into the container, so a tab's earlier state is
        // not kept. The checked button gets its Check icon and the other three get their plain
        // icons.
        switch (checkedId) {
            case R.id.main_radbtn_main:
                FragmentTransaction trans = manager.beginTransaction();
                trans.replace(R.id.main_framelayout_replace, new MainFragment());
                trans.commit();
                mBtnMain.setCompoundDrawables(null, mainCheck, null, null);
                mBtnMessage.setCompoundDrawables(null, message, null, null);
                mBtnOrder.setCompoundDrawables(null, order, null, null);
                mBtnMine.setCompoundDrawables(null, mine, null, null);
                break;
            // The id main_radbtn_rank belongs to mBtnMessage and shows MessageFragment.
            case R.id.main_radbtn_rank:
                FragmentTransaction trans1 = manager.beginTransaction();
                trans1.replace(R.id.main_framelayout_replace, new MessageFragment());
                trans1.commit();
                mBtnMain.setCompoundDrawables(null, main, null, null);
                mBtnMessage.setCompoundDrawables(null, messageCheck, null, null);
                mBtnOrder.setCompoundDrawables(null, order, null, null);
                mBtnMine.setCompoundDrawables(null, mine, null, null);
                break;
            case R.id.main_radbtn_order:
                FragmentTransaction trans2 = manager.beginTransaction();
                trans2.replace(R.id.main_framelayout_replace, new OrderFragment());
                trans2.commit();
                mBtnMain.setCompoundDrawables(null, main, null, null);
                mBtnMessage.setCompoundDrawables(null, message, null, null);
                mBtnOrder.setCompoundDrawables(null, orderCheck, null, null);
                mBtnMine.setCompoundDrawables(null, mine, null, null);
                break;
            case R.id.main_radbtn_mine:
                FragmentTransaction trans3 = manager.beginTransaction();
                trans3.replace(R.id.main_framelayout_replace, new MineFragment());
                trans3.commit();
                mBtnMain.setCompoundDrawables(null, main, null, null);
                mBtnMessage.setCompoundDrawables(null, message, null, null);
                mBtnOrder.setCompoundDrawables(null, order, null, null);
                mBtnMine.setCompoundDrawables(null, mineCheck, null, null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and never reaches the default finish behaviour.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A press more than 2000 ms after the recorded time only shows the hint and records
            // the new time. For example, presses at 10000 and 11500 ms exit, while presses at
            // 10000 and 12500 ms just show the hint again.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                //两次返回键间隔超过2秒，只提示
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                //记录本次按下的时间
                mExitTime = System.currentTimeMillis();
            } else {
                int currentapiVersion = android.os.Build.VERSION.SDK_INT;
                // SDK levels above 7 send the user to the home screen and then end the process.
                // Levels 7 and below restart the package through ActivityManager instead.
                if (currentapiVersion > 7) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                    System.exit(0);

                } else {// android2.1
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    am.restartPackage(getPackageName());
                }

            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session calls are paired: onResume here and onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
