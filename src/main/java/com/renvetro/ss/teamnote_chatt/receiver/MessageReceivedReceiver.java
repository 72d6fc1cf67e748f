/*
 * Receiver that tells a listener a message arrived.
 */
package com.renvetro.ss.teamnote_chatt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvetro.ss.teamnote_chatt.listener.MessageReceiverListener;

public class MessageReceivedReceiver extends BroadcastReceiver{

	private MessageReceiverListener listener;
	
	public MessageReceivedReceiver(MessageReceiverListener listener){
		this.listener = listener;
	}
	
	/**
	 * Calls the listener for every broadcast, whatever its action or extras, so it must be
	 * non-null.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		listener.onMessageListenerSuccess();
	}
}
