/*
 * Lists withdrawal requests, each with amount, fee, status and the request and completion times.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 提现记录。status：-1 失败，0 处理中，1 已完成。
 */
public class DepositListBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private double amount;
        /**
         * The fee is held as its own double beside amount.
         */
        private double poundage;
        private int status;
        private String requestTime;
        private String completeTime;

        public double getAmount() {
            return amount;
        }

        public double getPoundage() {
            return poundage;
        }

        public int getStatus() {
            return status;
        }

        public String getRequestTime() {
            return requestTime;
        }

        public String getCompleteTime() {
            return completeTime;
        }
    }
}
