/*
 * A drawing surface built on SurfaceView: multi-touch strokes are recorded as replayable path
 * actions, painted onto an off-screen bitmap, and copied to the surface by a background thread.
 * Touch handlers keep one path per pointer id. When a pointer lifts, its path and a snapshot of
 * the current paint become a History entry, which is appended to historyList and drawn onto the
 * bitmap. Undo and redo move entries between that list and a deque, then rebuild the bitmap.
 * Changes bump a volatile counter; the render thread polls it and composes background, bitmap and
 * live paths into a cache it posts. State survives through a Parcel or a serialized stream, both
 * carrying the history.
 */
package library.painter_core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

public class CanvasView extends SurfaceView {

    /**
     * Values for drawingMode. Solid strokes use paintLine. Eraser strokes use paintEraser and are
     * drawn live onto the bitmap. Stamp mode sends ACTION_DOWN to the StampHelper and builds no
     * paths.
     */
    public final static int DRAWING_MODE_SOLID = 0;
    public final static int DRAWING_MODE_ERASER = 1;
    public final static int DRAWING_MODE_STAMP = 2;

    /**
     * Per-axis movement a move must reach before it extends a path; at 0, the >= test in
     * touchMoved passes for every move, including one of zero distance.
     */
    private static final float TOUCH_TOLERANCE = 0;
    private static final int DEFAULT_PAINT_LINE_COLOR = Color.BLACK;
    private static final float DEFAULT_PAINT_STROKE_WIDTH = 1;

    /**
     * Committed strokes in paint order; drawFromHistory replays this list front to back, so
     * erasers only remove strokes that come before them.
     */
    private final ArrayList<History> historyList = new ArrayList<History>();
    /**
     * Undone strokes, with the most recently undone at the head; redo takes from the head, and
     * touchEnded empties it when a new stroke is committed.
     */
    private final ArrayDeque<History> historyDeque = new ArrayDeque<History>();

    private CanvasPaint paintLine;
    private CanvasPaint paintEraser;
    private Paint paintScreen;
    /**
     * Live path for each pointer id; previousPointMap holds that pointer's last point. Entries
     * stay after pointer up with their path reset, are reused when the id returns, and are dropped
     * only by clearInternal.
     */
    private HashMap<Integer, CanvasPath> pathMap;
    private HashMap<Integer, PointF> previousPointMap;
    /**
     * Committed strokes plus live eraser strokes. It is created by sizeChanged or
     * loadWorkStateToStream, and getCapturedBitmap hands out this very object.
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    /**
     * Read without the lock by the render thread, which redraws whenever the value differs from
     * the last one it saw; only changes matter, not the value itself.
     */
    private volatile long modifiedCounter = 0;
    private int drawingMode;
    /**
     * Held for callers; drawing in this view uses drawingMode alone.
     */
    private int previousDrawingMode;
    private Drawable stampDrawable;
    private StampHelper stampHelper;
    /**
     * Colour drawn under strokes; TRANSPARENT goes with a pattern bgBitmap built by
     * setTransparentBackground.
     */
    private int bgColor = Color.WHITE;
    /**
     * When non-null it replaces bgColor in drawCacheCanvas. It is set by setBgBitmap (scaled
     * image) or setTransparentBackground (tiled pattern), and cleared by a non-transparent
     * setBgColor.
     */
    private Bitmap bgBitmap;
    /**
     * Full frame of background, strokes and live paths, rebuilt by drawCacheCanvas and copied to
     * the surface by drawCanvas.
     */
    private Bitmap cache;
    private Canvas cacheCanvas;


