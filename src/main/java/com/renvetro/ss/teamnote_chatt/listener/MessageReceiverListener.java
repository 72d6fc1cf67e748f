/*
 * No-argument callback signalling that a message has been received.
 */
package com.renvetro.ss.teamnote_chatt.listener;

public interface MessageReceiverListener {
	
	/**
	 * メッセージ受信のリスナー
	 */
	public void onMessageListenerSuccess();
}
