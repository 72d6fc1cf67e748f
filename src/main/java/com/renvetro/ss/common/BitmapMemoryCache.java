package com.renvetro.ss.common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache keyed by string, using an eighth of the heap; the least recently used
 * bitmaps are dropped first.
 */
public class BitmapMemoryCache extends LruCache<String, Bitmap> {
    public BitmapMemoryCache() {
        super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
