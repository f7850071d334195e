/*
 * Lists the users the current user recommended, each with real name, nickname, registration time,
 * phone and avatar URL, all as strings.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 我推荐的用户（推荐记录）。
 */
public class CommendListBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String realname;
        private String nickname;
        /**
         * registerTime is a string as sent, not a parsed date.
         */
        private String registerTime;
        private String phone;
        private String headImgUrl;

        public String getRealname() {
            return realname;
        }

        public String getNickname() {
            return nickname;
        }

        public String getRegisterTime() {
            return registerTime;
        }

        public String getPhone() {
            return phone;
        }

        public String getHeadImgUrl() {
            return headImgUrl;
        }
    }
}
