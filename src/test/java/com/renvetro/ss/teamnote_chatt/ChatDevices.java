package com.renvetro.ss.teamnote_chatt;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.stubserver.StubServer;
import com.renvetro.ss.teamnote_chatt.database.DbContact;
import com.renvetro.ss.teamnote_chatt.database.DbContactGroup;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.mqtt.MQTTManager;
import com.renvetro.ss.teamnote_chatt.mqtt.MsgMap;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.DrawRuleActivity;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import org.eclipse.paho.android.service.MqttService;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the chat tests: accounts on the stand-in server, this device signed in as one
 * of them (its CoreService bound and connected, the others in its contacts), and another device
 * of the server that records what reaches it.
 */
public final class ChatDevices {

    /** A second device: its MQTT session hands what it receives to this list. */
    public static final class Peer extends CoreService {
        public final List<Message> received = new CopyOnWriteArrayList<>();
        MQTTManager mqtt;
        String jid;

        /** Sends body to the jid to with the given message properties (name, value, ...). */
        public void send(String to, String body, String... properties) throws Exception {
            MsgMap msg = new MsgMap().setMsgType(MsgMap.MTYPE_MESSAGE).setType(MsgMap.TYPE_CHAT)
                    .setFromJid(jid).setToJid(to).setBody(body);
            for (int i = 0; i + 1 < properties.length; i += 2) {
                msg.setProperty(properties[i], properties[i + 1]);
            }
            assertTrue(mqtt.sendMessage(msg.toMap()));
        }

        /** The first message received whose property name has value, or null. */
        public Message with(String name, String value) {
            for (Message message : received) {
                if (value.equals(message.getProperty(name))) {
                    return message;
                }
            }
            return null;
        }

        @Override
        public void procMessage(Message message, Date now, boolean isDelay, String mid) {
            received.add(message);
        }
    }

    /** The sessions a test opened, closed by {@link #close()}. */
    private static final List<MQTTManager> SESSIONS = new CopyOnWriteArrayList<>();
    private static final List<CoreService> CORES = new CopyOnWriteArrayList<>();

    private ChatDevices() {
    }

    /** Ends the chat sessions of the test, so that none of them goes on into the next test. */
    public static void close() throws Exception {
        for (MQTTManager session : SESSIONS) {
            session.disconnect();
        }
        // destroyed, not only disconnected: a live one hears the next test's foreground broadcast
        // (the LocalBroadcastManager outlives a test) and reconnects, holding the static connect flag
        for (CoreService core : CORES) {
            core.onDestroy();
        }
        SESSIONS.clear();
        CORES.clear();
        new MQTTManager(RuntimeEnvironment.getApplication(), null).reset();
    }

    /**
     * Starts the stand-in server and registers one account a name (begin.php mode=run). A connect
     * that an earlier test of this JVM left in flight would hold back every new session (the
     * flag is static), so it is cleared first.
     */
    public static JSONObject register(String name) throws Exception {
        StubServer.start(0);
        App app = (App) RuntimeEnvironment.getApplication();
        new MQTTManager(app, null).reset();
        Bundle params = CtxUtil.getCommonApiParam(app);
        params.putString("mode", "run");
        params.putString("country", "jp");
        params.putString("nickname", name);
        return call(app, "begin.php", params);
    }

