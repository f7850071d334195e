/*
 * Copies the resultStatus and result entries out of the map a payment call returns. A key absent
 * from the map leaves its field null, and other entries are dropped.
 */
package com.jalrevex.utils;

import java.util.Map;

/**
 * 支付宝 payV2 返回的结果：resultStatus（9000 为成功）、result、memo。
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
