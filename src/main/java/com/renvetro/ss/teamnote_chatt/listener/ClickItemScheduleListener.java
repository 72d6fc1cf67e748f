/*
 * Callback through which a schedule list reports the clicked item's position.
 */
package com.renvetro.ss.teamnote_chatt.listener;

public interface ClickItemScheduleListener {
	
	/**
	 * クリックイベント時のリスナー
	 * 
	 * @param position
	 */
	public void onClickItemScheduleSuccess(int position);
}
