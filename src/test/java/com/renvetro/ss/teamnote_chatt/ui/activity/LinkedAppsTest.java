package com.renvetro.ss.teamnote_chatt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Another app asks for a sign-in (fivetalk://x-callback-url/auth, coop.php); allowed it
 * gets a token on its x-success link, denied a cause on its x-error link; the linked apps are
 * listed (apps.php) and one is unlinked (release.php). A T-Connect car is linked by a code
 * and unlinked.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkedAppsTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Accounts.signIn(app, Accounts.register(app, "otto", "09010000301"));
        Accounts.bindCoreService(app);
    }

    /** Opens the sign-in request of app source and taps button; answers the link sent back. */
    private Uri ask(String source, int button) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fivetalk://x-callback-url/auth?x-source=" + source
                + "&x-success=" + Uri.encode(source + "://ok") + "&x-error=" + Uri.encode(source + "://ng")));
        AuthenticationOutsideAppActivity auth = Robolectric.buildActivity(AuthenticationOutsideAppActivity.class, intent).setup().get();
        auth.findViewById(button).performClick();
        LoginActivityTest.await(auth::isFinishing);
        return shadowOf(app).getNextStartedActivity().getData();
    }

    @Test
    public void signInForOtherAppsThenListAndUnlinkThem() throws Exception {
        assertEquals("denied", ask("scorebook", R.id.btn_auth_cancel).getQueryParameter("cause"));
        assertTrue(!ask("scorebook", R.id.btn_auth_request).getQueryParameter("token").isEmpty());
        ask("teamcal", R.id.btn_auth_request);

        AuthenticationChoiceAppActivity choice = Robolectric.setupActivity(AuthenticationChoiceAppActivity.class);
        ListView list = choice.findViewById(R.id.myListView);
        LoginActivityTest.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(choice).getNextStartedActivityForResult().intent;
        AuthenticationDetailAppActivity details = Robolectric.buildActivity(AuthenticationDetailAppActivity.class, detail).setup().get();
        details.findViewById(R.id.myAppDisable).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOn(android.R.id.button1);
        LoginActivityTest.await(details::isFinishing);

        AuthenticationChoiceAppActivity after = Robolectric.setupActivity(AuthenticationChoiceAppActivity.class);
        ListView left = after.findViewById(R.id.myListView);
        LoginActivityTest.await(() -> left.getAdapter() != null && left.getAdapter().getCount() == 1);
    }

    /** T-Connect: unlinking with no car linked says so; a link code is issued, then the car unlinked. */
    @Test
    public void carLinkCodeIssuedThenUnlinked() throws Exception {
        tconnect(R.id.myDisconnectButton, R.string.iso_authenticate_tconnect_not_connect);
        AuthenticationTconnectActivity linked = tconnect(R.id.myPublishButton, R.string.iso_authenticate_tconnect_published);
        assertTrue(((TextView) linked.findViewById(R.id.myAuthcode)).getText().length() > 0);
        tconnect(R.id.myDisconnectButton, R.string.iso_authenticate_tconnect_disconnected);
    }

    /** Opens the T-Connect screen, taps button and its dialog's OK, and waits for the message. */
    private AuthenticationTconnectActivity tconnect(int button, int message) throws Exception {
        AuthenticationTconnectActivity tcon = Robolectric.setupActivity(AuthenticationTconnectActivity.class);
        tcon.findViewById(button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.myPositiveButton).performClick();
        TextView shown = tcon.findViewById(R.id.myMessageAuthcode);
        LoginActivityTest.await(() -> app.getString(message).equals(shown.getText().toString()));
        return tcon;
    }
}
