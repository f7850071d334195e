/*
 * Reads a whole raw resource into memory in 4 KB chunks and decodes it as UTF-8. On an IOException
 * it prints the error and returns an empty string. The stream is closed in the finally block
 * either way.
 */
package com.jalrevex.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取 raw 资源文件（UTF-8 文本）。
 */
public class FileUtil {

    public static String readLocalJson(Context context, int rawId) {
        InputStream in = context.getResources().openRawResource(rawId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding once all bytes are gathered keeps a multi-byte character intact even when
            // it spans two 4 KB reads.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
