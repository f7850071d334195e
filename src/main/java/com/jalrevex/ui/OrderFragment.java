/*
 * Lists the user's orders in a pull-to-refresh list filtered by a status picked from a radio
 * group, or shows a login prompt when no user is logged in. getOrder fetches one page of ten for
 * the current status and pageNumber and appends the results to mData, the list behind
 * MyOrderListAdapter. Pulling down or picking a status clears mData and goes back to page 1;
 * pulling up moves to the next page, and a failed request steps it back. Requests carry a tag, so
 * onStop can cancel any that are still running.
 */
package com.jalrevex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.adapter.MyOrderListAdapter;
import com.jalrevex.bean.OrderListBean;
import com.jalrevex.utils.ClearUserMsg;
import com.jalrevex.utils.GetSign;
import com.jalrevex.utils.GetSignBaseMapLogined;
import com.jalrevex.utils.GetUserMsg;
import com.jalrevex.utils.GetVersion;
import com.jalrevex.utils.NetWorkUtils;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private View view;
    private RadioGroup mRadioGroup;
    private RadioButton mBtnCheck;
    private ImageView mImgSwitch;
    /**
     * Tracks whether the status radio group is visible; it starts true and the switch icon in
     * onClick flips it.
     */
    private boolean isGroupShow = true;
    private PullToRefreshListView mListView;
    private MyOrderListAdapter mListAdapter;
    /**
     * The list shared with MyOrderListAdapter; it is changed in place, so every change must be
     * followed by notifyDataSetChanged.
     */
    private List<OrderListBean.DataBean> mData = new ArrayList<>();
    /**
     * Status code sent to the server, one of 0, 1, 2 or -1, set in onCheckedChanged; it starts at
     * 0, the same value the order_radbtn_check case sets.
     */
    private String status = "0";
    /**
     * Page index starting at 1; with the fixed page size of 10 it selects which slice of orders
     * getOrder requests.
     */
    private int pageNumber = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The login check happens only here, so the chosen layout stays until the view is created
        // again.
        if (GetUserMsg.isLogin(getActivity())) {
            view = inflater.inflate(R.layout.fragment_order, container, false);
            Log.i("==" + tag + "==", "in");
            // The fragment instance, and so pageNumber and mData, can outlive its view; the page
            // resets here and initView empties the list.
            pageNumber = 1;
            initView();
        } else {
            view = inflater.inflate(R.layout.my_order_unlogined, container, false);
            initUnLogined();
        }
        return view;
    }

    private TextView mBtnLogin;

    private void initUnLogined() {
        // The logged-out layout binds only this button; the list and radio group are not looked up
        // on this path.
        mBtnLogin = (TextView) view.findViewById(R.id.order_unlogined_btn_go_login);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });
    }

    /**
     * Serves as both the log label and the OkHttp request tag that onStop cancels.
     */
    private final String tag = "orderFragment";

    /**
     * Fetches one page for the current status and pageNumber and appends the returned orders to
     * mData; it never clears the list, so callers empty mData first when starting over.
     */
    private void getOrder() {
        if (NetWorkUtils.isNetworkConnected(getActivity())) {

            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(getActivity()));
            map.put("timestamp", timestamp);
            // status, pageNo and pageSize go into the signed map and into the request below; a
            // param added to one must be added to the other with the same value.
            map.put("status", status);
            map.put("pageNo", pageNumber + "");
            map.put("pageSize", "10");
            String sign = GetSign.getSign(map);
            OkHttpUtils.get().url("https://api.service.example/v2/get-orders").tag(tag).addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(getActivity()))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(getActivity()))
                    .addParams("status", status)
                    .addParams("pageNo", pageNumber + "")
                    .addParams("pageSize", "10")
                    .addParams("sign", sign)
                    .build().execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {
                    // A failed load undoes the page step from onPullUpToRefresh: if page 3 fails,
                    // pageNumber goes back to 2 and the next pull-up asks for page 3 again, while
                    // page 1 stays at 1.
                    Log.i("==orderData==", "eror");
                    Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                    mListView.onRefreshComplete();
                    if (pageNumber > 1) pageNumber--;
                }

                @Override
                public void onResponse(String response) {
                    Log.i("==orderData==", response);
                    // The refresh spinner stops before any parsing, so it also ends on an empty
                    // body or a JSON error.
                    mListView.onRefreshComplete();
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject object = new JSONObject(response);
                            int returnCode = object.getInt("statusCode");
                            if (returnCode == 200) {
                                OrderListBean data = new Gson().fromJson(response, OrderListBean.class);
                                // Orders with payStatus 0 are dropped here, so a page can add
                                // fewer than ten rows, or none, even when the server returned ten.
                                for (OrderListBean.DataBean temp : data.getData()) {
                                    if (temp.getPayStatus() != 0) {
                                        mData.add(temp);
                                    }
                                }
                                mListAdapter.notifyDataSetChanged();

                            } else if (returnCode == 403) {//登录失效，重新登录
                                Toast.makeText(getActivity(),
                                        "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                ClearUserMsg.clearUserId(getActivity());
                                startActivity(new Intent(getActivity(),
                                        LoginActivity.class));
                                // Finishes the host activity, not just this fragment, after
                                // LoginActivity has started.
                                getActivity().finish();
                            } else {
                                Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
        }
    }

    private void initView() {
        // mData survives view recreation, so it is emptied before the adapter is built again
        // around it.
        mData.clear();
        initListView();
        mRadioGroup = (RadioGroup) view.findViewById(R.id.myorder_radgroup);
        mRadioGroup.setOnCheckedChangeListener(this);
        mBtnCheck = (RadioButton) view.findViewById(R.id.order_radbtn_check);
        mImgSwitch = (ImageView) view.findViewById(R.id.myorder_img_switch);
        mImgSwitch.setOnClickListener(this);

        getOrder();
    }

    private void initListView() {
        mListView = (PullToRefreshListView) view.findViewById(R.id.myorder_list);

        //设置拉动的类型
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        //设置Adapter
        mListAdapter = new MyOrderListAdapter(getActivity(), mData);
        mListView.setAdapter(mListAdapter);
        //设置无数据时显示的布局
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View nullView = inflater.inflate(R.layout.order_none_layout, null);
        // The ListView shows nullView in place of rows whenever the adapter holds no orders, for
        // example right after a clear and before the response arrives.
        mListView.getRefreshableView().setEmptyView(nullView);
        //设置刷新的监听
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing and notifying before the request empties the list at once, and
                // resetting pageNumber makes getOrder fetch page 1 again.
                mData.clear();
                mListAdapter.notifyDataSetChanged();
                pageNumber = 1;
                getOrder();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Increments before the request; onError in getOrder steps it back if the load
                // fails.
                pageNumber++;
                getOrder();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.myorder_img_switch:
                // Switches the radio group between GONE and VISIBLE; both branches flip
                // isGroupShow so it keeps matching the group's visibility.
                if (isGroupShow) {
                    mRadioGroup.setVisibility(View.GONE);
                    isGroupShow = isGroupShow ? false : true;
                } else {
                    mRadioGroup.setVisibility(View.VISIBLE);
                    isGroupShow = isGroupShow ? false : true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Each known button sets the status code, empties mData and restarts at page 1; for
        // example, picking order_radbtn_close sends status -1 with pageNo 1. An id with no case
        // leaves status, mData and pageNumber unchanged but still reaches the notify and fetch
        // below.
        switch (i) {
            case R.id.order_radbtn_check:
                status = "0";
                mData.clear();
                pageNumber = 1;
                break;
            case R.id.order_radbtn_wait_pay:
                status = "1";
                mData.clear();
                pageNumber = 1;
                break;
            case R.id.order_radbtn_order_wait_evalete:
                status = "2";
                mData.clear();
                pageNumber = 1;
                break;
            case R.id.order_radbtn_close:
                status = "-1";
                mData.clear();
                pageNumber = 1;
                break;
            default:
                break;
        }
        mListAdapter.notifyDataSetChanged();
        getOrder();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every request tagged with tag once the fragment stops, so no response from this
        // screen is processed after that.
        OkHttpUtils.getInstance().cancelTag(tag);
    }
}
