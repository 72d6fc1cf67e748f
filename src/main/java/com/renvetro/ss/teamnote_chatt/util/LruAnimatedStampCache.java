/*
 * Holds animated stamp drawables in one process-wide LRU cache keyed by string, with size counted
 * in KB over all frame bitmaps. Every get and put locks the cache object. A recycled drawable
 * reads as missing, and a put never replaces an existing key.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.LruCache;

import com.renvetro.ss.common.AnimatedGifDrawable;

/**
 * スタンプ各種にてDrawableの画像をキャッシュするためのクラス.
 */
public class LruAnimatedStampCache {
    /**
     * Budget in KB: one eighth of the max heap, e.g. 32768 KB for a 256 MB heap. At HONEYCOMB or
     * below the budget is 1, which holds almost nothing.
     */
    private static final int CACHE_SIZE = (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            ?
            (int) (Runtime.getRuntime().maxMemory() / 1024 / 8)
            :
            1;

    private static LruCache<String, AnimatedGifDrawable> sLruCache = new LruCache<String, AnimatedGifDrawable>(CACHE_SIZE) {
        // Adds up the bytes of every frame bitmap and divides by 1024 to match the KB budget; each
        // frame must be a BitmapDrawable.
        protected int sizeOf(String key, AnimatedGifDrawable value) {
            int size = 0;

            int count = value.getNumberOfFrames();
            for (int i = 0; i < count; i++) {
                Bitmap bm = ((BitmapDrawable)value.getFrame(i)).getBitmap();
                size += bm.getRowBytes() * bm.getHeight();
            }

            return size / 1024;
        }
    };

    public static AnimatedGifDrawable getDrawable(String key) {
        synchronized(sLruCache) {
            AnimatedGifDrawable dr = sLruCache.get(key);
            if (dr != null && !dr.isRecycled()) {
                return sLruCache.get(key);
            }

            return null;
        }
    }

    /**
     * An entry that already exists under the key is kept, and the new value is dropped.
     */
    public static void putDrawable(String key, AnimatedGifDrawable value) {
        synchronized (sLruCache) {
            AnimatedGifDrawable existing = sLruCache.get(key);

            if (existing == null) {
                // なければ新しくセットする.
                sLruCache.put(key, value);
            }
        }
    }

    public static void clear() {
        sLruCache.evictAll();
    }
}
