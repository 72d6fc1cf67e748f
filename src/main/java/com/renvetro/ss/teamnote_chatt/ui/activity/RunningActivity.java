/*
 * Shows a game-progress web page in a WebView under a header with a back label, choosing the page
 * from the saved team's sport id. It also keeps three page-position values (cpage, cteam, copage)
 * in the "CPAGEANDTEAM" preferences. onCreate builds mUrl from intent extras, and onResume loads
 * it while the view is hidden; the WebViewClient makes the view visible again shortly after the
 * page finishes. Taps on links inside the page never navigate: shouldActionUrlScheme only reads
 * their query into the preferences. Leaving by the back label or the back key asks the page's
 * JavaScript for the current values, stores them, and finishes once the cteam reply arrives.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import java.lang.reflect.Field;

/**
 * 経過画面ヘッダ付きWebView表示Activity
 */
public class RunningActivity extends Activity {

    public static final String ACCESS_TOKEN = "access_token";
    public static final String EXTRA_GAME_ID = "game_id";

    public static final String EXTRA_GAME_LOGIN_ID = "game_log_id";
    public static final String EXTRA_CPAGE = "cpage";
    public static final String EXTRA_CTEAM = "cteam";
    public static final String EXTRA_COPAGE = "copage";

    private WebView mWebView;
    private String cpage = "0";
    private String cteam = "0";
    private String copage = "0";

    private String mSportId;
    private String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why the title bar is
        // removed first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_running);

