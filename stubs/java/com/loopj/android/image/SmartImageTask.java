// Stand-in for a class of loopj's android-smart-image-view, outside code that no registry serves: written from
// this app's calls, with the members they use.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Loads one SmartImage on a worker thread and hands the bitmap to the main thread's handler,
 * unless the task was cancelled meanwhile.
 */
public class SmartImageTask implements Runnable {
    private static final int BITMAP_READY = 0;

    private final Context context;
    private final SmartImage image;
    private OnCompleteHandler onCompleteHandler;
    private volatile boolean cancelled = false;

    public SmartImageTask(Context context, SmartImage image) {
        this.context = context;
        this.image = image;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        if (image != null) {
            bitmap = image.getBitmap(context);
        }
        if (onCompleteHandler != null && !cancelled) {
            onCompleteHandler.sendMessage(onCompleteHandler.obtainMessage(BITMAP_READY, bitmap));
        }
    }

    public void setOnCompleteHandler(OnCompleteHandler onCompleteHandler) {
        this.onCompleteHandler = onCompleteHandler;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Receives the loaded bitmap, or null, on the main thread. */
    public static class OnCompleteHandler extends Handler {
        public OnCompleteHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            onComplete((Bitmap) msg.obj);
        }

        public void onComplete(Bitmap bitmap) {
        }
    }

    /** Told whether an image was loaded. */
    public interface OnCompleteListener {
        void onComplete(boolean success);
    }
}
