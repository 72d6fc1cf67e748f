/*
 * Plays a frame animation described by an AnimeResInfo. A single-thread scheduled timer ticks
 * every 100 ms; once the current frame's delay has passed, it loads that frame's image through
 * GreetingManager, builds a scale-and-center matrix for the view size, and moves the frame index
 * on or loops it. Each tick asks for a redraw, and onDraw paints the last loaded bitmap only while
 * the status is playing. Callers set the resource info and then call play. stopAndInit stops the
 * timer and resets the counters, stopMove only halts the timer, and release also frees the
 * offscreen bitmap.
 */
package com.renvetro.ss.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.renvetro.ss.teamnote_chatt.manager.GreetingManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeFrameResInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeResInfo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AnimeView extends View {

    public static final int PLAY_STATUS_STOP = 0;
    public static final int PLAY_STATUS_PLAYING = 1;

    /**
     * Offscreen bitmap and its canvas, made to the view size in onSizeChanged and wiped by
     * clearScreen; both stay null until the first size change.
     */
    private Bitmap mScreenBitmap;
    private Canvas mCanvas;
    private AnimeResInfo mAnimeResInfo;
    private int mCnt = 0; // 現在のコマ数

    private int mCurrentLoopCnt = 0;

    private Context mContext;
    private Paint mPaintScreen;
    private Bitmap mBitmap;
    private ScheduledExecutorService executor;
    private GreetingManager mGreetingManager;
    private int mPlayStatus;
    /**
     * Time in ms of the last frame change; a frame moves on once the current time is past mTime
     * plus that frame's delay.
     */
    private long mTime;
    private int mDispWidth;
    private int mDispHeight;

    /**
     * Edit mode fits each frame to the view width and preview mode fits it to the view height.
     */
    private int mMode = MODE_EDIT;
    private static final int MODE_EDIT = 0;
    private static final int MODE_PREVIEW = 1;

    /**
     * Rebuilt by the image load callback with the frame's scale and centering offset, then read by
     * onDraw.
     */
    private Matrix mDrawMatrix = new Matrix();

    public AnimeView(Context context) {
        super(context);
        mContext = context;
        mPaintScreen = new Paint();
        this.init();
    }

    public AnimeView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;
        mPaintScreen = new Paint();
        this.init();
    }

    public void cleanBmp() {
        if (mScreenBitmap != null) {
            if (!mScreenBitmap.isRecycled()) {
                mScreenBitmap.recycle();
            }

            mScreenBitmap = null;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int wOld, int hOld) {
        cleanBmp();
        mScreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        mCanvas = new Canvas(mScreenBitmap);
        mDispHeight = h;
        mDispWidth = w;
    }
    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is painted while stopped or without resource info, so setting the stop status
        // and invalidating leaves the view blank.
        if (mAnimeResInfo == null || mPlayStatus != PLAY_STATUS_PLAYING) {
            return;
        }
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(mBitmap, mDrawMatrix, mPaintScreen);

    }

    public void setAnimeResInfo(AnimeResInfo animeResInfo) {
        mAnimeResInfo = animeResInfo;
        init();
    }

    public void stopAndInit() {
        mPlayStatus = PLAY_STATUS_STOP;
        clearScreen();
        stopThreadAndInit();
    }

    /**
     * Halts the timer but keeps the playing status, so the last loaded frame stays on screen.
     */
    public void stopMove() {
        stopThread();
    }

    public void play() {
        play(1500);
    }

    /**
     * Returns without starting anything when no resource info is set; otherwise the first tick
     * runs after delay ms (1500 for the no-argument form).
     */
    public void play(int delay) {
        if (mAnimeResInfo == null) {
            return;
        }
        mPlayStatus = PLAY_STATUS_PLAYING;

        start(delay);
    }

    /**
     * mTime is set to now, so after a reset the first frame waits its own delay counted from this
     * call; the constructors also call it.
     */
    public void init() {
        mPlayStatus = PLAY_STATUS_STOP;
        mCnt = 0;
        mCurrentLoopCnt = 0;
        mTime = System.currentTimeMillis();
        mGreetingManager = new GreetingManager(getContext());
    }

    // 表示をクリア
    public void clearScreen() {
        if (mScreenBitmap != null) {
            mCanvas.drawColor(Color.TRANSPARENT);
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            paint.setColor(Color.argb(0, 0, 0, 0));
            paint.setStyle(Paint.Style.FILL);

            mCanvas.drawRect(0, 0, mScreenBitmap.getWidth(), mScreenBitmap.getHeight(), paint);
            invalidate();
        }
    }

    /**
     * The old executor is shut down so its periodic task stops running, since scheduled tasks do
     * not continue after shutdown by default. On the first call executor is null, and the
     * exception is caught.
     */
    public void start(int delay) {
        try {
            executor.shutdown();
        } catch (Exception e) {
            // 初めてのスレッド作成時など。
        }
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // ms
                long addTime = mAnimeResInfo.getAnimeFrameResInfoList().get(mCnt).getDelay();
                // With a frame delay of 300 ms and ticks every 100 ms, the frame changes on the
                // first tick that comes more than 300 ms after mTime.
                if (mTime + addTime < now) {
                    final AnimeFrameResInfo resList = mAnimeResInfo.getAnimeFrameResInfoList().get(mCnt);
                    // 挨拶のリソース情報を読み込む
                    mGreetingManager.loadGreetingImage(resList.getResFileName(), null, new GreetingManager.OnLocalGreetingLoadListener() {
                        @Override
                        public void onLocalGreetingLoaded(boolean loadResult, Bitmap greetingImage) {

                            // Example: a 1080x1920 view and a 720x720 image. Edit mode uses 1.5
                            // for both axes, giving a 1080x1080 image at offset (0, 420). Preview
                            // mode uses about 2.67, giving a 1920x1920 image at offset (-420, 0).
                            float xScale = (float) mDispWidth / (float) greetingImage.getWidth();
                            float yScale = (float) mDispHeight / (float) greetingImage.getHeight();

                            if (mMode == MODE_EDIT)  {
                                // 画面の幅に合わせる。
                                yScale = xScale;
                            } else if (mMode == MODE_PREVIEW)  {
                                xScale = yScale;
                            }
                            mDrawMatrix.reset();
                            mDrawMatrix.postScale(xScale, yScale);
                            mDrawMatrix.postTranslate((mDispWidth - (greetingImage.getWidth() * xScale)) / 2, (mDispHeight - (greetingImage.getHeight() * yScale)) / 2);

                            mBitmap = greetingImage;
                        }
                    });

                    // True only at the last index; with 3 frames that is mCnt 2. With a loop
                    // maximum of 2, the frames run three times in all. After that mCnt stays on
                    // the last index, and that frame is reloaded each time its delay passes.
                    if (mCnt > mAnimeResInfo.getAnimeFrameResInfoList().size() - 2) {
                        if (mAnimeResInfo.isUnlimitedLoop()) {
                            mCnt = 0;
                            mCurrentLoopCnt++;
                        } else {
                            if (mCurrentLoopCnt < mAnimeResInfo.getLoopMaxCnt()) {
                                mCurrentLoopCnt++;
                                mCnt = 0;
                            }
                        }
                    } else {
                        mCnt++;
                    }
                    mTime = System.currentTimeMillis();
                }
                // Runs on the timer thread, so the redraw has to be posted to the UI thread.
                postInvalidate();
            }
        }, delay, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * When no executor has been created yet, shutdown throws and the method returns before
     * clearing or resetting anything.
     */
    public void stopThreadAndInit() {
        try {
            executor.shutdown();
            clearScreen();
            init();
        } catch (Exception e) {
            return;
        }
    }

    public void stopThread() {
        try {
            executor.shutdown();
        } catch (Exception e) {
        }
    }

    /**
     * Stops the timer and recycles the offscreen bitmap; the next size change creates a new one.
     */
    public void release() {
        this.stopThread();
        this.cleanBmp();
    }

    public void setPreviewMode() {
        mMode = MODE_PREVIEW;
    }

    public void setEditMode() {
        mMode = MODE_EDIT;
    }

    public void clearAnimeResInfo() {
        mAnimeResInfo = null;
    }
}
