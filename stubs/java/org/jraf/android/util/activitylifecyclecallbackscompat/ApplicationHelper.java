// Stand-in for a class of the android-activitylifecyclecallbacks-compat library, outside code that no registry serves: written from
// this app's calls, with the members they use.
package org.jraf.android.util.activitylifecyclecallbackscompat;

import android.os.Build;

/**
 * Tells whether the platform lacks ActivityLifecycleCallbacks, so that LifecycleDispatcher
 * forwards the activity events to MainLifecycleDispatcher itself.
 */
public class ApplicationHelper {
    /**
     * True before Ice Cream Sandwich (API 14), where the platform does not dispatch activity
     * lifecycle events to the Application.
     */
    @Deprecated
    public static final boolean PRE_ICS = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    private ApplicationHelper() {
    }
}
