/*
 * Lets the user pick, show and remove a single partner contact, kept as the member of the ":par"
 * contact group. doCreate binds the views and calls doRefresh, which reads that group from the
 * local database. It then either fills in the partner's name and icon, or clears them and hides
 * the delete button. Tapping the partner area opens ContactSelectActivity, and its result goes
 * through onActivityResult to requestPartner, which adds the chosen user to the group through
 * CoreService, removes the previous partner and refreshes. Adding and deleting both first require
 * network access and a communicable CoreService.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.database.DbContactGroup;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.ArrayList;

public class ContactCategoryControlActivity extends BaseBoundActivity implements
		View.OnClickListener {

	private HeaderManager mHeaderManager;

	private TextView partnerText;
	private ImageView partnerIcon;
	private View myPartnerArea;
	private Button partnerDelete;

	private ProgressDialog mProgressDialog;

	/**
	 * Request code for the contact picker; onActivityResult acts only on results carrying this
	 * code.
	 */
	private int REQUEST_FRIEND_SINGLE = 1323;

	private class ContactPartnerWith extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.dbg("ContactPartnerWith", "onReceive: " + intent);

		}
	}

	@Override
	protected void doCreate() {
		// Large-font mode swaps in the simpler layout; both layouts must provide every view id
		// looked up below, since the lookups are shared.
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_contact_category_control_simple);
		} else {
			setContentView(R.layout.activity_contact_category_control);
		}
		HeaderManager.BaseHeaderOnClickListener l = new HeaderManager.BackOnlyHeaderOnClickListener(
				this);
		mHeaderManager = new HeaderManager(this, null,
				getString(R.string.com_friend_classification_registration), l);
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setText(getString(R.string.com_back));
		btnLeft.setVisibility(View.VISIBLE);

		partnerText = (TextView) getViewById(R.id.partnerText);
		partnerIcon = (ImageView) getViewById(R.id.partnerIcon);
		myPartnerArea = getViewById(R.id.myPartnerArea);
		partnerDelete = (Button) getViewById(R.id.partnerDelete);

		// Only the partner area gets its listener here; doRefresh sets or clears the delete
		// button's listener depending on whether a partner exists.
		myPartnerArea.setOnClickListener(this);

		mProgressDialog = new ProgressDialog(this);

		doRefresh();
	}

	private void doRefresh() {
		final SQLiteDatabase db = DbHelper.getInstance(getApplicationContext())
				.getReadableDatabase();
		// No ":par" group row means no partner is set; when present, its user field holds the
		// partner's user name.
		DbContactGroup partner = DbContactGroup.findByGname(db, ":par");
		if (partner != null) {
			settingPartner(partner.user, db);
			partnerDelete.setOnClickListener(this);
			partnerDelete.setVisibility(View.VISIBLE);
		} else {
			
			// Clears whatever a previous partner left on screen, for example after deletePartner
			// removed the group entry.
			partnerText.setText(null);
			partnerIcon.setImageDrawable(null);
			partnerDelete.setOnClickListener(null);
			partnerDelete.setVisibility(View.GONE);
		}

		Log.d("ContactCategoryControlActivity", "doRefresh");
	}

	/**
	 * Shows the partner's priority name from NameManager. The icon is the stored photo when the
	 * person has one, otherwise the theme's default image for that user; either bitmap goes
	 * through ProfileImageView.getProfileBitmap before display.
	 */
	public void settingPartner(String user, SQLiteDatabase db) {
		final NameManager nm = new NameManager(this);

		String name = nm.getPriorityName(user);
		partnerText.setText(name);

		final Bitmap bmp = DbPerson.findPhoto2ByUser(db, mApp.getAID(), user);
		ProfileImageView profileImageView = new ProfileImageView(this);
		Bitmap targetBmp;
		if (bmp != null) {
			targetBmp = profileImageView.getProfileBitmap(bmp);
		} else {
			Bitmap picture = BitmapFactory.decodeResource(this.getResources(),
					ThemeUtil.getUserDefault(this.mApp.getThemeId(), user));
			targetBmp = profileImageView.getProfileBitmap(picture);
		}

		partnerIcon.setImageBitmap(targetBmp);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.partnerDelete:
			deletePartner();
			break;
		case R.id.myPartnerArea:
			// 連絡先選択画面遷移
			Intent intent = new Intent(ContactCategoryControlActivity.this,
					ContactSelectActivity.class);
			// Flags the picker for selection mode; the chosen users come back under
			// App.EXTRA_USER_LIST.
			intent.putExtra("ContactSelectMode", true);
			startActivityForResult(intent, REQUEST_FRIEND_SINGLE);

			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK with no data clears the partner; any other result code, such as a cancel,
		// leaves the current partner untouched.
		if (requestCode == REQUEST_FRIEND_SINGLE) {
			if (resultCode == RESULT_OK) {

				if (data != null) {
					requestPartner(data);
					Log.d("ContactCategoryControlActivity", "onActivityResult");
				} else {
					deletePartner();
				}

			}
		}
	}

	private void requestPartner(Intent data) {
		final CoreService core = getCoreService();
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(),
					R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
					.show();
		} else if (CoreService.isCommunicable(core)) {

			// Any existing partner is removed from the ":par" group once the new one is added,
			// so the previous entry is not left next to the new one.
			String partner = DbContactGroup.findPartner(this);

			// Only a list of exactly one user is applied; with zero or several users the dialog is
			// dismissed and nothing changes.
			final ArrayList<String> mList = data
					.getStringArrayListExtra(App.EXTRA_USER_LIST);

			showProgressDialog();

			if (mList.size() == 1) {
				boolean success = core.addContactGroup(":par", mList.get(0));

				if (success) {
					// The old partner is removed only after the add succeeded and only when it
					// differs, so re-picking the same user does not delete the entry just added.
					if (partner != null && !partner.equals(mList.get(0))) {
						core.delContactGroup(":par", partner);
					}
					doRefresh();
					hideProgressDialog();
				} else {
					hideProgressDialog();
				}

			} else {
				hideProgressDialog();
			}

		} else {
			Toast.makeText(this, R.string.msg_err_mqttConnection,
					Toast.LENGTH_SHORT).show();

		}

	}

	protected void showProgressDialog() {
		// Dismissing first keeps repeated calls from stacking on an already shown dialog.
		hideProgressDialog();
		// INDETERMINATE:不確定メッセージ
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.com_inProgress));
		mProgressDialog.show();
	}

	protected void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void doDestroy() {
		super.doDestroy();

		// Dismissed before the reference is dropped so the dialog does not outlive the activity
		// window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;

		myPartnerArea = null;
		partnerIcon = null;
		partnerText = null;
	}

	@Override
	protected void doInitialize() {
	}

	/**
	 * Uses the same checks as requestPartner: with no network or an uncommunicable CoreService
	 * only a toast is shown, and with no partner stored nothing happens.
	 */
	public void deletePartner() {
		if (!mApp.isNetworkAvailable()) {
			Toast.makeText(getApplicationContext(),
					R.string.msg_networkDisconnected, Toast.LENGTH_SHORT)
					.show();
		} else {
			final CoreService core = getCoreService();
			if (CoreService.isCommunicable(core)) {
				String partner = DbContactGroup.findPartner(this);
				if (partner != null) {
					core.delContactGroup(":par", partner);
					doRefresh();
				}
			} else {
				Toast.makeText(this, R.string.msg_err_mqttConnection,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	protected void doStartup() {
	}

}
