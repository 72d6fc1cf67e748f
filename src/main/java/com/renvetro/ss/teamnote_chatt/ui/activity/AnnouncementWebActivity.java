/*
 * Shows a server page in a WebView under a header whose back button closes the screen. The address
 * comes from the intent's data URI with the intent extras appended as query parameters; without
 * data the activity finishes at once. LocalWebViewClient keeps links with special schemes out of
 * the WebView, swaps in an error page when loading fails and then feeds it the failed address, and
 * marks news as read when the news page finishes. Pages stay hidden behind a progress bar from
 * page start until a finish that is allowed to reveal them.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnnouncementWebActivity extends BaseNonboundActivity implements View.OnClickListener {
	/**
	 * Resolves, through the anonymous subclass's enclosing class, to this class's simple name.
	 */
	private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

	private HeaderManager mHeaderManager;
	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

	private WebView myWebView;
	private ProgressBar myProgressBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void doCreate() {

		final int viewId;

		if(mApp.getLargeFontMode() == true) {
			viewId = R.layout.activity_web_simple;
		} else {
			viewId = R.layout.activity_web;
		}

		setContentView(viewId);

		mHeaderManager = new HeaderManager(this, null, null, mHeaderOnClickListener);

		myWebView= (WebView) getViewById(R.id.myWebView);
		myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);

		myWebView.setWebViewClient(new LocalWebViewClient());
		myWebView.setWebChromeClient(new LocalWebChromeClient());
		myWebView.setDownloadListener(new LocalDownloadListener());

		//設定
		WebSettings webSettings = myWebView.getSettings();
		// LOAD_NO_CACHE sends loads to the network; clearCache(false) below drops the in-memory
		// cache but keeps disk files.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);	//キャッシュを使わないように
		// JavaScriptを有効にする
		webSettings.setJavaScriptEnabled(true);

		myWebView.setVerticalScrollbarOverlay(true);
		myWebView.clearCache(false);

		// Lollipop以上の場合、含まれたコンテンツがHTTPのコンテンツを許可する
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			// Compatibility mode lets an HTTPS page load some HTTP subresources, on API 21 and
			// later where this setting exists.
			myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}


		//URL設定
		Intent intent = getIntent();
		Uri.Builder urlBuilder = null;
		if(intent != null) {
			urlBuilder = intent.getData() != null ? intent.getData().buildUpon() : null;
			// The extras bundle is handed to CtxUtil.appendQueryParameter with the builder, which
			// is still null when the intent has no data URI.
			CtxUtil.appendQueryParameter(urlBuilder, intent.getExtras());
		}
		if(urlBuilder != null) {
			// URLを設定
			Uri uri = urlBuilder.build();
			final String url = uri.toString();
			Logger.dbg("web", url);
			// Loading is posted to the main handler rather than run inline, and the address goes
			// through Api.toServer before it is loaded.
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					myWebView.loadUrl(Api.toServer(url));
				}
			});

			// ボタン設定
			Button btnRight;
			btnRight = (Button) mHeaderManager.getBtnRight();
			// The right-hand button is shown only when the address starts with the in-app help
			// page prefix; tapping it opens the how-to page in an external viewer.
			boolean isHowTo = url.startsWith("https://app.example/inapp/help.php");
			if(isHowTo == true) {
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setText(R.string.com_how_to);
			} else {
				btnRight.setVisibility(View.INVISIBLE);
				btnRight.setText(null);
			}
		}else {
			finish();
		}

		LinearLayout mainLayout = (LinearLayout) getViewById(R.id.myMainLayout);
		String mode = mApp.getAppMode();
		// Office mode gets a drawable background and any other mode the theme's window colour;
		// getAppMode must not return null here.
		if(mode.equals("office")){
			mainLayout.setBackgroundResource(R.drawable.bg);
		}else{
			mainLayout.setBackgroundColor(getResources().getColor(R.color.ActBasicThemeWindowBackground));
		}
	}

	@Override
	protected void doInitialize() {
		// NOP
	}

	@Override
	protected void doStartup() {
		// Runs on every startup to show the back button again with its label.
		doChangeMode();
	}

	@Override
	protected void doDestroy() {
		super.doDestroy();
		if(myWebView != null) {
			// 設定解除
			myWebView.stopLoading();
			myWebView.clearCache(true);
			myWebView.setWebChromeClient(null);
			myWebView.setWebViewClient(null);

			// 破棄
			myWebView.destroy();
			myWebView = null;
		}
	}

	@Override
	protected void doFinalize() {
		// NOP
	}


	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// NOP
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// When getUrl() is null, the default handling runs. From the error page, back
		// leaves the activity instead of stepping through history.
		String url = myWebView.getUrl();
		if(url != null) {
			if(url.startsWith(getString(R.string.url_appError)) == true) {
				// エラーページの場合は通常の処理を実行
				super.onBackPressed();
			} else if(myWebView.canGoBack() == true) {
				// 履歴がある場合は戻る
				myWebView.goBack();
			} else {
				// 履歴がない場合は通常の処理を実行
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	private void doChangeMode() {
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText(R.string.com_back);
	}

	private class LocalWebViewClient extends WebViewClient {

		/**
		 * Read from resources when the client is built in doCreate; both onReceivedError and
		 * onPageFinished compare URLs against this prefix.
		 */
		private final String URL_ERROR = getString(R.string.url_appError);
		/**
		 * Holds the address whose load failed, carrying it from onReceivedError to the error
		 * page's setup call.
		 */
		private String mFailingUrl;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Defaults to true, so each custom-scheme or store branch that launches an intent
			// reports the URL as handled and the WebView stays on the current page.
			boolean handled = true;
			if(url == null) {
				handled = super.shouldOverrideUrlLoading(view, url);
			} else {
				Uri uri = Uri.parse(url);
				// mailto links open an external mail app; if none exists a toast is shown instead.
				if("mailto".equalsIgnoreCase(uri.getScheme()) == true) {
					try {
						Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.msg_err_notFoundApp_Mail, Toast.LENGTH_SHORT).show();
					}
				} else if("inquiry".equalsIgnoreCase(uri.getScheme()) == true) {
					try {
						// inquiry links keep their address and query but switch to the mailto
						// scheme, adding a subject and a body filled with brand, device, model, OS
						// release, package name, app version, username and edition.
						Uri mailUri = uri.buildUpon().scheme("mailto").build();
						Intent intent = new Intent(Intent.ACTION_SENDTO, mailUri);
						intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_support_subject, getString(R.string.com_appName)));
						// decode turns numeric character references in the filled-in resource text
						// back into characters before they go into the mail body.
						intent.putExtra(Intent.EXTRA_TEXT, decode(
							getString(R.string.mail_support_text,
								Build.BRAND,
								Build.DEVICE,
								Build.MODEL,
								Build.VERSION.RELEASE,
								getPackageName(),
								getVersion(),
								mApp.getUsername(),
								mApp.getAppEdition())));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.msg_err_notFoundApp_Mail, Toast.LENGTH_SHORT).show();
					}


				} else if("ext-http".equalsIgnoreCase(uri.getScheme()) == true
						 || "ext-https".equalsIgnoreCase(uri.getScheme()) == true) {

					uri = uri.buildUpon().scheme(uri.getScheme().replace("ext-", "")).build();
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

				} else if("market".equalsIgnoreCase(uri.getScheme()) == true
				          || "http".equalsIgnoreCase(uri.getScheme()) == true
						  || "https".equalsIgnoreCase(uri.getScheme()) == true
						  ) {
					// Store links are those with the market scheme or an http(s) host naming one
					// of the two store hosts; other http(s) links fall through to default handling
					// and load in the WebView.
					if("market".equalsIgnoreCase(uri.getScheme()) == true
							 || "market.android.com".equalsIgnoreCase(uri.getHost()) == true
							 || "play.google.com".equalsIgnoreCase(uri.getHost())) {
	                    Uri marketUri = null;;
	                    Intent intent = null;
	                    if("market".equalsIgnoreCase(uri.getScheme()) == true) {
	                    	intent = new Intent(Intent.ACTION_VIEW, uri);
	                    }else {
		                    marketUri = Uri.parse("market://").buildUpon()
		                            .authority(uri.getLastPathSegment())
		                                    .encodedQuery(uri.getEncodedQuery())
		                                    .build();

		                    intent = new Intent(Intent.ACTION_VIEW, marketUri);
	                    }

	                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					} else {
						handled = super.shouldOverrideUrlLoading(view, url);
					}
				} else {
					handled = super.shouldOverrideUrlLoading(view, url);
				}
			}
			return handled;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page start hides the WebView behind the progress bar until onPageFinished
			// reveals it.
			myWebView.setVisibility(View.GONE);
			myProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// While mFailingUrl is set, the view stays hidden unless the error page itself has
			// finished. The value is cleared only after the error page has been set up.
			if (TextUtils.isEmpty(mFailingUrl) || url.startsWith(URL_ERROR)) {
				// The header title is always the same fixed text, whatever title the page reports.
				mHeaderManager.getTitle().setText("お知らせ");

				myWebView.setVisibility(View.VISIBLE);
				myProgressBar.setVisibility(View.GONE);
			}

			// お知らせ未読クリア処理
			if(url.startsWith("https://app.example/service/v1/news")==true){
				mApp.setNewsUnreadCount(0);
				Date now = new Date();
				mApp.setNewsLastViewDatetime(now);
			}

			if(url.startsWith(URL_ERROR) == true) {
				if(TextUtils.isEmpty(mFailingUrl) == false) {
					// JavaScript文字列リテラル用にエスケープする
					String url2 = mFailingUrl.replace("\\", "\\\\").replace("'", "\\'");
					// Calls the error page's setup function with the connection message, the
					// reconnect label and the failed address.
					view.loadUrl(String.format("javascript:setup({msg:'%s',btn:'%s',url:'%s'});",
							getText(R.string.msg_err_checkConnection),
							getText(R.string.com_reconnect),
							url2));
					mFailingUrl = null;
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The failing address is stored before the error page is requested, because that
			// page's finish reads it.
			mFailingUrl = failingUrl;
			view.loadUrl(URL_ERROR);
		}

		/**
		 * This turns numeric character references into characters. For example, "&#65;" becomes
		 * "A". A reference with a hex letter, such as "&#1F;", is read as base 16. Values are cast
		 * to char, so anything above 0xFFFF is truncated.
		 */
		private String decode(String str) {

	        // The decimal alternative is tried first, so all-digit references such as &#65; are
	        // read as decimal and never as hex.
	        final String REGEXP = "&#(\\d+);|&#([\\da-fA-F]+);";
	        final Pattern p = Pattern.compile(REGEXP);
	        final Matcher m = p.matcher(str);
	        final StringBuffer sb = new StringBuffer();
	        String c;
	        while (m.find()) {


	            c = (m.group(1) != null) ? new Character((char) Integer
	                    .parseInt(m.group(1))).toString() : new Character(
	                    (char) Integer.parseInt(m.group(2), 16)).toString();

	            m.appendReplacement(sb, c);
	        }
	        // Text between matches is copied unchanged, and appendTail adds whatever follows the
	        // last match.
	        m.appendTail(sb);
	        return sb.toString();
	    }

		/**
		 * Returns the installed version name, or an empty string when the package lookup fails.
		 */
		private String getVersion(){
	        String version = "";
	        try {
	            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
	            version = packageInfo.versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	            Log.e(this.getClass().getName(), "package can not be found");
	        }
	        return version;
	    }
	}

	private class LocalWebChromeClient extends WebChromeClient {


		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		public void onReceivedTitle(WebView view, String title) {
			// The page's own title is replaced with fixed text before it reaches the default
			// handling.
			super.onReceivedTitle(view, "お知らせ");
		}


		/**
		 * Page console output goes to the debug log with its source and line, then on to the
		 * default handler.
		 */
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

			String message;

			if (consoleMessage != null) {
				message = String.format("(%s:%d) %s",
						consoleMessage.sourceId(),
						consoleMessage.lineNumber(),
						consoleMessage.message());
			} else {
				message = "consoleMessage is null";
			}

			Log.d("console.log", message);

			return super.onConsoleMessage(consoleMessage);
		}


	}

	private class LocalDownloadListener implements DownloadListener {

		/* (非 Javadoc)
		 * @see android.webkit.DownloadListener#onDownloadStart(java.lang.String, java.lang.String, java.lang.String, java.lang.String, long)
		 */
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLenght) {
			// Webviewにダウンロードできるものがあった場合は、URLに対してViewのIntentを発行する。
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setType(mimetype);
		    intent.setData(Uri.parse(url));
		    try {
		        startActivity(intent);
		    } catch(ActivityNotFoundException e) {
		        Log.w(TAG, "no activity for download", e);
		    }
		}

	}

	private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

		@Override
		public void onClickBtnLeft(View view) {
			// The header's left button closes the screen at once, rather than stepping back
			// through WebView history as the system back key can.
			finish();
		}

		@Override
		public void onClickBtnRight(View view) {
			// Opens the how-to page in an external viewer; this button is visible only on the help
			// page.
			Uri uri = Uri.parse("https://app.example/ja/howto/");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

}
