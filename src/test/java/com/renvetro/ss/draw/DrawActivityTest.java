/*
 * Drives the draw chat under Robolectric. A test moves from the chat screen through the rules
 * screen into DrawActivity, while the other member is played by a Socket.IO client connected to
 * the draw server's private path. ChatDevices supplies the shared steps: registering accounts,
 * signing in, agreeing to draw and polling with waitFor. Each started activity is read from its
 * shadow and then built by hand. Native graphics mode gives the canvas real pixels for the colour
 * checks. The private helpers click dialog buttons by their message text, send single touch
 * events, and find where the drawing area starts inside the canvas.
 */
package com.renvetro.ss.draw;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.painter.PainterActivityTest;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.Games;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.service.NotifyMessageService;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.DrawHelpActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.DrawRuleActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Draw chat as a device runs it against the stand-in server: the other member draws from a
 * second Socket.IO connection of the draw server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawActivityTest {

    /**
     * Assumes the Robolectric application is the app's own App class; every test reads account ids
     * and strings through it.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Runs after every test so the next test starts without the sessions that ChatDevices opened
     * for the earlier accounts.
     */
    @After
    public void closeSessions() throws Exception {
        ChatDevices.close();
    }

    /** The other member's draw client: what reaches it, by event. */
    static final class Member implements IOCallback {
        /**
         * The socket's callbacks add to this list on their own thread while has() iterates it from
         * the test thread, so a copy-on-write list lets both proceed without locking.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Built when the Member is constructed but not connected; a test calls connect(this) so
         * these callbacks receive the events.
         */
        final SocketIO socket = new SocketIO(Api.toServer("http://chat.example:8080/draw/private"));
        /**
         * Null until the server acknowledges the ":control" emit. The acknowledgement runs on the
         * socket thread, and volatile makes the reply visible to the waitFor polling on the test
         * thread.
         */
        volatile JSONObject control;

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onConnect() {
        }

        @Override
        public void onMessage(String data, IOAcknowledge ack) {
        }

        @Override
        public void onMessage(JSONObject json, IOAcknowledge ack) {
        }

        @Override
        public void on(String event, IOAcknowledge ack, Object... args) {
            // Records the event name, a space and the first argument's string form, so has() can
            // match a JSON fragment such as "act":"end" whatever the event is called.
            events.add(event + " " + args[0]);
        }

        @Override
        public void onError(SocketIOException socketIOException) {
        }

        /**
         * Substring search over every event recorded so far; false while nothing has arrived.
         */
        boolean has(String text) {
            for (String event : events) {
                if (event.contains(text)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * From the chat through the rules, ann calls bob (the chat gets the invitation), their
     * strokes reach each other's canvas, and bob's leaving puts ann back to waiting before she leaves.
     */
    @Test
    public void strokesReachTheOtherMember() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // Both accounts are signed in, so ann's device can invite bob and bob can be listed as a
        // member.
        ChatDevices.signIn(ann, bob);
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        String me = ChatDevices.jid(ann);
        // Opens the chat only after sign-in has stored ann's own person row for the current
        // account id.
        ChatDevices.waitFor(() -> DbPerson.findByUser(db, app.getAID(), me) != null);

        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                app.getChatIntent(ChatDevices.jid(bob))).setup();
        // In Robolectric the click only records the started intent; the next lines read that
        // intent and build the rules screen from it.
        chat.get().findViewById(R.id.myDraw).performClick();
        Intent rules = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(DrawRuleActivity.class.getName(), rules.getComponent().getClassName());
        ActivityController<DrawRuleActivity> rule = Robolectric.buildActivity(DrawRuleActivity.class, rules).setup();
        rule.get().findViewById(R.id.myAgree).performClick();
        Intent drawIntent = shadowOf(rule.get()).getNextStartedActivity();
        assertEquals(DrawActivity.class.getName(), drawIntent.getComponent().getClassName());

        ActivityController<DrawActivity> draw = Robolectric.buildActivity(DrawActivity.class, drawIntent).setup();
        // nobody draws with ann yet: she is asked whether to call bob, and the chat gets the invitation
        click(R.string.draw_msg_calling, android.R.id.button1);
        // Waits for exactly one type-1 exchange row whose body holds "draw" for this account,
        // which is the invitation; a second copy would keep the count from matching.
        ChatDevices.waitFor(() -> DatabaseUtils.queryNumEntries(db, "exchange",
                "type = 1 AND body LIKE '%\"draw\"%' AND aid = ?", new String[]{String.valueOf(app.getAID())}) == 1);

        Member bobDraw = new Member();
        bobDraw.socket.connect(bobDraw);
        ChatDevices.waitFor(bobDraw.socket::isConnected);
        // Bob's client joins as a team whose elements are both usernames; the acknowledgement
        // stores the server's reply, which holds the member list and the room.
        bobDraw.socket.emit(":control", args -> bobDraw.control = (JSONObject) args[0],
                new JSONObject().put("act", "team").put("account", bob.getString("username"))
                        .put("nickname", "bob").put("elements", new JSONArray()
                                .put(ann.getString("username")).put(bob.getString("username"))));
        ChatDevices.waitFor(() -> bobDraw.control != null);
        // Two members means the server placed bob in the same room as ann.
        assertEquals(2, bobDraw.control.getJSONArray("members").length());
        String joined = app.getString(R.string.draw_msg_memberJoined, "bob");
        // This toast shows that ann's drawing screen handled bob's arrival.
        ChatDevices.waitFor(() -> joined.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        View canvas = draw.get().findViewById(R.id.myDraw);
        // A down, a move and an up form one stroke from (40, 60) to (90, 110); the end event is
        // awaited first, then the start event must already be present.
        touch(canvas, MotionEvent.ACTION_DOWN, 40, 60);
        touch(canvas, MotionEvent.ACTION_MOVE, 90, 110);
        touch(canvas, MotionEvent.ACTION_UP, 90, 110);
        ChatDevices.waitFor(() -> bobDraw.has("\"act\":\"end\""));
        assertTrue(bobDraw.has("\"act\":\"start\""));

        // Bob's draw events must name the room from the server's reply to reach ann.
        String room = bobDraw.control.getString("room");
        for (String act : new String[]{"start", "move", "end"}) {
            // Start and end lie at (150, 200) and the move at (200, 200), so bob's red 10-pixel
            // stroke covers x 150 to 200 along y 200 of the drawing area.
            bobDraw.socket.emit(":draw", null, new JSONObject().put("act", act).put("room", room).put("index", 0)
                    .put("pointX", "move".equals(act) ? 200 : 150).put("pointY", 200).put("strokeStyle", "#FF0000")
                    .put("lineWidth", 10).put("globalAlpha", 1).put("globalCoOp", "source-over"));
        }
        library.draw_core.DrawView view = (library.draw_core.DrawView) canvas;
        // x 160 lies on bob's segment. The y value is shifted by the drawing area's top, because
        // the area is centred vertically in the canvas; 0xFFFF0000 is opaque red.
        ChatDevices.waitFor(() -> view.getCapturedBitmap().getPixel(160, 200 + offset(view)) == 0xFFFF0000);

        // bob leaves: ann is told, and is back to waiting for a partner
        bobDraw.socket.emit(":control", null, new JSONObject().put("act", "leave").put("room", room));
        String left = app.getString(R.string.draw_msg_memberLeaved, "bob");
        ChatDevices.waitFor(() -> left.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The partner status view becomes visible again, showing ann is waiting for a new partner.
        assertTrue(draw.get().findViewById(R.id.myPartnerStatus).isShown());
        bobDraw.socket.disconnect();

        draw.get().findViewById(R.id.myBack).performClick();
        // Leaving asks for confirmation first; the activity finishes only after the positive
        // button.
        click(R.string.draw_msg_confirm_leave, android.R.id.button1);
        ChatDevices.waitFor(draw.get()::isFinishing);
    }

    /**
     * The first drawing on a device: the help that the rules open over the drawing is a
     * translucent window, so the drawing stays started below it (paused, as Android leaves it), and
     * the draw server's answer that comes meanwhile asks whether to call bob.
     */
    @Test
    public void theFirstHelpLeavesTheDrawingStarted() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // agreeToDraw returns the rules screen after agreeing, which starts the drawing first and
        // the help afterwards.
        ActivityController<DrawRuleActivity> rule = ChatDevices.agreeToDraw(ann, bob);
        Intent drawIntent = shadowOf(rule.get()).getNextStartedActivity();
        // The help intent may be started later than the drawing, so the test waits until a second
        // intent is queued.
        ChatDevices.waitFor(() -> shadowOf(rule.get()).peekNextStartedActivity() != null);
        Intent helpIntent = shadowOf(rule.get()).getNextStartedActivity();
        assertEquals(DrawHelpActivity.class.getName(), helpIntent.getComponent().getClassName());

        ActivityController<DrawActivity> draw = Robolectric.buildActivity(DrawActivity.class, drawIntent).setup();
        // Pauses without stopping, as Android does to an activity that sits under a translucent
        // window.
        draw.pause();
        DrawHelpActivity help = Robolectric.buildActivity(DrawHelpActivity.class, helpIntent).setup().get();
        // The help's theme must set windowIsTranslucent, which keeps the drawing started
        // underneath it.
        assertTrue(help.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        // The calling question shows up while the drawing is paused, proving the server's answer
        // is still handled.
        click(R.string.draw_msg_calling, android.R.id.button1);
    }

    /**
     * Between teammates, from the invitee's side: ann draws with bob's team chat name and
     * invites him; "Draw together" on the pop-up of bob's device starts his drawing in her room.
     */
    @Test
    public void anInviteeJoinsFromThePopUp() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // Bob's team chat name is his username, a dot, and the team_id returned by Games.team; for
        // example, username "b1" in team "7" gives "b1.7".
        String bobName = bob.getString("username") + "." + Games.team(app, "1", ann, bob).getString("team_id");
        ChatDevices.Peer annDevice = ChatDevices.peer(ann);
        // get() blocks until bob's roster sync has finished, so the invitation arrives from a
        // known contact.
        ChatDevices.signIn(bob).syncAllRosterAsync().get();
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        String me = ChatDevices.jid(bob);
        ChatDevices.waitFor(() -> DbPerson.findByUser(db, app.getAID(), me) != null);
        // Turns on the notice pop-up, so the incoming draw message shows one over other apps
        // instead of only notifying.
        app.setNoticePopup(true);

        Member annDraw = new Member();
        annDraw.socket.connect(annDraw);
        ChatDevices.waitFor(annDraw.socket::isConnected);
        // Ann opens the room with her own username and bob's team chat name as its elements.
        annDraw.socket.emit(":control", args -> annDraw.control = (JSONObject) args[0],
                new JSONObject().put("act", "team").put("account", ann.getString("username"))
                        .put("nickname", "ann").put("elements", new JSONArray().put(ann.getString("username")).put(bobName)));
        ChatDevices.waitFor(() -> annDraw.control != null);
        // The invitation is a DrawBody carrying ann's room, sent from ann's peer device to bob's
        // team chat address.
        annDevice.send(bobName + "@messaging.example", new ChatInfo.DrawBody(annDraw.control.getString("room")).toRawBody());

        // One-element arrays hold the results, because the lambdas below can only assign into
        // effectively final locals.
        Intent[] notice = new Intent[1];
        ChatDevices.waitFor(() -> {
            // Drains started services until one is NotifyMessageService; any other service started
            // before it is discarded.
            for (Intent started; notice[0] == null && (started = shadowOf(app).getNextStartedService()) != null; ) {
                notice[0] = NotifyMessageService.class.getName().equals(started.getComponent().getClassName()) ? started : null;
            }
            return notice[0] != null;
        });
        // The service is created and given its start command by hand, with start id 1, because
        // Robolectric does not run started services.
        Robolectric.buildService(NotifyMessageService.class, notice[0]).create().startCommand(0, 1);
        View[] drawTogether = new View[1];
        ChatDevices.waitFor(() -> {
            // Searches every view added to the window manager and keeps the first one holding
            // myOkFrame, the pop-up's draw-together button.
            for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
                drawTogether[0] = drawTogether[0] != null ? drawTogether[0] : view.findViewById(R.id.myOkFrame);
            }
            return drawTogether[0] != null;
        });
        drawTogether[0].performClick();
        // The pop-up opens the chat, the chat opens the rules, and agreeing opens bob's drawing.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ChatDevices.waitFor(() -> shadowOf(chat.get()).peekNextStartedActivity() != null);
        ActivityController<DrawRuleActivity> rule = Robolectric.buildActivity(DrawRuleActivity.class,
                shadowOf(chat.get()).getNextStartedActivity()).setup();
        rule.get().findViewById(R.id.myAgree).performClick();
        Robolectric.buildActivity(DrawActivity.class, shadowOf(rule.get()).getNextStartedActivity()).setup();
        // A join event on ann's socket shows bob's drawing entered her room.
        ChatDevices.waitFor(() -> annDraw.has("\"act\":\"join\""));
        annDraw.socket.disconnect();
    }

    /**
     * The drawing closed while its first stamp (of a downloaded pack) still loads closes cleanly,
     * and its stamp menu takes no later stamp updates.
     */
    @Test
    public void drawingClosedWhileItsFirstStampLoadsLetsGoOfIt() throws Exception {
        ActivityController<DrawRuleActivity> rule = ChatDevices.agreeToDraw(ChatDevices.register("ann"), ChatDevices.register("bob"));
        PainterActivityTest.downloadedStampPack(app);

        // calls are off, so the drawing checks no phone; the loads wait until the drawing is gone
        app.setIncomingEnabled(false);
        List<Runnable> loads = new ArrayList<>();
        // Queues every AsyncTask in loads instead of running it, so none runs until the drawing is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<DrawActivity> draw = Robolectric.buildActivity(DrawActivity.class,
                shadowOf(rule.get()).getNextStartedActivity()).setup();
        draw.get().findViewById(R.id.myStampMenu).performClick();
        ViewGroup tabs = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.myStampList);
        // The drawing is torn down while its first stamp load is still queued.
        draw.pause().stop().destroy();
        // Runs each queued load in order and idles the main looper after each so its result is
        // delivered; loads queued by those runs are drained as well.
        while (!loads.isEmpty()) {
            loads.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the pack's tab and the stamp corner's, which a stamp update would take down to load again
        assertEquals(2, tabs.getChildCount());
        // A stamp update after destruction must leave the tab count unchanged, showing the menu no
        // longer acts on the broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(App.ACTION_STAMP_UPDATED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, tabs.getChildCount());
    }

    /** The canvas's 320x400 dp drawing area is centred in it: its top in pixels. */
    private static int offset(View canvas) {
        // For example, a canvas 1000 px high at density 2 gives (1000 - 800) / 2 = 100 px.
        return (int) ((canvas.getHeight() - 400 * canvas.getResources().getDisplayMetrics().density) / 2);
    }

    /** Clicks the button id of the dialog that shows the message (waiting for it to show). */
    private void click(int message, int button) throws InterruptedException {
        String text = app.getString(message);
        android.app.Dialog[] shown = new android.app.Dialog[1];
        // Checks every shown dialog whose message text, trimmed, equals the string; if several
        // match, the last one checked is used.
        ChatDevices.waitFor(() -> {
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                android.widget.TextView shows = dialog.findViewById(android.R.id.message);
                if (dialog.isShowing() && shows != null && shows.getText().toString().trim().equals(text)) {
                    shown[0] = dialog;
                }
            }
            return shown[0] != null;
        });
        // The button id is looked up in the dialog that matched, such as android.R.id.button1 for
        // the positive button.
        shown[0].findViewById(button).performClick();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state; the event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
