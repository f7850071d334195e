/*
 * Wraps one shop's detail: id, name, logo, photos, board text, distance, score, opening times,
 * address, phone and a detail page URL.
 */
package com.jalrevex.bean;

import java.io.Serializable;

/**
 * 商家详情，放进 Intent 传给下单页，所以要 Serializable。
 * photoUrls 是逗号分隔的图片地址，distance 是数字字符串（米）。
 */
public class ShopDetailBean implements Serializable {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * This class is also Serializable because it is written out as the data field whenever
     * ShopDetailBean is serialized.
     */
    public static class DataBean implements Serializable {

        private int shopId;
        private String shopName;
        private String logoUrl;
        /**
         * Splitting on commas gives the list, so "a.jpg,b.jpg" yields two URLs.
         */
        private String photoUrls;
        private String board;
        /**
         * This is numeric text, so Integer.parseInt("350") gives 350 metres; unlike
         * BusinessListBean's int distance, it needs parsing first.
         */
        private String distance;
        private double score;
        private String serviceTimes;
        private String address;
        private String telephone;
        private String detailUrl;

        public int getShopId() {
            return shopId;
        }

        public String getShopName() {
            return shopName;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public String getPhotoUrls() {
            return photoUrls;
        }

        public String getBoard() {
            return board;
        }

        public String getDistance() {
            return distance;
        }

        public double getScore() {
            return score;
        }

        public String getServiceTimes() {
            return serviceTimes;
        }

        public String getAddress() {
            return address;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getDetailUrl() {
            return detailUrl;
        }
    }
}
