/*
 * Checks the info pages and the version and update screens. setUp signs in an account, clears the
 * token and takes the server base address from the teamnote.server system property. Page tests
 * compare each WebView's last loaded URL with that base plus the page path. The error tests call
 * the WebViewClient callbacks by hand in the order a load would. resetVersion puts the stubbed
 * config back after each test, so the newer version set by versionAndUpdate does not carry over.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The info pages: each WebView is handed its page's address on the stand-in server with the
 * parameters the code adds; the version screen asks the server for the latest version, and the
 * update finds no newer package.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private App app;
    private String server;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Accounts.signIn(app, Accounts.register(app, "kenta"));
        TokenManager.clearToken();
        server = System.getProperty("teamnote.server");
    }

    @After
    public void resetVersion() throws Exception {
        Accounts.stub("/stub/config", "vname", "1.0", "vcode", "1");
    }

    private static String loaded(Activity activity) {
        // Returns null until the activity has loaded an address, which is why the tests wait on
        // it.
        return shadowOf((WebView) activity.findViewById(R.id.myWebView)).getLastLoadedUrl();
    }

    @Test
    public void pagesLoadTheirAddressOnTheServer() throws Exception {
        Activity help = Robolectric.buildActivity(WebActivity.class, app.getHelpIntent()).setup().get();
        Accounts.waitFor(() -> loaded(help) != null);
        assertEquals(server + "/inapp/help.php", loaded(help));
        assertEquals(View.VISIBLE, help.findViewById(R.id.myBtnRight).getVisibility());

        Activity policy = Robolectric.buildActivity(WebActivity.class,
                app.getUsePolicyIntent().putExtra("lang", "en")).setup().get();
        Accounts.waitFor(() -> loaded(policy) != null);
        assertEquals(server + "/inapp/use_policy.php?lang=en", loaded(policy));

        Activity news = Robolectric.buildActivity(AnnouncementWebActivity.class, app.getNewsIntent()).setup().get();
        Accounts.waitFor(() -> loaded(news) != null);
        assertEquals(server + "/service/v1/news", loaded(news));

        // The campaign address carries app.getToken(), so a token is fetched first, and team 1 is
        // stored as the saved team info.
        TokenManager.getToken(app, null);
        TeamInfo team = new TeamInfo();
        team.setTeamId("1");
        team.setTeamName("Sunday FC");
        TeamSharePreferences.getInstance(app).saveTeamInfor(team);
        Activity campaign = Robolectric.buildActivity(CampaignWebActivity.class).setup().get();
        // Checked right after setup with no wait: the campaign page loads during setup.
        assertEquals(server + "/service/webview/campaign/index.html?&access_token=" + app.getToken(), loaded(campaign));
    }

    /** A page that fails to load gives way to the error page, which is shown (not the spinner) once it has loaded. */
    @Test
    public void failedPageShowsTheErrorPage() throws Exception {
        Activity help = Robolectric.buildActivity(WebActivity.class, app.getHelpIntent()).setup().get();
        Accounts.waitFor(() -> loaded(help) != null);
        WebView web = help.findViewById(R.id.myWebView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String page = loaded(help);
        client.onPageStarted(web, page, null);
        // After the error, the app loads its own error page, so loaded now returns that page's
        // address.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page);
        String error = loaded(help);
        client.onPageStarted(web, error, null);
        client.onPageFinished(web, error);
        // When the error page finishes, the app calls a setup script on it, which is now the last
        // loaded URL.
        assertTrue(loaded(help).startsWith("javascript:setup("));
        assertEquals(View.VISIBLE, web.getVisibility());
        // Once the error page has loaded, the WebView shows and the spinner is gone.
        assertEquals(View.GONE, help.findViewById(R.id.myProgressBar).getVisibility());
    }

    @Test
    public void newsPageThatFailsShowsTheErrorPage() throws Exception {
        Activity news = Robolectric.buildActivity(AnnouncementWebActivity.class, app.getNewsIntent()).setup().get();
        Accounts.waitFor(() -> loaded(news) != null);
        WebView view = news.findViewById(R.id.myWebView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // the engine's part: the page cannot be reached, the app loads its error page, which finishes
        String page = loaded(news);
        client.onPageStarted(view, page, null);
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", page);
        String error = loaded(news);
        client.onPageStarted(view, error, null);
        client.onPageFinished(view, error);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, news.findViewById(R.id.myProgressBar).getVisibility());
    }

    @Test
    public void versionAndUpdate() throws Exception {
        // The config stub now reports version 2.3, code 23, which the version screen must show.
        Accounts.stub("/stub/config", "vname", "2.3", "vcode", "23");
        Activity version = Robolectric.buildActivity(VersionActivity.class).setup().get();
        Accounts.waitFor(() -> "2.3".equals(((TextView) version.findViewById(R.id.myLatestVersion)).getText().toString()));

        Activity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        Accounts.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The update screen tries the newer package; the download fails with 404 and the
            // failure dialog's message says so.
            return dialog != null && dialog.isShowing() && "Failed to download (Code:404)".equals(
                    String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()));
        });
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-thread work after the positive button, after which the update screen
        // is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(update.isFinishing());
    }
}
