/*
 * Shows a paged list fetched from a signed GET endpoint and switches between two policies with a
 * radio group. onCreateView builds the views and loads page 1. Pulls and radio changes adjust the
 * shared pageNumber, policy and mListData before calling getRank, whose callback appends each
 * returned page to mListData and refreshes the adapter. Requests carry a tag so that onStop and
 * policy switches can cancel them, and a 403 status clears the stored user id and sends the user
 * to LoginActivity.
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
import android.widget.Toast;

import com.jalrevex.R;
import com.jalrevex.adapter.RankListAdapter;
import com.jalrevex.bean.RankListBean;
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

/**
 * 功能描述：打榜抽奖
 */
public class RankFragment extends Fragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    private View view;
    private RadioGroup mRadGroupBar;
    private RadioButton mWait;

    private PullToRefreshListView mListView;
    private ImageView mImgExplain;

    /**
     * Owned here and handed to RankListAdapter by reference, so changes show only after
     * notifyDataSetChanged.
     */
    private List<RankListBean.DataBean> mListData = new ArrayList<>();
    private RankListAdapter mListAdapter;
    private String policy="1";//1为排队打榜，2为幸运抽奖
    /**
     * One-based page index sent as pageNo; it is raised before a pull-up request and lowered again
     * when that request fails, so it points at the last page loaded.
     */
    private int pageNumber=1;
    /**
     * Attached to every getRank request so that cancelTag can drop all of them at once.
     */
    private final String tag = "rankFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_rank, container, false);
        // mListData is a field and can outlive the view, so it is emptied before the new adapter
        // is bound; otherwise the first page would be appended after stale rows.
        mListData.clear();
        initView();
        getRank();
        return view;
    }

    /**
     * Requests page pageNumber of 20 rows for the current policy and appends the result. It never
     * clears the list itself, so callers that want a fresh list clear mListData and reset
     * pageNumber first.
     */
    private void getRank() {
        if(NetWorkUtils.isNetworkConnected(getActivity())) {
            // Read once so the signed map and the query carry the same timestamp.
            String timestamp = System.currentTimeMillis() + "";
            Map<String, String> map = new HashMap<>();
            map.putAll(GetSignBaseMapLogined.getSignBaseMap(getActivity()));
            map.put("timestamp", timestamp);
            map.put("policy", policy);
            map.put("pageNo", pageNumber + "");
            map.put("pageSize", "20");
            // The signature covers the base map plus the timestamp, policy, pageNo and pageSize
            // entries, which is why those values go into the map with the same text as the query
            // parameters below.
            String sign = GetSign.getSign(map);
            OkHttpUtils.get().url("https://api.service.example/v2/get-publish-bonus")
                    .tag(tag)
                    .addParams("clientId", "1002")
                    .addParams("version", GetVersion.getVersion(getActivity()))
                    .addParams("timestamp", timestamp)
                    .addParams("token", GetUserMsg.getToken(getActivity()))
                    .addParams("policy", policy)
                    .addParams("pageNo", pageNumber+"")
                    .addParams("pageSize", "20")
                    .addParams("sign", sign)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
                            // Stops the pull indicator, whether the request came from a pull or
                            // from code.
                            mListView.onRefreshComplete();
                            // Undoes the increment from a failed pull-up so the next pull-up asks
                            // for the same page; for example, with page 3 loaded a pull-up sends
                            // 4, and an error sets it back to 3. The guard keeps the index at 1 or
                            // more.
                            if (pageNumber > 1) pageNumber--;
                        }

                        @Override
                        public void onResponse(String response) {
                            mListView.onRefreshComplete();
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject object = new JSONObject(response);
                                    // Only the status is read here; the whole body is mapped with
                                    // Gson only when it is 200.
                                    int returnCode = object.getInt("statusCode");
                                    if (returnCode == 200) {
                                        Log.i("==rankresponse==",response);
                                        Gson gson = new Gson();
                                        RankListBean data = gson.fromJson(response, RankListBean.class);
                                        // Appends rather than replaces, which is what makes
                                        // pull-up paging accumulate rows.
                                        mListData.addAll(data.getData());
                                        mListAdapter.notifyDataSetChanged();
                                    }else if (returnCode==403){
                                        Toast.makeText(getActivity(), "登录已失效，请重新登录", Toast.LENGTH_SHORT).show();
                                        // On 403 the stored user id is cleared before
                                        // LoginActivity starts, and the host activity is finished
                                        // so that back does not return to this screen.
                                        ClearUserMsg.clearUserId(getActivity());
                                        startActivity(new Intent(getActivity(),LoginActivity.class));
                                        getActivity().finish();
                                    } else {
                                        Log.i("==rankdata==", object.getString("message"));
                                        Toast.makeText(getActivity(), object.getString("message"), Toast.LENGTH_SHORT).show();
                                        if (pageNumber > 1) pageNumber--;
                                    }
                                } catch (JSONException e) {
                                    if (pageNumber > 1) pageNumber--;
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }else{
            Toast.makeText(getActivity(), "请检查网络", Toast.LENGTH_SHORT).show();
        }

    }

    private void initView() {
        mImgExplain = (ImageView) view.findViewById(R.id.rank_img_explain);
        mImgExplain.setOnClickListener(this);
        mRadGroupBar = (RadioGroup) view.findViewById(R.id.rank_radgroup_two);
        mRadGroupBar.setOnCheckedChangeListener(this);
        mWait = (RadioButton) view.findViewById(R.id.rank_radbtn_waitshare);
        mListView = (PullToRefreshListView) view.findViewById(R.id.rank_listview);
        mListAdapter = new RankListAdapter(getActivity(), mListData);
        mListView.setAdapter(mListAdapter);
        // BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
        // page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);

        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mListData.clear();
                pageNumber=1;
                getRank();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNumber++;
                getRank();
            }
        });
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // Cancels any request still in flight so that a late page for the old policy cannot be
        // appended to the list cleared below.
        OkHttpUtils.getInstance().cancelTag(tag);
        int id = radioGroup.getCheckedRadioButtonId();
        switch (id) {
            case R.id.rank_radbtn_waitshare:
                mListData.clear();
                pageNumber=1;
                policy="1";
                // Swaps the group's background image to match the chosen policy.
                mRadGroupBar.setBackgroundDrawable(getResources().getDrawable(R.mipmap.lineup));
                getRank();
                break;
            case R.id.rank_radbtn_lucky:
                mListData.clear();
                pageNumber=1;
                policy="2";
                mRadGroupBar.setBackgroundDrawable(getResources().getDrawable(R.mipmap.lucky));
                getRank();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rank_img_explain:
                startActivity(new Intent(getActivity(), RewardRulesActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops pending requests once the fragment stops, so their callbacks do not run against a
        // stopped fragment.
        OkHttpUtils.getInstance().cancelTag(tag);
    }

}
