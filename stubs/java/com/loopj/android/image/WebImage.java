// Stand-in for a class of loopj's android-smart-image-view, outside code that no registry serves: written from
// this app's calls, with the members they use.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An image at a URL: taken from the shared WebImageCache, or downloaded and then cached.
 */
public class WebImage implements SmartImage {
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;

    private static WebImageCache webImageCache;

    private final String url;

    public WebImage(String url) {
        this.url = url;
    }

    /** The cache shared by every web image of the app. */
    public static synchronized WebImageCache getWebImageCache(Context context) {
        if (webImageCache == null) {
            webImageCache = new WebImageCache(context);
        }
        return webImageCache;
    }

    @Override
    public Bitmap getBitmap(Context context) {
        if (url == null) {
            return null;
        }
        Bitmap bitmap = getWebImageCache(context).get(url);
        if (bitmap == null) {
            bitmap = getBitmapFromUrl(url);
            if (bitmap != null) {
                getWebImageCache(context).put(url, bitmap);
            }
        }
        return bitmap;
    }

    private Bitmap getBitmapFromUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
