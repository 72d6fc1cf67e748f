package com.renvetro.ss.teamnote_chatt.service;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.mqtt.MQTTManager;
import com.renvetro.ss.teamnote_chatt.mqtt.MsgMap;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Receiving in the background: a message that CoreService takes from MQTT for a chat that is not
 * on screen goes to NotifyMessageService, none for the chat on screen; the service pops the
 * message up only while the pop-up setting is on.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

    @After
    public void release() throws Exception {
        Accounts.release();
    }

    private App app;
    private JSONObject ann;
    private String bobJid;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        ann = Accounts.register(app, "ann", "09030000001");
        bobJid = UserUtil.parseJid(Accounts.register(app, "bob", "09030000002").getString("username"));
        Accounts.signIn(app, ann);
    }

    /** The next start of the notice service among the services the app started, or null. */
    private Intent notice() {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (NotifyMessageService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    private static long stored(SQLiteDatabase db, String body) {
        return DbHelper.queryNumEntries(db, DbExchange.TABLE_NAME, "body = ?", new String[]{body});
    }

    @Test
    public void aMessageForAChatNotOnScreenRaisesTheNoticeAndForTheChatOnScreenNone() throws Exception {
        CoreService core = Accounts.bindCoreService(app);
        MQTTManager mqtt = new MQTTManager(app, core);
        Bundle options = new Bundle();
        options.putString(TransportConst.SETUP_OPTIONS_PROVIDER, "tcp://chat.example");
        options.putString(TransportConst.SETUP_OPTIONS_USERNAME, ann.getString("username"));
        options.putString(TransportConst.SETUP_OPTIONS_PASSWORD, ann.getString("password"));
        mqtt.setUp(options);
        String annJid = UserUtil.parseJid(ann.getString("username"));
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();

        mqtt.onMessageTopic(new MsgMap().setMsgType(MsgMap.MTYPE_MESSAGE).setType(MsgMap.TYPE_CHAT).setMsgId("n-1")
                .setFromJid(bobJid).setToJid(annJid).setBody("see you at practice").setProperty("uuid", "n-1").toMap());
        final Intent[] notice = new Intent[1];
        Accounts.waitFor(() -> notice[0] != null || (notice[0] = notice()) != null);
        assertEquals(1, stored(db, "see you at practice"));
        assertEquals("see you at practice", notice[0].getStringExtra(Intents.INTENT_KEY_BODY));
        assertEquals(bobJid, notice[0].getStringExtra(Intents.INTENT_KEY_FROMUSER));

        app.setActiveChat(null, bobJid, null, "");
        mqtt.onMessageTopic(new MsgMap().setMsgType(MsgMap.MTYPE_MESSAGE).setType(MsgMap.TYPE_CHAT).setMsgId("n-2")
                .setFromJid(bobJid).setToJid(annJid).setBody("bring the ball").setProperty("uuid", "n-2").toMap());
        // Messages are handled in order: the next notice is that of the chat not on screen.
        mqtt.onMessageTopic(new MsgMap().setMsgType(MsgMap.MTYPE_MESSAGE).setType(MsgMap.TYPE_CHAT).setMsgId("n-3")
                .setFromJid("user.carol@messaging.example").setToJid(annJid).setBody("me too").setProperty("uuid", "n-3").toMap());
        notice[0] = null;
        Accounts.waitFor(() -> notice[0] != null || (notice[0] = notice()) != null);
        assertEquals("me too", notice[0].getStringExtra(Intents.INTENT_KEY_BODY));
        assertEquals(1, stored(db, "bring the ball"));
    }

    /** The service of the last popUps(), and its controller. */
    private NotifyMessageService notifier;
    private ServiceController<NotifyMessageService> notice;

    /** A message of bob, as CoreService hands it to NotifyMessageService. */
    private Intent message(String body) {
        Intent intent = app.getChatIntent(bobJid);
        intent.putExtra(Intents.INTENT_KEY_FROMUSER, bobJid);
        intent.putExtra(Intents.INTENT_KEY_FROMUSERNAME, "bob");
        intent.putExtra(Intents.INTENT_KEY_BODY, body);
        intent.putExtra(Intents.INTENT_KEY_TEAMID, "");
        return intent;
    }

    /** Views NotifyMessageService puts on the window for one message of bob. */
    private int popUps(String body) throws Exception {
        notice = Robolectric.buildService(NotifyMessageService.class, message(body)).create().startCommand(0, 1);
        notifier = notice.get();
        WindowManagerImpl windows = (WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE);
        Accounts.waitFor(() -> true);
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size();
    }

    @Test
    public void theNoticePopsUpOnlyWhileThePopUpSettingIsOn() throws Exception {
        Accounts.bindCoreService(app);
        app.setNoticePopup(false);
        assertEquals(0, popUps("score 2-1"));
        app.setNoticePopup(true);
        assertTrue(popUps("score 2-1") > 0);
    }

    /** The service lives on while its pop-up is up (its reply needs the chat it binds). */
    @Test
    public void theNoticeServiceLivesOnWhileItsPopUpIsUp() throws Exception {
        Accounts.bindCoreService(app);
        assertTrue(popUps("score 2-1") > 0);
        assertFalse(shadowOf(notifier).isStoppedBySelf());
    }

    /** On API 26 and newer the service runs in the foreground under the app's icon. */
    @Test
    public void theNoticeServiceRunsInTheForegroundUnderTheAppsIcon() throws Exception {
        Accounts.bindCoreService(app);
        NotifyMessageService service = Robolectric.buildService(NotifyMessageService.class).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
    }

    /** The screen that pop-ups keep on may go off once they fade out untapped, as after a tap. */
    @Test
    public void popUpsThatFadeOutUntappedLetTheScreenGoOff() throws Exception {
        Accounts.bindCoreService(app);
        popUps("score 2-1");
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        notice.withIntent(message("score 3-1")).startCommand(0, 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** A room that has closed pops up no join dialog. */
    @Test
    public void aClosedRoomPopsNothingUp() throws Exception {
        Accounts.bindCoreService(app);
        assertEquals(0, popUps(" {\"type\":\"draw_room_session\",\"status\":\"close\",\"draw_room_id\":1,\"topic\":\"kit\"}"));
    }

    /** A notice service that is gone hears no more chat screens opening. */
    @Test
    public void aNoticeServiceThatIsGoneTakesNoBroadcast() throws Exception {
        Accounts.bindCoreService(app);
        popUps("score 2-1");
        notice.destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(App.ACTION_CHAT_OPEN));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(shadowOf(notifier).isStoppedBySelf());
    }

    /** The system when the app may not draw over other apps: it refuses the notice's window. */
    @Implements(WindowManagerImpl.class)
    public static class NoOverlay extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            throw new WindowManager.BadTokenException("permission denied for window type 2038");
        }
    }

    /** Without the overlay permission the notice of a locked screen stops and locks it again. */
    @Test
    @Config(shadows = NoOverlay.class)
    public void aRefusedPopUpStopsTheNoticeAndLocksTheScreenAgain() throws Exception {
        Accounts.bindCoreService(app);
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        popUps("score 2-1");
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(keyguard.newKeyguardLock("test"))).isEnabled());
        assertTrue(shadowOf(notifier).isStoppedBySelf());
    }
}
