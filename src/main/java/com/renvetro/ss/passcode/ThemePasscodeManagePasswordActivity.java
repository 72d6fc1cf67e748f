/*
 * Password-management screen that puts the library's passcode key images on its ten digit buttons
 * and its erase button. It also closes itself when the app sends App.ACTION_APPLICATION_FINISH.
 * onCreate looks up the buttons and registers the finish receiver, onResume sets the images, and
 * onDestroy unregisters the receiver. onResume uses the button fields directly, so the lookups in
 * onCreate must run first.
 */
package com.renvetro.ss.passcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

import library.passcode.PasscodeManagePasswordActivity;

public class ThemePasscodeManagePasswordActivity extends PasscodeManagePasswordActivity {
	private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

	/**
	 * Found by id only after super.onCreate. If the layout in place lacks these ids, findViewById
	 * returns null and onResume fails on the first setImageResource call.
	 */
	private ImageButton mPasscodeButton0;
	private ImageButton mPasscodeButton1;
	private ImageButton mPasscodeButton2;
	private ImageButton mPasscodeButton3;
	private ImageButton mPasscodeButton4;
	private ImageButton mPasscodeButton5;
	private ImageButton mPasscodeButton6;
	private ImageButton mPasscodeButton7;
	private ImageButton mPasscodeButton8;
	private ImageButton mPasscodeButton9;
	private ImageButton mPasscodeButtonErace;
	/**
	 * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
	 */
	private BroadcastReceiver mFinishReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPasscodeButton0 = findViewById(R.id.passcode_button0);
		mPasscodeButton1 = findViewById(R.id.passcode_button1);
		mPasscodeButton2 = findViewById(R.id.passcode_button2);
		mPasscodeButton3 = findViewById(R.id.passcode_button3);
		mPasscodeButton4 = findViewById(R.id.passcode_button4);
		mPasscodeButton5 = findViewById(R.id.passcode_button5);
		mPasscodeButton6 = findViewById(R.id.passcode_button6);
		mPasscodeButton7 = findViewById(R.id.passcode_button7);
		mPasscodeButton8 = findViewById(R.id.passcode_button8);
		mPasscodeButton9 = findViewById(R.id.passcode_button9);
		mPasscodeButtonErace = findViewById(R.id.passcode_button_erase);

		// Application 終了を受けるリスナー: アプリが終了されたことを受けて、自身が画面を非表示にしなければならない
		mFinishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Closes this screen on the app-finish broadcast, so it does not stay on screen
				// after the app has ended.
				finish();
			}
		};
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				mFinishReceiver, new IntentFilter(App.ACTION_APPLICATION_FINISH));
	}

	@Override
	protected void onResume() {
		// The key images are applied again on every resume, after super.onResume, rather than once
		// in onCreate.
		super.onResume();

		App application = (App) getApplicationContext();

		// パスコードボタンの画像を設定
		mPasscodeButton0.setImageResource(library.passcode.R.drawable.passcode_0);
		mPasscodeButton1.setImageResource(library.passcode.R.drawable.passcode_1);
		mPasscodeButton2.setImageResource(library.passcode.R.drawable.passcode_2);
		mPasscodeButton3.setImageResource(library.passcode.R.drawable.passcode_3);
		mPasscodeButton4.setImageResource(library.passcode.R.drawable.passcode_4);
		mPasscodeButton5.setImageResource(library.passcode.R.drawable.passcode_5);
		mPasscodeButton6.setImageResource(library.passcode.R.drawable.passcode_6);
		mPasscodeButton7.setImageResource(library.passcode.R.drawable.passcode_7);
		mPasscodeButton8.setImageResource(library.passcode.R.drawable.passcode_8);
		mPasscodeButton9.setImageResource(library.passcode.R.drawable.passcode_9);
		mPasscodeButtonErace.setImageResource(library.passcode.R.drawable.passcode_x);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistering here pairs with the registration in onCreate, so the receiver does not
		// outlive the activity.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFinishReceiver);
	}
}
