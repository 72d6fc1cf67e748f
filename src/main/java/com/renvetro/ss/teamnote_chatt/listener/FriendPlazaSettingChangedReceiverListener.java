/*
 * No-argument callback signalling that friend plaza settings have changed.
 */
package com.renvetro.ss.teamnote_chatt.listener;

public interface FriendPlazaSettingChangedReceiverListener {

	/**
	 * フレプラ設定変更のリスナー
	 */
	public void onFriendPlazaListenerSuccess();

}
