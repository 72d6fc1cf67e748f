/*
 * Shows the user's premium course status and links to premium features. doCreate picks a layout,
 * builds a header with a back button, wires click listeners and creates a PremiumHelper that
 * shares the progress bar. doInitialize then closes the screen when offline; otherwise it runs a
 * premium check whose callback shows the expiry date or closes on failure. onClick routes each
 * control to another activity, or composes a support email whose body passes through decode.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.DateUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PremiumHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PremiumMenuActivity extends BaseNonboundActivity implements View.OnClickListener {

	/**
	 * The anonymous subclass's enclosing class is this activity, so the tag is
	 * "PremiumMenuActivity" without a literal to keep in sync.
	 */
	private static final String TAG = new Object() {
	}.getClass().getEnclosingClass().getSimpleName();

	private HeaderManager mHeaderManager;
	private PremiumHelper mPremiumHelper;
	private LinearLayout myTextWithdrawHelpLayout;
	private LinearLayout myPremiumLimitLayout;
	private TextView myPremiumLimit;
	private TextView myPremiumLimitMessage;
	private TextView myAboutPremium;
	private TextView myTextContact;
	private Button mySecretAlbum;
	private Button mySecretAlbumRestore;
	private Button myPremiumRestoreRequest;
	private Button myPremiumRestore;
	private ProgressBar myProgressBar;

	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener(this);

	@Override
	protected void doStartup() {
	}

	@Override
	protected void doCreate() {
		// Both layouts must define every id looked up below, since each lookup is cast and
		// dereferenced without a null check.
		if (mApp.getLargeFontMode()) {
			setContentView(R.layout.activity_premium_menu_simple);
		} else {
			setContentView(R.layout.activity_premium_menu);
		}

		/*** ヘッダーの初期化 ***/
		String title = getString(R.string.title_premium_course);
		mHeaderManager = new HeaderManager(this, null, title,
				mHeaderOnClickListener);
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);

		myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
		myPremiumLimit = (TextView) getViewById(R.id.myPremiumLimit);
		myPremiumLimitMessage = (TextView) getViewById(R.id.myPremiumLimitMessage);

		myAboutPremium = (TextView) getViewById(R.id.myAboutPremium);
		myAboutPremium.setOnClickListener(this);

		mySecretAlbum = (Button) getViewById(R.id.mySecretAlbum);
		mySecretAlbum.setOnClickListener(this);

		mySecretAlbumRestore = (Button) getViewById(R.id.mySecretAlbumRestore);
		mySecretAlbumRestore.setOnClickListener(this);

		myPremiumRestoreRequest = (Button) getViewById(R.id.myPremiumRestoreRequest);
		myPremiumRestoreRequest.setOnClickListener(this);

		myPremiumRestore = (Button) getViewById(R.id.myPremiumRestore);
		myPremiumRestore.setOnClickListener(this);

		myTextContact = (TextView) getViewById(R.id.myTextContact);
		myTextContact.setOnClickListener(this);

		// The helper gets the same progress bar that doInitialize shows and the callback hides.
		mPremiumHelper = new PremiumHelper(this, myProgressBar);
	}

	@Override
	protected void doInitialize() {
		/***
		 * ネットワークに接続されていない場合には閉じる
		 ********/
		if (!mApp.isNetworkAvailable()) {
			// The check runs before the spinner is shown, so an offline start finishes without
			// starting a request.
			Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		myProgressBar.setVisibility(View.VISIBLE);

		mPremiumHelper.executePremiumCheck(true, new PremiumHelper.PremiumStateCallBack() {

			@Override
			public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS resultCode, PremiumStatusInfo premiumStatus) {

				// The spinner is hidden first so every result branch, including those that finish
				// the activity, leaves it off.
				myProgressBar.setVisibility(View.GONE);

				// 成功
				if (resultCode == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS) {

					// プレミアムの有効期限を表示する
					if (TextUtils.isEmpty(premiumStatus.limit)) {
						// 有効期限が取れなったら、「-」にする
						myPremiumLimit.setText("-");

					} else {
						// The limit is parsed as yyyy-MM-dd and reformatted in the device's long
						// date format. The same text fills the message; when the limit is empty,
						// the message keeps its layout text.
						String value = DateFormat.getLongDateFormat(getApplicationContext()).format(DateUtil.getDateFrom(premiumStatus.limit, "yyyy-MM-dd"));
						myPremiumLimit.setText(value);
						myPremiumLimitMessage.setText(getString(R.string.msg_premium_limit_message, value));
					}

					// 非プレミアムの場合
				} else if (resultCode == PremiumHelper.PREMIUM_CALLBACK_STATUS.NOT_PREMIUM) {
					// 有効期限が無いので、「-」にする
					myPremiumLimit.setText("-");

					// ネットワークエラーの場合
				} else if (resultCode == PremiumHelper.PREMIUM_CALLBACK_STATUS.NETWORK_ERROR) {
					// Any status other than SUCCESS or NOT_PREMIUM closes the screen, with a
					// network or server toast.
					Toast.makeText(getApplicationContext(), getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
					finish();

				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_err_server_error), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	@Override
	protected void doFinalize() {
	}

	@Override
	public void onClick(View v) {
		// Ids with no case, such as the header buttons handled by HeaderOnClickListener, are
		// ignored.
		switch (v.getId()) {
		case R.id.myTextContact:
			doSendMail();
			break;
		case R.id.myAboutPremium:
			startActivity(new Intent(mApp, AboutPremiumServiceActivity.class));
			break;
		case R.id.mySecretAlbum:
			startActivity(new Intent(getApplicationContext(), SecretAlbumActivity.class));
			break;
		case R.id.mySecretAlbumRestore:
			startActivity(new Intent(getApplicationContext(), RestoreSecretAlbumActivity.class));
			break;
		case R.id.myPremiumRestoreRequest:
			startActivity(new Intent(getApplicationContext(), RequestPremiumRestoreMessageActivity.class));
			break;
		case R.id.myPremiumRestore:
			startActivity(new Intent(getApplicationContext(), PremiumMessageRestoreActivity.class));
			break;
		}
	}

	public void showProgressBar() {
		myProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		myProgressBar.setVisibility(View.GONE);
	}

	private void doSendMail() {
		// The parsed string has no scheme, so setting "mailto" turns it into a mail address URI
		// for ACTION_SENDTO.
		Uri uri = Uri.parse("support@app.example").buildUpon().scheme("mailto").build();
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_support_subject, getString(R.string.com_appName)));
		// The arguments fill the template's placeholders in order: brand, device, model, OS
		// release, package, app version, username, edition.
		String body = getString(R.string.mail_support_text,
				Build.BRAND,
				Build.DEVICE,
				Build.MODEL,
				Build.VERSION.RELEASE,
				getPackageName(),
				CtxUtil.getPackageInfo(getApplicationContext()).versionName,
				mApp.getUsername(),
				mApp.getAppEdition());
		// decode turns any numeric character references in the formatted body into the characters
		// themselves before the text is handed to the mail app.
		intent.putExtra(Intent.EXTRA_TEXT, decode(body));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	// 数値文字参照を文字に置き換える
	private String decode(String in) {
		// Digit-only references always match the first group and are read as decimal, so "&#65;"
		// becomes "A". Only references containing a hex letter fall through to base 16, so "&#4e;"
		// becomes "N" (0x4E = 78).
		Pattern p = Pattern.compile("&#(\\d+);|&#([\\da-fA-F]+);");
		Matcher m = p.matcher(in);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Character c;
			if (m.group(1) != null) {
				// The cast keeps only the low 16 bits, so "&#65601;" (0x10041) yields 'A' (0x41).
				// A digit run beyond int range makes parseInt throw NumberFormatException.
				c = new Character((char) Integer.parseInt(m.group(1)));
			} else {
				c = new Character((char) Integer.parseInt(m.group(2), 16));
			}
			// quoteReplacement stops a decoded "$" (from "&#36;") or backslash being read as a
			// group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(c.toString()));
		}
		// Text after the last match, or the whole input when nothing matches, is copied unchanged.
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Static, so the only link to the screen is the activity passed in.
	 */
	public static class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

		protected final Activity mActivity;

		public HeaderOnClickListener(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void onClickBtnLeft(View v) {
			if (mActivity != null) {
				// The back button only closes this activity; a null activity makes the click a
				// no-op.
				mActivity.finish();
			}
		}

		@Override
		public void onClickBtnRight(View v) {

		}
	}
}
