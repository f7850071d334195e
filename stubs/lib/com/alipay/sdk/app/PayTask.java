/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app): a billing service, not rebuilt
 * here. payV2() answers "6001" (user cancelled) unless a test has
 * called succeedNextPaymentForTest() (the app never does); then the next payment answers "9000".
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static boolean sNextSucceeds;

    /** 仅测试用: 下一笔支付成功 */
    public static synchronized void succeedNextPaymentForTest() {
        sNextSucceeds = true;
    }

    public PayTask(Activity activity) {
    }

    /** 在子线程调用; 返回 resultStatus, result, memo */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        // Ignores orderInfo, unlike the Alipay SDK, which pays that order.
        boolean success;
        synchronized (PayTask.class) {
            success = sNextSucceeds;
            sNextSucceeds = false;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", success ? "9000" : "6001");
        result.put("result", "");
        result.put("memo", success ? "" : "用户中途取消");
        return result;
    }
}
