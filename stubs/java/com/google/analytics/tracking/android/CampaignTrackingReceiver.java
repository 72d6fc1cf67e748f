package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Google Analytics v3 install-referrer receiver (not served): logs the campaign
 * referrer it is handed instead of reporting it.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GAv3", "campaign referrer " + (intent != null ? intent.getStringExtra("referrer") : null));
    }
}
