package com.renvetro.ss.teamnote_chatt.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for profile pictures: every bitmap it shows is cut to a circle, and
 * getProfileBitmap gives that circular form for use elsewhere (markers, list icons).
 */
public class ProfileImageView extends ImageView {
    public ProfileImageView(Context context) {
        super(context);
    }

    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm != null ? getProfileBitmap(bm) : null);
    }

    @Override
    public void setImageResource(int resId) {
        // Resources that are not bitmaps (shapes, selectors) are shown as they are.
        Bitmap bm = (resId != 0) ? BitmapFactory.decodeResource(getResources(), resId) : null;
        if (bm != null) {
            setImageBitmap(bm);
        } else {
            super.setImageResource(resId);
        }
    }

    /**
     * The centred square of the source, masked with a circle; the source is not changed.
     */
    public Bitmap getProfileBitmap(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the source only where the circle was drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return result;
    }
}
