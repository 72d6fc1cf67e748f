/*
 * Backs up the user's messages to the server and restores them from it, on a screen with a back
 * button and two action buttons. Each tap first needs a network connection and then a confirmation
 * dialog. Backup also needs a registered email address; if none is set, the user is sent to the
 * email screen and the backup resumes from onActivityResult. Both actions fetch a token, refresh
 * it once if it is empty, and then run a background task whose integer result decides which error
 * dialog to show.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.task.MessageBackupTask;
import com.renvetro.ss.teamnote_chatt.task.MessageRestoreTask;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

public class MessageRestoreActivity extends BaseBoundActivity implements View.OnClickListener {
	/**
	 * The anonymous subclass's enclosing class is this activity, so TAG becomes its simple name,
	 * "MessageRestoreActivity", without a hard-coded string.
	 */
	private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
	/**
	 * Request code for the email registration screen opened from doBackup; onActivityResult
	 * matches on it to resume the backup.
	 */
	private static final int REQUEST_REGISTER_MAIL_PREBACKUP = 0;

	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener;

	private Button myBackup;
	private Button myRestore;
	private CheckBox myIncludeThumb;

	public MessageRestoreActivity() {
		// Built in the constructor so it already exists when doCreate hands it to HeaderManager.
		mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);
	}

	@Override
	protected void doCreate() {
		// Both layouts are searched with the same IDs below, so each must contain myBackup,
		// tv_restore and myIncludeThumb, or the lookups find nothing.
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_message_restore_simple);
		} else {
			setContentView(R.layout.activity_message_restore);
		}

		mHeaderManager = new HeaderManager(this, null, getString(R.string.title_data_restore), mHeaderOnClickListener);
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setText(R.string.com_back);
		// This listener replaces whatever HeaderManager set on the back button, so a tap only
		// closes this screen.
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		btnLeft.setVisibility(View.VISIBLE);

		myBackup = (Button) getViewById(R.id.myBackup);
		myRestore = (Button) getViewById(R.id.tv_restore);
		myBackup.setOnClickListener(this);
		myRestore.setOnClickListener(this);

		myIncludeThumb = (CheckBox)getViewById(R.id.myIncludeThumb);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The do/while(false) runs once, and the early break skips the switch, so a cancelled or
		// failed registration screen never starts a backup.
		do {
			if (resultCode != RESULT_OK) {
				break;
			}

			switch (requestCode) {
			case REQUEST_REGISTER_MAIL_PREBACKUP:
				// メールアドレス未登録の場合、バックアップを中断する（要求）
				if (!isRegistedMailaddress()) {
					break;
				}

				// メールアドレス登録に成功した場合で、かつメールアドレスが登録済みの場合は、
				// メールアドレス登録後のバックアップ実行処理を行う
				doBackup();
				break;
			default:
				break;
			}
		} while (false);
	}

	@Override
	public void onClick(View v) {
		do {
			// When there is no network, both actions stop here with a toast, before any dialog
			// opens or any token is requested.
			if (!mApp.isNetworkAvailable()) {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_err_checkConnection), Toast.LENGTH_SHORT).show();
				break;
			}

			switch (v.getId()) {
			case R.id.myBackup:
				doBackup();
				break;
			case R.id.tv_restore:
				doRestore();
				break;
			default:
				break;
			}
		} while (false);
	}

	private void doBackup() {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
		if (isRegistedMailaddress()) {
			// すでにメール登録済みの場合は、バックアップ確認ダイアログを表示する（表示）
			showConfirmDialog(getString(R.string.msg_data_restore_start_backup), null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					executeBackup();
				}

			});
		} else {
			// 未登録の場合は、確認ダイアログを表示する（表示）
			showConfirmDialog(getString(R.string.msg_data_restore_required_mail), null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// メールアドレス登録画面に遷移する（要求）
					mApp.setAuthMode("");
					Intent intent = Intents.getEmailActivity(getApplicationContext());
					// The result returns to onActivityResult with REQUEST_REGISTER_MAIL_PREBACKUP,
					// and that method checks the email again before it continues.
					startActivityForResult(intent, REQUEST_REGISTER_MAIL_PREBACKUP);
				}
			});
		}
	}

	private void doRestore() {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
		// Restore needs no email check; only OK goes on, while Cancel or back just closes the
		// dialog because no negative listener is passed.
		showConfirmDialog(getString(R.string.msg_data_restore_start_restore), null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				executeRestore();
			}
		});
	}

	private void executeBackup() {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

		// A non-empty token starts the upload at once; an empty one triggers a single refresh, and
		// if that also gives an empty token the server error dialog is shown and nothing uploads.
		TokenManager.getToken(mApp, new TokenManager.TokenCallback() {
			@Override
			public void onLoadFinished(String token) {
				if (!TextUtils.isEmpty(token)) {
					if(!executeFileUpload(token)) {
						showErrorDialog(getString(R.string.msg_err_server_error));
					}
				} else {
					TokenManager.refreshToken(mApp, new TokenManager.TokenCallback() {
						@Override
						public void onLoadFinished(String token) {
							if (!TextUtils.isEmpty(token)) {
								if(!executeFileUpload(token)) {
									showErrorDialog(getString(R.string.msg_err_server_error));
								}
								return;
							}
							showErrorDialog(getString(R.string.msg_err_server_error));
						}
					});
				}
			}
		});
	}

	private boolean executeFileUpload(String token) {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

		// The thumbnail choice is copied from the checkbox as a boolean now, so changing the
		// checkbox after this point does not affect this backup.
		MessageBackupTask dataBackupTask = new MessageBackupTask(this, token, myIncludeThumb.isChecked()) {
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);


				// Each negative code maps to a dialog, and -1, -4 and -5 share the server error
				// text; only 2 stores System.currentTimeMillis() as the backup date, and any other
				// value, such as 0, ends silently.
				switch (result) {
				case 2:
					mApp.setBackupDate(System.currentTimeMillis());
					break;
				case -7:
					showErrorDialog(getString(R.string.msg_err_data_restore_no_backup_message_error));
					break;
				case -6:
					showErrorDialog(getString(R.string.msg_err_data_restore_max_file_size_error));
					break;
				case -5:
					showErrorDialog(getString(R.string.msg_err_server_error));
					break;
				case -4:
					showErrorDialog(getString(R.string.msg_err_server_error));
					break;
				case -3:
					showErrorDialog(getString(R.string.msg_err_insufficient_storage));
					break;
				case -2:
					showErrorDialog(getString(R.string.msg_networkDisconnected));
					break;
				case -1:
					showErrorDialog(getString(R.string.msg_err_server_error));
					break;
				default:
					break;
				}
			}
		};

		// メッセージのバックアップ（処理）
		AsyncTaskExecutionHelper.executeParallel(dataBackupTask, new Void[0]);

		return true;
	}

	private void executeRestore() {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

		// Same token handling as executeBackup: one refresh when the first token is empty, then
		// the server error dialog if it is still empty.
		TokenManager.getToken(mApp, new TokenManager.TokenCallback() {
			@Override
			public void onLoadFinished(String token) {
				if (!TextUtils.isEmpty(token)) {
					if(!executeFileDownload(token)) {
						showErrorDialog(getString(R.string.msg_err_server_error));
					}
				} else {
					TokenManager.refreshToken(mApp, new TokenManager.TokenCallback() {
						@Override
						public void onLoadFinished(String token) {
							if (!TextUtils.isEmpty(token)) {
								if(!executeFileDownload(token)) {
									showErrorDialog(getString(R.string.msg_err_server_error));
								}
							} else {
								showErrorDialog(getString(R.string.msg_err_server_error));
							}
						}
					});
				}
			}
		});
	}

	private boolean executeFileDownload(String token) {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

		MessageRestoreTask dataRestoreTask = new MessageRestoreTask(this, token) {
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);


				// These codes differ from the backup task's: -6 and -5 show restore-specific
				// errors and -1 and -4 the server error; no value stores anything, so a result
				// outside -6 to -1 ends silently.
				switch (result) {
				case -6:
					showErrorDialog(getString(R.string.msg_err_data_restore_nomessage_error));
					break;
				case -5:
					showErrorDialog(getString(R.string.msg_err_data_restore_message_database_error));
					break;
				case -4:
					showErrorDialog(getString(R.string.msg_err_server_error));
					break;
				case -3:
					showErrorDialog(getString(R.string.msg_err_insufficient_storage));
					break;
				case -2:
					showErrorDialog(getString(R.string.msg_networkDisconnected));
					break;
				case -1:
					showErrorDialog(getString(R.string.msg_err_server_error));
					break;
				default:
					break;
				}
			}
		};

		// メッセージのリストア（処理）
		AsyncTaskExecutionHelper.executeParallel(dataRestoreTask, new Void[0]);
		return true;
	}


	/**
	 * TextUtils.isEmpty treats both null and an empty string as not registered.
	 */
	private boolean isRegistedMailaddress() {
		Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

		return !TextUtils.isEmpty(mApp.getUserEmail());
	}

	/**
	 * Cancelling the dialog is handled like the Cancel button and calls negativeListener with
	 * which set to 0; each button closes the dialog before passing the event on, and a null
	 * listener means the button only closes it.
	 */
	private void showConfirmDialog(String text, final DialogInterface.OnClickListener negativeListener, final DialogInterface.OnClickListener positiveListener) {
		new CustomAlertDialog.Builder(getActivity())
			.setMessage(text)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					if (negativeListener != null) {
						negativeListener.onClick(dialog, 0);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (negativeListener != null) {
						negativeListener.onClick(dialog, which);
					}
				}
			})
			.setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (positiveListener != null) {
						positiveListener.onClick(dialog, which);
					}
				}
			})
			.create().show();
	}

	/**
	 * Error dialogs have one OK button and no follow-up; both cancelling and OK only close the
	 * dialog.
	 */
	private void showErrorDialog(String text) {
		new CustomAlertDialog.Builder(getActivity())
			.setMessage(text)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create().show();
	}
}
