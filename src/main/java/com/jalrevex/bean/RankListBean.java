/*
 * Lists bonus ranking entries, each with shop name, amount, user phone and order time.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 奖金排行榜。userPhone 为 11 位手机号，orderTime 形如 "yyyy-MM-dd HH:mm:ss"。
 */
public class RankListBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private String shopName;
        private double amount;
        private String userPhone;
        /**
         * orderTime is text; turning it into a date needs a parser using that same pattern, such
         * as SimpleDateFormat.
         */
        private String orderTime;

        public String getShopName() {
            return shopName;
        }

        public double getAmount() {
            return amount;
        }

        public String getUserPhone() {
            return userPhone;
        }

        public String getOrderTime() {
            return orderTime;
        }
    }
}
