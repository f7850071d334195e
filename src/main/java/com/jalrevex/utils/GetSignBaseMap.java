/*
 * Builds a new mutable HashMap with a fixed clientId and the app's versionName, which callers
 * extend before signing.
 */
package com.jalrevex.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 未登录请求的签名基础参数：clientId、version。
 */
public class GetSignBaseMap {

    public static Map<String, String> getSignBaseMap(Context context) {
        Map<String, String> map = new HashMap<>();
        map.put("clientId", "1002");
        map.put("version", GetVersion.getVersion(context));
        return map;
    }
}
