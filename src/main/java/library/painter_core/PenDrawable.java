/*
 * Builds a two-layer swatch: a ground shape tinted with the pen color under an overlay shape, both
 * set to the same square size. The three-argument factory keeps the strokes defined in the
 * resources; the four-argument one can remove them.
 */
package library.painter_core;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

/**
 * @see GradientDrawable
 */
public class PenDrawable extends LayerDrawable {

    /**
     * Private so instances only come from newInstance.
     */
    private PenDrawable(Drawable[] layers) {
        super(layers);
    }

    /**
     * Both resources must be shape drawables, since the casts to GradientDrawable below would
     * otherwise throw.
     */
    public static PenDrawable newInstance(Resources resources, int color, int size, boolean isStroke) {
        Drawable[] layers = new Drawable[2];
        GradientDrawable groundGradientDrawable = null;
        {
            Drawable drawable = resources.getDrawable(R.drawable.painter_pen_ground);
            // mutate() gives this instance its own state, so setColor and setSize do not change
            // other drawables loaded from the same resource.
            groundGradientDrawable = (GradientDrawable) drawable.mutate();
        }
        GradientDrawable navigationGradientDrawable = null;
        {
            Drawable drawable = resources.getDrawable(R.drawable.painter_pen_overlay);
            navigationGradientDrawable = (GradientDrawable) drawable.mutate();
        }

        {
            GradientDrawable gradientDrawable = groundGradientDrawable;
            gradientDrawable.setColor(color);
            gradientDrawable.setSize(size, size);
            if (!isStroke) {
                // A zero stroke width removes the outline; the four-argument pen width buttons use
                // this.
                gradientDrawable.setStroke(0, 0);
            }
            layers[0] = gradientDrawable;
        }
        {
            GradientDrawable gradientDrawable = navigationGradientDrawable;
            // The overlay keeps the color from its resource and only gets resized.
            gradientDrawable.setSize(size, size);
            if (!isStroke) {
                gradientDrawable.setStroke(0, 0);
            }
            layers[1] = gradientDrawable;
        }

        return new PenDrawable(layers);
    }

    /**
     * Keeps the resource strokes, as used for the color swatches.
     */
    public static PenDrawable newInstance(Resources resources, int color, int size) {
        return newInstance(resources, color, size, true);
    }
}
