// Stand-in for a class of loopj's android-smart-image-view, outside code that no registry serves: written from
// this app's calls, with the members they use.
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
