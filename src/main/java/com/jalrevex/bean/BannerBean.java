/*
 * Holds the banner list, each entry pairing the image URL to show with a link URL.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 轮播图列表。
 */
public class BannerBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String imgUrl;
        private String linkUrl;

        public String getImgUrl() {
            return imgUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }
    }
}
