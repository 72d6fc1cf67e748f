/*
 * Receiver that tells a listener the theme changed.
 */
package com.renvetro.ss.teamnote_chatt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvetro.ss.teamnote_chatt.listener.ThemeChangedReceiverListener;

public class ThemeChangedReceiver extends BroadcastReceiver{

	private ThemeChangedReceiverListener listener;
	
	public ThemeChangedReceiver(ThemeChangedReceiverListener listener){
		this.listener = listener;
	}
	
	/**
	 * Calls the listener for each broadcast without checking the intent, and the listener must be
	 * non-null.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		listener.onThemChangedListenerSuccess();
	}
}
