/*
 * Preference-screen counterpart of the fragment base activity, built on the same
 * lifecycle-dispatch library. onCreate caches App, blackens the status bar on API 21 and later,
 * fetches the default analytics tracker, and registers a local receiver that finishes the activity
 * on App.ACTION_APPLICATION_FINISH. onStart sends a screen view, onDestroy removes the receiver,
 * and each callback logs its method name under TAG_LC. It has no keyboard, fragment or
 * lock-timeout helpers.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.util.ViewUtil;

import org.jraf.android.util.activitylifecyclecallbackscompat.app.LifecycleDispatchPreferenceActivity;

public abstract class BasePreferenceActivity extends LifecycleDispatchPreferenceActivity {

    protected static final String TAG_LOADER = "loader";
    protected static final String TAG_LC = "lifecycle-activity";

    protected App mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Frame 0 of a new Throwable names the current method, so the log reads like
        // "Foo#onCreate" for a subclass named Foo.
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onCreate(savedInstanceState);
        // Set right after super.onCreate so subclasses can use mApp in their own onCreate after
        // calling super; the cast requires App as the application class.
        mApp = getApp();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Status bar background in black.
            Window window = getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            window.setStatusBarColor(0xFF000000);
        }

        // Must be assigned here because onStart sends through mGATracker.
        mGAInstance = GoogleAnalytics.getInstance(getApplicationContext());
        mGATracker = mGAInstance.getDefaultTracker();

        // Create Finish Receiver.
        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                finish();
            }
        };
        // Uses the application context's local broadcast manager, so one in-process broadcast
        // closes this screen along with any other registered activities.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFinishReceiver, new IntentFilter(App.ACTION_APPLICATION_FINISH));
    }

    @Override
    protected void onStart() {
        Logger.dbg(TAG_LC, getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        super.onStart();

        // A screen view is recorded on every start, keyed by the canonical class name under "&cd".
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

        // Undoes the onCreate registration using the same receiver instance.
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
    //-----------------------------------------------------------------------------
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected GoogleAnalytics mGAInstance;
    protected Tracker mGATracker;

    // Finish receiver.
    private BroadcastReceiver mFinishReceiver;

    //-----------------------------------------------------------------------------

    public <T extends View> T getViewById(int id) {
        // Searches the whole window starting at the decor view; the result type is inferred from
        // the assignment.
        return ViewUtil.getViewById(getWindow().getDecorView(), id);
    }

    /**
     * Instance method here, unlike the static form in the fragment base, so it needs an activity
     * reference.
     */
    public <T extends View> T getViewById(final View view, int id) {
        return ViewUtil.getViewById(view, id);
    }

    public App getApp()
    {
        return (App)getApplication();
    }

    /**
     * Typed as plain Activity so inner classes can pass the screen where an Activity is expected.
     */
    public Activity getActivity() {
        return this;
    }
}
