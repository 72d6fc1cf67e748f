package org.jraf.android.util.activitylifecyclecallbackscompat.app;

import android.app.Activity;
import android.os.Bundle;

import org.jraf.android.util.activitylifecyclecallbackscompat.ApplicationHelper;
import org.jraf.android.util.activitylifecyclecallbackscompat.MainLifecycleDispatcher;

/**
 * A helper class which provides a method for each life cycle event to make it easier to implement
 * a fully functional automatic activity dispatcher for pre ICS devices.
 */
public class LifecycleDispatcher {
    /**
     * The activity reported in every callback. It is set only in the constructor.
     */
    private Activity mActivity;

    /**
     * Constructs a {@link LifecycleDispatcher} for the given {@link Activity}.
     * 
     * @param activity
     *            The activity you want the lifecycle callbacks to be dispatched for on pre ICS
     *            devices.
     */
    public LifecycleDispatcher(Activity activity) {
        mActivity = activity;
    }

    /**
     * The host activity must call each method from its matching lifecycle method, or listeners
     * miss that event.
     */
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle state) {
        // Events are forwarded only on pre-ICS devices. From ICS on, the platform provides
        // ActivityLifecycleCallbacks itself.
        if (ApplicationHelper.PRE_ICS) {
            MainLifecycleDispatcher.get().onActivityCreated(mActivity, state);
        }
    }

    @SuppressWarnings("deprecation")
    public void onStart() {
        if (ApplicationHelper.PRE_ICS) {
            MainLifecycleDispatcher.get().onActivityStarted(mActivity);
        }
    }

    @SuppressWarnings("deprecation")
    public void onResume() {
        if (ApplicationHelper.PRE_ICS) {
            MainLifecycleDispatcher.get().onActivityResumed(mActivity);
        }
    }

    @SuppressWarnings("deprecation")
    public void onPause() {
        if (ApplicationHelper.PRE_ICS) {
            MainLifecycleDispatcher.get().onActivityPaused(mActivity);
        }
    }

    @SuppressWarnings("deprecation")
    public void onStop() {
        if (ApplicationHelper.PRE_ICS) {
            MainLifecycleDispatcher.get().onActivityStopped(mActivity);
        }
    }

    @SuppressWarnings("deprecation")
    public void onSaveInstanceState(Bundle outState) {
        if (ApplicationHelper.PRE_ICS) {
            // The same outState is passed on, so listeners write into the bundle the activity
            // saves.
            MainLifecycleDispatcher.get().onActivitySaveInstanceState(mActivity, outState);
        }
    }

    @SuppressWarnings("deprecation")
    public void onDestroy() {
        if (ApplicationHelper.PRE_ICS) {
            MainLifecycleDispatcher.get().onActivityDestroyed(mActivity);
        }
    }
}
