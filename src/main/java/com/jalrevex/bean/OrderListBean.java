/*
 * Lists the user's orders; each entry carries ids, shop details, order and completion times, two
 * amounts, two progress values and four status codes.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 我的订单列表。
 * payStatus：0 未支付，1 已支付，-1 已关闭；scoreStatus：0 可评价，1 已评价；
 * bonusStatus：-1 已关闭；complaintStatus：0 未投诉；bonusProgress 为 0~1 的比例。
 */
public class OrderListBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int orderId;
        private String orderNo;
        private int shopId;
        private String shopName;
        private String logoUrl;
        private String orderTime;
        private String completeTime;
        /**
         * amount and bonusAmount are separate doubles; nothing here derives one from the other.
         */
        private double amount;
        private double bonusAmount;
        /**
         * Being a 0 to 1 fraction, bonusProgress needs multiplying by 100 for a percentage, so
         * 0.35 is 35%.
         */
        private double bonusProgress;
        /**
         * speedupProgress is a double like bonusProgress, but no range is given for it.
         */
        private double speedupProgress;
        /**
         * The four status codes are independent ints, so an order's state is their combination;
         * for example, payStatus 1 with scoreStatus 0 is paid but not yet rated.
         */
        private int payStatus;
        private int scoreStatus;
        private int bonusStatus;
        private int complaintStatus;

        public int getOrderId() {
            return orderId;
        }

        public String getOrderNo() {
            return orderNo;
        }

        public int getShopId() {
            return shopId;
        }

        public String getShopName() {
            return shopName;
        }

        public String getLogoUrl() {
            return logoUrl;
        }

        public String getOrderTime() {
            return orderTime;
        }

        public String getCompleteTime() {
            return completeTime;
        }

        public double getAmount() {
            return amount;
        }

        public double getBonusAmount() {
            return bonusAmount;
        }

        public double getBonusProgress() {
            return bonusProgress;
        }

        public double getSpeedupProgress() {
            return speedupProgress;
        }

        public int getPayStatus() {
            return payStatus;
        }

        public int getScoreStatus() {
            return scoreStatus;
        }

        public int getBonusStatus() {
            return bonusStatus;
        }

        public int getComplaintStatus() {
            return complaintStatus;
        }
    }
}
