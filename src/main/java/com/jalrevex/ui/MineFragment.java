package com.jalrevex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.jalrevex.R;
import com.jalrevex.bean.UserInfoBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：我的
 */
public class MineFragment extends Fragment implements View.OnClickListener {

    private View view;
    private SimpleDraweeView mImgHead;
    private TextView mTvName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mine, container, false);
        mImgHead = (SimpleDraweeView) view.findViewById(R.id.mine_img_head);
        mTvName = (TextView) view.findViewById(R.id.mine_tv_name);
        int[] ids = {R.id.mine_tv_name, R.id.mine_rest_money, R.id.mine_name_check, R.id.mine_message,
                R.id.mine_commend, R.id.mine_collection, R.id.mine_rank, R.id.mine_suggestion, R.id.mine_setting};
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (GetUserMsg.isLogin(getActivity())) {
            getPresonalData();
        } else {
            mTvName.setText("登录/注册");
        }
    }

    @Override
    public void onClick(View v) {
        // 设置和打榜抽奖不需要登录，其余入口未登录时先去登录
        if (v.getId() == R.id.mine_setting) {
            startActivity(new Intent(getActivity(), SettingActivity.class));
            return;
        }
        if (v.getId() == R.id.mine_rank) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_framelayout_replace, new RankFragment()).commit();
            return;
        }
        if (!GetUserMsg.isLogin(getActivity())) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }
        Class<?> target = null;
        switch (v.getId()) {
            case R.id.mine_rest_money:
                target = MyRestMoneyActivity.class;
                break;
            case R.id.mine_name_check:
                target = NameCheckMsgActivity.class;
                break;
            case R.id.mine_message:
                target = MyMessageActivity.class;
                break;
            case R.id.mine_commend:
                target = CommendActivity.class;
                break;
            case R.id.mine_collection:
                target = MyCollectionActivity.class;
                break;
            case R.id.mine_suggestion:
                target = SuggestionActivity.class;
                break;
            default:
                break;
        }
        if (target != null) {
            startActivity(new Intent(getActivity(), target));
        }
    }

    private void getPresonalData() {
        if (!NetWorkUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }
        String timestamp = System.currentTimeMillis() + "";
        Map<String, String> map = new HashMap<>();
        map.putAll(GetSignBaseMapLogined.getSignBaseMap(getActivity()));
        map.put("timestamp", timestamp);
        String sign = GetSign.getSign(map);
        OkHttpUtils.get()
                .url("http://api.rebate-service.example/v2/get-userinfo")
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
                        if (TextUtils.isEmpty(response) || getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            int returnCode = object.getInt("statusCode");
                            if (returnCode == 200) {
                                UserInfoBean.DataBean data = new Gson().fromJson(response, UserInfoBean.class).getData();
                                mTvName.setText(TextUtils.isEmpty(data.getNickname()) ? data.getPhone() : data.getNickname());
                                mImgHead.setImageURI(Uri.parse(data.getHeadImgUrl()));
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
                });
    }
}
