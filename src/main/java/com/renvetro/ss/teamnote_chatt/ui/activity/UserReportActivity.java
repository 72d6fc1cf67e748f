/*
 * Shows a web report form for one user inside a WebView, under a header that offers only a back
 * button. doCreate picks a layout by large-font mode, builds the report URL from intent extras,
 * the locale language and the signed-in username, and loads it. doStartup then applies the header
 * layout for the current mode.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

public class UserReportActivity extends BaseNonboundActivity implements View.OnClickListener{
    /**
     * The anonymous class's enclosing class yields "UserReportActivity" without naming it, which
     * also works in a static initializer.
     */
    private static final String TAG = new Object() {
    }.getClass().getEnclosingClass().getSimpleName();

    /* --------------------------------------------------------
     * メンバ変数
     ---------------------------------------------------------*/
    private static final int MODE_VIEW = 0;
    private HeaderManager mHeaderManager;
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderManager.BackOnlyHeaderOnClickListener(this);

    private WebView myReportPageView;

    /** 現在の表示モード */
    private int mMode = MODE_VIEW;

    /* --------------------------------------------------------
     * 生成・初期化・開始
     ---------------------------------------------------------*/
    @Override
    protected void doCreate() {
        // Both layouts must contain myReportPageView, which is looked up next.
        if (mApp.getLargeFontMode()) {
            setContentView(R.layout.activity_user_report_simple);
        } else {
            setContentView(R.layout.activity_user_report);
        }

        mHeaderManager = new HeaderManager(this, null, getString(R.string.draw_user_report), mHeaderOnClickListener);

        myReportPageView = getViewById(R.id.myReportPageView);
        // Setting a client keeps link navigation inside the WebView; the default
        // shouldOverrideUrlLoading returns false, so the WebView loads the URL itself.
        myReportPageView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        String action = getIntent().getStringExtra(Intents.INTENT_KEY_REPORT_ACTION);
        String action_id = getIntent().getStringExtra(Intents.INTENT_KEY_REPORT_ACTION_ID);

        StringBuilder sb = new StringBuilder();
        sb.append("https://app-server.example/inapp/draw_violation/report.php");
        sb.append("?jid=");
        // '@' is left unescaped in the JID, so "a b@host" becomes "a%20b@host".
        sb.append(Uri.encode(getIntent().getStringExtra(Intents.INTENT_KEY_JID), "@"));
        sb.append("&llang=");
        // Sends only the language code of the current locale, such as "ja".
        sb.append(getResources().getConfiguration().locale.getLanguage());
        sb.append("&user=");
        sb.append(Uri.encode(mApp.getUsername()));
        // action and actionid are sent together only when both extras are non-empty.
        if(!TextUtils.isEmpty(action) && !TextUtils.isEmpty(action_id)) {
            sb.append("&action=");
            sb.append(Uri.encode(action));
            sb.append("&actionid=");
            sb.append(Uri.encode(action_id));
        }
        myReportPageView.loadUrl(sb.toString());

        myReportPageView.requestFocus(View.FOCUS_DOWN);
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doStartup() {
        doChangeMode();
        doRefresh();
    }

    @Override
    protected void doFinalize() {
    }


    private void doRefresh() {
        boolean isLargeFontMode = mApp.getLargeFontMode();
    }

    /**
     * 表示モードを切り替えます
     */
    private void doChangeMode(int mode) {
        doChangeMode();
    }

    /**
     * 表示モードを切り替えます
     */
    private void doChangeMode() {
        // The header's left and right views must be Buttons for these casts.
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        Button btnRight = (Button) mHeaderManager.getBtnRight();

        if(mMode == MODE_VIEW) {
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setText(R.string.com_back);
            // INVISIBLE rather than GONE keeps the right button's space so the title stays in
            // place.
            btnRight.setVisibility(View.INVISIBLE);
            btnRight.setText(null);
        }
    }

    /* --------------------------------------------------------
     * UI操作
     ---------------------------------------------------------*/
    @Override
    public void onClick(View view) {
    }

}
