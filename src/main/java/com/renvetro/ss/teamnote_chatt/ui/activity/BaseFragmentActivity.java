/*
 * Shared base for the app's fragment-hosting screens. onCreate paints the status bar black on API
 * 21 and later, caches the App instance and the analytics tracker, and registers a local receiver
 * that finishes the activity when App.ACTION_APPLICATION_FINISH is broadcast. onDestroy
 * unregisters that receiver. onStart sends a screen-view hit, and every lifecycle callback logs
 * its own name under TAG_LC. The soft-keyboard helpers post the caller's completion Runnable to
 * mMainHandler, either from the input method's result callback or at once when the request is
 * refused. The fragment helpers place and look up a fragment in a container.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;

import library.passcode.AppLockManager;

import org.jraf.android.util.activitylifecyclecallbackscompat.app.LifecycleDispatchFragmentActivity;

public abstract class BaseFragmentActivity extends LifecycleDispatchFragmentActivity {

    protected static final String TAG_LOADER = "loader";
    protected static final String TAG_LC = "lifecycle-activity";

    /**
     * Taken from the runtime class, so each subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();
    protected App mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("OnCreateActivity: ", TAG);
        // Frame 0 of a fresh Throwable is the method that created it, so a subclass named Foo logs
        // "Foo#onCreate" without hard-coding the name; the other callbacks below use the same
        // pattern.
        Log.d(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar background in black.
            Window window = getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            window.setStatusBarColor(0xFF000000);
        }

        // Must run after super.onCreate; getApp casts the Application, so it throws
        // ClassCastException if the application class is not App.
        mApp = getApp();

        // The tracker is fetched here because onStart sends through mGATracker and always follows
        // onCreate.
        mGAInstance = GoogleAnalytics.getInstance(getApplicationContext());
        mGATracker = mGAInstance.getDefaultTracker();

        // Create Finish Receiver.
        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                finish();
            }
        };
        // Registered on the application context's LocalBroadcastManager, so a single in-process
        // broadcast of ACTION_APPLICATION_FINISH closes every live instance that registered here.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFinishReceiver, new IntentFilter(App.ACTION_APPLICATION_FINISH));
    }

    @Override
    protected void onStart() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onStart();

        // Sent on every onStart, including returns from the background, with the canonical class
        // name under the "&cd" key.
        mGATracker.send(MapBuilder.createAppView()
                .set("&cd", this.getClass().getCanonicalName())
                .build());
    }

    @Override
    protected void onResume() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onStop();
    }

    @Override
    protected void onRestart() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onDestroy();

        // Removes the same receiver object registered in onCreate, pairing one registration with
        // one removal per instance.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFinishReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onNewIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onUserLeaveHint() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onUserLeaveHint();
    }

    //-----------------------------------------------------------------------------
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected GoogleAnalytics mGAInstance;
    protected Tracker mGATracker;

    // Finish receiver.
    private BroadcastReceiver mFinishReceiver;

    @Override
    public void startActivityForResult(@NonNull Intent intent, int requestCode) {
        // 暗黙インテントで遷移する場合はパスコードロックのタイムアウトを延長する
        super.startActivityForResult(intent, requestCode);
        // Explicit intents carry a component and leave the lock timeout as is. Only implicit ones
        // (component null) extend it, and only after the launch call has returned.
        if (intent.getComponent() == null) {
            AppLockManager.getsInstance().setExtendedTimeout();
        }
    }

    //-----------------------------------------------------------------------------

    public <T extends View> T getViewById(int id) {
        // Searches from the window's decor view, so any view in the window can be found; T is
        // inferred from the caller's assignment.
        return ViewUtil.getViewById(getWindow().getDecorView(), id);
    }

    /**
     * Static form for searching under an arbitrary root view, such as a fragment's layout.
     */
    public static <T extends View> T getViewById(final View view, int id) {
        return ViewUtil.getViewById(view, id);
    }

    public App getApp()
    {
        return (App)getApplication();
    }

    /**
     * ソフトキーボードを表示状態にする。
     * 必ずフォーカスを持った一箇所のViewからこのメソッドを呼ぶこと！！
     */
    public void doShowSoftKeyboard(View view, final Runnable finishListener) {
        final View target = view;
        // With mMainHandler as the handler, onReceiveResult runs on the main thread. The listener
        // is still posted through mMainHandler so it runs after the focus change.
        final ResultReceiver cb = new ResultReceiver(mMainHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                // Focus is requested again once the input method answers, so the keyboard is tied
                // to the target view.
                target.requestFocus();
                if (finishListener != null) {
                    mMainHandler.post(finishListener);
                }
            }
        };

        // Stays false when target is null, which sends control to the fallback below without
        // asking the input method.
        boolean done = false;
        if (target != null) {
            InputMethodManager imm = CtxUtil.getInputMethodManager(getApplicationContext());
            // A false return means the request was not accepted and cb will not be called.
            done = imm.showSoftInput(target, InputMethodManager.SHOW_FORCED, cb);
        }

        // Without this fallback a refused or skipped request would never run finishListener.
        if (!done) {
            // 表示要求が通らなかった場合はコールバックが来ないので、ここで通知する
            if (finishListener != null) {
                mMainHandler.post(finishListener);
            }
        }
    }

    public void doShowSoftKeyboard(@Nullable View target) {
        doShowSoftKeyboard(target, null);
    }


    public void doHideSoftKeyboard(View view, final Runnable finishListener) {
        if (view == null) {
            // A null argument falls back to the focused view. If nothing has focus either, nothing
            // is hidden and the listener is posted directly.
            view = getCurrentFocus();
        }

        boolean done = false;
        if (view != null) {
            final InputMethodManager imm = CtxUtil.getInputMethodManager(getApplicationContext());
            // With a null handler, onReceiveResult may run on any thread, so the listener is
            // forwarded through mMainHandler to reach the UI thread.
            ResultReceiver cb = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);

                    if (finishListener != null) {
                        mMainHandler.post(finishListener);
                    }
                }
            };
            // Focus is dropped before hiding so the input method has no focused editor to reopen
            // on; the window token is read from the same view.
            view.clearFocus();
            done = imm.hideSoftInputFromWindow(view.getWindowToken(), 0, cb);
        }
        if (!done) {
            if (finishListener != null) {
                mMainHandler.post(finishListener);
            }
        }
    }

    public void doHideSoftKeyboard(View target) {
        doHideSoftKeyboard(target, null);
    }

    /**
     * フラグメントを追加する
     * @param fragment フラグメント
     */
    public void addFragment(Fragment fragment, @IdRes int containerId) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes any fragments already in containerId, so calling this twice leaves only
        // the second fragment; commit is asynchronous and throws IllegalStateException if called
        // after the activity's state is saved.
        transaction.replace(containerId, fragment, null);
        transaction.commit();
    }

    public Fragment getCurrentFragment(@IdRes int containerId) {
        // Returns whatever fragment is attached at that container id, or null when none is.
        return getSupportFragmentManager().findFragmentById(containerId);
    }

    public BaseFragmentActivity getActivity() {
        // Gives anonymous inner classes a typed reference to the activity.
        return this;
    }

}
