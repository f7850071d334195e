/*
 * Lists messages with title, content and creation time, all strings; MessageListAdapter shows all
 * three in each row.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 我的消息列表。
 */
public class MessageBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String title;
        private String content;
        /**
         * createTime goes to the row's time view as given, without reformatting.
         */
        private String createTime;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getCreateTime() {
            return createTime;
        }
    }
}
