/*
 * Shows the user's profile and lets the nickname and address be changed through two editor
 * screens. The profile is fetched once at creation and fills the avatar, nickname, phone and
 * address. Each editor is started for a result under its own request code. On RESULT_OK, the
 * returned text is shown at once and updateUserInfo sends a signed update with the other fields
 * blank. Both network calls share the same status handling: 200 succeeds, 403 clears the saved
 * user and opens login, and other codes show the server's message.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.UserInfoBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料：头像、昵称、手机号、地址。修改的昵称和地址保存到服务器
 */
public class PersonalMsgActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private TextView mTitle;
    private SimpleDraweeView mImgHead;
    private TextView mTvNickName;
    private TextView mTvPhone;
    private TextView mTvAddress;
    private RelativeLayout mNickName;
    private RelativeLayout mAddress;
    /**
     * These request codes tell the two editor results apart in onActivityResult, so they must stay
     * different.
     */
    private int nickNameRequestCode = 1;
    private int addressRequestCode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_msg);
        initView();
        getPresonalData();
    }

    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.bar_title);
        mTitle.setText("个人资料");
        mImgHead = (SimpleDraweeView) findViewById(R.id.personal_msg_img_head);
        mTvNickName = (TextView) findViewById(R.id.personal_msg_tv_nickname);
        mTvPhone = (TextView) findViewById(R.id.personal_msg_tv_phone);
        mTvAddress = (TextView) findViewById(R.id.personal_msg_tv_address);
        mNickName = (RelativeLayout) findViewById(R.id.personal_msg_nickname);
        mNickName.setOnClickListener(this);
        mAddress = (RelativeLayout) findViewById(R.id.personal_msg_address);
        mAddress.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            case R.id.personal_msg_nickname:
                startActivityForResult(new Intent(this, ChangeNickNameActivity.class)
                        .putExtra("nicknameToNext", mTvNickName.getText().toString()), nickNameRequestCode);
                break;
            case R.id.personal_msg_address:
                // No current address is handed to the address editor; it returns the detail text
                // and three ids.
                startActivityForResult(new Intent(this, ChangeAddressActivity.class), addressRequestCode);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or backed-out editor arrives with a non-OK code and changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == nickNameRequestCode) {
            // The new nickname is shown before the server replies, so the text does not wait on
            // the save.
            mTvNickName.setText(data.getStringExtra("nickname"));
            // Only the nickname is filled; the four address arguments are empty strings.
            updateUserInfo(data.getStringExtra("nickname"), "", "", "", "");
        } else if (requestCode == addressRequestCode) {
            // "address" 是详细地址，province/city/area 是id，不显示
            mTvAddress.setText(data.getStringExtra("address"));
            // Arguments run nickname, province, city, area, address: the nickname is empty, the
            // three ids go in the middle and the detail text goes last.
            updateUserInfo("", data.getStringExtra("province"), data.getStringExtra("city"),
                    data.getStringExtra("area"), data.getStringExtra("address"));
        }
    }

    //保存昵称或地址，空的参数不修改
    private void updateUserInfo(String nickname, String province, String city, String area, String address) {
        // Without a network only a toast appears, but the text already set in onActivityResult
        // stays on screen.
        if (NetWorkUtils.isNetworkConnected(this)) {
            // Computed once, so the signed timestamp and the sent timestamp are identical.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            // All five fields go into the signed map, empty or not, so it holds exactly the five
            // values the request sends below.
            map.put("nickname", nickname);
            map.put("province", province);
            map.put("city", city);
            map.put("area", area);
            map.put("address", address);
            String sign = GetSign.getSign(map);
            OkHttpUtils.get()
                    .url("https://api.appbackend.example/v2/update-userinfo")
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("nickname", nickname)
                    .addParams("province", province)
                    .addParams("city", city)
                    .addParams("area", area)
                    .addParams("address", address)
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        // Transport failures produce no message.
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
                                        // Success only shows a toast, because the new value is
                                        // already on screen.
                                        Toast.makeText(PersonalMsgActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                    } else if (returnCode == 403) {
                                        Toast.makeText(PersonalMsgActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(PersonalMsgActivity.this);
                                        startActivity(new Intent(PersonalMsgActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(PersonalMsgActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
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
     * Called only from onCreate. Later edits update the text views directly instead of fetching
     * the profile again.
     */
    private void getPresonalData() {
        if (NetWorkUtils.isNetworkConnected(this)) {
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            String sign = GetSign.getSign(map);
            // This profile fetch and the update above use the same host, and both sign only the
            // base map plus their own parameters.
            OkHttpUtils.get()
                    .url("https://api.appbackend.example/v2/get-userinfo")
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
                            // An empty body is ignored, and the views keep their layout defaults.
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        // The body is read twice: as a JSONObject for the status
                                        // code, then by Gson into UserInfoBean for the fields.
                                        UserInfoBean userInfo = new Gson().fromJson(response, UserInfoBean.class);
                                        // 没有头像时保留默认图
                                        if (!TextUtils.isEmpty(userInfo.getData().getHeadImgUrl())) {
                                            mImgHead.setImageURI(Uri.parse(userInfo.getData().getHeadImgUrl()));
                                        }
                                        // Nickname, phone and address are shown as returned, with
                                        // no fallback when a value is empty.
                                        mTvNickName.setText(userInfo.getData().getNickname());
                                        mTvPhone.setText(userInfo.getData().getPhone());
                                        mTvAddress.setText(userInfo.getData().getAddress());
                                    } else if (returnCode == 403) {
                                        Toast.makeText(PersonalMsgActivity.this, "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(PersonalMsgActivity.this);
                                        // Login replaces this screen. Any edit whose save was
                                        // still in flight gets no further feedback here.
                                        startActivity(new Intent(PersonalMsgActivity.this, LoginActivity.class));
                                        finish();
                                    } else {
                                        Toast.makeText(PersonalMsgActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    // Malformed JSON or a missing key is only logged, and the
                                    // shown values stay unchanged.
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
