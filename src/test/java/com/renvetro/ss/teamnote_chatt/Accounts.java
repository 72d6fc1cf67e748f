package com.renvetro.ss.teamnote_chatt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.stubserver.StubServer;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.request.CreateNewTeamRequest;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;

import org.eclipse.paho.android.service.MqttService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Headers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: accounts registered on the stand-in server through the app's begin.php call, the
 * signed-in account of the app, the CoreService that screens bind, and waiting on the main looper.
 */
public final class Accounts {

    private static final List<CoreService> sCores = new ArrayList<>();
    private static final AtomicInteger sConnectResults = new AtomicInteger();

    private Accounts() {
    }

    /** Registers a user (begin.php mode=run) and answers the reply (username, password, ...). */
    public static JSONObject register(App app, String nickname, String number) throws Exception {
        StubServer.start(0);
        Bundle params = CtxUtil.getCommonApiParam(app);
        params.putString("mode", "run");
        params.putString("country", "jp");
        params.putString("number", number);
        params.putString("nickname", nickname);
        params.putString("login_email", nickname + "-" + number + "@team.test");
        params.putString("login_pass", "secret");
        return new JSONObject(RemoteContents.post("https://app.example/api/001/begin.php", params));
    }

    /** Registers an account with a phone number no other account of the run has. */
    public static JSONObject register(App app, String nickname) throws Exception {
        return register(app, nickname, "09" + System.nanoTime() % 1000000000L);
    }

    /** Makes account the app's signed-in user. */
    public static void signIn(App app, JSONObject account) throws Exception {
        app.setUserAccount("jp", account.optString("number"), "", account.getString("username"),
                account.getString("password"));
    }

    /** Posts to one of the server's /stub paths (name, value, name, value, ...). */
    public static JSONObject stub(String path, String... namesAndValues) throws Exception {
        Bundle params = new Bundle();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            params.putString(namesAndValues[i], namesAndValues[i + 1]);
        }
        String reply = RemoteContents.post("https://app.example" + path, params);
        return reply.startsWith("[") ? new JSONObject().put("list", new JSONArray(reply)) : new JSONObject(reply);
    }

    /** Creates a team of the signed-in account through the app's own task; answers the team. */
    public static Team createTeam(App app, String name) throws Exception {
        CreateNewTeamRequest request = new CreateNewTeamRequest();
        request.setTeam_name(name);
        request.setTeam_abbr(name.substring(0, 2));
        request.setSport_id("3");
        request.setCity_id("14100");
        request.setTeam_members("20");
        request.setTeam_gender("1");
        request.setTeam_is_public("1");
        final Team[] team = new Team[1];
        new PostTeamTask(app, request).observable(new BaseCallback.OnFinishCallbackListener() {
            @Override
            public void onSuccess(Object item, Headers headers) {
                team[0] = (Team) item;
            }

            @Override
            public void onError(Object error, Headers headers) {
            }

            @Override
            public void onFailed(Integer failedCode) {
            }
        });
        waitFor(() -> team[0] != null);
        return team[0];
    }

    /** The data of the pushes the server sent to a device token (a later one's fields over an earlier's); empty before any. */
    public static Map<String, String> pushes(String token) {
        Map<String, String> push = new HashMap<>();
        try {
            JSONArray outbox = stub("/stub/outbox").getJSONArray("list");
            for (int i = 0; i < outbox.length(); i++) {
                JSONObject item = outbox.getJSONObject(i);
                if (item.optString("to").equals(token) && item.has("push")) {
                    JSONObject data = item.getJSONObject("push");
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        push.put(key, data.getString(key));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return push;
    }

    /**
     * Creates the CoreService and the MQTT service and hands each its own binder when the app
     * binds it, as a device would (Robolectric otherwise hands the last binder set to every bind).
     */
    public static CoreService bindCoreService(App app) {
        Intent mqttIntent = new Intent().setClassName(app, MqttService.class.getName());
        MqttService mqtt = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(mqttIntent,
                mqttIntent.getComponent(), mqtt.onBind(mqttIntent));
        Intent intent = Intents.getCoreServiceIntent(app);
        CoreService service = Robolectric.buildService(CoreService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
        if (sCores.isEmpty()) {
            IntentFilter results = new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS);
            results.addAction(TransportConst.ACTION_MQTT_CONNECT_FAILURE);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    sConnectResults.incrementAndGet();
                }
            }, results);
        }
        sCores.add(service);
        return service;
    }

    /**
     * Lets a connect still under way answer (1.5 s at most) and drops the MQTT sessions of the
     * CoreServices made here: an unanswered connect keeps later tests of this process from
     * connecting.
     */
    public static void release() throws InterruptedException {
        for (int i = 0; i < 60 && !sCores.isEmpty() && sConnectResults.get() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        for (CoreService core : sCores) {
            core.disconnectSync();
        }
        sCores.clear();
        sConnectResults.set(0);
    }

    /** Runs the main looper until condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
