/*
 * Plays one tutorial page as a timed series of images, driven by delayed messages on a Handler.
 * onActivityCreated reads the page index from the arguments, builds the image list for that page
 * and starts playback itself only for page 0. The host activity must implement OnTutorialListener
 * and starts, pauses, resumes and ends other pages through the public methods. The handler shows
 * each image, queues the next one after that image's duration and, after the last one, queues an
 * end message that reports the page as finished. mCurrentIndex and isAnimating are shared between
 * these methods and the handler.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;

import java.util.ArrayList;
import java.util.List;

// チュートリアルアニメーションクラス
public class TutorialFragment extends BaseFragment {

    public static final String BUNDLE_KEY_TUTORIAP_PAGE_INDEX = "BUNDLE_KEY_TUTORIAP_PAGE_INDEX";

    private static final String TAG = TutorialFragment.class.getSimpleName();

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private TutorialHandler mTutorialHandler = new TutorialHandler();

    private List<TutorialModel> mModelList;
    /**
     * Index of the next image to show, not the one on screen; it reaches the list size after the
     * last image is shown.
     */
    private int mCurrentIndex;   // 現在のインデックス
    private int mImageSize;      // 画像枚数
    private boolean isAnimating; // アニメーション中はtrue
    private int mPageIndex;      // 表示アニメーション番号

    private OnTutorialListener mOnTutorialListener;

    public interface OnTutorialListener {
        boolean isDialogShow();

        void onAnimationFinish(int pageIndex);
    }

    // アニメーションのコンテナ
    public static class TutorialModel {
        /**
         * A drawable resource id, shown for duration milliseconds before the next step is posted.
         */
        public int resourceId;
        public int duration;

        public TutorialModel(int resId, int durMs) {
            this.resourceId = resId;
            this.duration = durMs;
        }
    }

    /**
     * newInstance
     *
     * @param aBundle アニメーションインデックス
     */
    public static TutorialFragment newInstance(final Bundle aBundle) {
        final TutorialFragment fragment = new TutorialFragment();
        if (aBundle != null) {
            fragment.setArguments(aBundle);
        }
        return fragment;
    }

    // Layout
    private ImageView myTutorialImage;

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        super.onCreateView(aInflater, aContainer, aSavedInstanceState);
        final View view = aInflater.inflate(R.layout.fragment_tutorial, aContainer, false);

        myTutorialImage = (ImageView) view.findViewById(R.id.myTutorialImage);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle aSavedInstanceState) {
        super.onActivityCreated(aSavedInstanceState);

        // Without an activity that implements the listener the fragment cannot ask about dialogs
        // or report completion, so it fails at once.
        if (!(getActivity() instanceof OnTutorialListener)) {
            throw new IllegalStateException();
        }
        mOnTutorialListener = (OnTutorialListener) getActivity();

        // ページ番号
        mPageIndex = getArguments().getInt(BUNDLE_KEY_TUTORIAP_PAGE_INDEX);
        // Requires arguments holding the page index; newInstance leaves them unset when given a
        // null bundle.
        mModelList = getTutorialModelss(mPageIndex);
        mImageSize = mModelList.size();
        // Only page 0 plays on creation; the host must start the other pages with
        // startPageAnimation.
        if (mPageIndex == 0 && !isAnimating) {
            startPageAnimation();
        }

    }

    /**
     * 表示するアニメーションを取得する
     *
     * @param type アニメーションのタイプ
     */
    private List<TutorialModel> getTutorialModelss(int type) {
        Logger.dbg(TAG, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        List<TutorialModel> modelList = new ArrayList<>();
        // Each known page has exactly one image: pages 0 and 1 show for 2500 ms and pages 2 to 8
        // for 2000 ms. Any other type returns an empty list, on which SHOW_IMAGE does nothing and
        // the finish callback is never reached.
        switch (type) {
            case 0:
                modelList.add(new TutorialModel(R.drawable.tutorial_01, 2500));
                break;
            case 1:
                modelList.add(new TutorialModel(R.drawable.tutorial_02, 2500));
                break;
            case 2:
                modelList.add(new TutorialModel(R.drawable.tutorial_03, 2000));
                break;
            case 3:
                modelList.add(new TutorialModel(R.drawable.tutorial_04, 2000));
                break;
            case 4:
                modelList.add(new TutorialModel(R.drawable.tutorial_05, 2000));
                break;
            case 5:
                modelList.add(new TutorialModel(R.drawable.tutorial_06, 2000));
                break;
            case 6:
                modelList.add(new TutorialModel(R.drawable.tutorial_07, 2000));
                break;
            case 7:
                modelList.add(new TutorialModel(R.drawable.tutorial_08, 2000));
                break;
            case 8:
                modelList.add(new TutorialModel(R.drawable.tutorial_09, 2000));
                break;
        }

        return modelList;
    }

    /**
     * アニメーション再生開始
     */
    public void startPageAnimation() {
        Logger.dbg(TAG, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName() + " | mPageIndex = " + mPageIndex);
        // The index is rewound even while already animating, but a new SHOW_IMAGE is queued only
        // when not animating, so the running chain is not doubled.
        mCurrentIndex = 0;
        if (!isAnimating) {
            mTutorialHandler.sendEmptyMessage(TutorialHandler.WHAT_SHOW_IMAGE);
            isAnimating = true;
        }
    }

    /**
     * アニメーション再生再開
     */
    public void resumePageAnimation() {
        Logger.dbg(TAG, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // Continues from mCurrentIndex without checking isAnimating.
        mTutorialHandler.sendEmptyMessage(TutorialHandler.WHAT_SHOW_IMAGE);
    }

    /**
     * アニメーション一時停止
     */
    public void pausePageAnimation() {
        Logger.dbg(TAG, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        mTutorialHandler.removeMessages(TutorialHandler.WHAT_SHOW_IMAGE);
        if (mTutorialHandler.hasMessages(TutorialHandler.WHAT_END_LOOP)) {
            // 再開時に最後の画像から終了メッセージを再送する
            mTutorialHandler.removeMessages(TutorialHandler.WHAT_END_LOOP);
            // With one image, showing it moves mCurrentIndex from 0 to 1 and queues END_LOOP.
            // Pausing in that wait moves it back to 0, so resume shows the image again and waits
            // its full duration before finishing.
            mCurrentIndex--;
        }
    }

    /**
     * アニメーション終了
     */
    public void endPageAnimation() {
        Logger.dbg(TAG, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName() + " | mPageIndex = " + mPageIndex);
        // Ending a page that is not animating leaves the index and any queued messages alone.
        if (isAnimating) {
            isAnimating = false;
            mCurrentIndex = 0;
            mTutorialHandler.removeMessages(TutorialHandler.WHAT_SHOW_IMAGE);
            mTutorialHandler.removeMessages(TutorialHandler.WHAT_END_LOOP);
        }
    }

    /**
     * チュートリアルアニメーション再生用Handler
     */
    private class TutorialHandler extends Handler {

        public static final int WHAT_SHOW_IMAGE = 0;
        public static final int WHAT_END_LOOP = 1;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SHOW_IMAGE:
                    // When a dialog is showing, nothing is shown and no next message is queued, so
                    // the chain stops until something posts SHOW_IMAGE again.
                    if (!mOnTutorialListener.isDialogShow() && mCurrentIndex != mModelList.size()) {
                        TutorialModel model = mModelList.get(mCurrentIndex);
                        myTutorialImage.setImageResource(model.resourceId);
                        mCurrentIndex++;
                        // Example: with a 2500 ms image, showing it makes mCurrentIndex 1, equal
                        // to mImageSize 1, so END_LOOP is sent 2500 ms later instead of another
                        // SHOW_IMAGE.
                        if (mImageSize == mCurrentIndex) {
                            if (!mOnTutorialListener.isDialogShow()) {
                                Message msgEnd = Message.obtain();
                                msgEnd.what = WHAT_END_LOOP;
                                sendMessageDelayed(msgEnd, model.duration);
                            }
                        } else {
                            if (!mOnTutorialListener.isDialogShow()) {
                                Message shwoMsg = Message.obtain();
                                shwoMsg.what = WHAT_SHOW_IMAGE;
                                sendMessageDelayed(shwoMsg, model.duration);
                            }
                        }
                    }
                    break;
                case WHAT_END_LOOP:
                    if (!mOnTutorialListener.isDialogShow()) {
                        // Reports the page index so the host can tell which page finished.
                        mOnTutorialListener.onAnimationFinish(mPageIndex);
                    }
                    break;
            }
        }
    }

}
