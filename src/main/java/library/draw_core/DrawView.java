/*
 * Provides a freehand drawing surface that composites three offscreen ARGB bitmaps: a stage bitmap
 * holding images placed with drawImage, a screen bitmap holding finished strokes, and a synthe
 * bitmap rebuilt for each frame. Local touches and remote calls (identified by an agent string)
 * are routed by a StrokeKey to a StrokeInfo in a concurrent map, and each pointer builds a
 * smoothed path there. When the pen lifts, the path is drawn into the screen bitmap and reset.
 * Every change increments a counter, and a render thread started by onResume and stopped by
 * onPause repaints the surface whenever that counter moves. The bitmaps are allocated by
 * sizeChanged and recycled on detach, so drawing calls need a laid-out view.
 */
package library.draw_core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import library.painter_core.StampHelper;

/**
 * フリーハンドのお絵描きをするViewです。
 * 線はエージェントとポインタIDの組で識別し、ペンを上げた時点で確定してカンバスに描き込みます。
 */
public class DrawView extends SurfaceView {
	/**
	 * ログ
	 */
	private static final String TAG = DrawView.class.getSimpleName();

    /**
     * ログ出力
     */
    private static final boolean LC = false;
	private static final boolean LOG_DRAW = false;

	private static final int DEFAULT_PAINT_LINE_COLOR = 0xff000000; // 線色

	private static final float DEFAULT_PAINT_STROKE_WIDTH = 1.0f; // 線幅

	/**
	 * Minimum movement in pixels, on either axis, before a move adds a segment to an existing
	 * path.
	 */
	private static final float TOUCH_TOLERANCE = 4f;

    private final SurfaceCallback mSurfaceCallback = new SurfaceCallback();

	/**
	 * Guards mScreenBitmap and mScreenCanvas. When both are needed, lock order is synthe, then
	 * screen, then the individual StrokeInfo. touchEnded and drawCanvas both follow that order.
	 */
	private final Object mScreenLock = new Object();

	private Paint mPaintScreen;
	private Bitmap mScreenBitmap;
	private Canvas mScreenCanvas;

	private final Object mSyntheLock = new Object();
	private Bitmap mSyntheBitmap;
	private Canvas mSyntheCanvas;
	/**
	 * Scratch list, reused on every frame and only touched under mSyntheLock, used to sort the
	 * live strokes by start time.
	 */
	private final ArrayList<StrokeInfo> mSyntheStrokeList = new ArrayList<StrokeInfo>();

	private final Object mStageLock = new Object();
	private Bitmap mStageBitmap;
	private Canvas mStageCanvas;

	/**
	 * Live strokes keyed by agent and pointer id. Entries are kept after pen-up, with an empty
	 * path, and reused on the next down for the same key. Only clear() removes them.
	 */
	private final ConcurrentHashMap<StrokeKey, StrokeInfo> mStrokeMap = new ConcurrentHashMap<StrokeKey, StrokeInfo>();
	private CanvasPaint mPaintLine;
	private CanvasPaint mPaintEraser;

	public static final int DRAWING_MODE_SOLID = 0;
	public static final int DRAWING_MODE_ERASER = 1;
	public static final int DRAWING_MODE_STAMP = 2;

	/**
	 * Any value other than STAMP is treated as freehand. Values other than ERASER draw with the
	 * line paint.
	 */
	private int mDrawingMode = DRAWING_MODE_SOLID;

	private int mLastWidth;
	/**
	 * Last size handled by sizeChanged, used to skip reallocation when the size repeats. Zeroed on
	 * detach.
	 */
	private int mLastHeihgt;

	/**
	 * Bumped on every visible change. The render thread repaints only when this differs from the
	 * value it last drew successfully.
	 */
	private final AtomicLong mModifiedCounter = new AtomicLong(0);

	/**
	 * Reference to the last bitmap passed to drawImage. It is not used when compositing, which
	 * reads mStageBitmap.
	 */
	private Bitmap mCanvasBackground; // 背景

	private StampHelper stampHelper;
	private Drawable stampDrawable;
	private ArrayList<String> receiveStampList;

	public DrawView(final Context context) {
		super(context);
        init();
	}

