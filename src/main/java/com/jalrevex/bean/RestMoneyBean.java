/*
 * Wraps the balance, the withdrawal limits and the fee rate, all as doubles.
 */
package com.jalrevex.bean;

/**
 * 余额及提现参数。feeRate 为 0~1 的费率。
 */
public class RestMoneyBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private double balance;
        /**
         * As a fraction, 0.01 means one percent, so applied to 200.0 it gives 2.0.
         */
        private double feeRate;
        /**
         * max2cashAmount and min2cashAmount bound a withdrawal from above and below.
         */
        private double max2cashAmount;
        private double min2cashAmount;

        public double getBalance() {
            return balance;
        }

        public double getFeeRate() {
            return feeRate;
        }

        public double getMax2cashAmount() {
            return max2cashAmount;
        }

        public double getMin2cashAmount() {
            return min2cashAmount;
        }
    }
}
