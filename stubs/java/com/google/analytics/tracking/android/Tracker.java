package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 tracker (an analytics service, not served): each hit is
 * written to the log under the tag "GAv3" rather than sent.
 */
public class Tracker {

    public void send(Map<String, String> params) {
        Log.i("GAv3", "hit " + params);
    }
}
