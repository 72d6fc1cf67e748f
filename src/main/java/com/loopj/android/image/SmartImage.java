package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * An image source that SmartImageView loads on a worker thread.
 */
public interface SmartImage {
    /** Called off the main thread; null when there is no image. */
    Bitmap getBitmap(Context context);
}
