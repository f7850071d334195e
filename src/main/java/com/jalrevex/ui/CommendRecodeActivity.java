/*
 * Sets up RecordListActivity for referral records. The constructor passes "get-referrals", a title
 * and an empty-list message. parseData reads a response body with Gson as CommendListBean and
 * returns its DataBean list, and createAdapter wraps that list in a CommendRecodeAdapter.
 */
package com.jalrevex.ui;

import android.widget.BaseAdapter;

import com.jalrevex.adapter.CommendRecodeAdapter;
import com.jalrevex.bean.CommendListBean;
import com.google.gson.Gson;

import java.util.List;

/**
 * 推荐记录
 */
public class CommendRecodeActivity extends RecordListActivity<CommendListBean.DataBean> {

    public CommendRecodeActivity() {
        super("get-referrals", "推荐记录", "暂无推荐记录");
    }

    @Override
    protected BaseAdapter createAdapter(List<CommendListBean.DataBean> data) {
        return new CommendRecodeAdapter(data, this);
    }

    @Override
    protected List<CommendListBean.DataBean> parseData(String response) {
        return new Gson().fromJson(response, CommendListBean.class).getData();
    }
}
