/*
 * Lists the bound bank cards, each with an int id, bank name, card number, icon URL, display
 * colour string and int card type.
 */
package com.jalrevex.bean;

import java.util.List;

/**
 * 已绑定的银行卡列表。cardType：1 储蓄卡，2 信用卡；color 形如 "#RRGGBB"。
 */
public class BankCardListBean {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {

        private int bankcardId;
        private String bankName;
        /**
         * The card number is kept as a string, so leading zeros and long digit runs are held as
         * given.
         */
        private String cardNo;
        private String iconUrl;
        private String color;
        private int cardType;

        public int getBankcardId() {
            return bankcardId;
        }

        public String getBankName() {
            return bankName;
        }

        public String getCardNo() {
            return cardNo;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public String getColor() {
            return color;
        }

        public int getCardType() {
            return cardType;
        }
    }
}
