package com.renvetro.ss.teamnote_chatt.service;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renvetro.ss.draw.DrawActivity;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.Games;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.phone.ViewNormalPhone;
import com.renvetro.ss.teamnote_chatt.phone.serialize.CallState;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.DrawRuleActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import library.primus_phone.PrimusPhoneHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Free calls as a device makes them against the stand-in server and its SIP switch; the
 * callee is a second device of the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    /** The device plays its ring tones. */
    @Before
    public void ringTones() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void close() throws Exception {
        ChatDevices.close();
    }

    /**
     * Between teammates (ann calls bob's team chat name): while bob takes no calls, ann's
     * call ends at the code's message; once he does, her call reaches him from her team chat name
     * and rings on his SIP account, he answers, they talk, and ann's hanging up ends it for both.
     */
    @Test
    public void aCallRingsTheCalleeUnlessHeTakesNoCalls() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        String team = "." + Games.team(app, "1", ann, bob).getString("team_id") + "@messaging.example";
        String bobJid = bob.getString("username") + team;
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann).syncAllRosterAsync().get();
        String bobToken = token(bob);
        post("/phone/v1/call_user_prop", bobToken, "_method=PUT&incoming=false");

        ServiceController<PhoneService> first = call(bobJid);
        String refused = app.getString(R.string.msg_info_denied_incomng, "bob");
        ChatDevices.waitFor(() -> phone() != null && phone().findViewById(R.id.myAlert).isShown()
                && refused.equals(((TextView) phone().findViewById(R.id.myAlert)).getText().toString()));
        phone().findViewById(R.id.myOk).performClick();
        first.destroy();

        post("/phone/v1/call_user_prop", bobToken, "_method=PUT&incoming=true");
        ServiceController<PhoneService> second = call(bobJid);
        ChatDevices.waitFor(() -> bobDevice.received.stream().anyMatch(m -> ChatInfo.BodyFactory.create(m.getBody())
                instanceof ChatInfo.NormalPhoneBody));
        Message ring = bobDevice.received.stream().filter(m -> ChatInfo.BodyFactory.create(m.getBody())
                instanceof ChatInfo.NormalPhoneBody).findFirst().get();
        assertEquals(ann.getString("username") + team, ring.getFrom());
        JSONObject sip = new JSONObject(ring.getBody().trim()).getJSONObject("sip");
        String bobSip = sip.getString("sip_id");
        assertEquals("OK", post("/phone/v1/sip/register", null, "user=" + bobSip + "&password=" + sip.getString("sip_pw")));

        // bob's SIP engine: it rings, and bob answers
        String incoming = events(bobSip, "INCOMING");
        String callNo = incoming.substring(incoming.indexOf("CALL: ") + 6).split("\n")[0].trim();
        post("/phone/v1/sip/request", null, "user=" + bobSip + "&request=ANSWER%0ACALL:%20" + callNo + "%0A%0A");
        ChatDevices.waitFor(() -> PhoneService.isInConversation(bobJid)
                && phone() != null && phone().findViewById(R.id.myEnd).isShown());

        phone().findViewById(R.id.myEnd).performClick();
        events(bobSip, "HANGUP");
        ChatDevices.waitFor(() -> !PhoneService.isRunning || shadowOf(second.get()).isStoppedBySelf());
        // destroyed as the system destroys a stopped service: onDestroy closes the phone, before the
        // call end's fall back to no call (5 s on) could close it in the next test
        second.destroy();
    }

    /**
     * In a draw chat: bob's draw screen, stopped and started again (the home key), rings once
     * for ann's call, and its phone button answers it.
     */
    @Test
    public void aDrawChatCallRingsAfterTheDrawHelp() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ActivityController<DrawRuleActivity> rule = ChatDevices.agreeToDraw(bob, ann);
        ActivityController<DrawActivity> draw = Robolectric.buildActivity(DrawActivity.class,
                shadowOf(rule.get()).getNextStartedActivity()).setup();
        draw.pause().stop().restart().resume();

        CallState call = new Gson().fromJson(post("/phone/v1/call", token(ann),
                "call_category=draw&receivers=" + bob.getString("username")), CallState.class);
        String annSip = call.sip.sip_id;
        post("/phone/v1/sip/register", null, "user=" + annSip + "&password=" + call.sip.sip_pw);
        String bobSip = call.getCallUser(bob.getString("username")).sip_id;
        // the switch holds the dial until bob's engine registers, while this device's looper runs
        CompletableFuture.runAsync(() -> {
            try {
                post("/phone/v1/sip/request", null, "user=" + annSip + "&request=DIAL%0AACCOUNT:%201%0ATO:%20" + bobSip + "%0A%0A");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        String incoming = app.getString(R.string.msg_info_freecall_incoming);
        ChatDevices.waitFor(() -> ChatDevices.shows(draw.get().findViewById(R.id.myPartnerStatus), incoming));
        draw.get().findViewById(R.id.myPhone).performClick();
        events(annSip, "200");
        draw.pause().stop().destroy();
    }

    /**
     * A chat reply from the talk list: a teammate's call to bob's team chat name stands in bob's
     * talk list under her team chat name, and the chat opened from there answers her.
     */
    @Test
    public void aTeammatesCallIsAnsweredFromTheTalkList() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        String team = "." + Games.team(app, "1", ann, bob).getString("team_id") + "@messaging.example";
        ChatDevices.Peer annDevice = ChatDevices.peer(ann);
        ChatDevices.signIn(bob).syncAllRosterAsync().get();
        post("/phone/v1/call", token(ann), "call_category=normal&receivers=" + bob.getString("username") + team);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(App.EXTRA_TAB, MainActivity.TAB_TAG_MESSAGES)).setup().get();
        ListView talks = main.findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> talks.getCount() == 1);
        shadowOf(talks).performItemClick(0);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ChatDevices.waitFor(chat.get().findViewById(R.id.myMessage)::isEnabled);
        ((EditText) chat.get().findViewById(R.id.myMessage)).setText("call you back");
        chat.get().findViewById(R.id.mySend).performClick();
        ChatDevices.waitFor(() -> annDevice.received.stream().anyMatch(m -> "call you back".equals(m.getBody())));
    }

    /** The SIP engine's periodic re-registration, arriving while a call rings, leaves it ringing. */
    @Test
    public void aReRegistrationLeavesARingingCallRinging() {
        PrimusPhoneHelper.removeInstance();
        PrimusPhoneHelper helper = app.getPhoneHelper();
        for (String event : new String[] {"INCOMING\nCALL: 1\nCALLERID: s1001", "REGISTER\nSTATUS: OK"}) {
            android.os.Message message = android.os.Message.obtain();
            message.obj = event;
            helper.handleMessage(message);
        }
        assertEquals(PrimusPhoneHelper.PhoneState.INCOMING, helper.phoneState);
        PrimusPhoneHelper.removeInstance();
    }

    /**
     * A second call coming in during a call is not taken: the call goes on, its caller's giving up
     * leaves it so, and the call's own end ends it.
     */
    @Test
    public void aSecondIncomingCallLeavesTheCallInHand() {
        PrimusPhoneHelper.removeInstance();
        PrimusPhoneHelper helper = app.getPhoneHelper();
        for (String event : new String[] {"INCOMING\nCALL: 1\nCALLERID: s1001", "200\nREQUEST: DIAL\nCALL: 1",
                "INCOMING\nCALL: 2\nCALLERID: s1003", "HANGUP\nCALL: 2"}) {
            android.os.Message message = android.os.Message.obtain();
            message.obj = event;
            helper.handleMessage(message);
        }
        assertEquals(PrimusPhoneHelper.PhoneState.CALLING, helper.phoneState);
        android.os.Message end = android.os.Message.obtain();
        end.obj = "HANGUP\nCALL: 1";
        helper.handleMessage(end);
        assertEquals(PrimusPhoneHelper.PhoneState.CALLEND, helper.phoneState);
        PrimusPhoneHelper.removeInstance();
    }

    private ServiceController<PhoneService> call(String jid) throws InterruptedException {
        Intent call = new Intent(app, PhoneService.class).putExtra(App.EXTRA_LAUNCH_TYPE, PhoneService.TYPE.CALL)
                .putExtra(App.EXTRA_USER, jid);
        ServiceController<PhoneService> service = Robolectric.buildService(PhoneService.class, call).create().startCommand(0, 1);
        ChatDevices.waitFor(() -> phone() != null && phone().findViewById(R.id.myCall).isShown());
        phone().findViewById(R.id.myCall).performClick();
        return service;
    }

    /**
     * Polls the SIP switch's events of user (on another thread, while this device's main looper
     * runs) until one starts with event; that event.
     */
    private static String events(String user, String event) throws Exception {
        CompletableFuture<String> found = CompletableFuture.supplyAsync(() -> {
            try {
                while (true) {
                    for (String one : post("/phone/v1/sip/events", null, "user=" + user).split("\u001e")) {
                        if (one.startsWith(event)) {
                            return one;
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        ChatDevices.waitFor(found::isDone);
        assertTrue("no " + event + " for " + user, found.isDone());
        return found.get();
    }

    private static String token(JSONObject account) throws Exception {
        return new JSONObject(post("/service/v1/auth", null, "username=" + account.getString("username")
                + "&password=" + account.getString("password"))).getString("accessToken");
    }

    /** Posts form to the server's path (with the token API's Authorization when token is set). */
    private static String post(String path, String token, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Api.toServer("https://app.example" + path)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) {
            connection.setRequestProperty("Authorization", "OAuth " + token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The call screen on the device's window, or null. */
    @SuppressWarnings("unchecked")
    private static ViewNormalPhone phone() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            for (View view : (List<View>) views.get(global.getMethod("getInstance").invoke(null))) {
                if (view instanceof ViewNormalPhone && view.isAttachedToWindow()) {
                    return (ViewNormalPhone) view;
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