    public CanvasView(Context context) {
        super(context);
        init();
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    /**
     * Sets up both paints, the pointer maps and the surface callback; every constructor calls it.
     */
    @SuppressWarnings("deprecation")
    private void init() {

        // In the layout editor nothing below runs, so the paints, the maps and the surface
        // callback stay unset.
        if (isInEditMode()) {
            return;
        }

        paintScreen = new Paint();

        stampHelper = new StampHelper(getContext());

        paintLine = new CanvasPaint();
        paintLine.setAntiAlias(true);
        paintLine.setDither(true);
        paintLine.setColor(DEFAULT_PAINT_LINE_COLOR);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(DEFAULT_PAINT_STROKE_WIDTH);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setStrokeJoin(Paint.Join.ROUND);

        // 消しゴムのPaint ついては設定
        paintEraser = new CanvasPaint();
        paintEraser.setAntiAlias(true);
        paintEraser.setDither(true);
        // Under DST_OUT only the source alpha counts: a full-alpha stroke clears the pixels it
        // covers completely, whatever the RGB.
        paintEraser.setColor(Color.argb(255, 0, 0, 0));
        paintEraser.setStyle(Paint.Style.STROKE);
        paintEraser.setStrokeWidth(DEFAULT_PAINT_STROKE_WIDTH);
        paintEraser.setStrokeCap(Paint.Cap.ROUND);
        paintEraser.setStrokeJoin(Paint.Join.ROUND);
        // DST_OUT punches transparent holes in the bitmap instead of painting a colour; the
        // background shows through because drawCacheCanvas draws it separately, underneath.
        paintEraser.setPorterDuffXfermode(PorterDuff.Mode.DST_OUT);

        pathMap = new HashMap<Integer, CanvasPath>();
        previousPointMap = new HashMap<Integer, PointF>();
        drawingMode = DRAWING_MODE_SOLID;

        // The translucent format lets cleared pixels show what lies behind the surface; the
        // callback starts and stops the render thread.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(mCallback);
        setFocusable(true);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Log.d("debug", "savedinstancestate");
        // The bitmap pixels are not stored, only the flag. Once restored, the history can rebuild
        // them by replay, as sizeChanged does.
        final SavedState state = new SavedState(super.onSaveInstanceState());
        state.drawingMode = getDrawingMode();
        state.lineWidth = getLineWidth();
        state.drawingColor = getDrawingColor();
        state.bitmap = true;
        saveBackground(state);
        // Fresh lists, so later edits to the live lists do not change the saved state; the History
        // objects themselves are shared.
        state.historyList = new ArrayList<History>(historyList);
        state.historyDeque = new ArrayList<History>(historyDeque);
        return state;
    }

    @SuppressWarnings("deprecation")
    private void saveBackground(final SavedState state) {
        // the ground the canvas draws (setBgColor); the view's own background, checked below, is seldom set
        state.bgColor = bgColor;
        // This reads the view's own background drawable; a bitmap drawable is recorded only as a
        // flag, not as its image.
        final Drawable bg = getBackground();
        if (bg instanceof BitmapDrawable) {
            state.bgBitmap = true;
        } else if (bg instanceof ColorDrawable) {
            final ColorDrawable colorDrawable = (ColorDrawable) bg;
            // ColorDrawable.getColor exists only above API 10. Older systems draw the drawable
            // onto a 1x1 bitmap and sample its one pixel instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                state.bgColor = colorDrawable.getColor();
            } else {
                Bitmap bitmap = null;
                try {
                    bitmap = createBitmap(1, 1);
                    final Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    colorDrawable.draw(canvas);
                    state.bgColor = bitmap.getPixel(0, 0);
                } finally {
                    // Runs in finally, so the temporary bitmap is freed even when drawing throws.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The pixels are not redrawn here; restored strokes appear once something replays
        // historyList, as sizeChanged does on the next surface change.
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            setDrawingMode(savedState.drawingMode);
            setLineWidth(savedState.lineWidth);
            setDrawingColor(savedState.drawingColor);
            restoreBackground(savedState);
            // Refilled in place because both collections are final fields.
            historyList.clear();
            historyList.addAll(savedState.historyList);
            historyDeque.clear();
            historyDeque.addAll(savedState.historyDeque);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @SuppressWarnings("deprecation")
    private void restoreBackground(final SavedState state) {
        // A saved bitmap background was stored only as a flag, so nothing is restored for it.
        if (!state.bgBitmap) {
            // setBgColor also drops any bgBitmap and bumps the counter.
            if (state.bgColor != Color.TRANSPARENT) {
                setBgColor(state.bgColor);
            } else {
                // Removes the view's own background drawable.
                this.setBackgroundDrawable(null);
                // the transparent ground's pattern needs the canvas bitmap, which sizeChanged makes
                bgColor = Color.TRANSPARENT;
            }
        }
    }

    /**
     * ストリームにワークステートを保存します。
     */
    public synchronized boolean saveWorkStateToStream(final OutputStream output) {
        // Writes one WorkState: the stroke bitmap and any bitmap background as PNG bytes, a colour
        // background as an int, and copies of both history lists. It returns false on IOException,
        // and the finally block closes the object stream, which also closes the caller's stream.
        ObjectOutputStream obj = null;
        try {
            obj = new ObjectOutputStream(output);
            final WorkState workState = new WorkState();
            workState.drawingMode = getDrawingMode();
            workState.lineWidth = getLineWidth();
            workState.drawingColor = getDrawingColor();
            workState.bitmapArray = null;
            if (bitmap != null) {
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG keeps the alpha channel that erased areas rely on; PNG ignores the quality
                // argument of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                workState.bitmapArray = stream.toByteArray();
            }
            workState.bgBitmapArray = null;
            // TRANSPARENT stands for no colour background; when no image was saved,
            // loadWorkStateToStream passes this value to setBackgroundColor.
            workState.bgColor = Color.TRANSPARENT;
            // Unlike bgColor and bgBitmap, this reads the view's own background drawable.
            final Drawable drawable = getBackground();
            if (drawable instanceof BitmapDrawable) {
                final Bitmap bgBitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bgBitmap != null) {
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bgBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    workState.bgBitmapArray = stream.toByteArray();
                }
            } else if (drawable instanceof ColorDrawable) {
                final ColorDrawable colorDrawable = (ColorDrawable) drawable;
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    workState.bgColor = colorDrawable.getColor();
                } else {
                    Bitmap tempBitmap = null;
                    try {
                        tempBitmap = createBitmap(1, 1);
                        final Canvas canvas = new Canvas(tempBitmap);
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        colorDrawable.draw(canvas);
                        workState.bgColor = tempBitmap.getPixel(0, 0);
                    } finally {
                        if (tempBitmap != null && !tempBitmap.isRecycled()) {
                            tempBitmap.recycle();
                        }
                    }
                }
            }
            // Paints and paths are written through their serializable wrappers, as settings fields
            // and action lists.
            workState.historyList = new ArrayList<History>(historyList);
            workState.historyDeque = new ArrayList<History>(historyDeque);
            obj.writeObject(workState);
            obj.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (obj != null) {
                try {
                    obj.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ストリームからワークステートを読み込みます。
     */
    @SuppressWarnings("deprecation")
    public synchronized boolean loadWorkStateToStream(final InputStream input) {
        // Reads one WorkState and applies mode, width, colour, stroke bitmap, view background and
        // both history lists. Read errors or an unknown class return false, and the stream is
        // closed in every case.
        ObjectInputStream obj = null;
        try {
            obj = new ObjectInputStream(input);
            final WorkState savedState = (WorkState) obj.readObject();
            setDrawingMode(savedState.drawingMode);
            setLineWidth(savedState.lineWidth);
            setDrawingColor(savedState.drawingColor);
            final byte[] bitmapArray = savedState.bitmapArray;
            Bitmap tempBitmap = null;
            try {
                // Decoded bitmaps are immutable, so a mutable copy backs bitmapCanvas and the
                // decoded one is recycled. Without saved bytes, a blank bitmap the size of the
                // view is made.
                tempBitmap = bitmapArray != null ? BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length) : null;
                if (tempBitmap != null) {
                    bitmap = tempBitmap.copy(tempBitmap.getConfig(), true);
                } else {
                    bitmap = createBitmap(getWidth(), getHeight());
                }
                bitmapCanvas = new Canvas(bitmap);
            } finally {
                if (tempBitmap != null && !tempBitmap.isRecycled()) {
                    tempBitmap.recycle();
                }
            }
            final byte[] bgBitmapArray = savedState.bgBitmapArray;
            tempBitmap = bgBitmapArray != null ? BitmapFactory.decodeByteArray(bgBitmapArray, 0, bgBitmapArray.length) : null;
            if (tempBitmap != null) {
                // The image becomes the view's background drawable; bgBitmap and bgColor keep
                // their values.
                setBackgroundDrawable(new BitmapDrawable(getResources(), tempBitmap));
            } else {
                setBackgroundColor(savedState.bgColor);
            }
            historyList.clear();
            historyList.addAll(savedState.historyList);
            historyDeque.clear();
            historyDeque.addAll(savedState.historyDeque);
            // The bitmap was swapped in directly rather than rebuilt from history, so this bump is
            // what sends it to the surface.
            modified();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (obj != null) {
                try {
                    obj.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void clear() {
        // Redo entries go too, so a clear cannot be undone; clearInternal also forgets in-progress
        // paths.
        historyList.clear();
        historyDeque.clear();
        clearInternal();
        modified();
    }

    /**
     * History is left alone; callers that want strokes back call drawFromHistory next. It needs
     * bitmapCanvas, which exists only after sizeChanged or loadWorkStateToStream.
     */
    private synchronized void clearInternal() {
        pathMap.clear();
        previousPointMap.clear();
        clearCanvas(bitmapCanvas);
    }

    /**
     * Draws each committed stroke onto bitmapCanvas in order, eraser strokes included, without
     * clearing first; callers clear before calling.
     */
    private synchronized void drawFromHistory() {
        for (final History history : historyList) {
            bitmapCanvas.drawPath(history.path.get(), history.paint.get());
        }
    }

    private synchronized void modified() {
        // The render thread compares values for equality only, so only the fact of a change
        // matters.
        modifiedCounter++;
    }

    public synchronized void setDrawingMode(int mode) {
        drawingMode = mode;
    }

    public synchronized int getDrawingMode() { return drawingMode; }

    /**
     * Only paintLine takes the colour; the eraser's colour stays as set in init.
     */
    public synchronized void setDrawingColor(int color) { paintLine.setColor(color); }

    public synchronized int getDrawingColor() {
        return paintLine.getColor();
    }

    public synchronized void setStampDrawable(Drawable drawable) {
        stampDrawable = drawable;
    }

    public synchronized Drawable getStampDrawable() {
        return stampDrawable;
    }

    /**
     * Both paints get the width, so switching to the eraser keeps the size; getLineWidth reads
     * paintLine only.
     */
    public synchronized void setLineWidth(float width) {
        paintLine.setStrokeWidth(width);
        paintEraser.setStrokeWidth(width);
    }

    public synchronized float getLineWidth() {
        return paintLine.getStrokeWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In stamp mode only the first pointer's ACTION_DOWN adds a stamp, and every event is
        // consumed without touching paths.
        final int action = event.getActionMasked();
        if (drawingMode == DRAWING_MODE_STAMP) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (getStampDrawable() != null) {
                    // The parent is cast to ViewGroup, so this throws if the view sits in another
                    // kind of parent.
                    stampHelper.add((ViewGroup) getParent(), event, stampDrawable);
                }
            }
            return true;
        }
        // Down events start a path for the pointer that went down, and up events commit only that
        // pointer's path. Every other action, MOVE and CANCEL included, extends the paths of all
        // pointers.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                touchStarted(event);
                break;
            default:
                touchMoved(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchEnded(event);
                break;
        }
        return true;
    }

    /**
     * Gets a path for the pointer that just went down, using the action index so that under
     * multi-touch the new pointer is chosen, not the first.
     */
    private synchronized void touchStarted(MotionEvent event) {
        final int index = event.getActionIndex();
        final float x = event.getX(index);
        final float y = event.getY(index);

        final int id = event.getPointerId(index);

        CanvasPath path;
        PointF currentPoint;
        // A returning pointer id reuses its path and point objects after resetting them.
        if (pathMap.containsKey(id)) {
            path = pathMap.get(id);
            path.reset();
            currentPoint = previousPointMap.get(id);
        } else {
            path = new CanvasPath();
            pathMap.put(id, path);
            currentPoint = new PointF();
            previousPointMap.put(id, currentPoint);
        }
        path.reset();
        currentPoint.set(x, y);
        // Called right away so the empty path gets its first segment at the down point; a tap that
        // never moves still leaves a mark.
        touchMoved(event);
    }

    /**
     * Extends the path of every pointer in the event; ids with no entry in pathMap are skipped.
     */
    private synchronized void touchMoved(MotionEvent event) {
        for (int index = 0; index < event.getPointerCount(); index++) {
            final int id = event.getPointerId(index);
            final int pointerIndex = event.findPointerIndex(id);
            if (pathMap.containsKey(id)) {
                final float x = event.getX(pointerIndex);
                final float y = event.getY(pointerIndex);
                final CanvasPath path = pathMap.get(id);
                final PointF previousPoint = previousPointMap.get(id);
                // moveTo の前の状態で判定する
                final boolean wasEmpty = path.isEmpty();
                boolean drawNecessary = false;
                if (wasEmpty) {
                    // An empty path starts one pixel off and lines back to the touch. For example,
                    // a touch at (100,50) gives moveTo(101,51) then lineTo(100,50): a short
                    // diagonal that round caps turn into a dot.
                    path.moveTo(x + 1, y + 1);
                    drawNecessary = true;
                } else {
                    final float dX = Math.abs(x - previousPoint.x);
                    final float dY = Math.abs(y - previousPoint.y);
                    if (dX >= TOUCH_TOLERANCE || dY >= TOUCH_TOLERANCE) {
                        drawNecessary = true;
                    }
                }
                if (drawNecessary) {
                    if (wasEmpty) {
                        path.lineTo(x, y);
                    } else {
                        // Curves to the midpoint, using the previous point as control, to smooth
                        // the polyline. For example, previous (10,10) and new (20,30) give
                        // quadTo(10,10,15,20), so the path's end trails the finger by half a
                        // segment.
                        path.quadTo(previousPoint.x, previousPoint.y, (x + previousPoint.x) / 2, (y + previousPoint.y) / 2);
                    }
                    previousPoint.set(x, y);
                    // Only eraser mode writes live to the bitmap; solid strokes are shown from
                    // pathMap by drawCacheCanvas until touchEnded commits them.
                    drawEraser(path);
                    modified();
                }
            }
        }
    }

    /**
     * Commits the lifted pointer's path as a History entry and draws it onto the bitmap.
     */
    private synchronized void touchEnded(MotionEvent event) {
        final int id = event.getPointerId(event.getActionIndex());
        // The paint comes from the mode at release time, so the entry records whatever mode is
        // active now.
        final CanvasPaint paint = drawingMode == DRAWING_MODE_ERASER ? paintEraser : paintLine;
        if (pathMap.containsKey(id)) {
            final CanvasPath path = pathMap.get(id);
            // History copies both paint and path, so resetting the live path below leaves the
            // entry whole.
            final History history = new History(paint, path);
            historyList.add(history);
            // 過去の復元情報が残っているので消す
            historyDeque.clear();
            // Commits the stroke to the bitmap; for an eraser stroke this repeats what touchMoved
            // already drew.
            bitmapCanvas.drawPath(history.path.get(), history.paint.get());
            // The pointer's map entries remain, so a later down with the same id reuses them.
            path.reset();
            modified();
        }
    }

    /**
     * Replaces the stroke bitmap and the cache with blank ones of the new size, then replays
     * history. Strokes keep absolute coordinates, so anything past the new bounds is cut off. Live
     * paths are dropped by clearInternal.
     */
    private synchronized void sizeChanged(int w, int h) {
        // 変わる前のBitmap。下で変更の処理が入ると、変わるのでoldBitmapのなかに保持しておく
        final Bitmap oldBitmap = bitmap;

        // 変更する。長さと横幅が変わると本体も変わるのでcanvasも入れておく
        final Bitmap newBitmap = createBitmap(w, h);
        final Canvas newCanvas = new Canvas(newBitmap);
        clearCanvas(newCanvas);
        // 上のBitmapを扱う時は、oldbitmapのほうを使う
        if (oldBitmap != null && !oldBitmap.isRecycled()) {
            oldBitmap.recycle();
        }

        bitmap = newBitmap;
        bitmapCanvas = newCanvas;
        clearInternal();
        drawFromHistory();
        modified();

        if (cache != null && !cache.isRecycled()) {
            cache.recycle();
        }

        cache = createBitmap(w, h);
        cacheCanvas = new Canvas(cache);
        clearCanvas(cacheCanvas);
        // A transparent ground with no bgBitmap gets its pattern now that the bitmap size is
        // known; after that, bgBitmap is non-null and later resizes keep the old pattern.
        if (bgColor == Color.TRANSPARENT && bgBitmap == null) {
            setTransparentBackground();
        }
    }

    /**
     * Builds one frame in the cache: cleared, then background, then committed bitmap, then live
     * paths. It runs under the view's lock, so touch handlers cannot change paths mid-frame.
     */
    private synchronized void drawCacheCanvas() {
        clearCanvas(cacheCanvas);

        // 背景色の部分を持ってくる
        if (bgBitmap == null) {
            drawBackgroundColor(cacheCanvas);
        } else {
            drawBackgroundBitmap(cacheCanvas);
        }
        cacheCanvas.drawBitmap(bitmap, 0, 0, paintScreen);
        // Live paths are left out in eraser mode because touchMoved has already applied them to
        // the bitmap.
        if (getDrawingMode() != DRAWING_MODE_ERASER) {
            final CanvasPaint paint = drawingMode == DRAWING_MODE_ERASER ? paintEraser : paintLine;
            for (final Integer id : pathMap.keySet()) {
                // Reads the raw Path field; entries whose pointer has lifted are reset and draw
                // nothing.
                cacheCanvas.drawPath(pathMap.get(id).path, paint.get());
            }
        }
    }

    private synchronized void drawBackgroundColor(Canvas canvas) {
        // A TRANSPARENT colour draws nothing, leaving the cleared cache see-through.
        if (bgColor != Color.TRANSPARENT) {
            canvas.drawColor(bgColor);
        }
    }

    private synchronized void drawBackgroundBitmap(Canvas canvas) {
        final Paint paint = new Paint();
        // Drawn at the origin without further scaling; setBgBitmap has already scaled it, and
        // whatever lies past the cache edge is clipped.
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bgBitmap, 0, 0, paint);
    }

    private synchronized void drawCanvas(Canvas canvas) {
        canvas.drawBitmap(cache, 0, 0, paintScreen);
    }

    public synchronized boolean canUndo() {
        return historyList.size() > 0;
    }

    public synchronized void undo() {
        if (historyList.size() > 0) {
            // Moves the newest stroke to the head of the deque and rebuilds the bitmap from what
            // remains, since erased or overdrawn pixels cannot be recovered any other way.
            historyDeque.offerFirst(historyList.remove(historyList.size() - 1));
            clearInternal();
            drawFromHistory();
            modified();
        }
    }

    public synchronized boolean canRedo() {
        return historyDeque.size() > 0;
    }

    public synchronized void redo() {
        if (historyDeque.size() > 0) {
            // Takes the most recently undone stroke. For example, strokes A,B,C undone twice leave
            // list [A] and deque [B,C]; redo restores B first, then C.
            historyList.add(historyDeque.pollFirst());
            clearInternal();
            drawFromHistory();
            modified();
        }
    }

    public synchronized boolean isEmpty() {
        final Drawable background = this.getBackground();
        // Not empty when a stroke is committed, the view background is a drawable other than a
        // plain colour, or a stamp exists. Live paths and bgBitmap are not counted.
        return !(
                historyList.size() >= 1
                        || (background != null && !(background instanceof ColorDrawable))
                        || stampHelper.getStamps().size() >= 1
        );
    }

    /**
     * Flattens background, strokes and stamps into a new ARGB bitmap the size of the canvas and
     * compresses it to the stream. Any Throwable, such as the one raised when no canvas bitmap
     * exists, returns false.
     */
    public synchronized boolean saveImage(final OutputStream output) {
        Bitmap file = null;
        try {
            // サーフェイスの対象のものを持ってくる
            file = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas newCanvas = new Canvas(file);
            // bgBitmap is used only when bgColor is not TRANSPARENT, so the transparent pattern is
            // never exported; drawing TRANSPARENT in the default mode adds nothing, and the image
            // stays see-through.
            if (getBgBitmap() != null && getBgColor() != Color.TRANSPARENT) {
                Paint p = new Paint();
                p.setFilterBitmap(true);
                newCanvas.drawBitmap(getBgBitmap(), 0, 0, p);
            } else {
                newCanvas.drawColor(getBgColor());
            }
            newCanvas.drawBitmap(bitmap, 0, 0, paintScreen);
            // Stamps go on last, above the strokes.
            stampHelper.drawStampByCanvas(newCanvas);

            // JPEG when an image fills the ground and there is no transparency to keep; PNG
            // otherwise, so transparent and erased areas survive.
            Bitmap.CompressFormat compressFormat = getBgBitmap() != null && getBgColor() != Color.TRANSPARENT ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
            file.compress(compressFormat, 100, output);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            if (file != null && !file.isRecycled()) {
                file.recycle();
            }
        }

        return true;
    }

    private static Bitmap createBitmap(final int width, final int height) {
        // ARGB_8888 keeps a full alpha channel, which erasing and the transparent ground need.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private static void clearCanvas(final Canvas canvas) {
        // CLEAR sets every pixel to fully transparent, whereas a plain drawColor(TRANSPARENT)
        // would leave the pixels unchanged.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    public Bitmap getCapturedBitmap() {
        // The live stroke bitmap itself, without background or stamps; it is null before the first
        // sizeChanged or load, and a resize replaces it.
        return bitmap;
    }

    private void drawEraser(CanvasPath path) {
        // Only in eraser mode does the path reach the bitmap, using paintEraser.
        CanvasPaint paint = (drawingMode == DRAWING_MODE_ERASER) ? paintEraser : paintLine;
        if (drawingMode == DRAWING_MODE_ERASER) {
            bitmapCanvas.drawPath(path.get(), paint.get());
        }
    }

    public StampHelper getStampHelper() {
        return stampHelper;
    }

    /**
     * Scales the image by canvas width over image width on both axes, so it fills the width and
     * keeps its aspect ratio. For example, a 500x1000 image on a 1000x800 canvas is scaled by 2 to
     * 1000x2000, and the part below 800 is clipped when drawn. The canvas bitmap must already
     * exist.
     */
    public void setBgBitmap(Bitmap bitmap) {
        Bitmap img = bitmap;
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        int canvasHeight = this.bitmap.getHeight();
        int canvasWidth = this.bitmap.getWidth();

        long imgSide = (long) imgWidth * canvasHeight;
        long canvasSide = (long) canvasWidth * imgHeight;
        int aspectComparison = imgSide < canvasSide ? -1 : imgSide == canvasSide ? 0 : 1;

        float scaleX = (float) canvasWidth / (float) imgWidth;
        float scaleY = (float) canvasWidth / (float) imgWidth;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        // Builds a new filtered, scaled bitmap; bgColor is left unchanged.
        this.bgBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        modified();
    }

    public synchronized void setBgColor(int bgColor) {
        // TRANSPARENT rebuilds the pattern, which needs the canvas bitmap; any other colour drops
        // bgBitmap, including an image from setBgBitmap.
        if (bgColor == Color.TRANSPARENT) {
            setTransparentBackground();
        } else {
            this.bgBitmap = null;
        }
        this.bgColor = bgColor;
        modified();
    }

    public void setTransparentBackground() {
        // A canvas-sized bitmap filled with the pattern resource tiled from the origin in both
        // directions; bgColor is not changed here.
        bgBitmap = createBitmap(bitmap.getWidth(), bitmap.getHeight());
        final Canvas canvas = new Canvas(bgBitmap);
        final BitmapShader shader = new BitmapShader(
                BitmapFactory.decodeResource(getResources(), R.drawable.painter_canvas_bg_pattern),
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT
        );
        final Paint paint = new Paint();
        paint.setShader(shader);
        canvas.drawPaint(paint);
    }

    public void setPreviousDrawingMode(int mode) {
        this.previousDrawingMode = mode;
    }

    public int getPreviousDrawingMode() {
        return this.previousDrawingMode;
    }

    public int getBgColor() {
        return bgColor;
    }

    public Bitmap getBgBitmap() {
        return bgBitmap;
    }

    /**
     * 変更があった時に描画スレッドでサーフェイスへ描画する
     */
    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

        // Surface given to surfaceCreated, locked and posted by onDraw.
        SurfaceHolder mHolder;
        // Handle for the render thread. Setting it to null is the stop signal the loop polls, and
        // each created surface gets a new thread.
        volatile Thread mLooper;
        private final Runnable mRunnable = new Runnable() {
            public void run() {
                // sizeChanged bumps the counter before the thread starts, so the first pass sees a
                // difference and draws.
                long counter = 0;
                while (mLooper != null) {
                    // The counter is read once per pass; a change made while drawing is caught on
                    // the next pass rather than lost.
                    final long modified = modifiedCounter;
                    if (counter != modified) {
                        onDraw();
                        counter = modified;
                    } else {
                        try {
                            // Waits about one 60 Hz frame between checks while idle.
                            Thread.sleep(16);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            private void onDraw() {
                // The cache is composed before the lock, so the surface is held only for the copy.
                // A null canvas skips the frame, and the finally block always posts a canvas it
                // locked.
                drawCacheCanvas();
                final Canvas holderCanvas = mHolder.lockCanvas();
                if (holderCanvas != null) {
                    try {
                        holderCanvas.save();
                        // The surface is translucent, so old contents would show under transparent
                        // areas of the cache if not cleared first.
                        holderCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        drawCanvas(holderCanvas);
                        holderCanvas.restore();
                    } finally {
                        mHolder.unlockCanvasAndPost(holderCanvas);
                    }
                }
            }
        };

        // The thread is made but not started; surfaceChanged starts it after sizeChanged has made
        // the bitmaps it draws.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mHolder = holder;
            mLooper = new Thread(mRunnable);
        }

        // Does nothing after surfaceDestroyed until a new surface is created. Each size change
        // rebuilds the bitmaps; the thread is started only from its NEW state, so repeated changes
        // do not restart it.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mLooper != null) {
                sizeChanged(width, height);
                if (Thread.State.NEW.equals(mLooper.getState())) {
                    mLooper.start();
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The loop ends after its current pass; the thread is not joined.
            mLooper = null;
        }
    };

    /**
     * Parcel form of the view state; the Parcel constructor must read fields in the exact order
     * writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState {

        int drawingMode;
        float lineWidth;
        boolean bitmap;
        boolean bgBitmap;
        int bgColor;
        int drawingColor;
        ArrayList<History> historyList;
        ArrayList<History> historyDeque;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            drawingMode = in.readInt();
            drawingColor = in.readInt();
            lineWidth = in.readFloat();
            // The booleans were written as Serializable objects, so they come back as Boolean and
            // are unboxed here.
            bitmap = (Boolean) in.readSerializable();
            bgBitmap = (Boolean) in.readSerializable();
            bgColor = in.readInt();
            // History is Serializable, so writeList stores entries through Java serialization, and
            // reading needs a class loader that can find History.
            historyList = in.readArrayList(History.class.getClassLoader());
            historyDeque = in.readArrayList(History.class.getClassLoader());
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(drawingMode);
            dest.writeInt(drawingColor);
            dest.writeFloat(lineWidth);
            dest.writeSerializable(bitmap);
            dest.writeSerializable(bgBitmap);
            dest.writeInt(bgColor);
            dest.writeList(historyList);
            dest.writeList(historyDeque);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Stream form, written whole by ObjectOutputStream; bitmaps are held as PNG bytes because
     * Bitmap is not Serializable.
     */
    static class WorkState implements Serializable {
        int drawingMode;
        int drawingColor;
        float lineWidth;
        byte[] bitmapArray;
        byte[] bgBitmapArray;
        int bgColor;
        ArrayList<History> historyList;
        ArrayList<History> historyDeque;
    }

    /**
     * One committed stroke: its own copies of the paint and path, taken when the pointer lifted.
     */
    static class History implements Serializable {
        final CanvasPaint paint;
        final CanvasPath path;

        private History() {
            paint = null;
            path = null;
        }

        public History(CanvasPaint paint, CanvasPath path) {
            this.paint = new CanvasPaint(paint);
            this.path = new CanvasPath(path);
        }
    }

    /**
     * Wraps a Paint, which is not Serializable, and mirrors each setting made through these
     * setters in plain fields; readObject rebuilds the Paint from them.
     */
    static class CanvasPaint implements Serializable {
        /**
         * Field initializers run in order, so the defaults below are read from this fresh Paint.
         * During deserialization they do not run, and paint stays null until readObject builds it.
         */
        private transient Paint paint = new Paint();
        private int flags = paint.getFlags();
        private Paint.Style style = paint.getStyle();
        private int color = paint.getColor();
        private float strokeWidth = paint.getStrokeWidth();
        private Paint.Cap strokeCap = paint.getStrokeCap();
        private Paint.Join strokeJoin = paint.getStrokeJoin();
        /**
         * Null means no transfer mode; in this view only paintEraser sets one.
         */
        private PorterDuff.Mode porterDuffXfermode = null;

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            paint = new Paint();
            // The flags hold anti-alias and dither together, so both come back at once.
            paint.setFlags(flags);
            paint.setStyle(style);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(strokeCap);
            paint.setStrokeJoin(strokeJoin);
            if (porterDuffXfermode != null) {
                paint.setXfermode(new PorterDuffXfermode(porterDuffXfermode));
            }
        }

        public CanvasPaint() {
        }

        public CanvasPaint(CanvasPaint src) {
            this();
            // Copies the live Paint and the mirrored fields alike, so the copy draws and
            // serializes the same settings.
            paint.set(src.paint);
            flags = src.flags;
            style = src.style;
            color = src.color;
            strokeWidth = src.strokeWidth;
            strokeCap = src.strokeCap;
            strokeJoin = src.strokeJoin;
            porterDuffXfermode = src.porterDuffXfermode;
        }

        public boolean isAntiAlias() {
            return paint.isAntiAlias();
        }

        public void setAntiAlias(boolean aa) {
            paint.setAntiAlias(aa);
            // Flags are read back after each change, so the mirror holds the whole bitmask, not
            // just one bit.
            flags = paint.getFlags();
        }

        public final boolean isDither() {
            return paint.isDither();
        }

        public void setDither(boolean dither) {
            paint.setDither(dither);
            flags = paint.getFlags();
        }

        public void setStyle(Paint.Style style) {
            paint.setStyle(style);
            this.style = style;
        }

        public int getColor() {
            return paint.getColor();
        }

        public void setColor(int color) {
            paint.setColor(color);
            this.color = color;
        }

        public float getStrokeWidth() {
            return paint.getStrokeWidth();
        }

        public void setStrokeWidth(float width) {
            paint.setStrokeWidth(width);
            strokeWidth = width;
        }

        public Paint.Cap getStrokeCap() {
            return paint.getStrokeCap();
        }

        public void setStrokeCap(Paint.Cap cap) {
            paint.setStrokeCap(cap);
            strokeCap = cap;
        }

        public Paint.Join getStrokeJoin() {
            return paint.getStrokeJoin();
        }

        public void setStrokeJoin(Paint.Join join) {
            paint.setStrokeJoin(join);
            strokeJoin = join;
        }

        public void setPorterDuffXfermode(PorterDuff.Mode mode) {
            paint.setXfermode(new PorterDuffXfermode(mode));
            porterDuffXfermode = mode;
        }

        public Paint get() {
            return paint;
        }

    }

    /**
     * Records each path operation as a serializable action and also applies it to a transient
     * Path; readObject replays the actions to rebuild the Path. Changes must go through these
     * methods, or the record and the Path drift apart.
     */
    static class CanvasPath implements Serializable {
        private transient Path path = null;
        /**
         * Operations in call order; replaying them on an empty Path reproduces the live one.
         */
        private final ArrayList<Action> actions = new ArrayList<Action>();

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            path = new Path();
            for (final Action action : actions) {
                action.call(path);
            }
        }

        public CanvasPath() {
            path = new Path();
        }

        public CanvasPath(CanvasPath old) {
            this();
            // The new list shares the source's action objects, whose fields are all final.
            path.set(old.path);
            actions.clear();
            actions.addAll(old.actions);
        }

        /**
         * Clears both the Path and the record, so they stay in step.
         */
        public void reset() {
            path.reset();
            actions.clear();
        }

        public void moveTo(float x, float y) {
            addAction(new MoveToAction(x, y));
        }

        public void lineTo(float x, float y) {
            addAction(new LineToAction(x, y));
        }

        public void quadTo(float x1, float y1, float x2, float y2) {
            addAction(new QuadToAction(x1, y1, x2, y2));
        }

        public Path get() {
            return path;
        }

        private void addAction(final Action action) {
            actions.add(action);
            action.call(path);
        }

        public boolean isEmpty() {
            return path.isEmpty();
        }

        /**
         * Applies one recorded operation to a Path; the three implementations below hold only
         * final coordinates.
         */
        static interface Action extends Serializable {
            void call(final Path path);
        }

        static class MoveToAction implements Action {
            final float x;
            final float y;

            MoveToAction(float x, float y) {
                this.x = x;
                this.y = y;
            }

            @Override
            public void call(final Path path) {
                path.moveTo(x, y);
            }
        }

        static class LineToAction implements Action {
            final float x;
            final float y;

            LineToAction(float x, float y) {
                this.x = x;
                this.y = y;
            }

            @Override
            public void call(final Path path) {
                path.lineTo(x, y);
            }
        }

        static class QuadToAction implements Action {
            final float x1;
            final float y1;
            final float x2;
            final float y2;

            QuadToAction(float x1, float y1, float x2, float y2) {
                this.x1 = x1;
                this.y1 = y1;
                this.x2 = x2;
                this.y2 = y2;
            }

            @Override
            public void call(final Path path) {
                path.quadTo(x1, y1, x2, y2);
            }
        }
    }

}
