package com.renvetro.ss.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class AdjustableSpeedViewPager extends ViewPager {
	/**
	 * Scrolling duration.
	 */
	private int mScrollDuration = 300;

	/**
	 * Usual Constructor.
	 * @param context Context
	 */
	public AdjustableSpeedViewPager(Context context) {
		super(context);
		init();
	}

	/**
	 * Usual Constructor. AttributeSet is available.
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public AdjustableSpeedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Initialize.
	 */
	private void init() {
		//change scroller.
		try {
			// Swaps the pager's private scroller by reflection. If the field is missing or can't
			// be set, the pager keeps its default scroller and no error is raised.
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Interpolator interpolator = new AccelerateInterpolator();
			// The accelerating interpolator makes page changes start slow and speed up.
			Scroller fixedSpeedScroller = new FixedSpeedScroller(getContext(), interpolator);
			scroller.set(this, fixedSpeedScroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
	}

	/**
	 * Set scroll duration.
	 * @param duration duration
	 */
	public void setScrollDuration(int duration) {
		mScrollDuration = duration;
	}

    /**
     * <p>A class to change scrolling duration.</p>
     */
    private class FixedSpeedScroller extends Scroller {
        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The requested duration is replaced, so every page scroll lasts the configured scroll duration.
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // The overload without a duration also uses the configured scroll duration.
            super.startScroll(startX, startY, dx, dy, mScrollDuration);
        }
    }
}
