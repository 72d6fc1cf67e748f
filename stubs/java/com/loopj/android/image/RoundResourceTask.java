// Stand-in for a class of loopj's android-smart-image-view, outside code that no registry serves: written from
// this app's calls, with the members they use.
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;

/**
 * Decodes a drawable resource off the main thread and cuts it to a circle; the caller receives
 * the result in onPostExecute, or null when the resource is not a bitmap.
 */
public class RoundResourceTask extends AsyncTask<Void, Void, Bitmap> {
    private final Context context;
    private final Integer resourceId;

    public RoundResourceTask(Context context, Integer resourceId) {
        this.context = context.getApplicationContext();
        this.resourceId = resourceId;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap src = (resourceId != null) ? BitmapFactory.decodeResource(context.getResources(), resourceId) : null;
        if (src == null) {
            return null;
        }
        int size = Math.min(src.getWidth(), src.getHeight());
        int left = (src.getWidth() - size) / 2;
        int top = (src.getHeight() - size) / 2;
        Bitmap dst = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return dst;
    }
}
