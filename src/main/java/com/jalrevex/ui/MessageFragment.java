/*
 * Shows the logged-in user's messages in a pull-to-refresh list loaded ten at a time, or a screen
 * with a login button when nobody is logged in. Pulling down resets to page 1 and clears the
 * shared list before fetching; pulling up increments pageNumber and appends the next page.
 * Successful responses add items to the same list the adapter holds. Failures move pageNumber
 * back, so the next pull-up asks for the same page again. A 403 status clears the stored user id
 * and replaces the host activity with the login screen.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.adapter.MessageListAdapter;
import com.jalrevex.bean.MessageBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

public class MessageFragment extends Fragment implements View.OnClickListener {

    private View view;
    private TextView tvTitle;
    private ImageView mImgBack;
    private PullToRefreshListView mListView;
    /**
     * Backing list shared with the adapter. It is changed in place and never reassigned, so the
     * adapter always sees the current rows.
     */
    private List<MessageBean.DataBean> data=new ArrayList<>();
    private MessageListAdapter adapter;
    /**
     * One-based page index sent as pageNo. It is raised before a load-more request and lowered
     * again when that request fails.
     */
    private int pageNumber=1;

    private TextView goLogin;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The login state at view creation picks the layout. Only the logged-in layout has the
        // list, so getData and the refresh listeners run only on that path.
        if (GetUserMsg.isLogin(getActivity())){
            view = inflater.inflate(R.layout.fragment_message,container,false);
            initView();
            getData();
        }else {
            view = inflater.inflate(R.layout.message_without_login,container,false);
            initViewWithoutLogin();
        }
        return view;
    }

    private void initViewWithoutLogin() {
        goLogin = (TextView) view.findViewById(R.id.message_unlogined_btn_go_login);
        goLogin.setOnClickListener(this);
    }

    private void getData() {
        if (NetWorkUtils.isNetworkConnected(getActivity())){
            String timestamp = ""+System.currentTimeMillis();

            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(getActivity()));
            map.put("timestamp", timestamp);
            map.put("pageNo", ""+pageNumber);
            map.put("pageSize", "10");

            // The signature covers the base parameters plus the same timestamp, pageNo and
            // pageSize values that are sent as request parameters.
            String sign = GetSign.getSign(map);
            OkHttpUtils
                    .get()//
                    .url("https://api.rebate-host.example/v2/get-messages")//
                    .addParams("clientId", "1002")//
                    .addParams("version", GetVersion.getVersion(getActivity()))//
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(getActivity()))//
                    .addParams("pageNo",""+pageNumber)//
                    .addParams("pageSize","10")
                    .addParams("sign",sign)
                    .build()//
                    .execute(new StringCallback() {

                        @Override
                        public void onError(Call call, Exception e) {
                            // The reply can arrive after the fragment is detached; getActivity()
                            // is then null, and the callback returns before touching views.
                            if (getActivity() == null) return;
                            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                            mListView.onRefreshComplete();
                            // Undoes a pull-up's increment. For example, a failed load of page 3
                            // sets pageNumber back to 2, so the next pull-up requests page 3
                            // again; page 1 is never lowered.
                            if (pageNumber > 1) pageNumber--;
                        }

                        @Override
                        public void onResponse(String response) {
                            if (getActivity() == null) return;
                            mListView.onRefreshComplete();
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    int returnCode =object.getInt("statusCode");

                                    if (returnCode ==200){
                                        MessageBean message = new Gson().fromJson(response, MessageBean.class);
                                        // Items are appended, so a refresh only replaces the list
                                        // because onPullDownToRefresh cleared it first.
                                        data.addAll(message.getData());
                                        adapter.notifyDataSetChanged();
                                    }else if (returnCode == 403){
                                        Toast.makeText(getActivity(),"登录已失效，请重新登录",Toast.LENGTH_SHORT).show();
                                        ClearUserMsg.clearUserId(getActivity());
                                        startActivity(new Intent(getActivity(),LoginActivity.class));
                                        getActivity().finish();
                                    }else {
                                        Toast.makeText(getActivity(),object.getString("message"),Toast.LENGTH_SHORT).show();
                                        if (pageNumber > 1) pageNumber--;
                                    }

                                } catch (JSONException e) {
                                    // A malformed body also rolls the page back, the same as a
                                    // network or status failure.
                                    if (pageNumber > 1) pageNumber--;
                                    e.printStackTrace();
                                }
                            }
                        }
                    });

        }else {
            Toast.makeText(getActivity(),"请检查网络",Toast.LENGTH_SHORT).show();
        }

    }

    private void initView() {
        tvTitle= (TextView) view.findViewById(R.id.bar_title);
        tvTitle.setText("我的消息");
        mImgBack = (ImageView) view.findViewById(R.id.bar_img_back);
        mImgBack.setOnClickListener(this);
        // The shared title bar's back arrow is hidden because this view is a tab, not a separate
        // screen.
        mImgBack.setVisibility(View.GONE);

        mListView = (PullToRefreshListView)view.findViewById(R.id.message_listview);
        adapter = new MessageListAdapter(getActivity(),data);
        mListView.setAdapter(adapter);
        // Placeholder shown by the inner ListView while the adapter has no rows.
        mListView.getRefreshableView().setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.message_none_layout,null));
        // BOTH enables pull-down refresh and pull-up loading of the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The list is cleared before the request, so it stays empty until the first page
                // arrives.
                pageNumber=1;data.clear();getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNumber++; getData();
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Only the login button is handled. The login screen opens on top without finishing
            // the host activity.
            case R.id.message_unlogined_btn_go_login:
                startActivity(new Intent(getActivity(),LoginActivity.class));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
    }
}
