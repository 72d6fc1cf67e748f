/*
 * Draws a chosen bitmap on top of an off-screen buffer, scaled to the view's width, and lets the
 * user drag it in edit mode. The bitmap's place is kept as ratios of the view size in mPosRatioX
 * and mPosRatioY, so it can be read back, or set again and redrawn in play mode. Until a drag or
 * setPositionAlreadySet clears mIsFirstStart, edit mode draws the bitmap at the top-left corner.
 * Dragging works only after setOpenFlg(true).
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
import android.view.MotionEvent;
import android.view.View;

public class WordView extends View {

    public static final int VIEW_MODE_EDIT = 0;
    public static final int VIEW_MODE_PLAY = 1;

    public void init(final Context context) {
    }
    /**
     * The design area is 640 by 960; touch handling scales it by the view width over 640.
     */
    public final float LOGICAL_WIDTH  = 640;
    public final float LOGICAL_HEIGHT = 960;
    private Canvas     mCanvas;

    private int     mDispWidth;	// width of layout obj for draw(pix)
    private int     mDispHeight;	// height of layout obj for draw(pix)
    private int mWordLeft=0;
    private int mWordTop=0;
    private boolean isOpen=false;

    private Bitmap mSelectedBmp=null;

    private Bitmap mScreenBitmap;
    private int mViewMode;
    /**
     * The default place is centred horizontally and 45% of the way down.
     */
    private float mPosRatioX= 0.5f;
    private float mPosRatioY= 0.45f;
    private boolean mIsFirstStart = true;

    public WordView(Context context) {
        super(context);
        init(context);
    }
    public WordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        mViewMode = VIEW_MODE_EDIT;
    }

    private Paint                 mPaintScreen    = new Paint();

    /**
     * Recycles both bitmaps and nulls them, so onDraw then skips both.
     */
    public void cleanBmp() {
        if(mScreenBitmap != null) {
            if(!mScreenBitmap.isRecycled()) {
                mScreenBitmap.recycle();
            }
            mScreenBitmap = null;
        }
        if(mSelectedBmp != null) {
            if(!mSelectedBmp.isRecycled()) {
                mSelectedBmp.recycle();
            }
            mSelectedBmp = null;
        }
    }

    public void setViewMode(int mode){
        mViewMode = mode;
    }

    public void setPosRatio(float x,float y){
        this.mPosRatioX = x;
        this.mPosRatioY = y;
    }
    public float getPosRatioX(){
        return mPosRatioX;
    }
    public float getPosRatioY(){
        return mPosRatioY;
    }

    // called by frame work when the size of this View changes.
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        //canvas初期化
        if(mScreenBitmap != null && !mScreenBitmap.isRecycled()) {
            mScreenBitmap.recycle();
        }
        // The buffer is rebuilt at the new size on every size change. createBitmap needs a
        // positive width and height.
        mScreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_4444);
        mCanvas = new Canvas(mScreenBitmap);
        mDispHeight = h;
        mDispWidth = w;
    }

    // called by frame work when invalidate() is called.
    // event handlers are called before this.
    // this is called before dispatchDraw()(child View's draw()).
    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        //スクリーン描画
        if(mScreenBitmap != null && !mScreenBitmap.isRecycled()) {
            canvas.drawBitmap(mScreenBitmap, 0, 0, mPaintScreen);
        }
        if(mSelectedBmp != null && !mSelectedBmp.isRecycled()){
            Matrix matrix = new android.graphics.Matrix();
            // Scales the bitmap to span the view width; a 320-wide bitmap in a 640-wide view gets
            // a ratio of 2. A new scaled copy is made on every draw.
            float scaleRatio = (float) mDispWidth / mSelectedBmp.getWidth();
            matrix.postScale(scaleRatio, scaleRatio);
            Bitmap bitmap = Bitmap.createBitmap(
                    mSelectedBmp,
                    0,
                    0,
                    mSelectedBmp.getWidth(),
                    mSelectedBmp.getHeight(),
                    matrix,true
            );
            if(mViewMode == VIEW_MODE_EDIT ){
                if( mIsFirstStart) {
                    canvas.drawBitmap(bitmap, 0, 0, mPaintScreen);
                }else{
                    // Centres the bitmap horizontally at the X ratio and puts the point two thirds
                    // of the way down it at the Y ratio. In a 640 by 960 view with a 200 by 150
                    // bitmap and ratios 0.5 and 0.45, left is 320 - 100 = 220 and top is 432 - 100
                    // = 332.
                    canvas.drawBitmap(bitmap, mDispWidth * mPosRatioX - bitmap.getWidth() / 2, mDispHeight * mPosRatioY - bitmap.getHeight() / 1.5f, mPaintScreen);
                }
            }
            else if(mViewMode == VIEW_MODE_PLAY){
                // Play mode uses the same placement whether or not mIsFirstStart is set.
                canvas.drawBitmap(bitmap, mDispWidth * mPosRatioX - bitmap.getWidth() / 2, mDispHeight * mPosRatioY - bitmap.getHeight() / 1.5f, mPaintScreen);
            }
        }
    }

    public void clearScreen() {
        if (mScreenBitmap != null) {
            //mCanvasを消す
            mCanvas.drawColor(Color.TRANSPARENT);
            //Paint
            Paint backPaint = new Paint();
            //Mode SRC -> 透明色で上書き
            backPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            //Color Argb
            backPaint.setColor(Color.argb(0, 0, 0, 0));
            // SRC mode replaces every pixel with alpha 0. The drawColor call above blends with the
            // default mode, and transparent blended over a pixel leaves it as it was.
            backPaint.setStyle(Paint.Style.FILL);
            //canvasのsizeに対して、色情報を挿入する
            mCanvas.drawRect(0, 0, mScreenBitmap.getWidth(), mScreenBitmap.getHeight(), backPaint);
            invalidate();
        }
    }
    public void setWordPosition(int x,int y){
        mWordLeft=x;
        mWordTop=y;
        invalidate();
    }
    public void setOpenFlg(boolean flg){
        isOpen=flg;
    }
    /**
     * Recycles the previous bitmap, so callers must not use it afterwards; passing null clears the
     * picture.
     */
    public void setBitmap(Bitmap bmp){
        if(mSelectedBmp != null && !mSelectedBmp.isRecycled()){
            mSelectedBmp.recycle();
        }
        mSelectedBmp=bmp;
        invalidate();
    }
    public void release(){
        cleanBmp();
    }

    /**
     * Lets edit mode draw at the stored ratios, for example those given to setPosRatio, without a
     * drag first.
     */
    public void setPositionAlreadySet(){
        mIsFirstStart = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        if(isOpen) {
            if(mViewMode==VIEW_MODE_EDIT) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_MOVE:

                        // Maps the touch into the 640 by 960 area scaled to the view width and
                        // centred vertically. With width 320 and height 600, the scale is 0.5 and
                        // the offset is 240 - 300 = -60, so Y ratio = (y - 60) / 480.
                        float scaleRatio = (float) mDispWidth / LOGICAL_WIDTH;
                        setWordPosition((int) event.getX(), (int) event.getY());
                        mPosRatioX = event.getX() / mDispWidth;
                        float inverseWindowHeight = 480 * scaleRatio - mDispHeight / 2;
                        mPosRatioY = (event.getY() + inverseWindowHeight) / (LOGICAL_HEIGHT * scaleRatio);

                        // Any drag ends the top-left first-start placement.
                        mIsFirstStart = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // On lift, only the word position is updated; the ratios keep their values
                        // from the last move.
                        setWordPosition((int) event.getX(), (int) event.getY());
                        break;
                }
            }
        }

    // Returns true for every event, even when closed or in play mode, so the view takes all
    // touches and keeps receiving the MOVE and UP events of a gesture.
    return true;
    }
}
