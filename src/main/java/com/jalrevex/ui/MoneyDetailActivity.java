/*
 * Sets up RecordListActivity for balance details. The constructor passes "get-balance-details", a
 * title and an empty-list message. parseData reads a response with Gson as DepositDetailBean and
 * returns its DataBean list, and createAdapter wraps that list in a DesDetailAdapter.
 */
package com.jalrevex.ui;

import android.widget.BaseAdapter;

import com.jalrevex.adapter.DesDetailAdapter;
import com.jalrevex.bean.DepositDetailBean;
import com.google.gson.Gson;

import java.util.List;

/**
 * 余额明细
 */
public class MoneyDetailActivity extends RecordListActivity<DepositDetailBean.DataBean> {

    public MoneyDetailActivity() {
        super("get-balance-details", "余额明细", "暂无余额明细");
    }

    @Override
    protected BaseAdapter createAdapter(List<DepositDetailBean.DataBean> data) {
        return new DesDetailAdapter(this, data);
    }

    @Override
    protected List<DepositDetailBean.DataBean> parseData(String response) {
        return new Gson().fromJson(response, DepositDetailBean.class).getData();
    }
}
