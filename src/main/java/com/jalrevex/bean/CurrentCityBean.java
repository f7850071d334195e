/*
 * Wraps a single city, not a list, giving its int id and its name.
 */
package com.jalrevex.bean;

/**
 * 根据定位得到的当前城市。
 */
public class CurrentCityBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int cityId;
        private String cityName;

        public int getCityId() {
            return cityId;
        }

        public String getCityName() {
            return cityName;
        }
    }
}
