/*
 * Lists share contents; each entry is tagged with a channel code and carries an image URL, title,
 * text and link URL.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 分享内容。shareChannel：1 微信好友，2 朋友圈。
 */
public class ShareContentBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        /**
         * The list is not indexed by channel, so finding one channel's entry means scanning for
         * its shareChannel.
         */
        private int shareChannel;
        private String imgUrl;
        private String title;
        private String content;
        private String linkUrl;

        public int getShareChannel() {
            return shareChannel;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getLinkUrl() {
            return linkUrl;
        }
    }
}
