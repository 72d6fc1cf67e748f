package library.draw_core;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Layout helpers for the drawing views.
 */
public class ViewUtils {

    /**
     * Told on each global layout of the target view; returning true ends the listening.
     */
    public interface OnGlobalLayoutListener {
        boolean onGlobalLayout(View target);
    }

    /**
     * Calls listener on every global layout of target until it returns true.
     */
    public static void addOnGlobalLayoutListener(final View target, final OnGlobalLayoutListener listener) {
        target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (listener.onGlobalLayout(target)) {
                    target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
    }
}
