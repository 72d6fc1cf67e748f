/*
 * Receiver that tells a listener the version check finished.
 */
package com.renvetro.ss.teamnote_chatt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvetro.ss.teamnote_chatt.listener.VersionCheckedReceiverListener;

public class VersionCheckedReceiver extends BroadcastReceiver{

	private VersionCheckedReceiverListener listener;
	
	public VersionCheckedReceiver(VersionCheckedReceiverListener listener){
		this.listener = listener;
	}
	
	/**
	 * Calls the listener for every broadcast without checking the intent, so it must be non-null.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		listener.onCheckVersionListenerSuccess();
	}
}
