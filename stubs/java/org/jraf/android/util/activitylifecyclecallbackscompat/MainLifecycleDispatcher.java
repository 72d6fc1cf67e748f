// Stand-in for a class of the android-activitylifecyclecallbacks-compat library, outside code that no registry serves: written from
// this app's calls, with the members they use.
package org.jraf.android.util.activitylifecyclecallbackscompat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The one dispatcher of activity lifecycle events on platforms without
 * ActivityLifecycleCallbacks: LifecycleDispatcher reports each event here, and it is passed on to
 * every registered callback in registration order.
 */
public class MainLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    private static final MainLifecycleDispatcher INSTANCE = new MainLifecycleDispatcher();

    private final List<Application.ActivityLifecycleCallbacks> mCallbacks = new ArrayList<Application.ActivityLifecycleCallbacks>();

    private MainLifecycleDispatcher() {
    }

    public static MainLifecycleDispatcher get() {
        return INSTANCE;
    }

    /**
     * Adds a listener that receives the events this dispatcher is given.
     */
    public synchronized void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callback) {
        mCallbacks.add(callback);
    }

    /** A copy, so a callback may register or unregister while events are dispatched. */
    private synchronized Application.ActivityLifecycleCallbacks[] callbacks() {
        return mCallbacks.toArray(new Application.ActivityLifecycleCallbacks[mCallbacks.size()]);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (Application.ActivityLifecycleCallbacks c : callbacks()) {
            c.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Application.ActivityLifecycleCallbacks c : callbacks()) {
            c.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks c : callbacks()) {
            c.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Application.ActivityLifecycleCallbacks c : callbacks()) {
            c.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks c : callbacks()) {
            c.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Application.ActivityLifecycleCallbacks c : callbacks()) {
            c.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks c : callbacks()) {
            c.onActivityDestroyed(activity);
        }
    }
}
