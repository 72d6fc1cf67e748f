/*
 * Shows how many rows in the invite database's mail table have freq above zero, with a close
 * button and two buttons that both open InviteMailActivity. doStartup reads the count through
 * doRefresh.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbInviteHelper;

public class CampaignActivity extends BaseNonboundActivity implements View.OnClickListener {
	private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

	private DbInviteHelper mDbInviteHelper;

	private ImageButton myClose;
	private ImageButton myCpBtn1;
	private ImageButton myCpBtn2;
	private TextView myCpNum;

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	protected void doCreate() {
		setContentView(R.layout.activity_campaign);

		mDbInviteHelper = DbInviteHelper.getInstance(getApplicationContext());

		myClose = getViewById(R.id.myClose);

		myCpBtn1 = getViewById(R.id.myCpBtn1);
		myCpBtn2 = getViewById(R.id.myCpBtn2);
		myCpNum = getViewById(R.id.myCpNum);

		myClose.setOnClickListener(this);

		myCpBtn1.setOnClickListener(this);
		myCpBtn2.setOnClickListener(this);
		// The count is blank until doRefresh fills it in.
		myCpNum.setText(null);
	}

	@Override
	protected void doStartup() {
		doRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myClose:
			finish();
			break;
		// Both buttons fall through to the same intent.
		case R.id.myCpBtn1:
		case R.id.myCpBtn2:
			Intent intent = new Intent(getApplicationContext(), InviteMailActivity.class);
			startActivity(intent);
			break;
		}
	}

	private void doRefresh() {
		SQLiteDatabase oDB = mDbInviteHelper.getReadableDatabase();
		String sql = "SELECT COUNT(*) FROM mail WHERE freq > 0";
		// COUNT(*) always returns one row, so the result is 0 when no mail matches; "%1$d" then
		// formats, e.g., 3 as "3".
		long count = DatabaseUtils.longForQuery(oDB, sql, null);
		myCpNum.setText(String.format("%1$d", count));
	}
}
