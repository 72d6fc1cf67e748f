package com.renvetro.ss.teamnote_chatt.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Thumbnails sent with images and kept with album entries: the image scaled so that its longer
 * side is the given size, as a Base64 JPEG, like VideoManager's video thumbnails.
 */
public class ImageUtil {
    private ImageUtil() {
    }

    /** The source bitmap is left as it is; callers recycle it themselves. Null without a bitmap. */
    public static String getThumb(Bitmap bitmap, int size) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int newWidth = size;
        int newHeight = size;
        if (w < h) {
            newWidth = Math.max(1, (int) (size * (1.0f * w / h)));
        } else {
            newHeight = Math.max(1, (int) (size * (1.0f * h / w)));
        }
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        if (thumb != bitmap) {
            thumb.recycle();
        }
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /** Null when the file is not a decodable image. */
    public static String getThumb(File file, int size) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        // Decodes at the largest power-of-two reduction that stays at least the thumbnail size.
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= size) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (bitmap == null) {
            return null;
        }
        String thumb = getThumb(bitmap, size);
        bitmap.recycle();
        return thumb;
    }
}
