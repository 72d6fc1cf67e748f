package com.renvetro.ss.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.style.DynamicDrawableSpan;

/**
 * Span that animates an {@link AnimatedGifDrawable}.
 */
public class AnimatedImageSpan extends DynamicDrawableSpan {
    private AnimatedGifDrawable mDrawable;
    /**
     * Bound to the main looper so frame ticks run on the UI thread, whichever thread builds the
     * span.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Execute interval of Handler.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends for good once the drawable is recycled, since nothing reposts it.
            if (null != mDrawable && !mDrawable.isRecycled()) {
                mDrawable.nextFrame();

                // Schedule the next frame after the current frame's duration.
                mHandler.postDelayed(mRunnable, mDrawable.getFrameDuration());
            }
        }
    };

    /**
     * Usual constructor.
     * @param d gif drawable.
     */
    public AnimatedImageSpan(AnimatedGifDrawable d) {
        mDrawable = d;
        // Starts the frame loop at construction. It runs until recycle is called or the view is
        // gone.
        mHandler.post(mRunnable);
    }

    /**
     * Get drawable.
     * @return drawable.
     */
    @Override
    public Drawable getDrawable() {
        if (null != mDrawable) {
            return mDrawable.getDrawable();
        }
        return null;
    }

    /**
     * Get span size.
     * @param paint Paint
     * @param text charSequence
     * @param start start index.
     * @param end end index.
     * @param fm if not null -> font metrics int.
     * @return span size.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        if(drawable != null) {
			Rect rect = drawable.getBounds();
			if (fm != null) {
				// The span sits wholly above the baseline, as tall as the drawable's bottom. For
				// example, bounds of 48 px give ascent and top of -48 and descent 0.
				fm.ascent = -rect.bottom;
				fm.descent = 0;

				fm.top = fm.ascent;
				fm.bottom = 0;
			}

			return rect.right;
        }
        return 0;
    }

    /**
     * Actually draw.
     * @param canvas Canvas
     * @param text CharSequence
     * @param start start index.
     * @param end end index.
     * @param x widht location.
     * @param top top location.
     * @param y height location.
     * @param bottom bottom location.
     * @param paint Paint
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
		if(drawable != null) {
            canvas.save();
			// Puts the drawable's bottom on the line bottom, raised by the font descent for
			// baseline alignment.
			int transY = bottom - drawable.getBounds().bottom;
			if (mVerticalAlignment == ALIGN_BASELINE) {
				transY -= paint.getFontMetricsInt().descent;
			}

			canvas.translate(x, transY);
			drawable.draw(canvas);
			canvas.restore();
        }
    }

    /**
     * Let's recycle!!!
     */
	public void recycle() {
		if(mDrawable != null) {
			mDrawable.recycle();
		}
	}
}
