/*
 * Shows one public account's details loaded from the server and lets the user add or remove that
 * account as a contact. doCreate picks the layout, wires the header and buttons, reads the account
 * id from the intent and calls doRefresh. The asynchronous callback fills the views, resolves
 * mPublicUserJID and records whether it is already a contact. addContact and deleteContact act on
 * that JID through CoreService, then changeDisplay swaps the visible button. isInitialized decides
 * whether a failure closes the screen or only shows a toast, and showDialog either finishes or
 * runs doRefresh again.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.NewcomerManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PublicAccountDetailInfo;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.ApiRequester;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.loopj.android.image.SmartImageView;

public class PublicAccountDetailActivity extends BaseBoundActivity implements View.OnClickListener {
	private static final String TAG = PublicAccountDetailActivity.class.getSimpleName();

	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
	private SmartImageView myAccountIcon;
	private ProgressBar myProgressBar;
	private TextView myAccountTitle;
	private TextView myAccountDesctiptionHeader;
	private TextView myAccountDesctiption;
    private ThemeButton myAddContact;
    private ThemeButton myDeleteContact;
	private TextView myFollowCount;
	/**
	 * Read from the intent with a default of -1, and sent unchanged as the "id" request parameter.
	 */
	private int mAccountId;
	/**
	 * Set true only by the first response with status 200. Before that, network and server errors
	 * finish the activity; after it they only show a toast, so data already on screen stays.
	 */
	private boolean isInitialized;
	/**
	 * True when the account's JID is in the user's contacts; changeDisplay uses it to choose which
	 * of the two buttons is shown.
	 */
	private boolean mIsMyAccount;
	/**
	 * Null until a 200 response sets it, and both addContact and deleteContact pass it to
	 * CoreService.
	 */
	private String mPublicUserJID;

	@Override
	protected void doCreate() {
		// Both layouts are looked up with the same view ids below, so each must define all of
		// them.
		if(mApp.getLargeFontMode()){
			setContentView(R.layout.activity_public_account_detail_simple);
		}
		else{
			setContentView(R.layout.activity_public_account_detail);
		}

		mHeaderManager = new HeaderManager(this, null, "", mHeaderOnClickListener);
		Button btnLeft = mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);

		myAccountIcon = getViewById(R.id.myAccountIcon);
		myProgressBar = getViewById(R.id.myProgressBar);
		myAccountTitle = getViewById(R.id.myAccountTitle);
		myFollowCount = getViewById(R.id.myFollowCount);
		myAccountDesctiptionHeader = getViewById(R.id.myAccountDesctiptionHeader);
		myAccountDesctiption = getViewById(R.id.myAccountDesctiption);
        myAddContact = getViewById(R.id.myAddContact);
        myDeleteContact = getViewById(R.id.myDeleteContact);
        myAddContact.setOnClickListener(this);
        myDeleteContact.setOnClickListener(this);
		
		mAccountId = getIntent().getIntExtra(App.EXTRA_PUBLIC_ACCOUNT_ID, -1);
		// Loading starts at creation; the views stay unfilled until the callback runs.
		doRefresh();
	}

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doStartup() {
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myAddContact:
			addContact();
			break;
		case R.id.myDeleteContact:
			deleteContact();
			break;
		}
	}

	private void addContact() {

		// The show and hide calls enclose every branch, including the early error toasts, so the
		// bar is hidden again whichever branch runs.
		showProgressBar();
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
		}
		else {
			CoreService service = getCoreService();
			if (!CoreService.isCommunicable(service)) {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_err_mqttConnection), Toast.LENGTH_SHORT).show();
			}
			else if (!service.exiContact2(mPublicUserJID)) {
				if (service.addContact2(mPublicUserJID)) {
					// On success the account is marked as a contact and its username is committed
					// to NewcomerManager. The dialog uses finish=false, so dismissing it reloads
					// the details.
					mIsMyAccount = true;
					NewcomerManager.getInstance(getApplicationContext()).edit().add(UserUtil.parseUsername(mPublicUserJID)).commit();
					changeDisplay();
					showDialog(getString(R.string.msg_registered), false);
				} else {
					Toast.makeText(getApplicationContext(), R.string.msg_err_server_connect_error, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				// Passing true makes the dialog close this screen.
				showDialog(getString(R.string.msg_alreadyRegisted), true);
			}
		}
		hideProgressBar();
	}

	private void deleteContact() {

		showProgressBar();
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
		}
		else {
			CoreService service = getCoreService();
			if (!CoreService.isCommunicable(service)) {
				Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
			}
			else if (service.delContact2(mPublicUserJID)) {
				mIsMyAccount = false;
				changeDisplay();
				showDialog(getString(R.string.msg_released), false);
			} else {
				Toast.makeText(getApplicationContext(), R.string.msg_err_server_connect_error, Toast.LENGTH_SHORT).show();
			}
		}
		hideProgressBar();
	}

	/**
	 * Without a network the request is skipped. The screen closes only if nothing has loaded yet,
	 * so a later refresh that fails keeps the current details.
	 */
	private void doRefresh() {
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
			if (!isInitialized) {
				finish();
			}
			return;
		}

		// ProgressBarを表示
		myProgressBar.setVisibility(View.VISIBLE);

		Bundle params = new Bundle();
		params.putInt("id", mAccountId);

		ApiRequester.executeParallel(mApp
				, "https://api.example/service/v1/official_accounts"
				, BaseApiTaskWithToken.METHOD.GET
				, params
				, new ApiRequester.ApiVFinishCallback() {
					@Override
					public void callback(String json) {
						// ProgressBarを非表示
						myProgressBar.setVisibility(View.GONE);

						// An empty response body is treated as a lost connection, the same as an
						// unparseable result.
						if (TextUtils.isEmpty(json)) {
							Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
							if (!isInitialized) {
								finish();
							}
							return;
						}

						// If Gson returns null, the else branch below shows the disconnection
						// toast.
						PublicAccountDetailInfo accountInfo = new Gson().fromJson(json, PublicAccountDetailInfo.class);
						if (accountInfo != null) {
							// Status 200 fills every view. Any other status is sorted by the
							// response's code field instead.
							switch (accountInfo.http_status) {
							case 200:
								isInitialized = true;
								mHeaderManager.setTitleText(accountInfo.name, null);
								myAccountIcon.setImageUrl(accountInfo.thumbnail_url);
								myAccountTitle.setText(accountInfo.name);
								// user_num is formatted into the string resource, and the line is
								// shown only when is_display_user_num is true.
								myFollowCount.setText(getString(R.string.com_publicAccountJoinedNum, accountInfo.user_num));
								myFollowCount.setVisibility(accountInfo.is_display_user_num ? View.VISIBLE : View.GONE);
								myAccountDesctiptionHeader.setText(accountInfo.caption);
								myAccountDesctiption.setText(accountInfo.description);
								mPublicUserJID = UserUtil.parseJid(accountInfo.username);
								// The empty check short-circuits, so exiContact2 is never called
								// with a null or empty JID.
								mIsMyAccount = !TextUtils.isEmpty(mPublicUserJID) && getCoreService().exiContact2(mPublicUserJID);
								changeDisplay();
								break;
							default:
								// Codes 5000, 4000 and 4030 show the same toast and close the
								// screen only before the first load. 4041 shows a dialog that
								// closes it. Any other code changes nothing after the progress bar
								// is hidden.
								switch (accountInfo.code) {
								case 5000:
									Toast.makeText(getApplicationContext(), getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
									if (!isInitialized) {
                                        finish();
                                    }
                                    break;
								case 4000:
									Toast.makeText(getApplicationContext(), getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
									if (!isInitialized) {
                                        finish();
                                    }
                                    break;
								case 4030:
									Toast.makeText(getApplicationContext(), getString(R.string.msg_err_server_connect_error), Toast.LENGTH_SHORT).show();
									if (!isInitialized) {
                                        finish();
                                    }
                                    break;
								case 4041:
									showDialog(getString(R.string.msg_err_no_exist_public_account), true);
									break;
								}
							}
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
							if (!isInitialized) {
                                finish();
                            }
						}
					}
				});
	}

	/**
	 * The dialog cannot be cancelled by the user, yet its cancel listener repeats the OK action.
	 * With finish true the activity closes; otherwise doRefresh reloads the account and its
	 * contact state.
	 */
	private void showDialog(String msg, final boolean finish) {
		CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
		builder.setMessage(msg)
				.setCancelable(false)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						if (finish) {
                            finish();
                        }
                        else {
                            doRefresh();
                        }
					}
				})
				.setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						dialog.dismiss();
						if (finish) {
							finish();
						}
						else {
							doRefresh();
						}
					}
				})
				.create()
				.show();
	}

	/**
	 * Changes visibility only from GONE, so calling it twice has no further effect.
	 */
	private void showProgressBar() {
		if (myProgressBar.getVisibility() == View.GONE) {
			myProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Changes visibility only from VISIBLE, the mirror of showProgressBar.
	 */
	private void hideProgressBar() {
		if (myProgressBar.getVisibility() == View.VISIBLE) {
			myProgressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * An account that UserUtil reports as official hides both buttons. Otherwise exactly one is
	 * visible: delete when mIsMyAccount is true, add when it is false.
	 */
	private void changeDisplay() {
		if (UserUtil.isFivetalkOfficialAccount(mPublicUserJID)) {
            myAddContact.setVisibility(View.GONE);
            myDeleteContact.setVisibility(View.GONE);
        }
        else if (mIsMyAccount) {
            myAddContact.setVisibility(View.GONE);
            myDeleteContact.setVisibility(View.VISIBLE);
		}
		else {
			myAddContact.setVisibility(View.VISIBLE);
            myDeleteContact.setVisibility(View.GONE);
		}
	}
}
