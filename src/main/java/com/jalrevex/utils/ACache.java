/*
 * put writes the value as UTF-8 to a file named by the key in the cache directory, replacing any
 * earlier value, and getAsString reads the whole file back. I/O failures are logged and turn into
 * a null read or a skipped write.
 */
package com.jalrevex.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 简单的磁盘缓存：每个 key 一个文件，放在 getCacheDir()/ACache 下，应用重启后仍在。
 */
public class ACache {

    private File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        // mkdirs returns false when the directory already exists, which is fine here since the
        // result is not checked.
        dir.mkdirs();
        return new ACache(dir);
    }

    public void put(String key, String value) {
        // Recreated before each write because the cache directory's contents can be removed after
        // get, for example by DataCleanManager.clearAllCache.
        dir.mkdirs();
        FileOutputStream out = null;
        try {
            // The key is used directly as the file name, so it must be a valid single file name.
            out = new FileOutputStream(new File(dir, key));
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(out);
        }
    }

    //没有缓存时返回 null
    public String getAsString(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4KB chunks until read returns -1, so a file of any size is collected whole
            // before decoding.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
