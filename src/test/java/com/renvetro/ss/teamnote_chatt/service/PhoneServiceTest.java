package com.renvetro.ss.teamnote_chatt.service;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.phone.ViewNormalPhone;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Free calls (job 3) as a device makes them against the stand-in server and its SIP switch; the
 * callee is a second device of the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void close() throws Exception {
        ChatDevices.close();
    }

    /**
     * Job 3: while bob takes no calls, ann's call ends at the code's message; once he does, her
     * call rings on his SIP account, he answers, they talk, and ann's hanging up ends it for both.
     */
    @Test
    public void aCallRingsTheCalleeUnlessHeTakesNoCalls() throws Exception {
        // the device plays its ring tones
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        String bobToken = token(bob);
        post("/phone/v1/call_user_prop", bobToken, "_method=PUT&incoming=false");

        ServiceController<PhoneService> first = call(ChatDevices.jid(bob));
        String refused = app.getString(R.string.msg_info_denied_incomng, "bob");
        ChatDevices.waitFor(() -> phone() != null && phone().findViewById(R.id.myAlert).isShown()
                && refused.equals(((TextView) phone().findViewById(R.id.myAlert)).getText().toString()));
        phone().findViewById(R.id.myOk).performClick();
        first.destroy();

        post("/phone/v1/call_user_prop", bobToken, "_method=PUT&incoming=true");
        ServiceController<PhoneService> second = call(ChatDevices.jid(bob));
        ChatDevices.waitFor(() -> bobDevice.received.stream().anyMatch(m -> ChatInfo.BodyFactory.create(m.getBody())
                instanceof ChatInfo.NormalPhoneBody));
        Message ring = bobDevice.received.stream().filter(m -> ChatInfo.BodyFactory.create(m.getBody())
                instanceof ChatInfo.NormalPhoneBody).findFirst().get();
        JSONObject sip = new JSONObject(ring.getBody().trim()).getJSONObject("sip");
        String bobSip = sip.getString("sip_id");
        assertEquals("OK", post("/phone/v1/sip/register", null, "user=" + bobSip + "&password=" + sip.getString("sip_pw")));

        // bob's SIP engine: it rings, and bob answers
        String incoming = events(bobSip, "INCOMING");
        String callNo = incoming.substring(incoming.indexOf("CALL: ") + 6).split("\n")[0].trim();
        post("/phone/v1/sip/request", null, "user=" + bobSip + "&request=ANSWER%0ACALL:%20" + callNo + "%0A%0A");
        String bobJid = ChatDevices.jid(bob);
        ChatDevices.waitFor(() -> PhoneService.isInConversation(bobJid)
                && phone() != null && phone().findViewById(R.id.myEnd).isShown());

        phone().findViewById(R.id.myEnd).performClick();
        events(bobSip, "HANGUP");
        ChatDevices.waitFor(() -> !PhoneService.isRunning || shadowOf(second.get()).isStoppedBySelf());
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