        TextView tvModoru = (TextView) findViewById(R.id.tv_modoru);
        tvModoru.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // evaluateJavascript hands back the result JSON-encoded, so a JavaScript string
                // "3" arrives as "\"3\"" and a number as 3. The value is stored exactly as
                // received, unlike shouldActionUrlScheme, which stores it as a normalized int.
                mWebView.evaluateJavascript("getCpage()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        cpage = s;
                        SharedPreferences sharedPreferences = getSharedPreferences("CPAGEANDTEAM", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("cpage", cpage);
                        editor.commit();
                    }
                });

                mWebView.evaluateJavascript("window.getCopage()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        copage = s;
                        SharedPreferences sharedPreferences = getSharedPreferences("CPAGEANDTEAM", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("copage", copage);
                        editor.commit();
                    }
                });

                mWebView.evaluateJavascript("getCteam()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        cteam = s;
                        SharedPreferences sharedPreferences = getSharedPreferences("CPAGEANDTEAM", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("cteam", cteam);
                        editor.commit();
                        // finish() is only in the cteam callback, so the activity stays open until
                        // that third reply has been stored.
                        finish();
                    }
                });
            }
        });

        mWebView =  (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);

        WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(true); // ズーム可
        // setDisplayZoomControls exists from Honeycomb on. Below that, the private field is set by
        // reflection, and if that fails built-in zoom is switched off completely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false); // ズームコントローラ非表示
        } else {
            try {
                Field field = settings.getClass().getDeclaredField("mBuiltInZoomControls");
                field.setAccessible(true);
                field.set(settings, false);
            } catch (Exception ignore) {
                settings.setBuiltInZoomControls(false);
            }
        }
        // A plain WebChromeClient is attached with no overrides.
        mWebView.setWebChromeClient(new WebChromeClient());
        String gameId = getIntent().getStringExtra(EXTRA_GAME_ID);
        String accessToken = getIntent().getStringExtra(ACCESS_TOKEN);
        getIntent().getStringExtra(EXTRA_GAME_LOGIN_ID);
        // These three assignments replace the "0" defaults. A missing extra leaves the field null,
        // and string concatenation then writes "null" into the baseball URL.
        cpage = getIntent().getStringExtra(EXTRA_CPAGE);
        cteam = getIntent().getStringExtra(EXTRA_CTEAM);
        copage = getIntent().getStringExtra(EXTRA_COPAGE);

        // The switch below needs a saved team. Without one, mSportId stays null and the default
        // page is used.
        TeamInfo teamInfo = TeamSharePreferences.getInstance(this).getTeam();
        if (teamInfo != null) {
            mSportId = CtxUtil.checkStringNull(teamInfo.getSportId());
        }

        final String CHAT_PARAM = "&chat=1";
        final String CPAGE_PARAM = "&cpage=";
        final String CTEAM_PARAM = "&cteam=";
        final String COPAGE_PARAM = "&copage=";

        // Switching on a null String would throw, so a null mSportId is mapped to "" and falls to
        // default. For example, "4" or "6" selects the baseball page with cteam, cpage and copage
        // appended, "3" or "5" the soccer page, and anything else the generic score page.
        switch(mSportId != null ? mSportId : "") {
            case "3":
                // gameId and accessToken are appended as they are, right after "?", with no key
                // names or separators added here.
                mUrl = "https://webapp.example/service/webview/score_soccer/running.php" + "?" + gameId + accessToken + CHAT_PARAM;
                break;
            case "4":
                mUrl = "https://webapp.example/service/webview/score_baseball/running.php" + "?" + gameId + accessToken + CHAT_PARAM + CTEAM_PARAM + cteam + CPAGE_PARAM + cpage + COPAGE_PARAM + copage;
                break;
            case "5":
                mUrl = "https://webapp.example/service/webview/score_soccer/running.php" + "?" + gameId + accessToken + CHAT_PARAM;
                break;
            case "6":
                mUrl = "https://webapp.example/service/webview/score_baseball/running.php" + "?" + gameId + accessToken + CHAT_PARAM + CTEAM_PARAM + cteam + CPAGE_PARAM + cpage + COPAGE_PARAM + copage;
                break;
            default:
                mUrl = "https://webapp.example/service/webview/score/running.php" + "?" + gameId + accessToken + CHAT_PARAM;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is only (re)loaded when hasWindowFocus() is false; otherwise the page already
        // shown is kept. The cache is cleared before each load, and alpha 0 hides the view until
        // onPageFinished restores it.
        if (!hasWindowFocus()) {
            if (mWebView != null) {
                mWebView.clearCache(true);
                mWebView.setAlpha(0);
                mWebView.loadUrl(Api.toServer(mUrl));
                // The client is attached after loadUrl is issued; from then on its interception
                // applies to every later navigation.
                mWebView.setWebViewClient(webViewClient());
            }
        }
    }

    @Override
    protected void onPause() {
        if (mWebView != null) {
            // Stops any load still in progress while the activity is not in the foreground.
            mWebView.stopLoading();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // The clients are detached before destroy so no further callbacks reach this activity.
            // Nulling mWebView makes the delayed alpha runnable and the null checks in onResume
            // and onPause skip the view.
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    /**
     * リモートデバッグを有効にする
     */
    @TargetApi(19)
    private void enableRemoteDebugging() {
        // setWebContentsDebuggingEnabled exists only from KitKat (API 19), so older devices return
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        try {
            WebView.setWebContentsDebuggingEnabled(true);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private WebViewClient webViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The String overload serves older platforms and the WebResourceRequest overload
                // serves Android N and later; both hand the URL to shouldActionUrlScheme.
                Uri u = Uri.parse(url);
                return shouldActionUrlScheme(u);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return shouldActionUrlScheme(request.getUrl());
            }


            // The view is made visible 300 ms after the page finishes, inside a null check because
            // the activity may already be destroyed by then.
            @Override
            public void onPageFinished(WebView view, String url) {
                // ページ描画遅延の対応
                new android.os.Handler().postDelayed(new Runnable(){ public void run(){ if (mWebView != null) { mWebView.setAlpha(1); } } },300L);
            }
        };
    }

    /**
     * URLのクエリに含まれるページ情報を保存する
     *
     * @return  常にtrue（URLを自身で処理し、WebViewはリクエストを継続しない）
     */
    private boolean shouldActionUrlScheme(Uri u) {

        // Every navigation is intercepted here. Each of cpage, cteam and copage must be a decimal
        // int to be stored. A missing or non-numeric parameter makes Integer.valueOf throw
        // NumberFormatException, and nothing is stored. Values are stored normalized, e.g. "007"
        // becomes "7". Returning true keeps the WebView on the current page.
        cpage = u.getQueryParameter("cpage");
        cteam = u.getQueryParameter("cteam");
        copage = u.getQueryParameter("copage");

        // The fields already hold the raw query values, possibly null, even when parsing below
        // fails and nothing is written.
        SharedPreferences sharedPreferences = getSharedPreferences("CPAGEANDTEAM", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        try {
            editor.putString("cpage", String.valueOf(Integer.valueOf(cpage)));
            editor.putString("cteam", String.valueOf(Integer.valueOf(cteam)));
            editor.putString("copage", String.valueOf(Integer.valueOf(copage)));
            editor.commit();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called; the activity only closes through finish() in the
        // cteam callback. The JavaScript results are stored raw, JSON-encoded, as with the header
        // back label.
        mWebView.evaluateJavascript("getCpage()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                cpage = s;
                SharedPreferences sharedPreferences = getSharedPreferences("CPAGEANDTEAM", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("cpage", cpage);
                editor.commit();
            }
        });

        mWebView.evaluateJavascript("window.getCopage()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                copage = s;
                SharedPreferences sharedPreferences = getSharedPreferences("CPAGEANDTEAM", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("copage", copage);
                editor.commit();
            }
        });

        mWebView.evaluateJavascript("getCteam()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                cteam = s;
                SharedPreferences sharedPreferences = getSharedPreferences("CPAGEANDTEAM", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("cteam", cteam);
                editor.commit();
                finish();
            }
        });
    }
}
