/*
 * Displays, inside a WebView, the URL taken from the launching Intent's data, with the Intent's
 * extras appended as query parameters. It finishes at once when no URL is given.
 * LocalWebViewClient hands mail, inquiry, ext-http(s) and store links to external apps and shows a
 * progress bar while each page loads. On a load error it swaps in the app's error page.
 * mFailingUrl carries the failed address from onReceivedError to onPageFinished, which passes it
 * to that page's JavaScript so it can offer a reconnect. Downloads go to an external viewer, and
 * doDestroy tears the WebView down.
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

/**
 * WEBビューを表示するためのアクティビティ
 *
 */
public class WebActivity extends BaseNonboundActivity implements View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

    /** ヘッダ管理 */
    private HeaderManager mHeaderManager;

    /** ヘッダ操作のイベントリスナ */
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

    /** WEBビュー */
    private WebView myWebView;


    private ProgressBar myProgressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void doCreate() {

        // Large-font mode uses a simplified layout; both layouts are expected to provide
        // myWebView, myProgressBar and myMainLayout.
        if(mApp.getLargeFontMode()){
            setContentView(R.layout.activity_web_simple);
        }else{
            setContentView(R.layout.activity_web);
        }

        // ヘッダ管理の初期化
        mHeaderManager = new HeaderManager(this, null, null, mHeaderOnClickListener);

        // ビューの参照の取得
        myWebView = (WebView) getViewById(R.id.myWebView);
        myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);

        // クライアントの設定
        myWebView.setWebViewClient(new LocalWebViewClient());
        // All three handlers are inner classes, so they reach this activity's views, mApp and
        // startActivity directly.
        myWebView.setWebChromeClient(new LocalWebChromeClient());
        myWebView.setDownloadListener(new LocalDownloadListener());

        // キャッシュを使わず、JavaScript を有効にする
        WebSettings webSettings = myWebView.getSettings();
        // The cache is bypassed here and also cleared at every page start in onPageStarted, so
        // each load fetches fresh content.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);

        myWebView.setVerticalScrollbarOverlay(true);
        myWebView.clearCache(false);

        // 混在コンテンツを常に許可する
        myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // アクティビティ生成時に指定されたURLを表示する
        Intent intent = getIntent();
        // uriBuilder stays null when there is no Intent or the Intent has no data URI, which leads
        // to finish() below.
        Uri.Builder uriBuilder = null;
        if(intent != null) {
            Uri data = intent.getData();
            if(data != null) {
                uriBuilder = data.buildUpon();
            }
            CtxUtil.appendQueryParameter(uriBuilder, intent.getExtras());
        }
        if(uriBuilder != null) {
            final String furl = uriBuilder.build().toString();
            Logger.dbg("web", furl);
            // Loading is posted to the main handler instead of being started inside doCreate. The
            // URL passes through Api.toServer first, while the help-page check below tests the URL
            // from before that step.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    myWebView.loadUrl(Api.toServer(furl));
                }
            });
            // ヘルプページの場合のみ右側ボタンを表示する
            Button myBtnRight = (Button) mHeaderManager.getBtnRight();
            // Example: a URL starting with .../inapp/help.php?lang=ja matches this prefix and
            // shows the how-to button; any other URL hides that button and clears its text.
            if(furl.startsWith("https://app-host.example/inapp/help.php")) {
                myBtnRight.setVisibility(View.VISIBLE);
                myBtnRight.setText(R.string.com_how_to);
            } else {
                myBtnRight.setVisibility(View.INVISIBLE);
                myBtnRight.setText(null);
            }
        } else {
            // finish() does not return from doCreate, so the background setup below still runs.
            finish();
        }
        // モードに応じて背景を切替る
        LinearLayout myMainLayout = (LinearLayout) getViewById(R.id.myMainLayout);
        String mode = mApp.getAppMode();
        // Office mode uses the drawable background; every other mode uses the theme's window
        // color.
        if(mode.equals("office")) {
            myMainLayout.setBackgroundResource(R.drawable.bg);
        }else {
            myMainLayout.setBackgroundColor(getResources().getColor(R.color.ActBasicThemeWindowBackground));
        }

    }

    @Override
    protected void doStartup() {

        // Header setup runs here rather than in doCreate, and only the left back button is
        // configured.
        doChangeMode();
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doDestroy() {
        super.doDestroy();

        // WEB VIEW を解放する
        if(myWebView != null) {
            // Loading is stopped and both clients are detached before destroy(); clearCache(true)
            // also removes disk cache files. The field is then nulled.
            myWebView.stopLoading();
            myWebView.clearCache(true);
            myWebView.setWebChromeClient(null);
            myWebView.setWebViewClient(null);
            myWebView.destroy();
            myWebView = null;
        }
    }

    @Override
    protected void doFinalize() {
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        // With no current URL the press is ignored. On the error page the activity handles the
        // press directly instead of stepping back. Otherwise WebView history is walked first, and
        // the activity handles the press only once that history is empty.
        String ur = myWebView.getUrl();
        if(ur!=null) {
            if(ur.startsWith(getString(R.string.url_appError))) {
                super.onBackPressed();
            }else if(myWebView.canGoBack()) {
                myWebView.goBack();
            }
            else {
                super.onBackPressed();
            }
        }
    }

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        @Override
        public void onClickBtnLeft(View view) {
            finish();
        }

        @Override
        public void onClickBtnRight(View view) {
            // The how-to page opens in an external app, not in this WebView.
            String url = "https://app-host.example/ja/howto/";

            Uri uri = Uri.parse(url);
            Intent it  = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        }
    }

    private class LocalWebViewClient extends WebViewClient {

        /**
         * Read once when the client is created in doCreate. It is the page loaded on errors and
         * also the prefix that onPageFinished checks.
         */
        private final String URL_ERROR = getString(R.string.url_appError);

        /**
         * Set by onReceivedError and consumed by onPageFinished once the error page has loaded; a
         * non-empty value means an error page is pending.
         */
        private String mFailingUrl;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if(url == null) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Returning true tells the WebView this client handled the URL and it must not load
            // it; falling through to super leaves the load to the WebView.
            Uri uri = Uri.parse(url);
            // 外部アプリへの dispatch を行なうための独自スキーマ
            if("mailto".equalsIgnoreCase(uri.getScheme())) {
                try {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_notFoundApp_Mail, Toast.LENGTH_SHORT).show();
                }
                return true;
            } else
            if("inquiry".equalsIgnoreCase(uri.getScheme())) {
                try {
                    // Example: inquiry:support@host becomes mailto:support@host. The mail gets a
                    // subject plus a body listing brand, device, model, OS release, package,
                    // version name, username and edition. Character references in that body are
                    // decoded first.
                    Uri uri2 = uri.buildUpon().scheme("mailto").build();
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri2);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_support_subject, getString(R.string.com_appName)));

                    //MODEL,ANDROID,アプリバージョン,ID
                    String text = getString(R.string.mail_support_text,
                            Build.BRAND,
                            Build.DEVICE,
                            Build.MODEL,
                            Build.VERSION.RELEASE,
                            getPackageName(),
                            getVersion(),
                            mApp.getUsername(),
                            mApp.getAppEdition());
                    intent.putExtra(Intent.EXTRA_TEXT, decode(text));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_notFoundApp_Mail, Toast.LENGTH_SHORT).show();
                }
                return true;
            } else if("ext-http".equalsIgnoreCase(uri.getScheme()) || "ext-https".equalsIgnoreCase(uri.getScheme())) {
                Uri uri2 = uri.buildUpon().scheme(uri.getScheme().replace("ext-", "")).build();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri2);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            } else
            if("market".equalsIgnoreCase(uri.getScheme()) ||
                    (("http".equalsIgnoreCase(uri.getScheme()) ||
                            "https".equalsIgnoreCase(uri.getScheme())) &&
                            ("market.android.com".equalsIgnoreCase(uri.getHost()) ||
                                    "play.google.com".equalsIgnoreCase(uri.getHost()))) ) {
                Intent intent;
                if("market".equalsIgnoreCase(uri.getScheme())) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                } else {
                    Uri uri2 = Uri.parse("market://").buildUpon().
                            authority(uri.getLastPathSegment()).
                            encodedQuery(uri.getEncodedQuery()).
                            build();
                    intent = new Intent(Intent.ACTION_VIEW, uri2);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no store app installed, only a warning is logged; true is still
                    // returned, so the WebView does not load the link either.
                    Log.w(TAG, "no activity for " + intent.getData());
                }
                return true;
            }

            // Every other URL, ordinary http and https included, is loaded by the WebView itself.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // ページ読み込み開始時の処理
            myWebView.setVisibility(View.GONE);
            // The WebView stays hidden during each load, and onPageFinished shows it again.
            myProgressBar.setVisibility(View.VISIBLE);
            myWebView.clearCache(false);
            // SDK 21 以上では混在コンテンツを互換モードで扱う
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From the first page start onward, this replaces the always-allow mixed-content
                // mode set in doCreate.
                myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // ページ読み込み終了時の処理
            if(TextUtils.isEmpty(mFailingUrl)) {
                mHeaderManager.getTitle().setText(view.getTitle());
                myWebView.setVisibility(View.VISIBLE);
                myProgressBar.setVisibility(View.GONE);
            }

            // Opening the news page resets the unread count to 0 and records now as the last view
            // time. The check is a prefix match on the finished URL.
            if(url.startsWith("https://app-host.example/service/v1/news")) {
                // ニュースを開いたら未読数をクリアし、最終閲覧日時を更新する
                mApp.setNewsUnreadCount(0);
                mApp.setNewsLastViewDatetime(new Date());
            }

            if(url.startsWith(URL_ERROR) && !TextUtils.isEmpty(mFailingUrl)) {
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again. Example: a\b'c becomes a\\b\'c, which fits inside
                // the single-quoted JavaScript string.
                mFailingUrl = mFailingUrl.replace("\\", "\\\\").replace("'", "\\'");
                
                // Calls the error page's setup function with the message, the reconnect label and
                // the failed URL.
                view.loadUrl(String.format("javascript:setup({msg:'%s',btn:'%s',url:'%s'});",
                        getText(R.string.msg_err_checkConnection),
                        getText(R.string.com_reconnect),
                        mFailingUrl));

                // Clearing the field ends the error state, so the next ordinary page finish
                // updates the title and visibility again.
                mFailingUrl = null;
                myWebView.setVisibility(View.VISIBLE);
                myProgressBar.setVisibility(View.GONE);
            }
        }

        /**
         * エラー発生時の処理
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Only the latest failing URL is kept; a later error overwrites it before the error
            // page finishes.
            mFailingUrl = failingUrl;

            // エラー URL をロードする
            view.loadUrl(URL_ERROR);
        }
        /**
         * Replaces numeric character references. Digit-only forms always match the decimal group,
         * so &#65; gives 'A'. Hex is used only when letters appear, so &#4a; gives 'J'.
         */
        private String decode(String s) {
            // The decimal group is tried first, so a digit-only reference is never read as hex.
            // The parsed value is cast to char, which keeps only its low 16 bits.
            Pattern p = Pattern.compile("&#(\\d+);|&#([\\da-fA-F]+);");
            Matcher m = p.matcher(s);
            StringBuffer sb = new StringBuffer();
            while(m.find()){
                char c;
                if(m.group(1) != null) {
                    c = (char) Integer.parseInt(m.group(1));
                } else {
                    c = (char) Integer.parseInt(m.group(2), 16);
                }
                m.appendReplacement(sb, new Character(c).toString());
            }
            m.appendTail(sb);
            return sb.toString();
        }

        /**
         * Returns an empty string if the package lookup fails.
         */
        private String getVersion() {
            String ver = "";
            try {
                String pkg = getPackageName();
                PackageManager pm = getPackageManager();
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
                ver = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(getClass().getName(), "package can not be found");
            }
            return ver;
        }
    }

    private class LocalWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // ページ読み込み進捗変化
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // ページ読み込みタイトル取得
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Each page console message is logged with its source and line number, or a fixed note
            // when the message is null.
            Log.d("console.log", consoleMessage != null ? String.format("(%s:%d) %s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message()) : "consoleMessage is null");
            return super.onConsoleMessage(consoleMessage);
        }
    }

    private class LocalDownloadListener implements  DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // The app does not save downloads itself; it hands the URL and MIME type to any app
            // that can view them.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no activity for " + url);
            }
        }
    }

    /**
     * ヘッダーの表示を切替る
     */
    private void doChangeMode(){

        Button myBtnLeft = (Button) mHeaderManager.getBtnLeft();

        // 左側ボタン部の制御
        myBtnLeft.setVisibility(View.VISIBLE);
        myBtnLeft.setText(R.string.com_back);
    }
}
