/*
 * Keeps one process-wide bitmap cache keyed by file path, bounded to one eighth of the heap limit;
 * the least recently used entries are dropped first.
 */
package library.multiselector.common;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * キャッシュ機能
 */
public class LruImageCache {
    /**
     * maxMemory is in bytes, so dividing by 1024 gives KB and then by 8 gives one eighth; sizeOf
     * also reports KB, so the units match. Example: a 256 MB limit gives 32768 KB.
     */
    private static final int CACHE_SIZE = (int)(Runtime.getRuntime().maxMemory() / 1024 / 8);

    private static LruCache<String,Bitmap> sLruCache =
            new LruCache<String,Bitmap>(CACHE_SIZE){

                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return ((value.getRowBytes() * value.getHeight()) / 1024);
                }
            };

    public static Bitmap getBitmap(String key){

        synchronized(sLruCache){
            Bitmap bitmap = sLruCache.get(key);
            // A recycled bitmap counts as a miss, so the caller decodes the image again.
            if(bitmap == null || bitmap.isRecycled()) {
                return null;
            }else{
                return bitmap;
            }
        }

    }

    public static void putBitmap(String key, Bitmap bitmap){

        synchronized(sLruCache){
            // The first writer wins: an existing entry for the key is kept, and the get call also
            // marks it as recently used.
            if(sLruCache.get(key) == null){
                sLruCache.put(key, bitmap);
            }
        }
    }

    /**
     * キャッシュのクリア.
     */
    public static void clear() {
        sLruCache.evictAll();
    }
}