	public DrawView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
        init();
	}

	public DrawView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
        init();
	}

	private void init() {
        // The layout editor preview gets no paints, holder callback or stamp helper, so other
        // methods must not be exercised there.
        if (isInEditMode()) {
            return;
        }

		this.stampHelper = new StampHelper(getContext());

        mPaintScreen = new Paint();

		mPaintLine = createPaintAsLine(); //ブラシux
		mPaintEraser = createPaintAsEraser(); //消しゴムux

		receiveStampList = new ArrayList<String>();

		final SurfaceHolder holder = getHolder();
		// RGBA_8888 surface format, matching the ARGB_8888 offscreen bitmaps that are blitted onto
		// it.
		holder.setFormat(PixelFormat.RGBA_8888);
		holder.addCallback(mSurfaceCallback);
		setFocusable(true);
	}

	// ---
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The view may already be sized when it is reattached. mLastWidth was zeroed on detach, so
		// bitmaps are recreated here even though onSizeChanged may not fire again.
		if ((getWidth() > 0) && (getHeight() > 0)) {
			sizeChanged(getWidth(), getHeight());
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		sizeChanged(w, h);
	}

    @Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

        // Forces the next sizeChanged to reallocate, since the bitmaps below are recycled and
        // nulled.
        mLastWidth = 0;
        mLastHeihgt = 0;

		synchronized (mScreenLock) {
			if (mScreenBitmap != null) {
				if (!mScreenBitmap.isRecycled()) {
					mScreenBitmap.recycle();
				}
				mScreenBitmap = null;
			}
			mScreenCanvas = null;
		}

		synchronized (mSyntheLock) {
			if (mSyntheBitmap != null) {
				if (!mSyntheBitmap.isRecycled()) {
					mSyntheBitmap.recycle();
				}
				mSyntheBitmap = null;
			}
			mSyntheCanvas = null;
		}

		synchronized (mStageLock) {
			if (mStageBitmap != null) {
				if (!mStageBitmap.isRecycled()) {
					mStageBitmap.recycle();
				}
				mStageBitmap = null;
			}
			mStageCanvas = null;
		}
	}

	// ---
	public void onResume() {
        mSurfaceCallback.resumeThread();
	}

	public void onPause() {
        mSurfaceCallback.pauseThread();
	}

	//ブラシの機能
	private static CanvasPaint createPaintAsLine() {
		final CanvasPaint p = new CanvasPaint();
		p.setAntiAlias(true);
		p.setDither(true);
		p.setColor(DEFAULT_PAINT_LINE_COLOR);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(DEFAULT_PAINT_STROKE_WIDTH);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);
		return p;
	}

	//消しゴムの機能
	private static CanvasPaint createPaintAsEraser() {
		final CanvasPaint p = new CanvasPaint();
		p.setAntiAlias(true);
		p.setDither(true);
		// Opaque colour is needed with DST_OUT: source alpha 255 removes destination pixels fully,
		// leaving transparency in the stroke layer so the stage shows through.
		p.setColor(Color.argb(0xff, 0, 0, 0));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(DEFAULT_PAINT_STROKE_WIDTH);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setPorterDuffXfermode(PorterDuff.Mode.DST_OUT);
		return p;
	}

	/**
	 * 線を全て消す
	 */
	public void clear() {
		clearInternal();
		modified();
	}

	private void clearInternal() {
		mStrokeMap.clear();
		synchronized (mScreenLock) {
			clearCanvas(mScreenCanvas);
		}
	}

	private void modified() {
		mModifiedCounter.incrementAndGet();
	}

	/**
	 * 描画モードの変更
	 *
	 * @param mode
	 */
	public void setDrawingMode(final int mode) {
		mDrawingMode = mode;
	}

	/**
	 * 描画モードの取得
	 *
	 * @return
	 */
	public int getDrawingMode() {
		return mDrawingMode;
	}

	/**
	 * スタンプ管理の取得
	 **/
	public StampHelper getStampHelper() {
		return this.stampHelper;
	}

	/**
	 * 描画色の変更
	 *
	 * @param color
	 */
	public void setDrawingColor(final int color) {
		mPaintLine.setColor(color);
	}

	/**
	 * 描画色の取得
	 *
	 * @return
	 */
	public int getDrawingColor() {
		return mPaintLine.getColor();
	}

	/**
	 * 線の太さの変更
	 *
	 * @param width
	 */
	public void setLineWidth(final float width) {
		// Eraser and brush share one width. Only new strokes pick it up, because touchStarted
		// copies the paint.
		mPaintLine.setStrokeWidth(width);
		mPaintEraser.setStrokeWidth(width);
	}


	/**
	 * スタンプ画像の設定
	 *
	 * @param drawable
	 */
	public synchronized void setStampDrawable(final Drawable drawable) {
		stampDrawable = drawable;
	}

	/**
	 * スタンプ画像の取得
	 **/
	public synchronized Drawable getStampDrawable() {
		return this.stampDrawable;
	}


	/**
	 * 線の太さの取得
	 *
	 * @return
	 */
	public float getLineWidth() {
		return mPaintLine.getStrokeWidth();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final int action = event.getActionMasked();

		switch (mDrawingMode) {
			case DRAWING_MODE_STAMP:
				// Uses getAction rather than the masked action, so only the first finger's down
				// places a stamp. Secondary pointer downs are ignored.
				if (event.getAction() == MotionEvent.ACTION_DOWN && getStampDrawable() != null) {
					stampHelper.add((ViewGroup) getParent(), event, stampDrawable);
					Log.d("onTouch", "ViewParent" + (ViewGroup) getParent());
					Log.d("onTouch", "touchPoint" + event.getX() + "/" + event.getY());
				}
				break;
			case DRAWING_MODE_SOLID:
			case DRAWING_MODE_ERASER:
			default:
				if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN)) {
					touchStarted(event);
				} else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP)) {
					touchEnded(event);
				} else if (action == MotionEvent.ACTION_CANCEL) {
					// A cancel ends every pointer in the event. Local strokes are keyed with a
					// null agent, so the remote overload with a null agent finds them, and the
					// partial path is committed rather than discarded.
					for (int i = 0; i < event.getPointerCount(); i++) {
						touchEnded(null, event.getPointerId(i));
					}
				} else {
					touchMoved(event);
				}
				break;
		}

		// Always consumes the event so the view keeps receiving the rest of the gesture, in every
		// mode.
		return true;
	}

	private void touchStarted(final MotionEvent event) {
		final long now = System.currentTimeMillis();

		final int idx = event.getActionIndex();
		final float x = event.getX(idx);
		final float y = event.getY(idx);

		final StrokeKey key = StrokeKey.getInstance(event.getPointerId(idx));
		// Get followed by putIfAbsent reuses the pointer's StrokeInfo and handles a concurrent
		// insert: if another thread won the race, its instance is used.
		StrokeInfo info = mStrokeMap.get(key);
		if (info == null) {
			info = new StrokeInfo();
			final StrokeInfo oldInfo = mStrokeMap.putIfAbsent(key, info);
			if (oldInfo != null) {
				info = oldInfo;
			}
		}
		if (info != null) {
			synchronized (info) {
				// Copies the current tool paint, so later colour or width changes do not alter
				// this stroke. The start time set here orders it when live strokes are composited.
				info.set(new CanvasPaint(mDrawingMode == DRAWING_MODE_ERASER ? mPaintEraser : mPaintLine), now);
				info.getPath().reset();
				info.getPoint().set(x, y);

				// Passes the whole event, so every pointer is processed. Only the new pointer has
				// an empty path and gets its initial segment. The others only go through the
				// tolerance check.
				touchMoved(event);
			}
		}
	}

	private void touchMoved(final MotionEvent event) {
		// Move events batch all active pointers, so each one is looked up by id. Pointers without
		// an entry, for example after clear(), are skipped.
		for (int i = 0; i < event.getPointerCount(); i++) {
			final int pointerId = event.getPointerId(i);
			final int idx = event.findPointerIndex(pointerId);

			final StrokeKey key = StrokeKey.getInstance(pointerId);
			final StrokeInfo info = mStrokeMap.get(key);
			if (info != null) {
				synchronized (info) {
					final float x = event.getX(idx);
					final float y = event.getY(idx);

					final CanvasPath path = info.getPath();
					final CanvasPoint point = info.getPoint();

					boolean write = false;
					final boolean isFirstMove = path.isEmpty();
					if (isFirstMove) {
						// The first point starts one pixel down-right and lines back to the touch
						// point. A tap without movement therefore still leaves a short visible
						// segment with round caps.
						path.moveTo(x + 1f, y + 1f);
						write = true;
					} else {
						final float dx = Math.abs(x - point.x);
						final float dy = Math.abs(y - point.y);
						if ((dx >= TOUCH_TOLERANCE) || (dy >= TOUCH_TOLERANCE)) {
							write = true;
						}
					}

					if (write) {
						if (isFirstMove) {
							path.lineTo(x, y);
						} else {
							// Smooths through midpoints, with the previous point as control.
							// Example: previous point (10,10) and touch at (14,11) gives dx 4 ≥ 4,
							// so quadTo(10,10, 12,10.5). A touch at (12,13) gives dx 2 and dy 3,
							// so nothing is written and the point does not move.
							path.quadTo(point.x, point.y, (x + point.x) / 2, (y + point.y) / 2);
						}

						point.set(x, y);

						//canvas描画する
						modified();
					}
				}
			}
		}
	}

	private void touchEnded(final MotionEvent event) {
		// Uses the lifted pointer's index, so with ACTION_POINTER_UP only that finger's stroke is
		// committed.
		final StrokeKey key = StrokeKey.getInstance(event.getPointerId(event.getActionIndex()));
		final StrokeInfo info = mStrokeMap.get(key);
		synchronized (mScreenLock) {
			if (info != null) {
				synchronized (info) {
					final CanvasPaint p = info.getPaint();
					final CanvasPath path = info.getPath();

					// Bakes the path into the screen bitmap, which exists only after sizeChanged
					// has run. Resetting the path afterwards stops drawCanvas from drawing it a
					// second time on top.
					mScreenCanvas.drawPath(path.get(), p.get());

					path.reset();
					modified();
				}
			}
		}
	}

	/**
	 * 通信 スタート
	 *
	 * @param agent
	 * @param pointerId
	 * @param x
	 * @param y
	 * @param color
	 * @param strokeWidth
	 * @param porterDuff
	 */
	public void touchStarted(final String agent, final int pointerId, final float x, final float y, final int color, final float strokeWidth, final PorterDuff.Mode porterDuff) {
		// Remote equivalent of the touch handlers. Strokes are keyed by agent plus pointer id, so
		// several senders using the same pointer ids keep separate paths.
		final long now = System.currentTimeMillis();

		final StrokeKey key = StrokeKey.getInstance(agent, pointerId);
		StrokeInfo info = mStrokeMap.get(key);
		if (info == null) {
			info = new StrokeInfo();
			final StrokeInfo oldInfo = mStrokeMap.putIfAbsent(key, info);
			if (oldInfo != null) {
				info = oldInfo;
			}
		}
		if (info != null) {
			synchronized (info) {
				final CanvasPaint p = createPaintAsLine();
				p.setColor(color);
				p.setStrokeWidth(strokeWidth);
				// The caller's blend mode replaces the default, so a remote eraser stroke is sent
				// as DST_OUT here.
				p.setPorterDuffXfermode(porterDuff);

				info.set(p, now);
				info.getPath().reset();
				info.getPoint().set(x, y);

				// Runs the same first-move logic as local input, giving the path its initial
				// one-pixel segment at (x, y).
				touchMoved(agent, pointerId, x, y);
			}
		}
	}

	/**
	 * 通信 移動
	 *
	 * @param agent
	 * @param pointerId
	 * @param x
	 * @param y
	 */
	public void touchMoved(final String agent, final int pointerId, final float x, final float y) {
		final StrokeKey key = StrokeKey.getInstance(agent, pointerId);
		final StrokeInfo info = mStrokeMap.get(key);
		if (info != null) {
			synchronized (info) {
				final CanvasPath path = info.getPath();
				final CanvasPoint point = info.getPoint();

				boolean write = false;
				final boolean isFirstMove = path.isEmpty();
				if (isFirstMove) {
					path.moveTo(x + 1f, y + 1f);
					write = true;
				} else {
					final float dx = Math.abs(x - point.x);
					final float dy = Math.abs(y - point.y);
					if ((dx >= TOUCH_TOLERANCE) || (dy >= TOUCH_TOLERANCE)) {
						write = true;
					}
				}

				if (write) {
					if (isFirstMove) {
						path.lineTo(x, y);
					} else {
						path.quadTo(point.x, point.y, (x + point.x) / 2, (y + point.y) / 2);
					}

					point.set(x, y);

					modified();
				}
			}
		}
	}

	/**
	 * Commits and resets the path for the key. An unknown key only takes the screen lock and
	 * returns. A null agent addresses local pointers.
	 */
	public void touchEnded(final String agent, final int pointerId) {
		final StrokeKey key = StrokeKey.getInstance(agent, pointerId);
		final StrokeInfo info = mStrokeMap.get(key);
		synchronized (mScreenLock) {
			if (info != null) {
				synchronized (info) {
					final CanvasPaint p = info.getPaint();
					final CanvasPath path = info.getPath();

					mScreenCanvas.drawPath(path.get(), p.get());

					path.reset();
					modified();
				}
			}
		}
	}


	/**
	 * 画像を描写します
	 *
	 * @param bitmap
	 * @param destRectF bitmapを描写する四角形寸法
	 */
	public void drawImage(final Bitmap bitmap, final RectF destRectF) {
		// Scales the whole source bitmap into destRectF on top of whatever is already on the
		// stage. Earlier images are not erased.
		final Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); //ソース全体

		//bitmapを描写する。
		synchronized (mStageLock) {
			mStageCanvas.drawBitmap(bitmap, sourceRect, destRectF, mPaintScreen);
			setCanvasBitmap(bitmap);
		}

		modified();
	}

	public void addStamp(final Bitmap stampBitmap, final int posX, final int posY, final String bitmapId) {
		final BitmapDrawable d = new BitmapDrawable(getResources(), stampBitmap);
		// Unlike stamp mode in onTouchEvent, the position comes from the caller and the bitmap is
		// wrapped in a new drawable on each call.
		stampHelper.add((ViewGroup) this.getParent(), posX, posY, d, bitmapId);
	}

	public ArrayList<String> getReceiveStampList() {
		return receiveStampList;
	}

	private void setCanvasBitmap(final Bitmap bitmap) {
		mCanvasBackground = bitmap;
	}

	/**
	 * 外部から現在描かれているBitmapを取得
	 *
	 * @return
	 */
	public Bitmap getCanvasBackground() {
		return mCanvasBackground;
	}

	/**
	 * drawImageで描写した画像を消します。
	 */
	public void clearImage() {
		synchronized (mStageLock) {
			clearCanvas(mStageCanvas);
			mCanvasBackground = null;
		}
		modified();
	}

	/**
	 * フリーハンドのストロークのみを消します。
	 */
	public void clearStroke() {
		// Keeps map entries and their paints. A finger still down continues with a fresh first
		// segment on its next move, because its path is now empty.
		for (final StrokeInfo info : mStrokeMap.values()) {
			synchronized (info) {
				info.getPath().reset();
			}
		}
		synchronized (mScreenLock) {
			clearCanvas(mScreenCanvas);
		}
		modified();
	}

	private void sizeChanged(final int w, final int h) {
		// Repeated layout passes at the same size are ignored, which keeps existing bitmaps and
		// their content.
		if ((mLastWidth == w) && (mLastHeihgt == h)) {
			return;
		}

		mLastWidth = w;
		mLastHeihgt = h;

		synchronized (mScreenLock) {
			final Bitmap oldBitmap = mScreenBitmap;
			final Bitmap newBitmap = createBitmap(w, h);
			final Canvas newCanvas = new Canvas(newBitmap);

			// New bitmaps start transparent. The old content is copied at the origin, so shrinking
			// crops the right and bottom edges, and growing leaves the new area transparent.
			clearCanvas(newCanvas);

			if ((oldBitmap != null) && (!oldBitmap.isRecycled())) {
				newCanvas.drawBitmap(oldBitmap, 0, 0, mPaintScreen);
				// Recycled under the same lock, so no other thread still holds this bitmap through
				// the field.
				oldBitmap.recycle();
			}

			mScreenBitmap = newBitmap;
			mScreenCanvas = newCanvas;
		}

		synchronized (mSyntheLock) {
			final Bitmap oldBitmap = mSyntheBitmap;
			final Bitmap newBitmap = createBitmap(w, h);
			final Canvas newCanvas = new Canvas(newBitmap);

			clearCanvas(newCanvas);

			if ((oldBitmap != null) && (!oldBitmap.isRecycled())) {
				newCanvas.drawBitmap(oldBitmap, 0, 0, mPaintScreen);
				oldBitmap.recycle();
			}

			mSyntheBitmap = newBitmap;
			mSyntheCanvas = newCanvas;
		}

		synchronized (mStageLock) {
			final Bitmap oldBitmap = mStageBitmap;
			final Bitmap newBitmap = createBitmap(w, h);
			final Canvas newCanvas = new Canvas(newBitmap);

			clearCanvas(newCanvas);

			if ((oldBitmap != null) && (!oldBitmap.isRecycled())) {
				newCanvas.drawBitmap(oldBitmap, 0, 0, mPaintScreen);
				oldBitmap.recycle();
			}

			mStageBitmap = newBitmap;
			mStageCanvas = newCanvas;
		}

		modified();
	}

	// ---
	private void drawCanvas(final Canvas canvas) {
		// Called by the render thread for each frame: white base, then stage, then strokes. A
		// transparent stroke layer and erased areas show the stage or white.
		fillCanvas(canvas, Color.WHITE);
		synchronized (mStageLock) {
			canvas.drawBitmap(mStageBitmap, 0, 0, mPaintScreen);
		}
		synchronized (mSyntheLock) {
			// The synthe layer is rebuilt from scratch each frame, so live paths drawn on it never
			// accumulate into the committed screen bitmap.
			clearCanvas(mSyntheCanvas);

			synchronized (mScreenLock) {
				mSyntheCanvas.drawBitmap(mScreenBitmap, 0, 0, mPaintScreen);

				final Collection<StrokeInfo> values = mStrokeMap.values();
				mSyntheStrokeList.clear();
				mSyntheStrokeList.addAll(values);
				// Sorted by start time ascending, so a stroke started at 1000 ms is drawn beneath
				// one started at 1200 ms.
				Collections.sort(mSyntheStrokeList);
				for (final StrokeInfo info : mSyntheStrokeList) {
					synchronized (info) {
						final CanvasPath path = info.getPath();
						final CanvasPaint p = info.getPaint();
						// Empty paths belong to strokes already committed or not yet started and
						// are skipped.
						if (!path.isEmpty()) {
							mSyntheCanvas.drawPath(path.get(), p.get());
						}
					}
				}
			}
			canvas.drawBitmap(mSyntheBitmap, 0, 0, mPaintScreen);
		}
	}

	private static Bitmap createBitmap(final int w, final int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	private static void clearCanvas(final Canvas canvas) {
		if (canvas == null) {
			return;
		}
		// CLEAR sets every pixel, including alpha, to zero. It does not blend over the existing
		// content.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}

	private static void fillCanvas(final Canvas canvas, final int color) {
		if (canvas == null) {
			return;
		}
		// SRC replaces pixels outright with the colour, ignoring what was there.
		canvas.drawColor(color, PorterDuff.Mode.SRC);
	}


	/**
	 * 背景画像と線を白地に合成した画像を取得
	 *
	 * @return
	 */
	public Bitmap getCapturedBitmap() {
		// Captures the background and committed strokes only. Paths still being drawn are not
		// included. The size is the stage bitmap's, which equals the view size after sizeChanged.
		final Bitmap bitmap = Bitmap.createBitmap(mStageBitmap.getWidth(), mStageBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC);

		final Paint p = new Paint();
		p.setFilterBitmap(true);

		canvas.drawBitmap(mStageBitmap, 0, 0, p);

		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		canvas.drawBitmap(mScreenBitmap, 0, 0, p);
		p.setXfermode(null);

		return bitmap;
	}

	// ---
	private class SurfaceCallback implements SurfaceHolder.Callback, Runnable {

        private static final boolean USE_BUFFER = false;

		private static final boolean DEBUG_PAINT = false;

        /**
         * Target frame interval in milliseconds used by run to pace its loop.
         */
        private static final long WAIT_LIMIT = 16;
		private SurfaceHolder mHolder;
        private Bitmap mBufferBitmap;
        private Canvas mBufferCanvas;
        private Paint mPaintDebug;
        private float mDensity;

        private final Object mBufferLock = new Object();

        private volatile Thread mThread;
        /**
         * Volatile so the render thread sees the flag cleared by clearThread on the UI thread and
         * leaves its loop.
         */
        private volatile boolean mRunning = false;

		public SurfaceCallback() {
			super();
            mDensity = 1;
            mPaintDebug = new Paint();
            mThread = null;
		}

		@Override
		public void surfaceCreated(final SurfaceHolder holder) {
            mHolder = holder;

			// The density is only used to scale the debug paint's text size.
			mDensity = getResources().getDisplayMetrics().density;
			mPaintDebug.setTextSize(20 * mDensity);
		}

		@Override
		public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        }

		@Override
		public void surfaceDestroyed(final SurfaceHolder holder) {
        }

        public void resumeThread() {
            clearThread();

            mRunning = true;

            mThread = new Thread(this);
            mThread.start();
        }

        public void pauseThread() {
            clearThread();
        }

        private void clearThread() {
            mRunning = false;
            // Retries join until the render thread has ended, swallowing interrupts. The thread
            // exits after its current draw and sleep because mRunning is now false.
            for (; ; ) {
                try {
                    if (mThread != null) {
                        mThread.join();
                    }
                    break;
                } catch (final InterruptedException e) {
                }
            }
            mThread = null;
        }

		@Override
		public void run() {
			// Starts at -1 so the first pass always draws, since the shared counter starts at 0.
			long modifiedCounter = -1;

			long prevTime = System.currentTimeMillis();
			for (; mRunning; ) {
				final long count = mModifiedCounter.get();
				// 変更があった時だけ描画し、描画できたらその時点のカウンタを記録する
				if (modifiedCounter != count) {
					if (onDraw()) {
						// Records the counter only after a successful draw, so a frame skipped
						// because the surface was unavailable is retried on the next pass.
						modifiedCounter = count;
					}
				}

				final long nextTime = System.currentTimeMillis();
				final long offset = nextTime - prevTime;
				prevTime = nextTime;

				// Sleeps for whatever is left of WAIT_LIMIT since the previous measurement.
				// Example: 5 ms elapsed gives an 11 ms sleep, and 16 ms or more gives no sleep.
				final long waitTime = (offset < WAIT_LIMIT) ? (WAIT_LIMIT - offset) : 0;
				try {
					Thread.sleep(waitTime);
				} catch (final InterruptedException e) {
                    e.printStackTrace();
				}
			}
		}

        private boolean onDraw() {
            boolean drawn = false;
            if (mHolder == null) {
                return drawn;
            }

            // lockCanvas returns null while the surface is not ready. unlockCanvasAndPost runs in
            // finally, so the surface is released even if drawing throws.
            final Canvas canvas = mHolder.lockCanvas();
            if (canvas != null) {
                try {
                    canvas.save();
                    drawCanvas(canvas);
                    canvas.restore();
                    drawn = true;
                } finally {
                    mHolder.unlockCanvasAndPost(canvas);
                }
            }

            return drawn;
		}
	}

	// ---
	/**
	 * 色・線幅・モードなどを保持するペイントオブジェクト(Paint)をラップしたクラスです。
	 */
	static class CanvasPaint {
		/**
		 * The fields below mirror the attributes of this Paint as set through this wrapper. The
		 * Paint itself is what drawing uses.
		 */
		private transient Paint paint;

		private int flags;
		private Paint.Style style;
		private int color;
		private float strokeWidth;
		private Paint.Cap strokeCap;
		private Paint.Join strokeJoin;
		private PorterDuff.Mode porterDuffXfermode;

		public CanvasPaint() {
			super();
			paint = new Paint();

			flags = paint.getFlags();
			style = paint.getStyle();
			color = paint.getColor();
			strokeWidth = paint.getStrokeWidth();
			strokeCap = paint.getStrokeCap();
			strokeJoin = paint.getStrokeJoin();
			porterDuffXfermode = null;
		}

		public CanvasPaint(final CanvasPaint p) {
			this();
			// Paint.set copies every attribute, including the xfermode, so the new wrapper can
			// change colour or width without affecting the source.
			paint.set(p.paint);

			flags = p.flags;
			style = p.style;
			color = p.color;
			strokeWidth = p.strokeWidth;
			strokeCap = p.strokeCap;
			strokeJoin = p.strokeJoin;
			porterDuffXfermode = p.porterDuffXfermode;
		}

		public synchronized boolean isAntiAlias() {
			return paint.isAntiAlias();
		}

		public synchronized void setAntiAlias(final boolean e) {
			paint.setAntiAlias(e);
			flags = paint.getFlags();
		}

		public synchronized boolean isDither() {
			return paint.isDither();
		}

		public synchronized void setDither(final boolean e) {
			paint.setDither(e);
			flags = paint.getFlags();
		}

		public synchronized void setStyle(final Paint.Style e) {
			paint.setStyle(e);
			style = e;
		}

		public synchronized int getColor() {
			return paint.getColor();
		}

		public synchronized void setColor(final int e) {
			paint.setColor(e);
			color = e;
		}

		public synchronized float getStrokeWidth() {
			return paint.getStrokeWidth();
		}

		public synchronized void setStrokeWidth(final float e) {
			paint.setStrokeWidth(e);
			strokeWidth = e;
		}

		public synchronized Paint.Cap getStrokeCap() {
			return paint.getStrokeCap();
		}

		public synchronized void setStrokeCap(final Paint.Cap e) {
			paint.setStrokeCap(e);
			strokeCap = e;
		}

		public synchronized Paint.Join getStrokeJoin() {
			return paint.getStrokeJoin();
		}

		public synchronized void setStrokeJoin(final Paint.Join e) {
			paint.setStrokeJoin(e);
			strokeJoin = e;
		}

		/**
		 * 合成モードを変更します。
		 *
		 * @param e
		 */
		public synchronized void setPorterDuffXfermode(final PorterDuff.Mode e) {
			// Passing null builds an xfermode with a null mode. Callers in this class always pass
			// a mode.
			paint.setXfermode(new PorterDuffXfermode(e));
			porterDuffXfermode = e;
		}

		public synchronized Paint get() {
			return paint;
		}
	}

	/**
	 * フリーハンドで書く線の経路(Path)をラップしたクラスです。
	 */
	static class CanvasPath {
		private transient volatile Path path;
		/**
		 * Counts segments added by lineTo and quadTo. moveTo does not count. Only toString reads
		 * it.
		 */
		private volatile int count;

		public CanvasPath() {
			super();
			path = null;
			count = 0;

			path = new Path();
		}

		public CanvasPath(final CanvasPath p) {
			this();
			path.set(p.path);
		}

		public synchronized void reset() {
			path.reset();
			count = 0;
		}

		public synchronized void moveTo(final float x, final float y) {
			path.moveTo(x, y);
		}

		public synchronized void lineTo(final float x, final float y) {
			path.lineTo(x, y);
			++count;
		}

		public synchronized void quadTo(final float x1, final float y1, final float x2, final float y2) {
			path.quadTo(x1, y1, x2, y2);
			++count;
		}

		public synchronized boolean isEmpty() {
			// moveTo alone leaves the Path empty, so a path counts as started only after its first
			// lineTo.
			return path.isEmpty();
		}

		public synchronized Path get() {
			return path;
		}
	}

	/**
	 * フリーハンドでドラッグした最後の座標値のポジションのスレッドセーフなポイントです。
	 */
	static class CanvasPoint {
		/**
		 * Read without locking by the move handlers, which hold the StrokeInfo monitor while
		 * reading and writing, so access is serialised there.
		 */
		public float x;
		public float y;

		public CanvasPoint() {
			super();
		}

		public CanvasPoint(final CanvasPoint p) {
			this();
			x = p.x;
			y = p.y;
		}

		public synchronized void set(final float x, final float y) {
			this.x = x;
			this.y = y;
		}
	}

    static class StrokeInfo implements Comparable<StrokeInfo> {
		private final CanvasPath mPath;
        private final CanvasPoint mPoint;
		/**
		 * Null until the first set call, and replaced on each new stroke. drawCanvas reads it only
		 * for non-empty paths, which exist only after set.
		 */
		private CanvasPaint mPaint;

		/**
		 * Wall-clock start time of the current stroke. It drives compareTo and the drawing order.
		 */
		private long mTime;

		public StrokeInfo() {
			super();

			mPath = new CanvasPath();
            mPoint = new CanvasPoint();
		}

		public CanvasPath getPath() {
			return mPath;
		}

		public CanvasPoint getPoint() {
			return mPoint;
		}

		public CanvasPaint getPaint() {
			return mPaint;
		}

		public synchronized void set(final CanvasPaint paint, final long now) {
			mPaint = paint;
			mTime = now;
		}

		@Override
		public String toString() {
			return super.toString() + ", count=" + mPath.count;
		}

		@Override
		public int compareTo(final StrokeInfo another) {
            Objects.requireNonNull(another);

			// Compares by sign rather than returning the difference cast to int, which could
			// overflow for large gaps. Equal start times compare as 0.
			final long diff = mTime - another.mTime;
			if (diff > 0) {
				return 1;
			} else if (diff < 0) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * ストローク情報を識別するユニークキーです。
	 */
	static class StrokeKey {
		private final String agent;
		private final int pointerId;
		private final int hashCode;

		private StrokeKey(final String agent, final int pointerId) {
			super();

			this.agent = agent;
			this.pointerId = pointerId;

			if (agent != null) {
				// Local keys, which have no agent, hash only the pointer id. Remote keys also mix
				// in the agent's hash.
				this.hashCode = Arrays.hashCode(new int[]{agent.hashCode(), pointerId});
			} else {
				this.hashCode = Arrays.hashCode(new int[]{pointerId});
			}
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj instanceof StrokeKey) {
				final StrokeKey key = (StrokeKey) obj;
				// Keys are equal when pointer ids match and agents are either both null or equal
				// strings, so a local pointer never matches a remote one with the same id.
				if (this.pointerId == key.pointerId) {
					if (this.agent != null) {
						return agent.equals(key.agent);
					} else {
						return key.agent == null;
					}
				}
			}
			return false;
		}

		public synchronized static StrokeKey getInstance(final String agent, final int pointerId) {
			// A new key is built on each call. Lookups work because equality is by value, not by
			// identity.
			return new StrokeKey(agent, pointerId);
		}

		public synchronized static StrokeKey getInstance(final int pointerId) {
			return new StrokeKey(null, pointerId);
		}
	}
}
