/*
 * Turns a parameter map into the sign value that goes out alongside those parameters. Callers
 * start from the GetSignBaseMap maps, add their own keys and hand the whole map here.
 */
package com.jalrevex.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名：按 key 排序，拼成 key=value&key=value（null 当作空串），
 * 取 UTF-8 字节的 MD5，小写十六进制。
 */
public class GetSign {

    public static String getSign(Map<String, String> map) {
        // TreeMap orders keys by case-sensitive String order, so "Zip" sorts before "apple". A
        // null key makes this constructor throw NullPointerException.
        TreeMap<String, String> sorted = new TreeMap<>(map);
        StringBuilder sb = new StringBuilder();
        // Example: {version=1.0, clientId=1002, token=null} gives
        // "clientId=1002&token=&version=1.0". Values are joined raw, with no URL encoding.
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=");
            if (entry.getValue() != null) {
                sb.append(entry.getValue());
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff maps a negative byte to 0..255, so -1 prints "ff" and not "ffffffff".
                // The 16 digest bytes give 32 hex characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
