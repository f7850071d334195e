/*
 * Adds the saved token to the base map. With no login the token is "", so it is still signed as
 * "token=".
 */
package com.jalrevex.utils;

import android.content.Context;

import java.util.Map;

/**
 * 登录后请求的签名基础参数：clientId、version、token。
 */
public class GetSignBaseMapLogined {

    public static Map<String, String> getSignBaseMap(Context context) {
        Map<String, String> map = GetSignBaseMap.getSignBaseMap(context);
        map.put("token", GetUserMsg.getToken(context));
        return map;
    }
}
