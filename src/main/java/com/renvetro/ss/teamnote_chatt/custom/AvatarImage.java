/*
 * Loads a user's profile photo as a Bitmap for the SmartImage loader. The constructor builds a
 * photo URL from the user id and keeps the credentials. getBitmap checks a WebImageCache shared by
 * every instance first, and downloads the image only on a miss, then stores the result back in the
 * cache.
 */
package com.renvetro.ss.teamnote_chatt.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.loopj.android.image.SmartImage;
import com.loopj.android.image.WebImageCache;

import com.renvetro.ss.teamnote_chatt.Api;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AvatarImage implements SmartImage {
	private static final int CONNECT_TIMEOUT = 5 * 1000;
	private static final int READ_TIMEOUT = 10 * 1000;
    /**
     * Shared by all instances and created on the first getBitmap call, using that caller's
     * context.
     */
    private static WebImageCache webImageCache;
	private String url;
	private String username;
	private String password;

	public AvatarImage(final String userId, final String username, final String password) {
		final Uri uri = Uri.parse("https://chat.example/api/001/user.php");
		final Uri.Builder builder = uri.buildUpon();
		final Uri photoUri = builder.appendQueryParameter("mode", "photo").appendQueryParameter("user", userId).build();
		this.url = photoUri.toString();
		this.username = username;
		this.password = password;
	}

	@Override
	public Bitmap getBitmap(Context context) {
        if (webImageCache == null) {
        	webImageCache = new WebImageCache(context);
        }

		Bitmap bitmap = null;
		if (this.url != null) {
            bitmap = webImageCache.get(this.url);

            if (bitmap == null) {
            	// A failed download returns null and is not cached, so the next call tries the
            	// network again.
            	bitmap = getBitmapFromUrl(url);
            	if (bitmap != null) {
            		webImageCache.put(this.url, bitmap);
            	}
            }
		}
        return bitmap;
	}

	private Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = null;
		try {
			URLConnection conn = new URL(Api.toServer(url)).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// The username and password go out as request headers on every fetch.
			conn.setRequestProperty("X-FIVETALK-USERNAME", username);
			conn.setRequestProperty("X-FIVETALK-PASSWORD", password);
			InputStream is = (InputStream) conn.getContent();
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				// Closing in finally releases the stream even when decoding throws.
				is.close();
			}

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			// FileNotFoundException is caught above without logging, so only other I/O errors are
			// printed; in both cases the method returns null.
			e.printStackTrace();
		}
		return bitmap;
	}
}
