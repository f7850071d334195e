/*
 * Wraps a single record with real name, ID number and the URLs of two photos, all as strings.
 */
package com.jalrevex.bean;

/**
 * 已提交的实名认证信息。
 */
public class NameCheckMsgBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String realName;
        /**
         * The ID number is a string, so any letters and leading zeros are kept.
         */
        private String idNo;
        private String frontImgUrl;
        private String handImgUrl;

        public String getRealName() {
            return realName;
        }

        public String getIdNo() {
            return idNo;
        }

        public String getFrontImgUrl() {
            return frontImgUrl;
        }

        public String getHandImgUrl() {
            return handImgUrl;
        }
    }
}
