/*
 * Base for the app's fragments: each lifecycle callback logs the runtime class and callback name,
 * then calls through. Its helpers give typed access to the activity, application and views, show
 * or hide the soft keyboard with a completion callback, and swap fragments in a container.
 * Keyboard listeners are always posted through mMainHandler, so they run on the main thread
 * whether the input method manager answers or no request is made. Several helpers call
 * getActivity(), so they need the fragment to be attached.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;

public abstract class BaseFragment extends Fragment {
    private final String TAG = getClass().getSimpleName();

    /** ライフサイクル info */
    protected static final String TAG_LC = "lifecycle-fragment";
    /** ローダー info */
    protected static final String TAG_LOADER = "loader-fragment";

    /**
     * アプリケーションクラス
     * onAttach()にて初期化する
     */
    protected App mApp;
    /** メインスレッド用ハンドラー */
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Activity activity) {
        // getStackTrace()[0] is the frame where the Throwable was created, which is this method,
        // so an entry reads like "AttendanceFragment#onAttach" with the subclass's simple name.
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onAttach(activity);

        // mApp is filled at attach time, so subclasses can use it from onAttach onward.
        mApp = getApp();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onStart();
    }

    @Override
    public void onResume() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onDetach();
    }

    /**
     * アプリケーションクラス取得
     * @return アプリケーションクラス
     */
    public App getApp() {
        // Casts the activity's Application to App; getActivity() is null before attach and after
        // detach, so this must be called while attached.
        return (App) getActivity().getApplication();
    }

    /**
     * 親Activityの取得
     * @param <T>
     * @return
     */
    @SuppressWarnings("unchecked")
    public <T extends FragmentActivity> T getParent() {
        // The cast is unchecked: T is inferred at the call site, and a wrong type surfaces as a
        // ClassCastException where the result is assigned.
        return (T) getActivity();
    }

    /**
     * IDよりView取得
     * @param id    View->ID
     * @param <T>   View（クラス）
     * @return      View
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getViewById(int id) {
        // Searches the fragment's own root from getView(), which exists only between onCreateView
        // and onDestroyView.
        return (T) ViewUtil.getViewById(getView(), id);
    }
    /**
     * IDよりView取得
     * @param root  ルートView
     * @param id    View->ID
     * @param <T>   View（クラス）
     * @return      View
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getViewById(View root, int id) {
        return (T) ViewUtil.getViewById(root, id);
    }

    /**
     * アプリケーションコンテキスト取得
     * @return アプリケーションコンテキスト
     */
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * ソフトウェアキーボード を表示する。
     * @param target ターゲットとなるView。showSoftInputの仕様のため必要。
     * @param onFinishShowListener 表示終了時のコールバック
     */
    public void doShowSoftKeyboard(final View target, final Runnable onFinishShowListener) {
        // bRet ends up true when the listener must be posted right away, either because target is
        // null or because showSoftInput returns false. When showSoftInput returns true, the
        // ResultReceiver posts the listener instead.
        boolean bRet = true;
        if (target != null) {
            // ソフトウェアキーボード を表示する
            bRet = !CtxUtil.getInputMethodManager(getApplicationContext())
                    .showSoftInput(target, InputMethodManager.SHOW_FORCED, new ResultReceiver(mMainHandler) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            // Focus is requested only after the input method has answered the show
                            // request.
                            target.requestFocus();
                            if (onFinishShowListener != null) {
                                // Posted rather than run directly, so the listener runs later as
                                // its own message on the main thread.
                                mMainHandler.post(onFinishShowListener);
                            }
                        }
                    });
        }
        if (bRet) {
            if (onFinishShowListener != null) {
                mMainHandler.post(onFinishShowListener);
            }
        }
    }
    /**
     * ソフトウェアキーボード を表示する。
     * @param target ターゲットとなるView。showSoftInputの仕様のため必要。
     */
    public void doShowSoftKeyboard(final View target) {
        // ソフトウェアキーボード(IMキーボード)を表示する
        doShowSoftKeyboard(target, null);
    }

    /**
     * ソフトウェアキーボード を非表示化する。
     * @param targetView ターゲットとなるView。null なら取得する。
     * @param onFinishHideListener 非表示終了時のコールバック
     */
    public void doHideSoftKeyboard(View targetView, final Runnable onFinishHideListener) {
        // The flag works the other way round from doShowSoftKeyboard: it is true when
        // hideSoftInputFromWindow accepted the request and the ResultReceiver will post the
        // listener. It stays false when there is no focused view or the request was refused, and
        // the listener is then posted at once.
        boolean bRet = false;
        if (targetView == null) {
            // With no view given, the activity's currently focused view is used; if nothing has
            // focus, no hide request is made.
            targetView = getActivity().getCurrentFocus();
        }
        if (targetView != null) {
            final InputMethodManager imm = CtxUtil.getInputMethodManager(getApplicationContext());
            // Focus is cleared before the hide request, so the view no longer holds focus once the
            // keyboard is gone.
            targetView.clearFocus();
            // ソフトウェアキーボード(IMキーボード)を非表示にする
            bRet = imm.hideSoftInputFromWindow(targetView.getWindowToken(), 0,
                    new ResultReceiver(null) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            if (onFinishHideListener != null) {
                                // This receiver was built with a null Handler, so onReceiveResult
                                // can run off the main thread; posting to mMainHandler brings the
                                // listener back to it.
                                mMainHandler.post(onFinishHideListener);
                            }
                        }
                    });
        }
        if (!bRet) {
            if (onFinishHideListener != null) {
                mMainHandler.post(onFinishHideListener);
            }
        }
    }
    /**
     * ソフトウェアキーボード を非表示化する。
     * @param targetView ターゲットとなるView。null なら取得する。
     */
    public void doHideSoftKeyboard(View targetView) {
        // ソフトウェアキーボード(IMキーボード)を非表示にする
        doHideSoftKeyboard(targetView, null);
    }
    /**
     * Replaces whatever is in containerViewId with fragment. With isSaveToBackStack, the
     * fragment's full class name is both its tag and the back stack entry name, so back navigation
     * restores the previous fragment and findFragmentByTag can find it. Otherwise no tag is set.
     */
    public void replaceFragment(int containerViewId, Fragment fragment, boolean isSaveToBackStack) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        if (isSaveToBackStack) {
            String classname = fragment.getClass().getName();
            trans.replace(containerViewId, fragment, classname).addToBackStack(classname);
        } else {
            trans.replace(containerViewId, fragment, null);
        }
        // commit() schedules the change instead of applying it at once, and it throws if called
        // after the activity has saved its state.
        trans.commit();
    }
}
