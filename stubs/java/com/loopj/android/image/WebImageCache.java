// Stand-in for a class of loopj's android-smart-image-view, outside code that no registry serves: written from
// this app's calls, with the members they use.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bitmap cache keyed by URL (or any string), in memory and in the app's cache folder, so images
 * stay available across restarts. Disk writes run on a worker thread.
 */
public class WebImageCache {
    private static final String DISK_CACHE_PATH = "/web_image_cache/";

    private final ConcurrentHashMap<String, SoftReference<Bitmap>> memoryCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
    private final String diskCachePath;
    private final ExecutorService writeThread = Executors.newSingleThreadExecutor();

    public WebImageCache(Context context) {
        diskCachePath = context.getApplicationContext().getCacheDir().getAbsolutePath() + DISK_CACHE_PATH;
        new File(diskCachePath).mkdirs();
    }

    /** The cached bitmap, from memory or else from disk; null when the key is not cached. */
    public Bitmap get(final String url) {
        if (url == null) {
            return null;
        }
        SoftReference<Bitmap> ref = memoryCache.get(url);
        Bitmap bitmap = (ref != null) ? ref.get() : null;
        if (bitmap == null) {
            File file = getFile(url);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
                }
            }
        }
        return bitmap;
    }

    public void put(String url, Bitmap bitmap) {
        if (url == null || bitmap == null) {
            return;
        }
        memoryCache.put(url, new SoftReference<Bitmap>(bitmap));
        final File file = getFile(url);
        final Bitmap toWrite = bitmap;
        writeThread.execute(new Runnable() {
            @Override
            public void run() {
                OutputStream out = null;
                try {
                    new File(diskCachePath).mkdirs();
                    out = new FileOutputStream(file);
                    toWrite.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    file.delete();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // nothing left to do
                        }
                    }
                }
            }
        });
    }

    /** Drops every cached bitmap, in memory and on disk. */
    public void clear() {
        memoryCache.clear();
        writeThread.execute(new Runnable() {
            @Override
            public void run() {
                File[] files = new File(diskCachePath).listFiles();
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
            }
        });
    }

    private File getFile(String url) {
        // URL-safe Base64 of the key gives a unique, valid file name.
        return new File(diskCachePath, Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }
}
