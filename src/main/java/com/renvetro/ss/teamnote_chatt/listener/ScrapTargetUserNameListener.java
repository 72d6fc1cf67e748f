/*
 * Callback that passes on the user name targeted for a scrap.
 */
package com.renvetro.ss.teamnote_chatt.listener;

public interface ScrapTargetUserNameListener {
	
	/**
	 * スクラップ対象のユーザー名を設定するためのリスナー
	 * 
	 * @param targetUserName
	 */
	public void onSetScrapTargetUserName(String targetUserName);
	
}
