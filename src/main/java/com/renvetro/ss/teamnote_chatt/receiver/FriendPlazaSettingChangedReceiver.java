/*
 * Receiver that tells a listener the friend-plaza setting changed.
 */
package com.renvetro.ss.teamnote_chatt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvetro.ss.teamnote_chatt.listener.FriendPlazaSettingChangedReceiverListener;

public class FriendPlazaSettingChangedReceiver extends BroadcastReceiver{

	private FriendPlazaSettingChangedReceiverListener listener;
	
	public FriendPlazaSettingChangedReceiver(FriendPlazaSettingChangedReceiverListener listener){
		this.listener = listener;
	}
	
	/**
	 * Calls the listener for every broadcast it gets, without checking the action or extras. The
	 * listener passed in must be non-null.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		listener.onFriendPlazaListenerSuccess();
	}
}
