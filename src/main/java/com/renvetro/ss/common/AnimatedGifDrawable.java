package com.renvetro.ss.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * class for AnimateGifDrawable.
 */
public class AnimatedGifDrawable extends AnimationDrawable
{
    private int mCurrentIndex = 0;
    private AtomicBoolean mRecycled = new AtomicBoolean(false);
    /**
     * The drawables that share these frames, this one and its copies. The last one recycled frees
     * the bitmaps.
     */
    private AtomicInteger mFrameUsers = new AtomicInteger(1);
    /**
     * Frame delays in decode order. The copy constructor reads them by frame index, so this list
     * must match the frames one for one.
     */
    private List<Integer> mDelayList = new ArrayList<>();
    /**
     * Held weakly so the drawable doesn't keep the view alive. Once the view is cleared, nextFrame
     * recycles the drawable.
     */
    private WeakReference<View> mView;

    /**
     * Usual constructor.
     * @param res Resources
     * @param id R.raw.XXXX
     * @param view View
     */
    public AnimatedGifDrawable(Resources res, int id, View view)
    {
    	// Matched to normal resource size.(Image size does not have to change for textSize.) 
    	this(res, id, view, false);
    }

    /**
     * Constructor reading a file.
     * @param res Resources
     * @param file file to be read.
     * @param view View
     * @param density density
     */
	public AnimatedGifDrawable(Resources res, File file, View view, int density) {
		// A missing file only prints a stack trace, leaving a drawable with no frames.
		InputStream inputStream = null;
		try {
			try {
				inputStream = new FileInputStream(file);
				init(res, inputStream, view, density, false);
			} catch (FileNotFoundException e) {
				mView = new WeakReference<>(view);
				e.printStackTrace();
			}
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Copy constructor.
     * @param originalDrawable original drawable.
     * @param view View.
     */
    public AnimatedGifDrawable(AnimatedGifDrawable originalDrawable, View view) {
    	// Frames are shared with the original, not copied, so their bitmaps are recycled only once
    	// the original and every copy are.
    	mFrameUsers = originalDrawable.mFrameUsers;
    	mFrameUsers.incrementAndGet();
    	List<Integer> delayList = originalDrawable.getDelayList();
    	int numberOfFrames = originalDrawable.getNumberOfFrames();
    	for (int i = 0; i < numberOfFrames; ++i) {
        	Drawable frame = originalDrawable.getFrame(i);
        	addFrame(frame, delayList.get(i));
        	mDelayList.add(delayList.get(i));
        	if(i == 0) {
        		setBounds(0, 0, frame.getIntrinsicWidth(), frame.getIntrinsicHeight());
        	}
    	}
		mView = new WeakReference<View>(view);
	}

    /**
     * Usual constructor.
     * @param res Resources
     * @param id R.raw.XXXXX
     * @param view View
     * @param matchTextSize true = match size to textSize.
     */
	public AnimatedGifDrawable(Resources res, int id, View view, boolean matchTextSize) {
		// get density.
    	TypedValue value = new TypedValue();
    	InputStream inputStream = null;
		try {
			// Reads the resource's density so frames are scaled as if loaded from that density
			// bucket.
			res.getValue(id, value, true);
			inputStream = res.openRawResource(id);
			init(res, inputStream, view, value.density, matchTextSize);
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Initialize constructor.
     * @param res Resources
     * @param inputStream inputStream to read.
     * @param view View
     * @param density density
     * @param matchTextSize match size to textSize.
     */
	private void init(Resources res, InputStream inputStream, View view, int density, boolean matchTextSize) {
		mView = new WeakReference<>(view);
		GifDecoder gifDecoder = new GifDecoder();
		gifDecoder.read(inputStream);
		for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
			Bitmap bitmap = gifDecoder.getFrame(i);
			// When matching text size, each frame is forced to a square one line high, whatever
			// the GIF's own size.
			if(matchTextSize && view instanceof TextView) {
				BitmapDrawable frame = new BitmapDrawable(res, bitmap);
				int width = ((TextView)view).getLineHeight();
				int height = ((TextView)view).getLineHeight();
				frame.setBounds(0, 0, width, height);
				addFrame(frame, gifDecoder.getDelay(i));
				mDelayList.add(gifDecoder.getDelay(i));
				if (i == 0) {
					setBounds(0, 0, width, height);
				}
			} else {
				// Tagging the bitmap with its source density lets getScaled* convert to the
				// display density. For example, 100 px at 160 dpi on a 320 dpi screen becomes 200
				// px.
				bitmap.setDensity(density);
				DisplayMetrics dm = res.getDisplayMetrics();
				int width = bitmap.getScaledWidth(dm);
		    	int height = bitmap.getScaledHeight(dm);
				// Setting frames, and their durations
				BitmapDrawable frame = new BitmapDrawable(res, bitmap);
				frame.setBounds(0, 0, width, height);
				addFrame(frame, gifDecoder.getDelay(i));
				mDelayList.add(gifDecoder.getDelay(i));
				if (i == 0) {
					setBounds(0, 0, width, height);
				}
			}
		}
	}

    /**
     * Go to next frame.
     */
    public void nextFrame() {
    	// A cleared view means nothing shows the animation any more. The bitmaps are freed and the
    	// span's frame loop stops.
    	final View view = mView.get();
    	if(view == null) {
			Logger.dbg("AGD", "view is null.");
			recycle();
    		return;
    	}
        // Wraps back to 0 after the last frame. For example, index 4 of 5 frames goes to 0.
        if(getNumberOfFrames() > 0) {
            mCurrentIndex = (mCurrentIndex + 1) % getNumberOfFrames();
        }
        if(view != null && !mRecycled.get()) {
            view.postInvalidate();
        }
    }

    /**
     * Get frame duration.
     * @return frame duration
     */
    public int getFrameDuration() {
        return getDuration(mCurrentIndex);
    }

    /**
     * Get drawable.
     * @return get drawable.
     */
    public Drawable getDrawable() {
    	if(mRecycled.get()) {
    		return null;
    	}
        return getFrame(mCurrentIndex);
    }

    /**
     * Is this recycle processing done?
     * @return is drawable not needed?
     */
    public boolean isRecycled() {
    	return mRecycled.get();
    }

    /**
     * Let's recycle!!
     */
	public void recycle() {
		// getAndSet makes the release run once, even if it is called twice or from two threads.
		if(mRecycled.getAndSet(true)) {
			return;
		}
		mView.clear();
		if(isRunning()) {
			stop();
		}
		setCallback(null);
		if(mFrameUsers.decrementAndGet() > 0) {
			return;
		}
		for(int i = 0; i < getNumberOfFrames(); i++) {
			Drawable frame = getFrame(i);
			if(frame instanceof BitmapDrawable) {
				((BitmapDrawable)frame).getBitmap().recycle();
			}
		}
	}

	/**
	 * get frame delay list.
	 * @return frame delay list.
	 */
	public List<Integer> getDelayList() {
		return mDelayList;
	}
}
