/*
 * Settings screen for contact handling: the last contact sync time, a manual sync button, links to
 * the classification, block and hidden lists, and four toggles stored both on the server and in
 * the App settings. Each toggle change goes through mOnCheckedChangeListener to an update method
 * that posts the new value as "1" or "0". That method keeps the value locally when the server
 * answers "ok", and reverts the toggle when the call fails. A manual sync runs in two stages:
 * CoreService syncs the roster, then a local broadcast triggers a BaseContactSyncTask whose
 * success refreshes the last-sync text. The receiver for that broadcast is registered in
 * doInitialize and unregistered in doFinalize.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.task.BaseContactSyncTask;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * お友達一覧設定画面。
 *
 */
@SuppressWarnings("deprecation")
public class ContactControlActivity extends BaseBoundActivity implements
		View.OnClickListener {

	private final static String TAG = ContactControlActivity.class
			.getSimpleName();

	/**
	 * The only mode this screen defines; doChangeMode sets up the header only for it.
	 */
	private final static int MODE_VIEW = 0;

	private HeaderManager mHeaderManager;

	private TextView myLastSync;

	private ImageView mySync;

	private View myFriendCategoryRegister;

	private View myBlocklist;

	private View myHiddenlist;

	private ToggleButton myAutoAddFriendToggle;

	private ToggleButton myNotifyAddFriendToggle;

	private ProgressBar myProgressBar;

	private ToggleButton myPermitIdSearchToggle;

	private ToggleButton myPermitPhoneSearchToggle;

	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(
			this);

	/**
	 * Registered in doInitialize and removed in doFinalize, so the second sync stage runs only
	 * between those two calls.
	 */
	private BroadcastReceiver mSyncRosterFinieshedReceiver = new SyncRosterFinieshedReceiver();

	private class SyncRosterFinieshedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Second stage of a manual sync, run after CoreService reports that the roster sync
			// finished. It fires for every such broadcast received while registered, not only for
			// syncs started from this screen.
			doRunSyncContact();
		}
	}

	@Override
	protected void doInitialize() {
		// Requires doCreate to have bound myLastSync already; doRefresh fills in the real text
		// later.
		myLastSync.setText(null);

		final IntentFilter filterSyncFinish = new IntentFilter();
		filterSyncFinish.addAction(App.ACTION_SYNC_ROSTER_FINISHED);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.registerReceiver(mSyncRosterFinieshedReceiver,
						filterSyncFinish);

	}

	@Override
	protected void doCreate() {
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_contact_control_simple);
		} else {
			setContentView(R.layout.activity_contact_control);
		}
		mHeaderManager = new HeaderManager(this, null,
				getString(R.string.title_contactControl), mHeaderOnClickListener);
		myLastSync = (TextView) getViewById(R.id.myLastSync);
		mySync = (ImageView) getViewById(R.id.mySync);
		myBlocklist = getViewById(R.id.myBlocklist);
		myHiddenlist = getViewById(R.id.myHiddenlist);
		myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);

		myFriendCategoryRegister = getViewById(R.id.myFriendCategoryRegister);

		mySync.setOnClickListener(this);
		myBlocklist.setOnClickListener(this);
		myHiddenlist.setOnClickListener(this);

		myFriendCategoryRegister.setOnClickListener(this);

		myAutoAddFriendToggle = (ToggleButton) getViewById(R.id.myAutoAddFriendToggle);
		// Each toggle gets its stored value before its listener is attached, so this initial
		// setChecked does not send an update to the server.
		myAutoAddFriendToggle.setChecked(mApp.isAutoAddFriend());
		myAutoAddFriendToggle
				.setOnCheckedChangeListener(mOnCheckedChangeListener);
		// The manual sync button is shown only while auto-add is on; INVISIBLE keeps its space in
		// the layout.
		mySync.setVisibility(mApp.isAutoAddFriend() ? View.VISIBLE
				: View.INVISIBLE);

		myNotifyAddFriendToggle = (ToggleButton) getViewById(R.id.myNotifyAddFriendToggle);
		myNotifyAddFriendToggle.setChecked(mApp.isNotifyAddFriend());
		myNotifyAddFriendToggle
				.setOnCheckedChangeListener(mOnCheckedChangeListener);

		myPermitIdSearchToggle = (ToggleButton) getViewById(R.id.myPermitIdSearchToggle);
		myPermitIdSearchToggle.setChecked(mApp.isPermitIdSearch());
		myPermitIdSearchToggle
				.setOnCheckedChangeListener(mOnCheckedChangeListener);

		myPermitPhoneSearchToggle = (ToggleButton) getViewById(R.id.myPermitPhoneSearchToggle);
		myPermitPhoneSearchToggle.setChecked(mApp.isPermitPhoneSearch());
		myPermitPhoneSearchToggle
				.setOnCheckedChangeListener(mOnCheckedChangeListener);

		LinearLayout mainLayout = (LinearLayout) getViewById(R.id.myMainLayout);
		// The background depends on the app mode: "office" uses an image, and any other mode uses
		// the theme's window colour.
		if (mApp.getAppMode().equals("office")) {
			mainLayout.setBackgroundResource(R.drawable.bg);
		} else {
			mainLayout.setBackgroundColor(getResources().getColor(
					R.color.ActBasicThemeWindowBackground));
		}
	}

	@Override
	protected void doFinalize() {
		// Hides a spinner still visible from a sync that had not reported back before the receiver
		// is removed.
		myProgressBar.setVisibility(View.GONE);
		LocalBroadcastManager.getInstance(getApplicationContext())
				.unregisterReceiver(mSyncRosterFinieshedReceiver);

	}

	@Override
	protected void doStartup() {
		// Resets the header buttons and the last-sync text each time the startup step runs.
		doChangeMode();
		doRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mySync:
			// The bar stays visible across both sync stages until doRefresh or an error branch
			// hides it.
			myProgressBar.setVisibility(View.VISIBLE);
			runSyncAllRosterAsync();
			break;
		case R.id.myFriendCategoryRegister:
			startActivity(Intents
					.getContactClassificationActivity(getApplicationContext()));
			break;
		case R.id.myBlocklist:
			startActivity(Intents.getBlocklistActivity(getApplicationContext()));
			break;
		case R.id.myHiddenlist:
			startActivity(Intents
					.getHiddenlistActivity(getApplicationContext()));
			break;
		default:
			break;
		}
	}

	private void runSyncAllRosterAsync() {
		final CoreService core = getCoreService();

		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(),
					R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
					.show();
			myProgressBar.setVisibility(View.GONE);
		} else if (!CoreService.isCommunicable(core)) {
			Toast.makeText(getApplicationContext(),
					R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
			myProgressBar.setVisibility(View.GONE);
		} else {
			// Starts only the first stage; completion arrives as App.ACTION_SYNC_ROSTER_FINISHED
			// and is handled by mSyncRosterFinieshedReceiver.
			core.syncAllRosterAsync();
		}

	}

	private void doRunSyncContact() {

		final CoreService core = getCoreService();
		// Repeats the connection checks because the network or service may have dropped between
		// the two stages.
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(),
					R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
					.show();
			myProgressBar.setVisibility(View.GONE);
		} else if (!CoreService.isCommunicable(core)) {
			Toast.makeText(getApplicationContext(),
					R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
			myProgressBar.setVisibility(View.GONE);
		} else {
			final Bundle p = new Bundle();

			final BaseContactSyncTask t = new BaseContactSyncTask(getActivity(),
					getCoreService(), mApp) {
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// Success refreshes the screen, which hides the progress bar and shows the new
					// sync time; failure hides the bar and reports a network error.
					if (result) {
						ContactControlActivity.this.doRefresh();
					} else {
						myProgressBar.setVisibility(View.GONE);
						Toast.makeText(ContactControlActivity.this.mApp,
								ContactControlActivity.this.getString(R.string.msg_networkDisconnected),
								Toast.LENGTH_SHORT).show();

					}
				}
			};
			// Runs in parallel through AsyncTaskExecutionHelper, with an empty Bundle as its only
			// parameter.
			AsyncTaskExecutionHelper.executeParallel(t, p);
		}

	}

	private void updateCanContactSync() {
		// Reads the toggle's new state, already changed by the user, and sends it with the common
		// API parameters and credentials; for example, checking the toggle sends
		// data[can_contact_sync]="1".
		final boolean canContactSync = myAutoAddFriendToggle.isChecked();
		final Bundle p = new Bundle();
		p.putAll(CtxUtil.getCommonApiParam(getActivity()));
		p.putString("username", mApp.getUsername());
		p.putString("password", mApp.getPassword());
		p.putString("data[can_contact_sync]", canContactSync ? "1" : "0");

		ApiHelper.callSilent(getActivity(),
				"https://chat.example/api/001/update.php", p, new ApiHelper.CallAdapter(getActivity()) {
			@Override
			public boolean onSuccess(JSONObject json) {
				try {
					if (json != null) {
						String status = json.getString("status");
						// Only an "ok" status stores the value and updates the sync button; any
						// other status returns true without changing the stored setting.
						if ("ok".equals(status)) {
							mApp.setAutoAddFriend(canContactSync);
							mySync.setVisibility(mApp.isAutoAddFriend() ? View.VISIBLE
									: View.INVISIBLE);
							return true;
						} else {
							return true;
						}
					} else {
						// A null body or a status that cannot be read is handled like a failed
						// call.
						rollback();
						return false;
					}
				} catch (JSONException e) {
					rollback();
					return false;
				}
			}

			@Override
			public void onFailure(JSONObject json) {
				rollback();
			}

			// Reverts to the opposite of the sent value, so a failed attempt to enable leaves both
			// the toggle and the setting off. The listener is detached while setChecked runs so
			// the revert does not fire another server update.
			private void rollback() {
				Toast.makeText(getApplicationContext(),
						R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
						.show();
				myAutoAddFriendToggle.setOnCheckedChangeListener(null);
				myAutoAddFriendToggle.setChecked(!canContactSync);
				mApp.setAutoAddFriend(!canContactSync);
				mySync.setVisibility(mApp.isAutoAddFriend() ? View.VISIBLE
						: View.INVISIBLE);
				myAutoAddFriendToggle
						.setOnCheckedChangeListener(mOnCheckedChangeListener);
			}

		});
	}

	private void updatePermitNotifyContactAdd() {
		// Same flow as updateCanContactSync, but for data[permit_notify_contactadd] and without
		// touching the sync button.
		final boolean permitNotifyContactAdd = myNotifyAddFriendToggle
				.isChecked();

		final Bundle p = new Bundle();
		p.putAll(CtxUtil.getCommonApiParam(getActivity()));
		p.putString("username", mApp.getUsername());
		p.putString("password", mApp.getPassword());
		p.putString("data[permit_notify_contactadd]",
				permitNotifyContactAdd ? "1" : "0");

		ApiHelper.callSilent(getActivity(),
				"https://chat.example/api/001/update.php", p, new ApiHelper.CallAdapter(getActivity()) {
			@Override
			public boolean onSuccess(JSONObject json) {
				try {
					if (json != null) {
						String status = json.getString("status");
						if ("ok".equals(status)) {
							mApp.setNotifyAddFriend(permitNotifyContactAdd);
							return true;
						} else {
							return true;
						}
					} else {
						rollback();
						return false;
					}
				} catch (JSONException e) {
					rollback();
					return false;
				}
			}

			@Override
			public void onFailure(JSONObject json) {
				rollback();
			}

			private void rollback() {
				Toast.makeText(getApplicationContext(),
						R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
						.show();
				// Detaching the listener keeps the revert from sending a new request.
				myNotifyAddFriendToggle.setOnCheckedChangeListener(null);
				myNotifyAddFriendToggle.setChecked(!permitNotifyContactAdd);
				mApp.setNotifyAddFriend(!permitNotifyContactAdd);
				myNotifyAddFriendToggle
						.setOnCheckedChangeListener(mOnCheckedChangeListener);
			}
		});
	}

	private void updatePermitIdSearch() {
		// Same request and rollback pattern for data[is_id_search]; for example, unchecking sends
		// "0", and on failure the toggle and setting go back on.
		final boolean is_id_search = myPermitIdSearchToggle.isChecked();
		final Bundle p = new Bundle();
		p.putAll(CtxUtil.getCommonApiParam(getActivity()));
		p.putString("username", mApp.getUsername());
		p.putString("password", mApp.getPassword());
		p.putString("data[is_id_search]", is_id_search ? "1" : "0");

		ApiHelper.callSilent(getActivity(),
				"https://chat.example/api/001/update.php", p, new ApiHelper.CallAdapter(getActivity()) {
			@Override
			public boolean onSuccess(JSONObject json) {
				try {
					if (json != null) {
						String status = json.getString("status");
						if ("ok".equals(status)) {
							mApp.setPermitIdSearch(is_id_search);
							return true;
						} else {
							return true;
						}
					} else {
						rollback();
						return false;
					}
				} catch (JSONException e) {
					rollback();
					return false;
				}
			}

			@Override
			public void onFailure(JSONObject json) {
				rollback();
			}

			private void rollback() {
				Toast.makeText(getApplicationContext(),
						R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
						.show();
				myPermitIdSearchToggle.setOnCheckedChangeListener(null);
				myPermitIdSearchToggle.setChecked(!is_id_search);
				mApp.setPermitIdSearch(!is_id_search);
				myPermitIdSearchToggle
						.setOnCheckedChangeListener(mOnCheckedChangeListener);
			}
		});
	}

	private void updatePermitPhoneSearch() {

		// Same pattern for data[is_phone_search], storing the value through
		// mApp.setPermitPhoneSearch only on an "ok" status.
		final boolean is_phone_search = myPermitPhoneSearchToggle.isChecked();
		final Bundle p = new Bundle();
		p.putAll(CtxUtil.getCommonApiParam(getActivity()));
		p.putString("username", mApp.getUsername());
		p.putString("password", mApp.getPassword());
		p.putString("data[is_phone_search]", is_phone_search ? "1" : "0");

		ApiHelper.callSilent(getActivity(),
				"https://chat.example/api/001/update.php", p, new ApiHelper.CallAdapter(getActivity()) {
			@Override
			public boolean onSuccess(JSONObject json) {
				try {
					if (json != null) {
						String status = json.getString("status");
						if ("ok".equals(status)) {
							mApp.setPermitPhoneSearch(is_phone_search);
							return true;
						} else {
							return true;
						}
					} else {
						rollback();
						return false;
					}
				} catch (JSONException e) {
					rollback();
					return false;
				}
			}

			@Override
			public void onFailure(JSONObject json) {
				rollback();
			}

			private void rollback() {
				Toast.makeText(getApplicationContext(),
						R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
						.show();
				myPermitPhoneSearchToggle.setOnCheckedChangeListener(null);
				myPermitPhoneSearchToggle.setChecked(!is_phone_search);
				mApp.setPermitPhoneSearch(!is_phone_search);
				myPermitPhoneSearchToggle
						.setOnCheckedChangeListener(mOnCheckedChangeListener);
			}
		});
	}


	private void doRefresh() {
		myProgressBar.setVisibility(View.GONE);

		// A null date means no sync has finished yet. Otherwise the time is shown relative to now,
		// such as "2 hours ago", inside the msg_lastSync text.
		Date date = mApp.getContactSyncDatetime();
		if (date == null) {
			myLastSync.setText(R.string.com_noSync);
		} else {
			CharSequence span = DateUtils.getRelativeTimeSpanString(this,
					date.getTime(), false);
			myLastSync.setText(getString(R.string.msg_lastSync,
					span.toString()));

		}
	}

	/**
	 * Current header mode, read by doChangeMode; MODE_VIEW is the only value defined.
	 */
	private int mMode = MODE_VIEW;

	private void doChangeMode(int mode) {
		mMode = mode;
		doChangeMode();
	}

	private void doChangeMode() {
		final Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		final Button btnRight = (Button) mHeaderManager.getBtnRight();
		// View mode shows only a Back button on the left and hides the right header button while
		// keeping its space.
		if (mMode == MODE_VIEW) {
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setText(R.string.com_back);
			btnRight.setVisibility(View.INVISIBLE);
			btnRight.setText(null);
		}
	}

	/**
	 * Shared by all four toggles, with the view id choosing which setting to send. The rollbacks
	 * detach it briefly so their own setChecked calls are not sent to the server.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.myAutoAddFriendToggle:
				updateCanContactSync();
				break;
			case R.id.myNotifyAddFriendToggle:
				updatePermitNotifyContactAdd();
				break;
			case R.id.myPermitIdSearchToggle:
				updatePermitIdSearch();
				break;
			case R.id.myPermitPhoneSearchToggle:
				updatePermitPhoneSearch();
				break;
			default:
				break;
			}
		}
	};

}
