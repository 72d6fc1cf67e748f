/*
 * An ImageView that keeps a state-dependent colour list and reapplies its matching colour as a
 * colour filter whenever the drawable state changes. The list comes either from the
 * TintableImageView styleable at inflation or from setColorFilter(ColorStateList). Both paths
 * store it in mTint, which the state-change hook then reads.
 */
package com.renvetro.ss.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.renvetro.ss.teamnote_chatt.R;

public class TintableImageView extends ImageView {
    /**
     * Stays null when no tint attribute is set or when the one-argument constructor is used, and
     * then no filter is applied.
     */
    private ColorStateList mTint;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
        // Index 0 is the first attribute of the styleable; it is null when the attribute is
        // absent.
        mTint = a.getColorStateList(0);
        a.recycle();
        updateTintColor();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Runs after the superclass updates the drawable state, so a pressed or selected state
        // picks its own colour.
        updateTintColor();
    }

    public void setColorFilter(ColorStateList tint) {
        mTint = tint;
        // The tint must not be null, since it is read directly. Colour 0, which is transparent, is
        // used when no state matches.
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }

    private void updateTintColor() {
        // Applies the tint's colour for the current state, whether or not the tint is stateful.
        if(mTint != null)
            setColorFilter(mTint.getColorForState(getDrawableState(), 0));
    }
}
