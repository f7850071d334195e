/*
 * Shrinks a bitmap so its longest side is at most 150px, then re-encodes it as JPEG at falling
 * quality until it fits in 32KB or quality reaches 10, and decodes the result back to a Bitmap.
 */
package com.jalrevex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 分享缩略图压缩：缩到最长边 150px 以内，再降低 JPEG 质量直到小于 32KB（微信缩略图上限）。
 */
public class BitmapUtil {

    private static final int MAX_SIDE = 150;
    private static final int MAX_BYTES = 32 * 1024;

    public static Bitmap comp(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Example: a 600x300 image gives scale 0.25 and becomes 150x75; an image already within
        // 150px keeps scale 1 and is not enlarged.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(width, height));
        Bitmap small = Bitmap.createScaledBitmap(image,
                Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        small.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality steps 90, 80, … down to 10 at most; if 10 is still over 32KB, that output is
        // returned anyway.
        while (out.size() > MAX_BYTES && quality > 10) {
            out.reset();
            quality -= 10;
            small.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] bytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
