package com.renvetro.ss.teamnote_chatt.mqtt;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.stubserver.StubServer;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import org.eclipse.paho.android.service.MqttService;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 3: two accounts registered with begin.php mode=run each get an access token, and a
 * message one account's MQTTManager sends reaches the other's through the stand-in server's
 * broker and relay; the sender gets it back with the server's mid, as sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRelayTest {

    /** Keeps what MQTTManager hands on to its CoreService. */
    static class RecordingCoreService extends CoreService {
        final List<Message> received = new CopyOnWriteArrayList<>();
        final List<MsgMap> sent = new CopyOnWriteArrayList<>();

        @Override
        public void procMessage(Message message, Date now, boolean isDelay, String mid) {
            received.add(message);
        }

        @Override
        public void updMessage(MsgMap msg) {
            sent.add(msg);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void registeredAccountsGetTokensAndChat() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        JSONObject ann = register(app, "ann@team.test");
        JSONObject bob = register(app, "bob@team.test");

        String annToken = token(app, ann);
        String bobToken = token(app, bob);
        assertFalse(annToken == null || annToken.isEmpty());
        assertFalse(bobToken == null || bobToken.isEmpty());
        assertNotEquals(annToken, bobToken);

        MqttService mqttService = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqttService.onBind(new Intent(app, MqttService.class)));
        RecordingCoreService annCore = new RecordingCoreService();
        RecordingCoreService bobCore = new RecordingCoreService();
        MQTTManager annMqtt = connect(app, annCore, ann);
        connect(app, bobCore, bob);

        String annJid = Utils.parseJid(ann.getString("username"));
        String bobJid = Utils.parseJid(bob.getString("username"));
        assertTrue(annMqtt.sendMessage(new MsgMap().setMsgType(MsgMap.MTYPE_MESSAGE).setType(MsgMap.TYPE_CHAT)
                .setToJid(bobJid).setBody("hello").setProperty("uuid", "uuid-1").toMap()));
        waitFor(() -> !bobCore.received.isEmpty() && !annCore.sent.isEmpty());

        Message got = bobCore.received.get(0);
        assertEquals("hello", got.getBody());
        assertEquals(annJid, got.getFrom());
        MsgMap echo = annCore.sent.get(0);
        assertEquals("uuid-1", echo.getProperty("uuid"));
        assertFalse(echo.getMsgId() == null || echo.getMsgId().isEmpty());
        assertTrue(annCore.received.isEmpty());
    }

    /** begin.php mode=run with what BeginActivity sends; answers the reply. */
    private static JSONObject register(App app, String email) throws Exception {
        Bundle params = CtxUtil.getCommonApiParam(app);
        params.putString("mode", "run");
        params.putString("country", "jp");
        params.putString("nickname", email.substring(0, email.indexOf('@')));
        params.putString("login_email", email);
        params.putString("login_pass", "secret-" + email);
        final JSONObject[] reply = new JSONObject[1];
        ApiHelper.callSilent((Context) app, "https://teamnote.example/api/001/begin.php", params,
                new ApiHelper.BaseCallAdapter() {
                    @Override
                    public boolean onSuccess(JSONObject response) {
                        reply[0] = response;
                        return true;
                    }
                });
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** The account's access token, as TokenManager fetches it for the signed-in account. */
    private static String token(App app, JSONObject account) throws Exception {
        app.setUserAccount("jp", "", "", account.getString("username"), account.getString("password"));
        TokenManager.clearToken();
        final String[] token = new String[1];
        TokenManager.getToken(app, accessToken -> token[0] = accessToken);
        return token[0];
    }

    /** Connects an MQTTManager as CoreService.loginInternal does and waits for its subscriptions. */
    private static MQTTManager connect(App app, CoreService core, JSONObject account) throws Exception {
        final AtomicInteger connected = new AtomicInteger();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected.incrementAndGet();
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS));
        MQTTManager mqtt = new MQTTManager(app, core);
        Bundle options = new Bundle();
        options.putString(TransportConst.SETUP_OPTIONS_PROVIDER, "tcp://chat.example");
        options.putString(TransportConst.SETUP_OPTIONS_USERNAME, account.getString("username"));
        options.putString(TransportConst.SETUP_OPTIONS_PASSWORD, account.getString("password"));
        mqtt.setUp(options);
        assertTrue(mqtt.connect());
        waitFor(() -> connected.get() > 0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return mqtt;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
