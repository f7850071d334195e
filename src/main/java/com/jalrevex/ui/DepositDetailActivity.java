/*
 * Sets up RecordListActivity for withdrawal records. The constructor passes "get-withdrawals", a
 * title and an empty-list message. parseData reads a response with Gson as DepositListBean and
 * returns its DataBean list, and createAdapter wraps that list in a DesDetail2Adapter.
 */
package com.jalrevex.ui;

import android.widget.BaseAdapter;

import com.jalrevex.adapter.DesDetail2Adapter;
import com.jalrevex.bean.DepositListBean;
import com.google.gson.Gson;

import java.util.List;

/**
 * 提现记录
 */
public class DepositDetailActivity extends RecordListActivity<DepositListBean.DataBean> {

    public DepositDetailActivity() {
        super("get-withdrawals", "提现记录", "暂无提现记录");
    }

    @Override
    protected BaseAdapter createAdapter(List<DepositListBean.DataBean> data) {
        return new DesDetail2Adapter(this, data);
    }

    @Override
    protected List<DepositListBean.DataBean> parseData(String response) {
        return new Gson().fromJson(response, DepositListBean.class).getData();
    }
}
