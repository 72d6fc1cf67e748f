package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics v3 (libGoogleAnalyticsServices, an analytics service not served):
 * hands out the one {@link Tracker}, which logs the hits instead of sending them.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Tracker mDefaultTracker = new Tracker();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker getDefaultTracker() {
        return mDefaultTracker;
    }
}
