/*
 * Covers the internal cache dir plus the external one when storage is mounted. getTotalCacheSize
 * sums file lengths recursively and formats the total, and clearAllCache deletes everything inside
 * both directories while keeping the directories themselves.
 */
package com.jalrevex.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 应用缓存（内部缓存目录和外部缓存目录）的大小统计与清理。
 */
public class DataCleanManager {

    public static String getTotalCacheSize(Context context) throws Exception {
        long size = getFolderSize(context.getCacheDir());
        File external = getExternalCacheDir(context);
        // The external cache is skipped when storage is not mounted or getExternalCacheDir returns
        // null.
        if (external != null) {
            size += getFolderSize(external);
        }
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        File external = getExternalCacheDir(context);
        if (external != null) {
            deleteContents(external);
        }
    }

    private static File getExternalCacheDir(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return context.getExternalCacheDir();
        }
        return null;
    }

    private static long getFolderSize(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for an unreadable directory, which then counts as 0 bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    //删除目录里的内容，目录本身保留
    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // A directory must be empty before delete succeeds, so its children are removed
                // first.
                if (child.isDirectory()) {
                    deleteContents(child);
                }
                // A failed delete is ignored and the file simply remains.
                child.delete();
            }
        }
    }

    // 如 0B、12.3KB、1.2MB
    private static String getFormatSize(long size) {
        DecimalFormat format = new DecimalFormat("0.0");
        // Example: 1536 bytes gives "1.5KB", and 1048576 bytes gives "1.0MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024.0) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / 1024.0 / 1024.0) + "MB";
        }
        return format.format(size / 1024.0 / 1024.0 / 1024.0) + "GB";
    }
}
