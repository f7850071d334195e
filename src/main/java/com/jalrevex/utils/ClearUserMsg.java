/*
 * Each public method removes fixed keys from the private "Share" preferences through the single
 * remove helper.
 */
package com.jalrevex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 清除 SharedPreferences "Share" 中的用户信息。
 */
public class ClearUserMsg {

    private static void remove(Context context, String... keys) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Share", Context.MODE_PRIVATE).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        // commit writes synchronously, so the keys are gone before the caller continues, for
        // example before LoginActivity starts.
        editor.commit();
    }

    //登录失效（403）时调用：userId 和 token 一起清除，结束登录状态
    public static void clearUserId(Context context) {
        remove(context, "userId", "token");
    }

    public static void clearToken(Context context) {
        remove(context, "token");
    }

    public static void clearKeyWords(Context context) {
        remove(context, "keyWords");
    }
}
