/*
 * Wraps the latest version's name and download URL, both strings, and an int flag saying whether
 * the update is forced.
 */
package com.jalrevex.bean;

/**
 * 最新版本信息。required：0 不强制更新，1 强制更新。
 */
public class UpdateMsgBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String version;
        private String downloadUrl;
        private int required;

        public String getVersion() {
            return version;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public int getRequired() {
            return required;
        }
    }
}
