/*
 * Shows the account screen: the user's name and avatar plus entries that open other screens. On
 * every resume the fragment checks the login state. When logged in, it fetches the profile from
 * the server and fills the name and head image; otherwise it writes a login prompt into the name
 * field. All taps share one click handler. The rank entry swaps a fragment into the host
 * activity's container instead of starting an activity.
 */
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

    /**
     * Root view from onCreateView. initView looks up every child through it, so it must be
     * assigned first.
     */
    private View view;
    private SimpleDraweeView mImgHead;
    private TextView mTvName;
    private TextView mRestMoney;
    private TextView mNameCheck;
    private TextView mMessage;
    private TextView mCommend;
    private TextView mCollection;
    private TextView mRank;
    private TextView mSuggestion;
    private TextView mSetting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment manager.
        view = inflater.inflate(R.layout.fragment_mine, container, false);
        initView();
        return view;
    }

    private void initView() {
        mImgHead = (SimpleDraweeView) view.findViewById(R.id.mine_img_head);
        mTvName = (TextView) view.findViewById(R.id.mine_tv_name);
        mTvName.setOnClickListener(this);
        mRestMoney = (TextView) view.findViewById(R.id.mine_rest_money);
        mRestMoney.setOnClickListener(this);
        mNameCheck = (TextView) view.findViewById(R.id.mine_name_check);
        mNameCheck.setOnClickListener(this);
        mMessage = (TextView) view.findViewById(R.id.mine_message);
        mMessage.setOnClickListener(this);
        mCommend = (TextView) view.findViewById(R.id.mine_commend);
        mCommend.setOnClickListener(this);
        mCollection = (TextView) view.findViewById(R.id.mine_collection);
        mCollection.setOnClickListener(this);
        mRank = (TextView) view.findViewById(R.id.mine_rank);
        mRank.setOnClickListener(this);
        mSuggestion = (TextView) view.findViewById(R.id.mine_suggestion);
        mSuggestion.setOnClickListener(this);
        mSetting = (TextView) view.findViewById(R.id.mine_setting);
        mSetting.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from login or from a profile edit refreshes the shown
        // data.
        if (GetUserMsg.isLogin(getActivity())) {
            getPresonalData();
        } else {
            // Only the name text changes; the avatar keeps whatever image it already shows.
            mTvName.setText("登录/注册");
        }
    }

    // 设置和打榜抽奖不需要登录，其余入口未登录时先去登录
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_tv_name:
                // Tapping the name opens login only when logged out; a logged-in tap does nothing.
                if (!GetUserMsg.isLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.mine_rest_money:
                // The same pattern repeats for each guarded entry: open the target screen when
                // logged in, otherwise open login instead.
                if (GetUserMsg.isLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), MyRestMoneyActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.mine_name_check:
                if (GetUserMsg.isLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), NameCheckMsgActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.mine_message:
                if (GetUserMsg.isLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), MyMessageActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.mine_commend:
                if (GetUserMsg.isLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), CommendActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.mine_collection:
                if (GetUserMsg.isLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), MyCollectionActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.mine_rank:
                // Replaces whatever fills main_framelayout_replace, including this fragment, with
                // a new RankFragment. No back-stack entry is added, so Back does not return here.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_framelayout_replace, new RankFragment()).commit();
                break;
            case R.id.mine_suggestion:
                if (GetUserMsg.isLogin(getActivity())) {
                    startActivity(new Intent(getActivity(), SuggestionActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.mine_setting:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Without a network it shows a toast and sends nothing. Failures of the call itself hit the
     * empty onError and show nothing.
     */
    private void getPresonalData() {
        if (!NetWorkUtils.isNetworkConnected(getActivity())) {
            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
            return;
        }
        // Computed once, so the signed timestamp and the sent timestamp are identical.
        String timestamp = System.currentTimeMillis() + "";
        Map<String, String> map = new HashMap<>();
        map.putAll(GetSignBaseMapLogined.getSignBaseMap(getActivity()));
        map.put("timestamp", timestamp);
        String sign = GetSign.getSign(map);
        OkHttpUtils.get()
                .url("https://api.rebate-service.example/v2/get-userinfo")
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
                        // The reply can arrive after the fragment is detached, when getActivity()
                        // returns null. Returning then keeps the toasts, intents and finish below
                        // from running without an activity.
                        if (TextUtils.isEmpty(response) || getActivity() == null) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            int returnCode = object.getInt("statusCode");
                            if (returnCode == 200) {
                                // The body is read twice: as a JSONObject for the status code,
                                // then by Gson into UserInfoBean for the fields.
                                UserInfoBean.DataBean data = new Gson().fromJson(response, UserInfoBean.class).getData();
                                // An empty nickname falls back to the phone number; a user with no
                                // nickname sees their phone shown as the name.
                                mTvName.setText(TextUtils.isEmpty(data.getNickname()) ? data.getPhone() : data.getNickname());
                                mImgHead.setImageURI(Uri.parse(data.getHeadImgUrl()));
                            } else if (returnCode == 403) {
                                Toast.makeText(getActivity(), "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                ClearUserMsg.clearUserId(getActivity());
                                startActivity(new Intent(getActivity(), LoginActivity.class));
                                // This finishes the host activity, closing the whole screen that
                                // holds this fragment, not just the fragment.
                                getActivity().finish();
                            } else {
                                Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key is only logged, and the shown values
                            // stay unchanged.
                            e.printStackTrace();
                        }
                    }
                });
    }
}