    /** What another device of account asks the legacy API: name, value, ... (a name[] takes a comma list). */
    public static JSONObject call(JSONObject account, String api, String... params) throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Bundle bundle = CtxUtil.getCommonApiParam(app);
        bundle.putString("username", account.getString("username"));
        bundle.putString("password", account.getString("password"));
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i].endsWith("[]")) {
                bundle.putStringArray(params[i], params[i + 1].split(","));
            } else {
                bundle.putString(params[i], params[i + 1]);
            }
        }
        return call(app, api, bundle);
    }

    /** Calls the legacy API the way the app does and answers its reply. */
    private static JSONObject call(App app, String api, Bundle params) throws Exception {
        final JSONObject[] reply = new JSONObject[1];
        ApiHelper.callSilent(app, "https://teamnote.example/api/001/" + api, params,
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

    /** The jid of a registered account. */
    public static String jid(JSONObject account) throws Exception {
        return UserUtil.parseJid(account.getString("username"));
    }

    /**
     * Signs this device in as account with the others as contacts, and binds a connected
     * CoreService for the activities.
     */
    public static CoreService signIn(JSONObject account, JSONObject... contacts) throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The database helper is a singleton that outlives a test: the device starts empty.
        DbHelper.getInstance(app);
        DbHelper.clearDatabase();
        app.setUserAccount("jp", "", "", account.getString("username"), account.getString("password"));
        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        for (JSONObject contact : contacts) {
            Bundle params = CtxUtil.getCommonApiParam(app);
            params.putString("username", account.getString("username"));
            params.putString("password", account.getString("password"));
            params.putString("mode", "roster");
            params.putString("action", "set");
            params.putString("user", jid(contact));
            params.putString("groups", ":all");
            call(app, "contact.php", params);
            DbContact row = new DbContact();
            row.aid = app.getAID();
            row.user = jid(contact);
            row.name = contact.getString("nickname");
            row.datetime = new Date();
            row.save(db);
            DbContactGroup all = new DbContactGroup();
            all.aid = app.getAID();
            all.gname = ":all";
            all.user = row.user;
            all.save(db);
        }
        CoreService core = Robolectric.setupService(CoreService.class);
        Intent coreIntent = Intents.getCoreServiceIntent(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(coreIntent,
                new ComponentName(app, CoreService.class), core.onBind(coreIntent));
        bindMqttService(app);
        CORES.add(core);
        connected(app, core::loginAsync);
        return core;
    }

    /** Another device signed in as account, recording what reaches it. */
    public static Peer peer(JSONObject account) throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        bindMqttService(app);
        Peer peer = new Peer();
        MQTTManager mqtt = new MQTTManager(app, peer);
        peer.mqtt = mqtt;
        SESSIONS.add(mqtt);
        peer.jid = jid(account);
        Bundle options = new Bundle();
        options.putString(TransportConst.SETUP_OPTIONS_PROVIDER, "tcp://chat.example");
        options.putString(TransportConst.SETUP_OPTIONS_USERNAME, account.getString("username"));
        options.putString(TransportConst.SETUP_OPTIONS_PASSWORD, account.getString("password"));
        mqtt.setUp(options);
        connected(app, mqtt::connect);
        return peer;
    }

    /** Runs connect and waits until an MQTT session reports it is connected. */
    private static void connected(App app, Runnable connect) throws InterruptedException {
        final AtomicInteger connects = new AtomicInteger();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connects.incrementAndGet();
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS));
        connect.run();
        waitFor(() -> connects.get() > 0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static void bindMqttService(App app) {
        MqttService mqttService = Robolectric.setupService(MqttService.class);
        Intent intent = new Intent(app, MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MqttService.class), mqttService.onBind(intent));
    }

    /** Whether a visible TextView under root shows text. */
    public static boolean shows(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** account's device signed in, its chat with partner's Draw pressed and the draw rules agreed to. */
    public static ActivityController<DrawRuleActivity> agreeToDraw(JSONObject account, JSONObject partner) throws Exception {
        signIn(account, partner);
        App app = (App) RuntimeEnvironment.getApplication();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                app.getChatIntent(jid(partner))).setup();
        chat.get().findViewById(R.id.myDraw).performClick();
        ActivityController<DrawRuleActivity> rule = Robolectric.buildActivity(DrawRuleActivity.class,
                shadowOf(chat.get()).getNextStartedActivity()).setup();
        rule.get().findViewById(R.id.myAgree).performClick();
        return rule;
    }

    /** Runs the main looper in step with real time until condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
