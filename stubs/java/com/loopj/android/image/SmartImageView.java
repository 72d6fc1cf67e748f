// Stand-in for a class of loopj's android-smart-image-view, outside code that no registry serves: written from
// this app's calls, with the members they use.
package com.loopj.android.image;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that loads its image from a URL, a contact's photo or any SmartImage on a shared pool
 * of worker threads, showing a fallback resource when nothing is loaded. A new request cancels the
 * view's previous one.
 */
public class SmartImageView extends ImageView {
    private static final int LOADING_THREADS = 4;
    private static ExecutorService threadPool = Executors.newFixedThreadPool(LOADING_THREADS);

    private SmartImageTask currentTask;

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        setImage(new WebImage(url), null, null);
    }

    public void setImageUrl(String url, Integer fallbackResource) {
        setImage(new WebImage(url), fallbackResource, null);
    }

    public void setImageUrl(String url, Integer fallbackResource, SmartImageTask.OnCompleteListener completeListener) {
        setImage(new WebImage(url), fallbackResource, completeListener);
    }

    /** Shows the photo of the contact with this id from the address book. */
    public void setImageContact(final long contactId, Integer fallbackResource) {
        setImage(new SmartImage() {
            @Override
            public Bitmap getBitmap(Context context) {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
                if (in == null) {
                    return null;
                }
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing left to do
                    }
                }
            }
        }, fallbackResource, null);
    }

    public void setImage(SmartImage image, Integer fallbackResource) {
        setImage(image, fallbackResource, null);
    }

    private void setImage(SmartImage image, final Integer fallbackResource, final SmartImageTask.OnCompleteListener completeListener) {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        // The fallback shows while loading, and stays when nothing is loaded.
        if (fallbackResource != null) {
            setImageResource(fallbackResource);
        }
        currentTask = new SmartImageTask(getContext(), image);
        currentTask.setOnCompleteHandler(new SmartImageTask.OnCompleteHandler() {
            @Override
            public void onComplete(Bitmap bitmap) {
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                }
                if (completeListener != null) {
                    completeListener.onComplete(bitmap != null);
                }
            }
        });
        threadPool.execute(currentTask);
    }

    /** Empties the web image cache. */
    public static void clearCache(Context context) {
        WebImage.getWebImageCache(context).clear();
    }
}
