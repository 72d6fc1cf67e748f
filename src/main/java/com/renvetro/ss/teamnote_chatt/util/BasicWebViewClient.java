package com.renvetro.ss.teamnote_chatt.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public abstract class BasicWebViewClient extends WebViewClient {
	/**
	 * Weak, so this client does not keep the Activity alive. Once the Activity is collected,
	 * getPackageManager returns null and intents are dropped.
	 */
	WeakReference<Activity> mActivityReference;

	public BasicWebViewClient(Activity activity) {
		mActivityReference = new WeakReference<Activity>(activity);
	}

	protected abstract void onDefaultAction(WebView view, String url);

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url == null) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		final Uri uri = Uri.parse(url);
		if ("inapp".equalsIgnoreCase(uri.getScheme())) {
			// Any other inapp authority is consumed with no action, because the method still
			// returns true.
			if ("default".equalsIgnoreCase(uri.getAuthority())) {
				this.onDefaultAction(view, url);
			}

		} else if ("launch".equalsIgnoreCase(uri.getScheme())) {
			final String packageName = uri.getAuthority();
			if (!TextUtils.isEmpty(packageName)) {
				Intent intent = null;
				final PackageManager packageManager = getPackageManager();
				if (packageManager != null) {
					intent = packageManager
							.getLaunchIntentForPackage(packageName);
				}
				if (intent == null) {
					// 起動できない場合はマーケットの詳細ページを開く
					final Uri marketUri = Uri.parse("market://details").buildUpon()
							.appendQueryParameter("id", packageName).build();
					intent = new Intent(Intent.ACTION_VIEW, marketUri);
				}

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivitySafety(intent);
			}
		} else if ("ext-http".equalsIgnoreCase(uri.getScheme())
				|| "ext-https".equalsIgnoreCase(uri.getScheme())) {
			//http/httpsに戻して開く
			final String scheme = uri.getScheme().replace("ext-", "");
			Uri newUri = uri.buildUpon().scheme(scheme).build();
			Intent intent = new Intent(Intent.ACTION_VIEW,
					newUri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivitySafety(intent);
		}else if ("market".equalsIgnoreCase(uri.getScheme())
				|| (("http".equalsIgnoreCase(uri.getScheme()) || "https"
						.equalsIgnoreCase(uri.getScheme()))
						&& ("market.android.com".equalsIgnoreCase(uri.getHost()) || "play.google.com"
								.equalsIgnoreCase(uri.getHost())))) {
			Intent intent = null;
			if ("market".equalsIgnoreCase(uri.getScheme())) {
				intent = new Intent(Intent.ACTION_VIEW, uri);
			}
			else {
				Uri marketUri = Uri.parse("market://").buildUpon().authority(uri.getLastPathSegment())
						.encodedQuery(uri.getEncodedQuery()).build();
				intent = new Intent(Intent.ACTION_VIEW, marketUri);
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivitySafety(intent);
		}
		else {
			// デフォルトの処理
			return super.shouldOverrideUrlLoading(view, url);
		}
		// Returning true tells the WebView not to load any URL handled above, even when no intent
		// was started.
		return true;
	}

	private void startActivitySafety(final Intent intent) {
		final Activity activity = mActivityReference.get();
		if (activity != null) {
			try {
				// ActivityNotFoundException is swallowed, so a URL that no installed app can
				// handle is ignored.
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		}
	}

	private android.content.pm.PackageManager getPackageManager() {
		final Activity activity = mActivityReference.get();
		if (activity != null) {
			return activity.getPackageManager();
		}
		return null;
	}

	public static void setupWebView(WebView targetView, boolean useCache) {
		WebSettings ws = targetView.getSettings();
		ws.setCacheMode(useCache? WebSettings.LOAD_DEFAULT:WebSettings.LOAD_NO_CACHE);
		ws.setJavaScriptEnabled(true);

		targetView.setVerticalScrollbarOverlay(true);
		// Passing false clears only the in-memory cache and keeps files on disk, unlike
		// cleanupWebView, which passes true.
		targetView.clearCache(false);

		// http/https混在コンテンツの扱いを互換モードにする
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// setMixedContentMode exists only from Lollipop on. Compatibility mode lets an https
			// page load some http content.
			targetView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}

	public static void cleanupWebView(WebView targetView) {
		if (targetView != null) {
			targetView.stopLoading();
			targetView.clearCache(true);
			// Both clients are detached before destroy so that late callbacks no longer reach them
			// once the view is torn down.
			targetView.setWebChromeClient(null);
			targetView.setWebViewClient(null);
			targetView.destroy();
		}

	}
}
