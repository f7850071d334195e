/*
 * Lists balance movements, each with an int type code, the time it happened and the amount.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 余额明细。offsetType：1 奖励，2 退款，-1 支付，-2 提现，-3 手续费。
 */
public class DepositDetailBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int offsetType;
        private String happenTime;
        /**
         * offsetType carries the kind of entry; the amount itself is a double.
         */
        private double offsetAmount;

        public int getOffsetType() {
            return offsetType;
        }

        public String getHappenTime() {
            return happenTime;
        }

        public double getOffsetAmount() {
            return offsetAmount;
        }
    }
}
