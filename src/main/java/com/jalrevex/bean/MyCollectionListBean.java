/*
 * Its DataBean adds nothing, taking all fields and getters from BusinessListBean.DataBean.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 收藏的商家列表，字段同商家列表。
 */
public class MyCollectionListBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean extends BusinessListBean.DataBean {
    }
}
