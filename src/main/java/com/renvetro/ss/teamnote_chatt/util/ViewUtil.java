package com.renvetro.ss.teamnote_chatt.util;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.ss.common.AnimatedImageSpan;

/**
 * View helpers: typed lookup, and release of the drawables and spans that views and texts hold.
 */
public class ViewUtil {
    private ViewUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getViewById(View view, int id) {
        return (T) view.findViewById(id);
    }

    /**
     * Removes the styling spans (emoji and stamp images, colours) from the text, detaches the
     * image spans' drawables, and recycles the animated emoji spans, whose frame loops run until
     * then.
     */
    public static void cleanupText(Spannable text) {
        if (text == null) {
            return;
        }
        for (CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
            if (span instanceof ImageSpan) {
                Drawable d = ((ImageSpan) span).getDrawable();
                if (d != null) {
                    d.setCallback(null);
                }
            } else if (span instanceof AnimatedImageSpan) {
                ((AnimatedImageSpan) span).recycle();
            }
            text.removeSpan(span);
        }
    }

    /**
     * Releases what the view and its descendants hold: the spans of a text view's text and the
     * drawable of an image view.
     */
    public static void cleanupView(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text instanceof Spannable) {
                cleanupText((Spannable) text);
            }
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable d = imageView.getDrawable();
            if (d != null) {
                d.setCallback(null);
            }
            imageView.setImageDrawable(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cleanupView(group.getChildAt(i));
            }
        }
    }
}
