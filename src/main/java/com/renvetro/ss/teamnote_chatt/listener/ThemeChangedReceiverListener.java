/*
 * No-argument callback signalling that the friend plaza theme changed.
 */
package com.renvetro.ss.teamnote_chatt.listener;

public interface ThemeChangedReceiverListener {

	/**
	 * フレンドプラザテーマ変更のリスナー
	 */
	public void onThemChangedListenerSuccess();

}
