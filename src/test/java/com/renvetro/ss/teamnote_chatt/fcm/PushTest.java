/*
 * Runs the push path under Robolectric against the server that the Accounts helpers use. setUp
 * registers ann and bob, signs bob in and gives FirebaseInstanceId a token named after bob.
 * pushToBob reads the pushes the server recorded for that token. deliver hands a push to a new
 * ExFirebaseMessagingService as a RemoteMessage. Each test then checks either the
 * NotifyMessageService start that notice() picks out, or the notifications the NotificationManager
 * holds. Accounts.release runs after every test, even a failing one.
 */
package com.renvetro.ss.teamnote_chatt.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.mqtt.MQTTManager;
import com.renvetro.ss.teamnote_chatt.mqtt.MsgMap;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.service.NotifyMessageService;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes: a device's token refresh reaches update.php, a message to an account without an MQTT
 * session comes to its device as a push that becomes the message notice, and an operator's push
 * becomes the admin notification; a push to the account's chat name in the team the app keeps is
 * notified, and its tap keeps that team.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @After
    public void release() throws Exception {
        Accounts.release();
    }

    private App app;
    private JSONObject ann;
    private JSONObject bob;

    @Before
    public void setUp() throws Exception {
        // The cast needs Robolectric to build the manifest's App, since no @Config replaces the
        // application here.
        app = (App) RuntimeEnvironment.getApplication();
        ann = Accounts.register(app, "ann", "09020000001");
        bob = Accounts.register(app, "bob", "09020000002");
        // bob is signed in before his token is set, and the instance ID service then runs once.
        // The first test waits for the server's bob account to carry this token as its regid.
        Accounts.signIn(app, bob);
        FirebaseInstanceId.getInstance().setToken("token-" + bob.getString("username"));
        Robolectric.buildService(ExFirebaseInstanceIDService.class).create().startCommand(0, 1);
    }

    /** The push the server sent to bob's device, once there is one. */
    private Map<String, String> pushToBob() throws Exception {
        String token = "token-" + bob.getString("username");
        // The token must match the one setUp set. The pushes are read again after the wait because
        // the lambda can only answer true or false.
        Accounts.waitFor(() -> !Accounts.pushes(token).isEmpty());
        return Accounts.pushes(token);
    }

    /** The next start of the notice service among the services the app started, or null. */
    private Intent notice() {
        // Each getNextStartedService call takes one start off the queue, so other starts are
        // dropped on the way and a start that was found is not returned by a later call.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (NotifyMessageService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private void deliver(Map<String, String> push) {
        // Each delivery builds a new service and calls onMessageReceived directly.
        Robolectric.buildService(ExFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(push));
    }

    @Test
    public void tokenRefreshReachesTheServerAndAMessageWithoutSessionArrivesAsPush() throws Exception {
        // Polls the server's account list until bob's entry has the token as its regid. It answers
        // false while bob is missing, and it wraps JSON errors because the lambda cannot throw
        // checked exceptions.
        Accounts.waitFor(() -> {
            try {
                JSONArray accounts = Accounts.stub("/stub/accounts").getJSONArray("list");
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject account = accounts.getJSONObject(i);
                    if (account.getString("username").equals(bob.getString("username"))) {
                        return ("token-" + bob.getString("username")).equals(account.optString("regid"));
                    }
                }
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // ann sends over MQTT while bob has no session, so the message can reach bob only as a
        // push.
        CoreService core = Accounts.bindCoreService(app);
        MQTTManager annMqtt = new MQTTManager(app, core);
        Bundle options = new Bundle();
        options.putString(TransportConst.SETUP_OPTIONS_PROVIDER, "tcp://chat.example");
        options.putString(TransportConst.SETUP_OPTIONS_USERNAME, ann.getString("username"));
        options.putString(TransportConst.SETUP_OPTIONS_PASSWORD, ann.getString("password"));
        annMqtt.setUp(options);
        assertTrue(annMqtt.connect());
        // connect's true result is checked first, then the test waits until the manager reports it
        // is connected.
        Accounts.waitFor(annMqtt::isConnected);
        String bobJid = UserUtil.parseJid(bob.getString("username"));
        assertTrue(annMqtt.sendMessage(new MsgMap().setMsgType(MsgMap.MTYPE_MESSAGE).setType(MsgMap.TYPE_CHAT)
                .setToJid(bobJid).setBody("are you there?").setProperty("uuid", "uuid-push").toMap()));

        Map<String, String> push = pushToBob();
        assertEquals("are you there?", push.get("body"));
        assertEquals("uuid-push", push.get("uuid"));
        deliver(push);
        Intent notice = notice();
        assertEquals("are you there?", notice.getStringExtra(Intents.INTENT_KEY_BODY));
        // The notice names the sender by the username "ann", not by its jid.
        assertEquals("ann", notice.getStringExtra(Intents.INTENT_KEY_FROMUSERNAME));
    }

    @Test
    public void operatorPushesBecomeTheAdminNoticeAndGroupInvitationsARequest() throws Exception {
        // A one-element array lets the anonymous receiver count the broadcasts.
        final int[] invites = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invites[0]++;
            }
        }, new IntentFilter("group-invite-request"));

        // The stub server sends bob a push from the administrator address. Once delivered, it
        // posts a notification with its body as content text, sends no invite broadcast and starts
        // no notice service.
        Accounts.stub("/stub/push", "username", bob.getString("username"),
                "fromUser", "administrator@service.example", "body", "Maintenance tonight");
        deliver(pushToBob());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Maintenance tonight", shadowOf(notice).getContentText().toString());
        assertEquals(0, invites[0]);
        assertNull(notice());

        // This push from ann has no uuid. Its invitation body must lead to exactly one
        // group-invite-request local broadcast.
        Map<String, String> invitation = new HashMap<>();
        invitation.put("fromUser", UserUtil.parseJid(ann.getString("username")));
        invitation.put("toUser", UserUtil.parseJid(bob.getString("username")));
        invitation.put("body", "annさんからグループ「Team」へ招待されました。アプリから参加してください。");
        deliver(invitation);
        Accounts.waitFor(() -> invites[0] == 1);
    }

    @Test
    public void aPushToTheKeptTeamIsNotifiedAndItsTapKeepsTheTeam() throws Exception {
        Team team = Accounts.createTeam(app, "Tigers");
        // The Team is copied into a TeamInfo by a Gson round trip, and its id is then set on the
        // copy itself.
        TeamInfo kept = new Gson().fromJson(new Gson().toJson(team), TeamInfo.class);
        kept.setTeamId(team.getTeamId());
        app.setTeamInfo(kept);
        Map<String, String> push = new HashMap<>();
        push.put("fromUser", UserUtil.parseJid(ann.getString("username")));
        // The recipient is bob's username followed by "." and the team id, that is his chat name
        // in the kept team.
        push.put("toUser", bob.getString("username") + "." + team.getTeamId() + "@messaging.example");
        push.put("body", "practice at six");
        push.put("uuid", "uuid-team");
        deliver(push);
        Accounts.bindCoreService(app);
        // The core service is bound first. The notice service then runs with the start intent that
        // the delivered push produced.
        Robolectric.buildService(NotifyMessageService.class, notice()).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Accounts.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("practice at six", shadowOf(notice).getContentText().toString());
        // The tap intent saved in the posted notice must carry no NOTIPUSHINFO extra.
        assertFalse(shadowOf(notice.contentIntent).getSavedIntent().hasExtra("NOTIPUSHINFO"));
    }

    /** Two missed calls from two callers: the one notice left opens the latest caller's chat. */
    @Test
    public void aMissedCallsNoticeOpensTheChatOfItsCaller() throws Exception {
        JSONObject carol = Accounts.register(app, "carol", "09020000003");
        long callId = 1;
        // call_id is post-incremented, so ann's call is 1 and carol's is 2, and each uuid matches
        // its call. The body is a space followed by the call's JSON.
        for (JSONObject caller : new JSONObject[] {ann, carol}) {
            String jid = UserUtil.parseJid(caller.getString("username"));
            Map<String, String> push = new HashMap<>();
            push.put("fromUser", jid);
            push.put("toUser", UserUtil.parseJid(bob.getString("username")));
            push.put("uuid", "uuid-call-" + callId);
            push.put("body", " " + new JSONObject().put("type", "call").put("call_category", "normal")
                    .put("sender_username", jid).put("call_id", callId++).put("notification", "incoming"));
            deliver(push);
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1002 is the missed-call notice. Its tap must list carol, the later
        // caller, first in EXTRA_USER_LIST.
        Notification notice = shadowOf(manager).getNotification(1002);
        assertEquals(UserUtil.parseJid(carol.getString("username")), shadowOf(notice.contentIntent).getSavedIntent()
                .getStringArrayListExtra(App.EXTRA_USER_LIST).get(0));
    }
}
