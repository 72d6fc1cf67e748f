/*
 * Runs the login step, picking a path in doStartup from whether an account exists and what the
 * stored auth mode is. Without an account it finishes with RESULT_CANCELED. With an account
 * outside the "begin" modes it finishes with RESULT_OK at once, first starting AuthTask if the
 * service is not communicable. In "begin" or "restore_begin" it listens for the MQTT connect
 * result and runs AuthTask behind a progress dialog. A successful connect starts a roster sync,
 * and the roster-finished broadcast leads to an optional contact sync and then to doRestart(true).
 * doFinalize unregisters both receivers and dismisses the dialog.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.task.BaseContactSyncTask;

public class AuthActivity extends BaseBoundActivity {
	private static final String TAG = new Object() {
	}.getClass().getEnclosingClass().getSimpleName();

	/**
	 * Kept so that onBackPressed can cancel a login that is still running.
	 */
	private AuthTask mAuthTask = null;	
	private BroadcastReceiver mMqttConnectedReceiver;
	private ProgressDialog mProgressDialog;
	/**
	 * Created with the activity, registered in doInitialize and unregistered in doFinalize, so it
	 * is active for this screen's whole life.
	 */
	private BroadcastReceiver mSyncRosterFinieshedReceiver = new SyncRosterFinieshedReceiver();

	@Override
	protected void doCreate() {
		// Wakes the screen and keeps it on while authentication runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_auth);
	}

	@Override
	protected void doInitialize() {
		// rosterの同期完了通知を受け、連絡先追加を行う
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.ACTION_SYNC_ROSTER_FINISHED);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mSyncRosterFinieshedReceiver, filter);

	}

	@Override
	protected void doFinalize() {
		// Non-null only when doStartup took the "begin" path.
		if (mMqttConnectedReceiver != null) {
			LocalBroadcastManager.getInstance(getApplicationContext())
					.unregisterReceiver(mMqttConnectedReceiver);
		}

		// Dismissing here covers the "begin" modes, where onPostExecute leaves the dialog open.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mSyncRosterFinieshedReceiver);

	}

	@Override
	protected void doStartup() {
		CoreService service = getCoreService();

		if (mApp.hasUserAccount()) {
			//ログインの途中か
			Logger.dbg(TAG, "#"
					+ (new Throwable()).getStackTrace()[0].getMethodName()
					+ " | has user account");

			String mode = mApp.getAuthMode();
			// Any mode other than "begin" or "restore_begin" counts as a restart after an earlier
			// login.
			if (!"begin".equals(mode) && !"restore_begin".equals(mode)) {
				Logger.dbg(
						TAG,
						"#"
								+ (new Throwable()).getStackTrace()[0]
										.getMethodName()
								+ " | has user account : auth mode is not begin");

				// 再起動はしているが、ログイン完了していない場合
				if (!service.isCommunicable()) {
					// The activity finishes right away without waiting for this task, so its
					// result is reported only by a toast.
					mAuthTask = new AuthTask(service);
					AsyncTaskExecutionHelper.executeParallel(mAuthTask);
					doRestart(true);
					
				} else {
					doRestart(true);
				}
			} else {
				Logger.dbg(
						TAG,
						"#"
								+ (new Throwable()).getStackTrace()[0]
										.getMethodName()
								+ " | has user account : auth mode is begin");

				// Registered before AuthTask is started, and unregistered by this receiver itself
				// or by doRestart or doFinalize.
				mMqttConnectedReceiver = new MqttConnectedReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(TransportConst.ACTION_MQTT_CONNECT_SUCCESS);
				filter.addAction(TransportConst.ACTION_MQTT_CONNECT_FAILURE);
				LocalBroadcastManager.getInstance(getApplicationContext())
						.registerReceiver(mMqttConnectedReceiver, filter);

				// 通常はログイン時
				mAuthTask = new AuthTask(service);
				AsyncTaskExecutionHelper.executeParallel(mAuthTask);
			}
		} else {
			Logger.dbg(TAG, "#"
					+ (new Throwable()).getStackTrace()[0].getMethodName()
					+ " | has no user account");
			// With no account, the caller gets RESULT_CANCELED and auto auth is switched off.
			doRestart(false);
		}
	}

	@Override
	public void onBackPressed() {
		if (mAuthTask != null) {
			// cancel(true) may interrupt the background login. Auto auth is then turned off and
			// the caller gets RESULT_CANCELED.
			mAuthTask.cancel(true);
		}
		
		mApp.setAutoAuth(false);

		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * true unregisters the MQTT receiver if it exists and finishes with RESULT_OK. false turns
	 * auto auth off and finishes with RESULT_CANCELED.
	 */
	private void doRestart(boolean hasAccount) {
		if (hasAccount) {
			if (mMqttConnectedReceiver != null) {
				LocalBroadcastManager.getInstance(getApplicationContext())
						.unregisterReceiver(mMqttConnectedReceiver);
			}
			setResult(RESULT_OK);
			
			finish();
		} else {
			mApp.setAutoAuth(false);

			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private class MqttConnectedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TransportConst.ACTION_MQTT_CONNECT_SUCCESS.equals(intent
					.getAction())) {
				Logger.dbg(TAG, "#"
						+ (new Throwable()).getStackTrace()[0].getMethodName()
						+ " | ACTION_MQTT_CONNECT_SUCCESS");
				
				// Unregistered on the first success, so the roster sync is started only once.
				LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mMqttConnectedReceiver);
				
				CoreService service = getCoreService();
				// Completion comes back as ACTION_SYNC_ROSTER_FINISHED, which is handled by
				// SyncRosterFinieshedReceiver.
				service.syncAllRosterAsync();
			} else if (TransportConst.ACTION_MQTT_CONNECT_FAILURE
					.equals(intent.getAction())) {
				Logger.dbg(TAG, "#"
						+ (new Throwable()).getStackTrace()[0].getMethodName()
						+ " | ACTION_MQTT_CONNECT_FAILURE");
				// A failed connect still finishes with RESULT_OK, through doRestart(true).
				doRestart(true);
				
				LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mMqttConnectedReceiver);

			}
		};
	}	

	public abstract class BaseAuthTask extends AsyncTask<Void, String, Boolean> {

		CoreService mService;

		public BaseAuthTask(CoreService service) {
			mService = service;
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			// The result is true only when loginSync returns true.
			if(!mService.loginSync()) {
				return false; 
			}
			return true;
		}
	}		
	
	private class AuthTask extends BaseAuthTask {

		public AuthTask(CoreService service) {
			super(service);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog cannot be cancelled, and in the "begin" modes it stays up until
			// doFinalize dismisses it.
			mProgressDialog = new ProgressDialog(AuthActivity.this);
			mProgressDialog.setTitle(R.string.com_now_on_setting);
			mProgressDialog.setMessage(getString(R.string.com_inProgress));
			mProgressDialog.setCancelable(false);

			mProgressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// A null result is treated the same as false.
			boolean isFailure = result == null || !result;
			
			String mode = mApp.getAuthMode();
			// In the "begin" modes, a failure ends with RESULT_CANCELED. On success the activity
			// stays open and waits for the MQTT and roster broadcasts, and the mode is cleared
			// only for "begin", so "restore_begin" survives.
			if ("begin".equals(mode) || "restore_begin".equals(mode) ) {
				if (isFailure) {
					Toast.makeText(getApplicationContext(),
							R.string.msg_networkDisconnected,
							Toast.LENGTH_SHORT).show();
					doRestart(false);
				}
				else {
					if (!"restore_begin".equals(mode) ) {
						mApp.setAuthMode("");
					}
				}
				
			} else {
				// In the other modes the activity may already have finished, so only the dialog
				// and a failure toast are handled here.
				if(mProgressDialog!=null){
					mProgressDialog.dismiss();
				}
				
				if (isFailure) {
					Toast.makeText(getApplicationContext(),
							R.string.msg_networkDisconnected,
							Toast.LENGTH_SHORT).show();					
				}
			}
		}
	}
	
	private class SyncRosterFinieshedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.dbg("SyncRosterFinieshedReceiver", "onReceive: " + intent);
			CoreService service = getCoreService();
			// With auto-add on, contacts are synced before finishing. Otherwise the activity
			// finishes with RESULT_OK at once.
			if (mApp.isAutoAddFriend()) {
				runSyncContact(service);
			} else {
				doRestart(true);
			}
		}
	};
	
	private void runSyncContact(CoreService service) {
		// When the service cannot communicate, the contact sync is skipped and the activity still
		// finishes with RESULT_OK.
		if (!service.isCommunicable()) {
			Toast.makeText(getApplicationContext(),
					R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
			doRestart(true);
		} else {
			Bundle arg = new Bundle();
			// The task gets an empty Bundle. Whatever its result, it finishes with RESULT_OK, and
			// a false result only adds a toast.
			AsyncTaskExecutionHelper.executeParallel(new BaseContactSyncTask(
					getActivity(), service, mApp) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);

					if (!result) {
						Toast.makeText(AuthActivity.this.getApplicationContext(),
								R.string.msg_networkDisconnected,
								Toast.LENGTH_SHORT).show();
					}
					AuthActivity.this.doRestart(true);
				}
			}, arg);
		}

	}

}
