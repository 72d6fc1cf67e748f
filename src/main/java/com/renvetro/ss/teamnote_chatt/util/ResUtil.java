/*
 * Converts density-independent sizes to pixels, wraps drawables as text spans and loads color
 * state lists from XML resources. Each static helper stands alone.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import com.renvetro.ss.common.AnimatedGifDrawable;
import com.renvetro.ss.common.AnimatedImageSpan;

public class ResUtil {

    // dip値をピクセルへ変換
    public static float getPxByDip(Resources res, float dipValue) {
        // Scales by the display density, so 16 dip on a screen of density 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                         dipValue,
                                         res.getDisplayMetrics());
    }

    /**
     * An animated GIF drawable gets an animated span and a bitmap drawable a plain image span of
     * its bitmap. Any other drawable shows one system icon and null shows another, so the result
     * is never null.
     */
    public static Object createSpan(Context ctx, Drawable d) {

        DynamicDrawableSpan span = null;
        if (d != null) {
            if (d instanceof AnimatedGifDrawable) {
                span = new AnimatedImageSpan((AnimatedGifDrawable)d);
            } else if (d instanceof BitmapDrawable) {
                Bitmap bm = ((BitmapDrawable)d).getBitmap();
                span = new ImageSpan(ctx, bm);
            } else {
                span = new ImageSpan(ctx, android.R.drawable.ic_secure);
            }
        } else {
            span = new ImageSpan(ctx, android.R.drawable.ic_delete);
        }

        return span;
    }


    /**
     * Returns null if reading or parsing the XML fails, because every exception is swallowed, so
     * callers must check the result.
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        ColorStateList list = null;
        try {
            XmlResourceParser parser = context.getResources().getXml(resId);
            list = ColorStateList.createFromXml(context.getResources(), parser);
        } catch (Exception e) {
        }
        return list;
    }

}
