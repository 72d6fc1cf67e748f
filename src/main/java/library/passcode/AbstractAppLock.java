package library.passcode;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * A passcode lock that watches every activity of the app: it keeps the passcode, tells whether one
 * is set, and decides on resume whether the unlock screen must come first.
 */
public abstract class AbstractAppLock implements Application.ActivityLifecycleCallbacks {

    /** ms the app may stay in the background before the passcode is asked again. */
    public static final long DEFAULT_TIMEOUT = 2000L;
    /** ms allowed while another app (camera, gallery) works for this one. */
    public static final long EXTENDED_TIMEOUT = 5 * 60 * 1000L;

    protected long mLockTimeOut = DEFAULT_TIMEOUT;
    /** Class names of the screens that never show the lock. */
    protected String[] mAppLockDisabledActivities = new String[0];

    public abstract void enable();

    public abstract void forcePasswordLock();

    public abstract boolean verifyPassword(String password);

    public abstract boolean setPassword(String password);

    public abstract boolean isPasswordLocked();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
