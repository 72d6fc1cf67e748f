/*
 * Drives MainActivity under Robolectric for an account registered and signed in during setUp, with
 * its CoreService bound there. Each test first seeds state through server stubs, rows written
 * straight into the talk tables, or a chat session built by session(). It then starts the screen
 * with launch(), which keeps the controller in launched so a later step can destroy that screen.
 * Results that arrive asynchronously are polled with Accounts.waitFor instead of being asserted at
 * once. After every test, resetVersion puts the config stub back so a newer version stubbed by one
 * test cannot reach the next.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.common.AnimatedImageSpan;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.mqtt.MQTTManager;
import com.renvetro.ss.teamnote_chatt.mqtt.MsgMap;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainContactsGroupFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainMessagesFragment;
import com.renvetro.ss.teamnote_chatt.ui.fragment.loader.ContactsGroupLoader;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: its launch checks (version check of the stand-in server), its talk list, read
 * from the local database and refreshed by a message that arrives over MQTT, and its contacts tab
 * with the roster of contact.php and, after a login, the account's team; the account's own card,
 * kept when its session starts, names it in the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private App app;
    /**
     * Bound in setUp and shared by the tests for login, roster sync, the lockout check and as the
     * callback target of each MQTTManager that session() builds.
     */
    private CoreService core;
    /**
     * The registered account's JSON; tests read its username and password fields from here.
     */
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        // The cast holds only because the test application class is App.
        app = (App) RuntimeEnvironment.getApplication();
        me = Accounts.register(app, "ann", "09010000001");
        Accounts.signIn(app, me);
        // The service is bound only after signIn, so it starts with an account already signed in.
        core = Accounts.bindCoreService(app);
    }

    @After
    public void resetVersion() throws Exception {
        Accounts.release();
        // Restores version 1.0 and code 1 after each test, so the newer versions stubbed by the
        // launch test are not offered at a later launch.
        Accounts.stub("/stub/config", "vname", "1.0", "vcode", "1", "force_version", "");
    }

    /** The main screen launch started last, as the system drives it. */
    private ActivityController<MainActivity> launched;

    /**
     * The tab is the tag of the fragment to show, and first is the flag passed as App.EXTRA_FIRST;
     * setup() runs create, start, resume and visible before the activity is returned.
     */
    private MainActivity launch(String tab, boolean first) {
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra(App.EXTRA_TAB, tab).putExtra(App.EXTRA_FIRST, first);
        // Each call replaces launched, so only the latest screen can be driven through its
        // lifecycle afterwards; an earlier one is never destroyed here.
        launched = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return launched.get();
    }

    /** The prompt showing text (an update's version), once the launch checks have answered. */
    private static CustomAlertDialog shownDialog(String version) throws Exception {
        // A one-element array, because the lambda below can only capture effectively final locals
        // but must hand the match back.
        final CustomAlertDialog[] found = new CustomAlertDialog[1];
        Accounts.waitFor(() -> {
            // Every poll rescans all dialogs shown so far; a match must be a CustomAlertDialog
            // that is still showing and whose myMessage text contains the given text, and a later
            // match overwrites an earlier one.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof CustomAlertDialog && dialog.isShowing() && ((TextView) dialog
                        .findViewById(R.id.myMessage)).getText().toString().contains(version)) {
                    found[0] = (CustomAlertDialog) dialog;
                }
            }
            // Returning true ends the wait; otherwise Accounts.waitFor polls again.
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void launchOffersANewerVersionWithALaterButtonUnlessItIsForcedAndCountsNews() throws Exception {
        // Version code 1000 is above the code 1 that resetVersion stubs, so this launch sees
        // version 9.0 as newer.
        Accounts.stub("/stub/config", "vname", "9.0", "vcode", "1000");
        // Last news view is set a minute in the past; the news item stubbed next is then expected
        // to count as exactly one unread item.
        app.setNewsLastViewDatetime(new Date(System.currentTimeMillis() - 60000));
        Accounts.stub("/stub/news", "title", "Game day", "body", "Saturday 10am");
        launch(MainActivity.TAB_TAG_MESSAGES, true);
        CustomAlertDialog update = shownDialog("9.0");
        assertEquals(1, app.getNewsUnreadCount());
        // Neither stub sets force_version, so the prompt keeps both its update and its later
        // button.
        assertEquals(View.VISIBLE, update.findViewById(R.id.myPositiveButton).getVisibility());
        assertEquals(View.VISIBLE, update.findViewById(R.id.myNegativeButton).getVisibility());
        update.dismiss();

        // force_version equal to the offered name 9.1 makes the update mandatory, which the test
        // checks by the later button being GONE.
        Accounts.stub("/stub/config", "vname", "9.1", "force_version", "9.1");
        launch(MainActivity.TAB_TAG_MESSAGES, true);
        // Matching on 9.1 cannot pick up the earlier 9.0 prompt, which was also dismissed.
        update = shownDialog("9.1");
        assertEquals(View.GONE, update.findViewById(R.id.myNegativeButton).getVisibility());
    }

    /** Locked during a session: the lockout iq drops the chat session, which is not let in again, and the launch check tells the user. */
    @Test
    public void anAccountLockedDuringASessionIsShutOutAndToldAtLaunch() throws Exception {
        // Logs the chat session in synchronously; the wait below then holds until the account's
        // own person row, keyed by AID and the JID parsed from the username, is stored.
        core.loginSync();
        // the session's own card has come over its iq topic
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        Accounts.waitFor(() -> DbPerson.findByUser(db, app.getAID(), UserUtil.parseJid(app.getUsername())) != null);
        // Counted from the broadcast receiver and read inside the waitFor lambda, so a mutable
        // holder is needed.
        AtomicInteger refused = new AtomicInteger();
        // Registered before the lock is stubbed, so any connect failure from the launch below is
        // counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refused.incrementAndGet();
            }
        }, new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_FAILURE));
        // Marks this account locked on the server; the lockout then reaches the running session.
        Accounts.stub("/stub/accounts", "username", me.getString("username"), "locked", "1");
        // The session must have dropped before the launch, so the launch's own login attempt is
        // the one being refused.
        Accounts.waitFor(() -> !core.isCommunicable());
        launch(MainActivity.TAB_TAG_MESSAGES, true);
        shownDialog(app.getString(R.string.msg_err_account_lockout));
        // the launch's login of the chat session is refused
        Accounts.waitFor(() -> refused.get() > 0);
    }

    /** A chat session of the signed-in account, set up with its provider and credentials. */
    private MQTTManager session() throws Exception {
        // The session is set up with a provider and credentials but not connected; the talk tests
        // feed it messages through onMessageTopic directly.
        Bundle options = new Bundle();
        options.putString(TransportConst.SETUP_OPTIONS_PROVIDER, "tcp://chat.example");
        options.putString(TransportConst.SETUP_OPTIONS_USERNAME, me.getString("username"));
        options.putString(TransportConst.SETUP_OPTIONS_PASSWORD, me.getString("password"));
        MQTTManager mqtt = new MQTTManager(app, core);
        mqtt.setUp(options);
        return mqtt;
    }

    /** Stores a received message of user in the talk tables, as CoreService does. */
    private void received(SQLiteDatabase db, String user, String body, Date when, int read) {
        // Writes two rows, as a received message produces: one in the exchange table and one in
        // the latest-message table.
        DbExchange exchange = new DbExchange();
        exchange.aid = app.getAID();
        exchange.party = "";
        exchange.guser = "";
        exchange.user = user;
        exchange.type = DbExchange.TYPE_ANOTHER;
        exchange.body = body;
        exchange.send = 0;
        // 0 marks the message unread: in the talk-list test the older message is stored with 0 and
        // its row shows an unread count of 1.
        exchange.read = read;
        exchange.datetime = when;
        // The body doubles as the uuid, so each call in one test needs its own body text.
        exchange.uuid = body;
        exchange.save(db);
        // Only with this row does the conversation appear in the talk list; the exchange row alone
        // holds the message itself.
        DbLatestMessage latest = new DbLatestMessage();
        latest.aid = exchange.aid;
        latest.party = "";
        latest.guser = "";
        latest.user = user;
        latest.type = DbLatestMessage.TYPE_ANOTHER;
        latest.body = body;
        latest.datetime = when;
        latest.uuid = body;
        latest.save(db);
    }

    /** The texts of the rows of list, as shown. */
    private static List<String> rows(ListView list, int id) {
        // Builds each row through the adapter with no recycled view, so rows scrolled off screen
        // are read as well.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView view = list.getAdapter().getView(i, null, list).findViewById(id);
            // Rows without a view of that id, such as rows of another layout, are skipped, so one
            // list can be read for names and, separately, for section titles.
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void contactsTabShowsTheRosterWithAGroupInvitation() throws Exception {
        // A second account creates a group and invites the signed-in account through group.php,
        // before this account's roster is synced.
        JSONObject bob = Accounts.register(app, "bob", "09010000004");
        // The common API parameters, with the creator's credentials added so the request is made
        // as that account.
        Bundle params = CtxUtil.getCommonApiParam(app);
        params.putString("username", bob.getString("username"));
        params.putString("password", bob.getString("password"));
        params.putString("mode", "create");
        params.putString("gnickname", "Sunday team");
        // The invitees go under the array key invites[].
        params.putStringArray("invites[]", new String[]{me.getString("username")});
        assertEquals("ok", new JSONObject(RemoteContents.post("https://app.example/api/001/group.php", params))
                .getString("status"));
        // The roster sync must finish before the launch, so the contacts tab can load the
        // invitation from local data.
        assertTrue(core.syncAllRosterSync());

        MainActivity main = launch(MainActivity.TAB_TAG_CONTACTS_GROUP, false);
        ListView list = main.findViewById(R.id.myListView);
        // Polls until the adapter exists and a row's name field shows the group's nickname.
        Accounts.waitFor(() -> list.getAdapter() != null && rows(list, R.id.edtFirstNameJP).contains("Sunday team"));
        // The invitation sits under the invite section, whose title is a row of its own.
        assertTrue(rows(list, R.id.myTitle).contains(app.getString(R.string.section_invite_group)));
    }

    private static String rowText(ListView list, int position, int id) {
        // Unlike rows(), this reads one position and expects the view to exist there.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void talkListShowsConversationsNewestFirstWithUnreadCountsAndFollowsMqtt() throws Exception {
        // A second and a third account each send one conversation's message, stored directly with
        // received().
        JSONObject bob = Accounts.register(app, "bob", "09010000002");
        JSONObject carol = Accounts.register(app, "carol", "09010000003");
        String bobJid = UserUtil.parseJid(bob.getString("username"));
        String carolJid = UserUtil.parseJid(carol.getString("username"));
        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        long now = System.currentTimeMillis();
        // The older message is unread (0) and the newer one read (1), so only the older row should
        // show a count.
        received(db, bobJid, "old one", new Date(now - 60000), 0);
        received(db, carolJid, "new one", new Date(now - 1000), 1);

        MainActivity main = launch(MainActivity.TAB_TAG_MESSAGES, false);
        ListView list = main.findViewById(R.id.myListView);
        Accounts.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Position 0 holds the newest conversation, although it was stored second.
        assertEquals("new one", rowText(list, 0, R.id.myBody));
        assertEquals("old one", rowText(list, 1, R.id.myBody));
        assertEquals("1", rowText(list, 1, R.id.myUnread));
        // The fragment's static message list orders its entries in the same way as the adapter.
        assertEquals(MainMessagesFragment.listMessage.get(0).user, carolJid);

        MQTTManager mqtt = session();
        // A chat message from the second account to this account enters as if it came over MQTT,
        // without any connection.
        mqtt.onMessageTopic(new MsgMap().setMsgType(MsgMap.MTYPE_MESSAGE).setType(MsgMap.TYPE_CHAT)
                .setMsgId("m-1").setFromJid(bobJid).setToJid(UserUtil.parseJid(me.getString("username")))
                .setBody("newest").setProperty("uuid", "u-1").toMap());
        // The second account's conversation moves to the top once the new message is handled.
        Accounts.waitFor(() -> "newest".equals(rowText(list, 0, R.id.myBody)));
        // 2 is the one unread message stored earlier plus the one just received.
        assertEquals("2", rowText(list, 0, R.id.myUnread));
        // The conversation is updated in place: the list still has two rows, not three.
        assertTrue(list.getAdapter().getCount() == 2);
    }

    /** An emoji's frame loop in a talk row ends once the row is bound to a message that arrived. */
    @Test
    public void anEmojiInATalkRowStopsAnimatingOnceItsRowIsBoundAgain() throws Exception {
        String bobJid = UserUtil.parseJid(Accounts.register(app, "bob", "09010000002").getString("username"));
        // The stored body is a text that the talk row renders as an animated image span.
        received(DbHelper.getInstance(app).getWritableDatabase(), bobJid, "(heart3)", new Date(), 0);
        ListView list = launch(MainActivity.TAB_TAG_MESSAGES, false).findViewById(R.id.myListView);
        Accounts.waitFor(() -> ChatDevices.shows(list, "(heart3)"));
        // getChildAt reads the row on screen, not a freshly built one, so the span found is the
        // one actually bound.
        TextView body = list.getChildAt(0).findViewById(R.id.myBody);
        AnimatedImageSpan emoji = ((Spanned) body.getText()).getSpans(0, body.length(), AnimatedImageSpan.class)[0];

        // A new message from the same account rebinds that row with other text.
        session().onMessageTopic(new MsgMap().setMsgType(MsgMap.MTYPE_MESSAGE).setType(MsgMap.TYPE_CHAT)
                .setMsgId("m-2").setFromJid(bobJid).setToJid(UserUtil.parseJid(me.getString("username")))
                .setBody("after the emoji").setProperty("uuid", "u-2").toMap());
        Accounts.waitFor(() -> ChatDevices.shows(list, "after the emoji"));
        // The span from the first binding must have had its drawable released.
        assertNull(emoji.getDrawable());
    }

    @Test
    public void theSessionKeepsTheOwnCardThatTheSideMenuShows() throws Exception {
        MQTTManager mqtt = session();
        // Connecting the session is what stores the account's own card, which the wait below then
        // looks for.
        assertTrue(mqtt.connect());
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        Accounts.waitFor(() -> DbPerson.findByUser(db, app.getAID(), UserUtil.parseJid(app.getUsername())) != null);
        MainActivity main = launch(MainActivity.TAB_TAG_MESSAGES, false);
        // The side menu shows the name given at registration in setUp.
        assertEquals("ann", ((TextView) main.findViewById(R.id.mySideProfileName)).getText().toString());
    }

    /**
     * After an e-mail login no team is kept: the main screen on its contacts tab, once the tab's
     * roster sync has asked the server for the account's teams and started the next screen.
     */
    private MainActivity contactsTabSynced() throws Exception {
        MainActivity main = launch(MainActivity.TAB_TAG_CONTACTS_GROUP, false);
        // The fragment is looked up by its tab tag, so the wait holds until it has been added.
        Accounts.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_TAG_CONTACTS_GROUP) != null);
        // the roster sync that the contacts tab runs once the session is up
        ((MainContactsGroupFragment) main.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.TAB_TAG_CONTACTS_GROUP)).onReloadMember(core);
        // peek does not consume the started intent, so the caller can still take it with
        // getNextStartedActivity.
        Accounts.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    /** The first team is kept whole, and the main screen starts again on the contacts tab. */
    @Test
    public void afterLoginTheContactsTabKeepsTheAccountsFirstTeamAndStaysOpen() throws Exception {
        // The account gets a team on the server; locally no team is kept yet, as the next check
        // confirms.
        Accounts.createTeam(app, "Tigers");
        assertNull(TeamSharePreferences.getInstance(app).getTeam());
        // The started intent is consumed here and must target MainActivity on the contacts tab.
        Intent restart = shadowOf(contactsTabSynced()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(MainActivity.TAB_TAG_CONTACTS_GROUP, restart.getStringExtra(App.EXTRA_TAB));
        TeamInfo kept = TeamSharePreferences.getInstance(app).getTeam();
        assertEquals("Tigers", kept.getTeamName());
        // The sport id and administrator flag are those kept with the team that createTeam made.
        assertEquals("3", kept.getSportId());
        assertEquals("1", kept.getTeamAdministrator());
    }

    /** The restart destroys the main screen it replaces: a reload its contacts tab had queued goes with it, printing nothing. */
    @Test
    public void theMainScreenTheRestartReplacesReloadsItsContactsNoMore() throws Exception {
        Accounts.createTeam(app, "Tigers");
        contactsTabSynced();
        // the end of the tab's roster sync queues a reload
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(App.ACTION_SYNC_ROSTER_FINISHED));
        // Standard error is captured so any output naming the loader during teardown can be
        // checked.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(printed, true));
        try {
            // Destroys the screen that launch() built, then runs the main looper two seconds ahead
            // so a delayed reload would have had time to run.
            launched.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        } finally {
            // Restored in finally, so a failure in teardown does not leave standard error
            // redirected for later tests.
            System.setErr(err);
        }
        // Whatever was printed is the failure message, so a failing run shows the output.
        assertFalse(printed.toString(), printed.toString().contains(ContactsGroupLoader.class.getName()));
    }

    @Test
    public void afterLoginAnAccountInNoTeamIsSentToPickOrMakeOne() throws Exception {
        // With no team on the server, the screen started after the sync is SwitchTeamActivity.
        assertEquals(SwitchTeamActivity.class.getName(),
                shadowOf(contactsTabSynced()).getNextStartedActivity().getComponent().getClassName());
    }
}
