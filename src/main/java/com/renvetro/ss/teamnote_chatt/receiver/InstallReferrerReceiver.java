/*
 * Handles the install-referrer broadcast. It stores the referrer on App, passes the same intent to
 * the Google Analytics CampaignTrackingReceiver, and then asks App to create the home-screen
 * shortcut.
 */
package com.renvetro.ss.teamnote_chatt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.renvetro.ss.teamnote_chatt.App;

public class InstallReferrerReceiver extends BroadcastReceiver {

	private static final String TAG = InstallReferrerReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {

		App app = (App)context.getApplicationContext();
		
		String referrer = null;
		// With a null intent the referrer stays null and setInstallReferrer is not called.
		if (intent != null) {
			referrer = intent.getStringExtra("referrer");
			app.setInstallReferrer(referrer);
		}
		
		Log.d(TAG, "referrer" + ((referrer != null) ? ": " + referrer : " is null"));
		
		// Googleアナリティクス向けForwards
	    CampaignTrackingReceiver forwarder = new CampaignTrackingReceiver();
	    // The forward and the shortcut creation run even when the intent or the referrer is null.
	    forwarder.onReceive(context, intent);
	    
	    // ショートカットを生成
	    app.createAppShortCut();
	}
}
