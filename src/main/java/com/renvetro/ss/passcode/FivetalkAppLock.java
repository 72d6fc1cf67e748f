/*
 * Decides on each activity resume whether to put the passcode unlock screen in front of the app,
 * and lengthens the lock timeout on the main chat screens. onActivityResumed first drops screens
 * that must not trigger the lock, then asks mustShowUnlockSceen. That method compares the time
 * since focus was lost with mLockTimeOut and resets the timeout right after reading it. Destroying
 * the task root forces the lock, and a correct password sets the app's running-activity count to
 * 1.
 */
package com.renvetro.ss.passcode;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.manager.GoogleAccountManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.FindFriendActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ReadQRActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SearchActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SwipeActivity;

import java.util.Arrays;
import java.util.Date;

import library.passcode.DefaultAppLock;

public class FivetalkAppLock extends DefaultAppLock {

	/**
	 * One hour in milliseconds: 60*60*1000 = 3,600,000, which fits in int before it widens to
	 * long.
	 */
	public static final long FIVETALK_TIMEOUT = 60*60*1000;
	public App mApp;

	@Override
	public void onActivityResumed(Activity activity) {
		if (GoogleAccountManager.isGoogleSinging()) {
			return;
		}

		if (mAppLockDisabledActivities != null) {
			if (Arrays.asList(mAppLockDisabledActivities).contains(activity.getClass().getName()))
				return;
		}

		// Passcode ロックに到達するActivityから処理を始めていないかチェック
		if (activity instanceof FivetalkPasscodeUnlockActivity)
			return;

		// 以下の画面ではロックまでのタイムアウトを延長する
		if (activity instanceof SwipeActivity
			|| activity instanceof SearchActivity
			|| activity instanceof ChatActivity
			|| activity instanceof FindFriendActivity
			|| activity instanceof ReadQRActivity) {
			// The extension lasts for only the next mustShowUnlockSceen call, because that call
			// sets mLockTimeOut back to 2000 ms.
			mLockTimeOut = FIVETALK_TIMEOUT;
		}

		if (mustShowUnlockSceen()) {
			Intent intent = new Intent(activity.getApplicationContext(),
					FivetalkPasscodeUnlockActivity.class);
			// NEW_TASK is needed because the start goes through the Application, not an Activity
			// context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.getApplication().startActivity(intent);
		}
	}

	@Override
	public void onActivityDestroyed(Activity a) {

		// Only the destruction of the task's root activity forces the lock; finishing an inner
		// screen leaves the lock state as it was.
		if ((a.isTaskRoot())) {
			forcePasswordLock();
		}
	}

	public FivetalkAppLock(Application application) {
		super(application);
		mApp = (App)application;
	}

	@Override
	public boolean verifyPassword(String password) {
		boolean result = super.verifyPassword(password);
		if (result) {
			mApp.setRunningActivity(1);
		}
		return result;
	}

	@Override
	public void onActivityPaused(Activity a) {
		super.onActivityPaused(a);

		if (a.getClass() == FivetalkPasscodeUnlockActivity.class) {
		}
	}

	/**
	 * 親クラスの mustShowUnlockSceenをカスタマイズ
	 * 一度フォアグランに戻っていた場合（mApp.getAppStatus() == App.AppStatus.RETURNED_TO_FOREGROUND)
	 * 更にフォアグランドに戻る(各アクティビティのonResumeに遷移する)時にロックが良いようにする
	 *
	 * @return true: show unLock Screen / false: hide unLock Screen
	 */
	@Override
	protected boolean mustShowUnlockSceen() {
		if (!isPasswordLocked())
			return false;

		Date lostFocusDate = getLostFocusDate();
		if (lostFocusDate == null)
			return true;

		long timeout = mLockTimeOut;
		// The reset comes right after the read, so an extension applies once: resuming
		// ChatActivity after 10 minutes compares 600,000 ms against 3,600,000 and does not time
		// out, and the next check uses 2000 ms.
		mLockTimeOut = 2000L;

		// abs keeps a clock set backward from giving a negative duration that would never reach
		// the timeout.
		long focusLostDuration = Math.abs(new Date().getTime() - lostFocusDate.getTime());
		if (focusLostDuration >= timeout) {
			setLostFocusDate(null);
			return true;
		}

		// Within the timeout, the screen is still shown when the app is marked as returned to
		// foreground.
		return (mApp.getAppStatus() == App.AppStatus.RETURNED_TO_FOREGROUND);
	}
}
