/*
 * Passcode entry screen launched by FivetalkAppLock. It closes itself when the app sends
 * App.ACTION_APPLICATION_FINISH through LocalBroadcastManager, and it turns the back key into
 * shutting the whole app down.
 */
package com.renvetro.ss.passcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;

import library.passcode.PasscodeUnlockActivity;

public class FivetalkPasscodeUnlockActivity extends PasscodeUnlockActivity {

	private App mApp;
	private BroadcastReceiver mFinishReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (App)getApplicationContext();

		// Application 終了を受けるリスナー: アプリが終了されたことを受けて、自身が画面を非表示にしなければならない
		mFinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				mFinishReceiver, new IntentFilter(App.ACTION_APPLICATION_FINISH));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver instance registered in onCreate, so it does not outlive this
		// activity.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFinishReceiver);
	}

	@Override
	public void onBackPressed() {
		// Back does not reveal the locked screen underneath; it lowers the running count and ends
		// the application instead.
		mApp.decrementRunningActivity();
		mApp.finishApplication();
	}
}
