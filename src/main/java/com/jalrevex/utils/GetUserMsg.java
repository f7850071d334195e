/*
 * Reads values saved in the private preferences file "Share", one key per getter, and the recent
 * city list from the separate file "city". A missing key reads as "". List values are stored
 * comma-joined. They are split back into a new list on every call, so a caller can change the list
 * without altering what is stored.
 */
package com.jalrevex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 读取 SaveUserMsg 保存的用户信息（SharedPreferences "Share"，最近城市在 "city"）。
 * 未保存时字符串返回 ""，列表返回空的 ArrayList。
 */
public class GetUserMsg {

    /**
     * Each call fetches the preferences again, so values saved elsewhere are seen on the next
     * read.
     */
    private static String getString(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("Share", Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    // 逗号拼接的字符串拆成可修改的列表
    private static List<String> split(String str) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(str)) {
            // String.split keeps inner empty parts but drops trailing ones, so "a,,b," gives [a,
            // "", b]. Copying from Arrays.asList makes the result growable.
            list.addAll(Arrays.asList(str.split(",")));
        }
        return list;
    }

    public static String getToken(Context context) {
        return getString(context, "token");
    }

    public static String getUserId(Context context) {
        return getString(context, "userId");
    }

    //登录状态：token 不为空
    public static boolean isLogin(Context context) {
        // TextUtils.isEmpty only checks for null or zero length, so any saved non-empty token
        // counts as logged in.
        return !TextUtils.isEmpty(getToken(context));
    }

    public static String getLocation(Context context) {
        return getString(context, "location");
    }

    public static String getCurrentCity(Context context) {
        return getString(context, "currentCityName");
    }

    public static String getCurrentCityId(Context context) {
        return getString(context, "currentCityId");
    }

    public static String getOrderId(Context context) {
        return getString(context, "orderId");
    }

    public static String getShopId(Context context) {
        return getString(context, "shopId");
    }

    //保存的版本号
    public static String getVersionSaved(Context context) {
        return getString(context, "version");
    }

    //搜索关键字
    public static List<String> getKeyWords(Context context) {
        return split(getString(context, "keyWords"));
    }

    //最近访问的城市
    public static List<String> getrecentlyCity(Context context) {
        SharedPreferences sp = context.getSharedPreferences("city", Context.MODE_PRIVATE);
        // The city list lives in its own file under "cityname", apart from every other value here.
        return split(sp.getString("cityname", ""));
    }
}
