/*
 * The keyword strings sit directly in data, with no nested bean.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 热门搜索关键字，data 是字符串数组。
 */
public class HotSearchBean {

    private List<String> data;

    public List<String> getData() {
        return data;
    }
}
