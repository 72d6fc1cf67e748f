/*
 * A Robolectric test that shares the invitation on Twitter, starting from the invite screen, going
 * through a sign-in round trip and ending with a post. It opens TwitterShareActivity from the
 * intent the invite screen started and reads the authorization page from the URL of the browser
 * intent that activity starts. It follows the page's Authorize app link back into the app as an
 * ACTION_VIEW intent, confirms the share dialog, and compares the posted text with the newest
 * entry in the server's outbox.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import library.socialshare.activity.TwitterShareActivity;

/**
 * The shares the invite screen offers: Twitter's sign-in and post (twitter4j, against the
 * stand-in server's Twitter part) bring the invitation to the user's timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class BeginInviteActivityTest {

    /**
     * The application, used for string resources and the package manager.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void theTwitterInvitationIsPostedOnceTheUserAuthorizesTheApp() throws Exception {
        // Signs in a newly registered user and binds the core service before the invite screen is
        // built.
        Accounts.signIn(app, Accounts.register(app, "ivy", "09010001301"));
        Accounts.bindCoreService(app);
        BeginInviteActivity invite = Robolectric.buildActivity(BeginInviteActivity.class).setup().get();
        invite.findViewById(R.id.myTwitter).performClick();
        ActivityController<TwitterShareActivity> twitter =
                Robolectric.buildActivity(TwitterShareActivity.class, shadowOf(invite).getNextStartedActivity()).setup();

        // the browser shows the authorization page; the user authorizes, and it comes back to the callback
        Accounts.waitFor(() -> shadowOf(twitter.get()).peekNextStartedActivity() != null);
        String page;
        // Fetches the page the browser intent points at, in place of a browser. readAllBytes reads
        // it whole, and try-with-resources closes the stream.
        try (java.io.InputStream in = new URL(shadowOf(twitter.get()).getNextStartedActivity().getDataString()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the href of the link whose text begins with Authorize app; if no such link is
        // found, the page itself becomes the assertion message.
        Matcher authorize = Pattern.compile("href=\"([^\"]*)\">Authorize app").matcher(page);
        assertTrue(page, authorize.find());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.group(1)));
        // The callback must resolve to TwitterShareActivity declared singleTask, so the intent
        // returns to the running instance as a new intent rather than creating another instance.
        ResolveInfo routed = app.getPackageManager().resolveActivity(back, 0);
        assertEquals(TwitterShareActivity.class.getName(), routed.activityInfo.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, routed.activityInfo.launchMode);
        // Pauses and stops the activity as leaving for a browser would, then delivers the callback
        // through newIntent and brings the activity back with restart and resume.
        twitter.pause().stop();
        twitter.newIntent(back).restart().resume();

        // The share dialog is recognized by having a myMessage view, which tells it apart from
        // other dialogs shown before it.
        Accounts.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.myMessage) != null);
        Dialog share = ShadowDialog.getLatestDialog();
        String text = ((TextView) share.findViewById(R.id.myMessage)).getText().toString();
        assertEquals(app.getString(R.string.twitter_begin_invite_body), text);
        // android.R.id.button1 is the dialog's positive button.
        share.findViewById(android.R.id.button1).performClick();

        // the app's own "sent" message, and the invitation on the timeline
        String sent = app.getString(R.string.tw_info_sent);
        // The latest dialog must show tw_info_sent; contentEquals compares the String with the
        // view's CharSequence directly.
        Accounts.waitFor(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && sent.contentEquals(message.getText());
        });
        JSONArray outbox = Accounts.stub("/stub/outbox").getJSONArray("list");
        // The last outbox entry is the newest post, and its text must equal the message the share
        // dialog showed.
        assertEquals(text, outbox.getJSONObject(outbox.length() - 1).getString("text"));
    }
}
