/*
 * Shows the logged-in user's submitted real-name certification: name, ID number and two photos
 * loaded from URLs. onCreate binds the views, then getMsg requests the certification record once.
 * A 200 response fills the fields, a 403 logs the user out to LoginActivity, and any other code
 * shows the server message as a toast. The fields are TextViews, so the screen only displays data,
 * and its one control is the back arrow.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.bean.NameCheckMsgBean;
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

public class NameCheckMsgActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private SimpleDraweeView mImgLeft, mImgRight;
    /**
     * These are TextViews that getMsg fills; the user does not type into them.
     */
    private TextView mEdtName, mEdtIdCard;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_check_msg);

        initView();
        getMsg();
    }

    /**
     * Requests the certification record; only onCreate calls it, so the data does not reload on
     * resume.
     */
    private void getMsg() {
        if(NetWorkUtils.isNetworkConnected(this)){
            String timestamp=System.currentTimeMillis()+"";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(this));
            map.put("timestamp", timestamp);
            // The sign covers the base map plus the same timestamp sent below, so both must keep
            // the same value.
            String sign=GetSign.getSign(map);
            OkHttpUtils.get().url("https://api.service.example/v2/get-cert").addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(this))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(this))
                    .addParams("sign",sign)
                    .build().execute(new StringCallback() {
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
                                // Gson maps the response onto NameCheckMsgBean, and the fields set
                                // below are read from its nested data object.
                                NameCheckMsgBean data = new Gson().fromJson(response,NameCheckMsgBean.class);

                                mEdtName.setText(data.getData().getRealName());
                                // Appending an empty string turns getIdNo's value into text
                                // whatever its type; a null value would show as the word null.
                                mEdtIdCard.setText(data.getData().getIdNo()+"");
                                // Uri.parse turns each URL string into a Uri for SimpleDraweeView
                                // to load; the front image goes to the left view and the hand
                                // image to the right.
                                mImgLeft.setImageURI(Uri.parse(data.getData().getFrontImgUrl()));
                                mImgRight.setImageURI(Uri.parse(data.getData().getHandImgUrl()));

                            }

                            else if (returnCode == 403) {//登录失效，重新登录
                                Toast.makeText(NameCheckMsgActivity.this,
                                        "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                // Clears the stored user id so the app treats the user as logged
                                // out, then replaces this screen with LoginActivity.
                                ClearUserMsg.clearUserId(NameCheckMsgActivity.this);
                                startActivity(new Intent(NameCheckMsgActivity.this,
                                        LoginActivity.class));
                                finish();
                            }
                            else {
                                Toast.makeText(NameCheckMsgActivity.this, object.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }else {
            Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the back arrow gets a listener; initView must run before getMsg so the callback finds
     * the four content views already set.
     */
    private void initView() {
        mImgBack = (ImageView) findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);

        mImgLeft=(SimpleDraweeView) findViewById(R.id.name_check_img_pic_left);
        mImgRight=(SimpleDraweeView)findViewById(R.id.name_check_img_pic_right);
        mEdtName=(TextView) findViewById(R.id.name_check_edt_realname);
        mEdtIdCard=(TextView) findViewById(R.id.name_check_edt_idcard);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bar_img_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page analytics needs this onResume call paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
