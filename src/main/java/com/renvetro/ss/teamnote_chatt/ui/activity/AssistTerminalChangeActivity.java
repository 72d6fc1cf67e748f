/*
 * Shows how far the user has got with two steps for moving to a new device, email registration and
 * message backup. Each button reads "executed" and is disabled once its step is done, and a
 * restore period is shown while the backup is less than ten days old. doCreate builds the layout
 * and wires the buttons, and doInitialize fills in their state once through doRefresh. The backup
 * button opens MessageRestoreActivity, and the email button clears the auth mode before it opens
 * the email screen.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AssistTerminalChangeActivity extends
		BaseNonboundActivity implements View.OnClickListener {

	/**
	 * Resolves to this class's simple name through an anonymous class, so the tag needs no
	 * literal.
	 */
	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

	private HeaderManager mHeaderManager = null;

	private Button myExecMessageBackup;
	private Button myExecMailaddress;
	private TextView myRestoreTerm;

	/**
	 * Formats both ends of the restore period shown in myRestoreTerm.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat("yyyy/MM/dd");
	/**
	 * 864,000,000 ms. The int product is below Integer.MAX_VALUE, so it does not overflow before
	 * it is widened to long.
	 */
	private static final long TEN_DAYS_MILLI = 10 * 24 * 60 * 60 * 1000;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(
			this);
	
	@Override
	protected void doCreate() {
		// Both layouts must define the three view ids below, because the views are looked up and
		// cast without a null check.
		if(mApp.getLargeFontMode())
			setContentView(R.layout.activity_assist_terminal_change_simple);
		else
			setContentView(R.layout.activity_assist_terminal_change);
		
		mHeaderManager = new HeaderManager(this, null,
				getString(R.string.title_assist_terminal_change),
				mHeaderOnClickListener);

		myExecMessageBackup = (Button) getViewById(R.id.myExecMessageBackup);
		myExecMailaddress = (Button) getViewById(R.id.myExecMailaddress);
		myRestoreTerm = (TextView) getViewById(R.id.myRestoreTerm);

		myExecMessageBackup.setOnClickListener(this);
		myExecMailaddress.setOnClickListener(this);
		
		// The header's left button becomes a back button that just finishes this screen.
		Button lbtn = (Button)mHeaderManager.getBtnLeft();
		lbtn.setText(R.string.com_back);		
		lbtn.setVisibility(View.VISIBLE);
		lbtn.setOnClickListener(new View.OnClickListener() {	      
			public void onClick(View view) {
			  finish();
			}    	    	
		  });
	}

	@Override
	protected void doInitialize() {
		doRefresh();
	}
	

	@Override
	protected void doStartup() {
		;
	}
	
	@Override
	protected void doFinalize() {
		;
	}
	
	private void doRefresh() {
		
		// A value of 0 means no backup has been taken, and isInRestoreLimitDate treats it that
		// way.
		long backupDate = mApp.getBackupDate();
		
		// Registration is counted as done only when a non-empty email is stored, so a null or
		// empty value leaves the button enabled.
		if (TextUtils.isEmpty(mApp.getUserEmail())) {
			myExecMailaddress
					.setText(getString(R.string.com_execute));
			myExecMailaddress.setEnabled(true);
		}
		else {
			myExecMailaddress
					.setText(getString(R.string.com_executed));
			myExecMailaddress.setEnabled(false);
		}
		
		if (isInRestoreLimitDate(backupDate)) {
			myExecMessageBackup
					.setText(getString(R.string.com_executed));
			myExecMessageBackup.setEnabled(false);
			// For example, with a backup taken on 2020/01/01 the text gets 2020/01/01 and
			// 2020/01/11.
			myRestoreTerm.setText(getString(
					R.string.com_terminal_assist_restore_term,
					getDateFormatString(backupDate),
					getDateFormatString(backupDate + TEN_DAYS_MILLI)));
			myRestoreTerm.setVisibility(View.VISIBLE);
		}
		else {
			myExecMessageBackup
					.setText(getString(R.string.com_execute));
			myExecMessageBackup.setEnabled(true);
			myRestoreTerm.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myExecMessageBackup:
			goExecuteMessageBackup();
			break;
		case R.id.myExecMailaddress:
			goExecMailaddress();
			break;
		}
	}

	
	private void goExecuteMessageBackup() {
		Intent intent = new Intent(getApplicationContext(), MessageRestoreActivity.class);
		startActivity(intent);
	}

	private void goExecMailaddress() {
		// Clearing the mode means it is neither "begin" nor "restore_begin", which AuthActivity
		// checks when it decides how to log in.
		mApp.setAuthMode("");

		Intent intent = Intents.getEmailActivity(getApplicationContext());
		startActivity(intent);
	}

	/**
	 * Returns true only while now lies in the closed range [backupDate, backupDate + 10 days]. For
	 * example, a backup at T gives true at T+5 days and false at T+11 days. A backup time in the
	 * future also gives false.
	 */
	private boolean isInRestoreLimitDate(long backupDate) {
		if (backupDate == 0) {
			return false;
		}
		long now = System.currentTimeMillis();
		if (backupDate <= now && now <= backupDate + TEN_DAYS_MILLI) {
			return true;
		}
		return false;
	}

	/**
	 * Converts epoch milliseconds to text with mSdf, in the default time zone.
	 */
	private String getDateFormatString(long time) {
		return mSdf.format(new Date(time));
	}
	
}
