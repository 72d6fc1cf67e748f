/*
 * Base activity for a share flow. onCreate reads the SocialShareEntity from the intent, lets a
 * subclass set up in initialize, then calls the subclass's doLogin, which is expected to open the
 * share dialog through showSocialDialog. The share dialog passes the typed text to doPost, and
 * subclasses report the outcome through showPostCompletedDialog or showPostFailedDialog. Dialog
 * callbacks then route the user: OK on failure reopens the share dialog, OK on completion finishes
 * with RESULT_OK, and cancel or an early dismiss finishes. A private flag records that the share
 * dialog has been shown, so later dismissals do not close the activity.
 */
package library.socialshare.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.avast.android.dialogs.iface.ISimpleDialogListener;

import library.socialshare.R;
import library.socialshare.dialog.SocialShareDialogFragment;
import library.socialshare.entity.SocialShareEntity;

public abstract class AbstractSocialShareActivity extends AppCompatActivity implements SocialShareDialogFragment.ISocialShareDialogListener, ISimpleDialogListener, ISimpleDialogCancelListener, DialogInterface.OnDismissListener {
	
	/** ログ出力用TAG */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Intent extra key under which callers pass the SocialShareEntity that describes what to
	 * share.
	 */
	public static final String BUNDLE_KEY_ENTITY = "BUNDLE_KEY_ENTITY";
    
    public static final String TAG_DIALOG_PREVIEW = "TAG_DIALOG_PREVIEW";
    private static final String TAG_DIALOG_COMPLETE = "TAG_DIALOG_COMPLETE";
    private static final String TAG_DIALOG_FAIL = "TAG_DIALOG_FAIL";
    
    /**
     * Request codes tell the button callbacks which SimpleDialogFragment fired them;
     * onPositiveButtonClicked compares against REQUEST_CODE_FAIL.
     */
    private static final int REQUEST_CODE_PREVIEW = 0;
    private static final int REQUEST_CODE_COMPLETE = 1;
    private static final int REQUEST_CODE_FAIL = 2;
    
	protected SocialShareEntity mEntity;
	protected SocialShareDialogFragment mSocialShareDialogFragment;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Set when showSocialDialog runs and never cleared, so onDismiss finishes the activity only
	 * for dismissals before the share dialog appears.
	 */
	private boolean isShareProcessing;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        Window window = getWindow();
	        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	        window.setStatusBarColor(Color.BLACK);
        }
		
		// A restored instance is finished rather than rebuilt, so the login and share flow only
		// runs from a fresh launch carrying the intent's entity. mEntity is read before initialize
		// and doLogin because subclasses use it there.
		if (savedInstanceState == null) {
			mEntity = getIntent().getParcelableExtra(BUNDLE_KEY_ENTITY);
			initialize(savedInstanceState);
			
			doLogin();
		} else {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing first keeps the progress dialog window from outliving the activity.
		hideProgressDialog();
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
	}
	
	protected void initialize(Bundle savedInstanceState){}
	
	@Override
	public void onDismiss(final DialogInterface dialog) {
		if (!isShareProcessing) {
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG, String.format("onActivityResult|req=%d,res=%d", requestCode, resultCode));
	}
	
	/**
	 * ログイン完了後にソーシャルメディアのシェア確認ダイアログを表示
	 */
	protected void showSocialDialog() {
		isShareProcessing = true;
		// The fragment is created once and reused, so reopening after a failed post shows the same
		// instance.
		if (mSocialShareDialogFragment == null) {
			mSocialShareDialogFragment = SocialShareDialogFragment.getInstance(null, 0, mEntity);
		}
		mSocialShareDialogFragment.show(getSupportFragmentManager(), TAG_DIALOG_PREVIEW);
	}
	
	/**
	 * 投稿完了ダイアログを表示
	 */
	protected void showPostCompletedDialog() {
		// Not cancelable, so the only way out is the OK button, which arrives in
		// onPositiveButtonClicked with REQUEST_CODE_COMPLETE.
		SimpleDialogFragment.createBuilder(getApplicationContext(), getSupportFragmentManager()).setTag(TAG_DIALOG_COMPLETE).setRequestCode(REQUEST_CODE_COMPLETE).setCancelable(false).setTitle(mEntity.completeTitle).setMessage(mEntity.completeMessage).setPositiveButtonText(android.R.string.ok).show();
	}
	
	/**
	 *  投稿失敗ダイアログを表示
	 */
	protected void showPostFailedDialog() {
		SimpleDialogFragment.createBuilder(getApplicationContext(), getSupportFragmentManager()).setTag(TAG_DIALOG_FAIL).setRequestCode(REQUEST_CODE_FAIL).setCancelable(false).setTitle(mEntity.errorTitle).setMessage(mEntity.errorMessage).setPositiveButtonText(android.R.string.ok).show();
	}
	
	protected abstract void doLogin();
	
	@Override
	public void onPostButtonClicked(final int requestCode, final String putString) {
		// 投稿の開始
		doPost(putString);
	}
	
	protected abstract void doPost(final String putString);
	
	@Override
	public void onNegativeButtonClicked(final int requestCode) {
	}
	
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// 失敗ダイアログからは投稿画面に戻る
		if (requestCode == REQUEST_CODE_FAIL) {
			showSocialDialog();
		} else {
			// Any other request code, such as the completion dialog's, reports RESULT_OK to the
			// caller and closes the activity.
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onCancelled(int requestCode) {
		finish();
	}
	
	/**
	 * Show ProgressDialog
	 */
	protected void showProgressDialog() {
		showProgressDialog(null);
	}
	
	/**
	 * Show ProgressDialog
	 * @param message　表示するメッセージ
	 */
	protected void showProgressDialog(final String message) {
		// Any earlier dialog is dismissed first, so mProgressDialog holds at most one. A null or
		// empty message falls back to the default wait string.
		hideProgressDialog();
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(TextUtils.isEmpty(message) ? getString(R.string.socialshare_msg_wait) : message);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}
	
	/**
	 * Hide ProgressDialog
	 */
	protected void hideProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	};
}
