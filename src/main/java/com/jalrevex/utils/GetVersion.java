/*
 * Returns the installed package's versionName, looked up by the app's own package name. If that
 * lookup throws NameNotFoundException, it prints the error and returns an empty string.
 */
package com.jalrevex.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 当前应用的版本名（versionName）。
 */
public class GetVersion {

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
