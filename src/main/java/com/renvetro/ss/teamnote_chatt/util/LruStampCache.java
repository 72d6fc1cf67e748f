/*
 * Caches stamp bitmaps in one process-wide LRU keyed by string and sized in KB against one eighth
 * of the max heap. Reads skip recycled bitmaps, and puts keep any existing entry.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * スタンプ各種で画像をキャッシュするためのクラス.
 */
public class LruStampCache {
    private static final int CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);

    private static LruCache<String, Bitmap> sLruCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
        protected int sizeOf(String key, Bitmap value) {
            // Row bytes times height gives the bitmap's bytes; dividing by 1024 matches the KB
            // budget, so bitmaps under 1 KB count as 0.
            return value.getRowBytes() * value.getHeight() / 1024;
        }
    };

    public static Bitmap getBitmap(String key) {
        synchronized(sLruCache) {
            Bitmap bm = sLruCache.get(key);
            if (bm != null && !bm.isRecycled()) {
                return bm;
            }

            return null;
        }
    }

    public static void putBitmap(String key, Bitmap bitmap) {
        synchronized (sLruCache) {
            Bitmap existing = sLruCache.get(key);

            if (existing == null) {
                // なければ新しくセットする.
                sLruCache.put(key, bitmap);
            }
        }
    }

    public static void clear() {
        sLruCache.evictAll();
    }
}
