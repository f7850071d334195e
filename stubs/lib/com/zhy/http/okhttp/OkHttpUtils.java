/*
 * Stand-in for okhttputils (com.zhy:okhttputils 2.5.x API): not served by Maven Central.
 * Only what the app calls: get().url().tag().addParams().build().execute(StringCallback) and
 * getInstance().cancelTag(). A real okhttp3 GET; callbacks run on the main thread.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static OkHttpUtils sInstance;
    private final OkHttpClient mClient = new OkHttpClient();

    public static synchronized OkHttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpUtils();
        }
        return sInstance;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** 取消该 tag 的请求；已取消的请求不再回调 */
    public void cancelTag(Object tag) {
        for (Call call : mClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Only url, tag and addParams are offered here. The library's GetBuilder can also add headers
     * and take a whole params map.
     */
    public static class GetBuilder {
        private String mUrl;
        private Object mTag;
        private final Map<String, String> mParams = new LinkedHashMap<>();

        public GetBuilder url(String url) {
            mUrl = url;
            return this;
        }

        public GetBuilder tag(Object tag) {
            mTag = tag;
            return this;
        }

        public GetBuilder addParams(String key, String value) {
            mParams.put(key, value == null ? "" : value);
            return this;
        }

        public RequestCall build() {
            HttpUrl.Builder url = HttpUrl.get(mUrl).newBuilder();
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                url.addQueryParameter(e.getKey(), e.getValue());
            }
            return new RequestCall(new Request.Builder().url(url.build()).tag(mTag).get().build());
        }
    }

    public static class RequestCall {
        private final Request mRequest;

        RequestCall(Request request) {
            mRequest = request;
        }

        public void execute(final StringCallback callback) {
            final Handler handler = new Handler(Looper.getMainLooper());
            getInstance().mClient.newCall(mRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    deliver(handler, call, callback, null, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            deliver(handler, call, callback, null, new IOException("HTTP " + response.code()));
                        } else {
                            deliver(handler, call, callback, response.body().string(), null);
                        }
                    } catch (IOException e) {
                        deliver(handler, call, callback, null, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }

        private static void deliver(Handler handler, final Call call, final StringCallback callback,
                                    final String body, final Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (call.isCanceled()) {
                        return;
                    }
                    if (e != null) {
                        callback.onError(call, e);
                    } else {
                        callback.onResponse(body);
                    }
                }
            });
        }
    }
}
