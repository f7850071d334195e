/*
 * Wraps the new order's id and number.
 */
package com.jalrevex.bean;

import java.io.Serializable;

/**
 * 提交订单的结果，放进 Intent 传给支付页，所以要 Serializable。
 */
public class OrderBean implements Serializable {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * This class must be Serializable as well, because serializing OrderBean writes its data
     * field, and a non-serializable DataBean would make that fail.
     */
    public static class DataBean implements Serializable {

        private int orderId;
        private String orderNo;

        public int getOrderId() {
            return orderId;
        }

        public String getOrderNo() {
            return orderNo;
        }
    }
}
