/*
 * Wraps one payment result: status, total amount, channel name and two further amounts.
 */
package com.jalrevex.bean;

/**
 * 支付结果。status 为 1 表示已支付；payChannel：alipay、wx、wx_pub 等。
 */
public class PayResultBean {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private int status;
        private double amount;
        /**
         * The channel is a plain string, so callers compare it as text.
         */
        private String payChannel;
        /**
         * balanceAmount and cashAmount are held as separate doubles beside amount; nothing here
         * adds them up.
         */
        private double balanceAmount;
        private double cashAmount;

        public int getStatus() {
            return status;
        }

        public double getAmount() {
            return amount;
        }

        public String getPayChannel() {
            return payChannel;
        }

        public double getBalanceAmount() {
            return balanceAmount;
        }

        public double getCashAmount() {
            return cashAmount;
        }
    }
}
