/*
 * Runs one draw-room flow between two accounts: the device under test, driven through its
 * activities and services, and a second account whose actions go straight to the server's REST API
 * through call and whose incoming chat messages a ChatDevices peer collects. The test registers a
 * push token, opens room 1 with a topic, has the second account reserve a place, replays the
 * resulting push, starts the session through the rules and drawing screens, and leaves. Server
 * state is checked through stub and call.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.renvetro.ss.draw.DrawActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.fcm.ExFirebaseInstanceIDService;
import com.renvetro.ss.teamnote_chatt.fcm.ExFirebaseMessagingService;
import com.renvetro.ss.teamnote_chatt.service.NotifyMessageService;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Draw rooms as a device runs them against the stand-in server; the other account's
 * device is a second session of the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawRoomDetailActivityTest {

    /**
     * The Robolectric application, used as the Context for intents and to read string resources.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Ann opens room 1 (not without a topic), bob reserves a place (ann is told), ann starts the session
     * through the room rules, and bob is told the draw server's room to enter; ann leaves last, which closes the session.
     */
    @Test
    public void anOpenedRoomStartsForTheMemberWhoReserved() throws Exception {
        // The peer created for the second account collects the chat messages its device receives,
        // and the test reads them once the session starts.
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        // ann's device token, so that the server can push to her device
        String annToken = "token-" + ann.getString("username");
        // Running ExFirebaseInstanceIDService after setting the token sends it to the server, and
        // the wait polls the /stub/accounts listing until an entry carries it as regid.
        FirebaseInstanceId.getInstance().setToken(annToken);
        Robolectric.buildService(ExFirebaseInstanceIDService.class).create().startCommand(0, 1);
        ChatDevices.waitFor(() -> stub("/stub/accounts").contains("\"regid\":\"" + annToken + "\""));
        // The intent gives room id 1 and a maximum of 4 members.
        ActivityController<DrawRoomDetailActivity> detail = Robolectric.buildActivity(DrawRoomDetailActivity.class,
                new Intent(app, DrawRoomDetailActivity.class).putExtra(App.EXTRA_DRAW_ROOM_ID, 1)
                        .putExtra(App.EXTRA_DRAW_ROOM_MAX_MEMBER_COUNT, 4)).setup();
        ChatDevices.waitFor(() -> detail.get().findViewById(R.id.myCreateRoom).isShown());

        detail.get().findViewById(R.id.myCreateRoom).performClick();
        // Pressing create with an empty topic only raises the required-topic toast; once the topic
        // is filled in, myCloseRoom appears and myTopic shows the text.
        assertEquals(app.getString(R.string.msg_info_waiwai_chat_required_topic), ShadowToast.getTextOfLatestToast());
        ((EditText) detail.get().findViewById(R.id.myTopicEdit)).setText("Our new kit");
        detail.get().findViewById(R.id.myCreateRoom).performClick();
        ChatDevices.waitFor(() -> detail.get().findViewById(R.id.myCloseRoom).isShown());
        assertEquals("Our new kit", ((TextView) detail.get().findViewById(R.id.myTopic)).getText().toString());

        // Outside the app's screens, the second account looks up room 1's session and reserves a
        // place with that session's id.
        JSONObject session = call(bob, "GET", "/service/v1/draw_room_sessions", "draw_room_id=1");
        call(bob, "POST", "/service/v1/draw_room_session_members", "draw_room_session_id=" + session.getInt("id"));
        // ann is told of the reservation by a push, though her chat session is open (it drops the notice)
        ChatDevices.waitFor(() -> !Accounts.pushes(annToken).isEmpty());
        // The pushes queued for the token are handed to ExFirebaseMessagingService directly, and
        // the loop drains started services, skipping any others, until it reaches
        // NotifyMessageService.
        Robolectric.buildService(ExFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(Accounts.pushes(annToken)));
        Intent notice;
        do {
            notice = shadowOf(app).getNextStartedService();
        } while (!NotifyMessageService.class.getName().equals(notice.getComponent().getClassName()));
        assertTrue(ChatInfo.BodyFactory.create(notice.getStringExtra(Intents.INTENT_KEY_BODY)) instanceof ChatInfo.DrawRoomSessionMemberBody);
        detail.get().findViewById(R.id.myBtnRight).performClick();
        ChatDevices.waitFor(() -> detail.get().findViewById(R.id.myChatStart).isShown());

        detail.get().findViewById(R.id.myChatStart).performClick();
        // Starting opens the rules screen first; agreeing there is what starts the help and
        // drawing activities.
        Intent rules = shadowOf(detail.get()).getNextStartedActivity();
        ActivityController<DrawRuleActivity> rule = Robolectric.buildActivity(DrawRuleActivity.class, rules).setup();
        rule.get().findViewById(R.id.myAgree).performClick();
        // the room help (first time only) and the drawing
        assertEquals(DrawHelpActivity.class.getName(), shadowOf(rule.get()).getNextStartedActivity().getComponent().getClassName());
        Intent drawIntent = shadowOf(rule.get()).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), drawIntent.getComponent().getClassName());
        // the device is online (the system's sticky connectivity broadcast, which the drawing reads)
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ActivityController<DrawActivity> draw = Robolectric.buildActivity(DrawActivity.class, drawIntent).setup();

        // Polls the second account's peer until a DrawRoomSessionBody arrives; its status, topic
        // and room number are then checked against what the server reports for room 1.
        ChatDevices.waitFor(() -> bobDevice.received.size() > 0 && bobDevice.received.stream().anyMatch(
                m -> ChatInfo.BodyFactory.create(m.getBody()) instanceof ChatInfo.DrawRoomSessionBody));
        Message started = bobDevice.received.stream().filter(
                m -> ChatInfo.BodyFactory.create(m.getBody()) instanceof ChatInfo.DrawRoomSessionBody).findFirst().get();
        ChatInfo.DrawRoomSessionBody body = (ChatInfo.DrawRoomSessionBody) ChatInfo.BodyFactory.create(started.getBody());
        assertEquals("start", body.getStatus());
        assertEquals("Our new kit", body.getTopic());
        assertTrue(body.getDrawRoomNo().length() > 0);
        JSONObject now = call(bob, "GET", "/service/v1/draw_room_sessions", "draw_room_id=1");
        assertEquals(body.getDrawRoomNo(), now.getString("draw_room_no"));
        assertTrue(now.getBoolean("is_started"));

        // ann leaves, the last one in the room: her session is left, which closes it
        draw.get().findViewById(R.id.myBack).performClick();
        // Leaving asks for confirmation, and button1 is the dialog's positive button.
        ChatDevices.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        ChatDevices.waitFor(() -> draw.get().isFinishing());
        // After the session closes, the session lookup for room 1 answers with code 4041 rather
        // than a session.
        assertEquals(4041, call(bob, "GET", "/service/v1/draw_room_sessions", "draw_room_id=1").getInt("code"));
    }

    /** What a /stub path of the server shows. */
    private static String stub(String path) {
        // Any failure is rethrown unchecked as an IllegalStateException wrapping it, so callers
        // declare no exception.
        try {
            return Accounts.stub(path).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A token API call as account; its JSON answer. */
    private static JSONObject call(JSONObject account, String method, String path, String form) throws Exception {
        // Signs in again with the URL-encoded username and password on every call and uses the
        // returned accessToken for only this one request, so each call costs two round trips.
        JSONObject token = new JSONObject(request("POST", "/service/v1/auth", null,
                "username=" + URLEncoder.encode(account.getString("username"), "UTF-8")
                        + "&password=" + URLEncoder.encode(account.getString("password"), "UTF-8")));
        return new JSONObject(request(method, path, token.getString("accessToken"), form));
    }

    private static String request(String method, String path, String token, String form) throws Exception {
        // GET sends the form as the query string, and other methods write it as the request body
        // with output enabled.
        boolean get = "GET".equals(method);
        HttpURLConnection connection = (HttpURLConnection) new URL(Api.toServer("https://app.example" + path
                + (get ? "?" + form : ""))).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            // The sign-in request passes a null token and so goes without this header.
            connection.setRequestProperty("Authorization", "OAuth " + token);
        }
        if (!get) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status codes of 400 and above are read from the error stream, so error answers come back
        // as text too instead of getInputStream throwing.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole body is copied before it is decoded as UTF-8.
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }
}
