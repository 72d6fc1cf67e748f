/*
 * No-argument callback signalling that a version check has finished.
 */
package com.renvetro.ss.teamnote_chatt.listener;

public interface VersionCheckedReceiverListener {

	/**
	 * バージョン確認のリスナー
	 */
	public void onCheckVersionListenerSuccess();
}
