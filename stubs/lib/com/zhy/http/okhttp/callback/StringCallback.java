/*
 * Stand-in for okhttputils' StringCallback (com.zhy:okhttputils 2.5.x form): not served by Maven
 * Central. Both methods are called on the main thread by OkHttpUtils.RequestCall.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {
    /** 网络失败或非 2xx 状态 */
    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(String response);
}
