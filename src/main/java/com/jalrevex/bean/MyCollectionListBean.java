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

    public static class DataBean {

        private int shopId;
        private String shopName;
        private String districtName;
        private int distance;
        private String words;
        private String address;
        private double score;
        private String logoUrl;

        public int getShopId() {
            return shopId;
        }

        public String getShopName() {
            return shopName;
        }

        public String getDistrictName() {
            return districtName;
        }

        public int getDistance() {
            return distance;
        }

        public String getWords() {
            return words;
        }

        public String getAddress() {
            return address;
        }

        public double getScore() {
            return score;
        }

        public String getLogoUrl() {
            return logoUrl;
        }
    }
}
