/*
 * Persists user and app values into Android SharedPreferences, one static writer per key, each
 * opening the private "Share" file, putting one value and committing it synchronously so a read
 * right after sees it. Two writers keep short history lists as one comma-joined string:
 * saveKeyWords reads the current list through GetUserMsg.getKeyWords, and saveRecentlyCity through
 * GetUserMsg.getrecentlyCity, then rewrites the whole string with the new entry last. The
 * recent-city list lives in a separate "city" file under key "cityname", not in "Share", so
 * readers must open that file.
 */
package com.jalrevex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import java.util.List;

/**
 * Holds no state; every method takes the Context whose preferences it writes.
 */
public class SaveUserMsg {

    public static void saveUserId(Context context, String userId) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putString("userId", userId);
        // commit() writes on the calling thread and returns a success flag, which every writer
        // here ignores.
        editor.commit();
    }

    public static void saveToken(Context context, String token) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putString("token", token);
        editor.commit();
    }

    /**
     * Stores the coordinates as the caller's single string under "location"; no format is checked.
     */
    public static void saveLocation(Context context, String latlng) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putString("location", latlng);
        editor.commit();
    }

    //保存订单ID
    public static void saveOrderId(Context context, String orderId) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putString("orderId", orderId);
        editor.commit();
    }

    //保存商铺ID
    public static void saveShopId(Context context, String shopID) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putString("shopId", shopID);
        editor.commit();
    }

    //保存城市名称
    public static void saveCurrentCity(Context context, String currentCity) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putString("currentCityName", currentCity);
        editor.commit();
    }

    //保存启动广告图片   left
    public static void saveLeft(Context context, String left) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putString("picleft", left);
        editor.commit();
    }

    //保存启动广告图片   right
    public static void saveRight(Context context, String right) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putString("picright", right);
        editor.commit();
    }

    //保存启动广告图片状态   广告左
    public static void savePicStaLeft(Context context, boolean ispicleft) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean("ispicleft", ispicleft);
        editor.commit();
    }

    //保存启动广告图片状态   广告右
    public static void savePicStaRight(Context context, boolean ispicright) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean("ispicright", ispicright);
        editor.commit();
    }

    //保存当前切换的城市的ID
    public static void saveCurrentCityId(Context context, String cityId) {
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putString("currentCityId", cityId);
        editor.commit();
    }

    //保存当前版本号
    public static void saveVersionName(Context context) {
        // The version comes from GetVersion at call time, so this records whichever version is
        // running when called.
        String versionName = GetVersion.getVersion(context);
        SharedPreferences mSharedPreferences = context.getSharedPreferences(
                "Share", Context.MODE_PRIVATE);
        Editor editor = mSharedPreferences.edit();
        editor.putString("version", versionName);
        editor.commit();
    }

    /**
     * 保存搜索关键字
     */
    public static void saveKeyWords(Context context, String keyWord) {

        // Stays false unless an exact, case-sensitive match of keyWord is already stored; the loop
        // does not stop at the first match, which only costs time.
        boolean isExist = false;

        List<String> keyWords = GetUserMsg.getKeyWords(context);

        for (String word : keyWords) {
            if (word.equals(keyWord)) {
                isExist = true;
            }
        }

        // A duplicate writes nothing, so a repeated search keeps its old position rather than
        // moving to the end.
        if (!isExist) {
            String str = "";
            // With no history the string is just the new word, with no leading comma.
            if (keyWords.size() == 0) {
                str = keyWord;
            } else {
                // Caps the history at 12: when exactly 12 are stored, the oldest at index 0 is
                // dropped before the new one is appended, so the count stays 12.
                if (keyWords.size() == 12) {
                    keyWords.remove(0);
                }

                // Rebuilds the remaining entries in order, comma-separated; for example stored
                // [tea, rice] plus "soup" gives "tea,rice,soup".
                StringBuilder strBuilder = new StringBuilder();
                for (int i = 0; i < keyWords.size(); i++) {
                    if (i == 0) {
                        strBuilder.append(keyWords.get(i));//0
                    } else {
                        strBuilder.append("," + keyWords.get(i));//1,2,3...
                    }
                }

                str = strBuilder.toString() + "," + keyWord;
            }
            Log.i("==keywords==", str);
            // The whole list is rewritten as one string for each new word.
            SharedPreferences mSharedPreferences = context.getSharedPreferences("Share", Context.MODE_PRIVATE);
            Editor editor = mSharedPreferences.edit();
            editor.putString("keyWords", str);
            editor.commit();
        }

    }

    /**
     * 保存搜索关最近访问的城市
     */
    public static void saveRecentlyCity(Context context, String cityName) {

        // Same duplicate rule as saveKeyWords: an existing city name leaves the stored list
        // untouched.
        boolean isExist = false;

        List<String> recentCities = GetUserMsg.getrecentlyCity(context);

        for (String city : recentCities) {
            if (city.equals(cityName)) {
                isExist = true;
            }
        }

        if (!isExist) {
            String str = "";
            if (recentCities.size() == 0) {
                str = cityName;
            } else {
                // Same cap scheme with a limit of 3: stored [A, B, C] plus D drops A and writes
                // "B,C,D".
                if (recentCities.size() == 3) {
                    recentCities.remove(0);
                }

                StringBuilder strBuilder = new StringBuilder();
                for (int i = 0; i < recentCities.size(); i++) {
                    if (i == 0) {
                        strBuilder.append(recentCities.get(i));//0
                    } else {
                        strBuilder.append("," + recentCities.get(i));//1,2,3...
                    }
                }

                str = strBuilder.toString() + "," + cityName;
            }

            // Unlike the other writers this uses the "city" preferences file, not "Share".
            SharedPreferences mSharedPreferences = context.getSharedPreferences("city", Context.MODE_PRIVATE);
            Editor editor = mSharedPreferences.edit();
            editor.putString("cityname", str);
            editor.commit();
        }

    }

}
