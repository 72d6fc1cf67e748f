/*
 * Lets the user send one fixed alive message to every friend of the current account after a
 * confirmation dialog. Confirming starts SaveMessageTask, which, when the network and the core
 * service are usable, writes an exchange row for each friend and refreshes that friend's
 * latest_message row. Back on the UI thread it reports the outcome and asks the core service to
 * process its send queue. The core service reference is taken in doStartup, so a send before
 * startup finds it null and fails.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbContact;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class AliveMessageActivity extends BaseBoundActivity implements View.OnClickListener {

	/**
	 * The anonymous subclass's enclosing class gives this class's simple name without writing it
	 * out.
	 */
	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
	private TextView myHeadMessage;
	private ProgressBar myProgressBar;
	private ThemeButton mySend;

	private CoreService mCoreService;

	@Override
	protected void doCreate() {
		final int viewId;
		final String title;

		// Large-font mode swaps in a simplified layout; both layouts must define myHeadMessage,
		// myProgressBar and mySend, which are looked up below.
		if(mApp.getLargeFontMode() == true) {
			viewId = R.layout.activity_alive_message_simple;
		} else {
			viewId = R.layout.activity_alive_message;
		}

		title = getString(R.string.title_alive_message);

		setContentView(viewId);

		mHeaderManager = new HeaderManager(this, null, title, mHeaderOnClickListener);
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		myHeadMessage = (TextView) getViewById(R.id.myHeadMessage);
		// The help text is a string resource rendered as HTML, so markup inside it becomes
		// styling.
		myHeadMessage.setText(Html.fromHtml(getString(R.string.msg_alive_message_help)));

		myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);

		mySend = (ThemeButton) getViewById(R.id.mySend);
		mySend.setOnClickListener(this);
	}

	@Override
	protected void doInitialize() {
	}

	@Override
	protected void doStartup() {
		mySend.setEnabled(true);
		mCoreService = getCoreService();
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.mySend:
			doSend();
			break;
		default:
			break;
		}
	}

	private void doSend() {
		// 送信確認ダイアログを表示する
		final CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity());
		builder.setMessage(R.string.msg_send_confirm);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The task gets the shared helper's database and runs in parallel through
				// AsyncTaskExecutionHelper; the empty string parameter is never read by
				// doInBackground.
				final DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
				final SQLiteDatabase db = dbHelper.getReadableDatabase();
				final SaveMessageTask task = new SaveMessageTask(db);
				AsyncTaskExecutionHelper.executeParallel(task, "");
			}
		});
		builder.create().show();
	}

	private class SaveMessageTask extends AsyncTask<String, Void, Boolean> {

		private SQLiteDatabase mDb;

		public SaveMessageTask(SQLiteDatabase db) {
			mDb = db;
		}

		@Override
		protected void onPreExecute() {
			myProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = false;

			// Without network or a communicable core service nothing is written and the result is
			// false.
			if(mApp.isNetworkAvailable() == true && mCoreService != null && CoreService.isCommunicable(mCoreService)) {
				final List<DbContact> friendList = DbContact.getFriendList(mDb, mApp.getAID());
				// Starting at true makes an empty friend list count as success. Example: with
				// three friends where the second save fails, the loop stops, the third friend gets
				// nothing, and the first friend's rows stay written since nothing is rolled back
				// here.
				success = true;
				for(DbContact contact : friendList) {
					if(saveExchange(contact) == false) {
						success = false;
						break;
					}
				}
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The task can finish after the activity has gone, so views and toasts are touched
			// only while it is still alive.
			if(getActivity() != null && getActivity().isFinishing() == false) {
				myProgressBar.setVisibility(View.GONE);
				if(success == true) {
					Toast.makeText(getApplicationContext(), R.string.msg_alive_message_accepted, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.msg_err_failedToSendMessage, Toast.LENGTH_SHORT).show();
				}
				// The send queue is processed after a failure as well as after success.
				if(mCoreService != null) {
					mCoreService.procReadSendQueueAsync();
				}
			}
		}

		private boolean saveExchange(DbContact user) {
			// Each friend gets a separate exchange row with type 1, send and read at 0, empty
			// party and guser, the current time and a fresh UUID.
			final DbExchange dbExchange = new DbExchange();
			dbExchange.aid = mApp.getAID();
			dbExchange.party = "";
			// The friend's stored user value goes through UserUtil.parseJid, and that parsed value
			// is also the key used to find the latest_message row.
			dbExchange.user = UserUtil.parseJid(user.user);
			dbExchange.type = 1;
			dbExchange.body = getString(R.string.msg_alive_message);
			dbExchange.extra = "";
			dbExchange.send = 0;
			dbExchange.datetime = new Date();
			dbExchange.read = 0;
			dbExchange.uuid = UUID.randomUUID().toString();
			dbExchange.guser = "";
			dbExchange.biz = false;
			boolean success = dbExchange.save(mDb);
			if(success == false) {
				return success;
			}

			final DbLatestMessage dbLatestMessage = new DbLatestMessage();
			// Finds the latest_message row for this account and user with no party and no guser;
			// COALESCE(LENGTH(x),0) < 1 matches both NULL and empty strings.
			String sql = "SELECT latest_message._id FROM latest_message WHERE 1=1";
			sql += " AND latest_message.aid = ?";
			sql += " AND latest_message.user = ?";
			sql += " AND COALESCE(LENGTH(latest_message.party),0) < 1";
			sql += " AND COALESCE(LENGTH(latest_message.guser),0) < 1";
			Cursor cursor = mDb.rawQuery(sql, new String[] {
					Long.toString(mApp.getAID()),
					dbExchange.user,
			});
			// When a row is found its _id is copied in; otherwise id keeps its default value.
			if(cursor != null && cursor.moveToFirst()) {
				dbLatestMessage.id = cursor.getLong(0);
			}
			if(cursor != null) {
				cursor.close();
			}
			// The latest_message record mirrors the exchange just saved, so both share body,
			// timestamp and UUID.
			dbLatestMessage.aid = dbExchange.aid;
			dbLatestMessage.party = dbExchange.party;
			dbLatestMessage.user = dbExchange.user;
			dbLatestMessage.type = dbExchange.type;
			dbLatestMessage.body = dbExchange.body;
			dbLatestMessage.extra = dbExchange.extra;
			dbLatestMessage.datetime = dbExchange.datetime;
			dbLatestMessage.uuid = dbExchange.uuid;
			dbLatestMessage.guser = dbExchange.guser;
			dbLatestMessage.biz = dbExchange.biz;
			success = dbLatestMessage.save(mDb);

			return success;
		}
	}
}
