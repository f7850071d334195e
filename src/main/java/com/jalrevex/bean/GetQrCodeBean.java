/*
 * Holds only the data string, with no nested object.
 */
package com.jalrevex.bean;

/**
 * 推荐二维码的内容，data 是一个字符串。
 */
public class GetQrCodeBean {

    private String data;

    public String getData() {
        return data;
    }
}
