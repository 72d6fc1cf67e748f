/*
 * Shows a picture in an ImageView that is driven only by mMatrix. fit() scales the picture to fit
 * the view and centres it, and that fitted scale becomes the lower bound for zooming. Touch events
 * go to the ScaleGestureDetector for pinch zoom, and a one-finger move pans the picture. After
 * each change, keepInside() corrects the translation and pushes the matrix to the view.
 */
package library.multiselector.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView for previews: the picture is fitted in the middle, then pinched to zoom (up to four
 * times) and dragged while zoomed; it never shrinks below the fitted size.
 */
public class ZoomableImageView extends ImageView {

    /**
     * The upper zoom limit, as a multiple of mFitScale rather than of the picture's own size.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * The matrix scale after the last fit(), which is the smallest scale a pinch may reach.
     */
    private float mFitScale = 1f;
    /**
     * The previous touch position, used to turn each ACTION_MOVE into a pan delta.
     */
    private float mLastX;
    private float mLastY;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type makes the view draw with the matrix given to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = currentScale();
                // Clamps the target scale to between mFitScale and four times mFitScale, then
                // divides by the current scale to get the step postScale needs. For example, with
                // a fit of 0.5, a current scale of 1.8 and a gesture factor of 1.25, the target
                // 2.25 is capped at 2.0, so the step is 2.0/1.8, about 1.11.
                float factor = Math.max(mFitScale, Math.min(current * detector.getScaleFactor(), mFitScale * MAX_ZOOM)) / current;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Scaling around the focus point can open a gap at an edge, so the translation is
                // corrected straight away.
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Fitting runs on both a new picture and a new size, because either one can arrive first.
        // setRectToRect replaces the whole matrix, so any zoom or pan is lost.
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        // the super constructor may set a picture before this view's fields are made
        if (mMatrix == null || d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0) {
            return;
        }
        mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mFitScale = currentScale();
        setImageMatrix(mMatrix);
    }

    /**
     * The matrix only ever gets uniform scales and translations here, so MSCALE_X alone is the
     * zoom.
     */
    private float currentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Centres the picture where it is smaller than the view, else keeps the view covered. */
    private void keepInside() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        // If the mapped picture is narrower than the view, it is centred. Otherwise the picture is
        // pulled back to cover the view. For example, with a view 1000 wide and a picture spanning
        // 200 to 1700, dx is -200, which aligns the left edge with 0.
        float dx = r.width() <= getWidth() ? getWidth() / 2f - r.centerX()
                : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
        float dy = r.height() <= getHeight() ? getHeight() / 2f - r.centerY()
                : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector must see every event, including downs and ups, to track the pinch.
        mScaleDetector.onTouchEvent(event);
        // Panning happens only with one pointer and no active scale, so a pinch does not also
        // drag.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()
                && event.getPointerCount() == 1) {
            mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            keepInside();
        }
        // When the first pointer lifts, the finger that stays down is still at index 1 in this
        // event. Taking its position avoids a jump on the next move.
        int index = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        mLastX = event.getX(index);
        mLastY = event.getY(index);
        // Returning true keeps the stream of events coming after ACTION_DOWN.
        return true;
    }
}
