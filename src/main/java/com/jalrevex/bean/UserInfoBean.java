/*
 * Wraps one user's profile: phone, password flag, certification status, real name, nickname,
 * avatar URL and address.
 */
package com.jalrevex.bean;

/**
 * 用户信息。certStatus：1 已认证，0 审核中，-1 / -9 未认证。
 */
public class UserInfoBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String phone;
        /**
         * hasPassword is an int flag, not a boolean; its values are not listed here.
         */
        private int hasPassword;
        /**
         * Two codes, -1 and -9, both mean not certified, so a check for that state must accept
         * either.
         */
        private int certStatus;
        private String realname;
        private String nickname;
        private String headImgUrl;
        private String address;

        public String getPhone() {
            return phone;
        }

        public int getHasPassword() {
            return hasPassword;
        }

        public int getCertStatus() {
            return certStatus;
        }

        public String getRealname() {
            return realname;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHeadImgUrl() {
            return headImgUrl;
        }

        public String getAddress() {
            return address;
        }
    }
}
