package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen as a device runs it against the stand-in server, with the other members as
 * second devices of the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    private ActivityController<ChatActivity> open(Intent intent) throws Exception {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        EditText message = chat.get().findViewById(R.id.myMessage);
        ChatDevices.waitFor(message::isEnabled);
        return chat;
    }

    private static void send(ActivityController<ChatActivity> chat, String text) {
        ((EditText) chat.get().findViewById(R.id.myMessage)).setText(text);
        chat.get().findViewById(R.id.mySend).performClick();
    }

    /** Job 1: text with an emoji reaches the other user and their read mark comes back; a blank one is not sent. */
    @Test
    public void textReachesTheOtherUserAndTheReadMarkComesBack() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));

        send(chat, "   ");
        send(chat, "hello (heart3)");
        ChatDevices.waitFor(() -> !bobDevice.received.isEmpty());

        Message got = bobDevice.received.get(0);
        assertEquals("hello (heart3)", got.getBody());
        assertEquals(ChatDevices.jid(ann), got.getFrom());
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "exchange", "type = 1 AND aid = " + app.getAID()));
        assertEquals("", ((EditText) chat.get().findViewById(R.id.myMessage)).getText().toString());

        bobDevice.send(ChatDevices.jid(ann), " ", "system", "reply", "uuid", got.getProperty("uuid").toString());
        String read = app.getString(R.string.com_alreadyRead);
        ChatDevices.waitFor(() -> ChatDevices.shows(chat.get().findViewById(R.id.myListView), read));
    }

    /** Job 1, the other side: a message that came in shows in the chat, and opening it sends the read mark. */
    @Test
    public void openingAChatShowsWhatCameInAndMarksItRead() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        bobDevice.send(ChatDevices.jid(ann), "are you coming?", "uuid", "uuid-in-1");
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        ChatDevices.waitFor(() -> DatabaseUtils.queryNumEntries(db, "exchange", "type = 2 AND aid = " + app.getAID()) == 1);

        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));

        ChatDevices.waitFor(() -> ChatDevices.shows(chat.get().findViewById(R.id.myListView), "are you coming?"));
        ChatDevices.waitFor(() -> bobDevice.with("uuid", "uuid-in-1") != null);
        assertEquals("reply", bobDevice.with("uuid", "uuid-in-1").getProperty("system"));
    }

    /** Job 2: a party opened from a chat (party.php open) reaches every member, and its member list shows them. */
    @Test
    public void partyMessagesReachEveryMemberAndTheListShowsThem() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        JSONObject cat = ChatDevices.register("cat");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.Peer catDevice = ChatDevices.peer(cat);
        ChatDevices.signIn(ann, bob, cat);
        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));

        Intent picked = new Intent().putStringArrayListExtra(App.EXTRA_USER_LIST,
                new ArrayList<>(Arrays.asList(ChatDevices.jid(cat))));
        shadowOf(chat.get()).callOnActivityResult(70, Activity.RESULT_OK, picked);
        ShadowActivity shadow = shadowOf(chat.get());
        ChatDevices.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent partyIntent = shadow.getNextStartedActivity();
        String party = partyIntent.getStringExtra(App.EXTRA_PARTY);
        assertTrue(party.startsWith("party."));

        ActivityController<ChatActivity> partyChat = open(partyIntent);
        send(partyChat, "practice at six");
        ChatDevices.waitFor(() -> bobDevice.with("party", party) != null && catDevice.with("party", party) != null);
        assertEquals("practice at six", catDevice.with("party", party).getBody());

        ActivityController<PartyListActivity> list = Robolectric.buildActivity(PartyListActivity.class,
                new Intent(app, PartyListActivity.class).putExtra(App.EXTRA_PARTY, party)).setup();
        ChatDevices.waitFor(() -> ChatDevices.shows(list.get().findViewById(R.id.myListView), "cat")
                && ChatDevices.shows(list.get().findViewById(R.id.myListView), "bob"));
    }

    /** Job 4: a picked photo goes up (transfer.php), the other user gets its fid, and the viewer gets the image by it. */
    @Test
    public void aPhotoGoesUpAndTheViewerFetchesItByFid() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ShadowActivity shadow = shadowOf(chat.get());
        shadow.callOnActivityResult(20, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ChatDevices.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(1001, crop.requestCode);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)));
        ChatDevices.waitFor(() -> !bobDevice.received.isEmpty());

        ChatInfo.Body body = ChatInfo.BodyFactory.create(bobDevice.received.get(0).getBody());
        assertTrue(body instanceof ChatInfo.TransferBody);
        ChatDevices.waitFor(() -> chat.get().findViewById(R.id.myThumb) != null
                && chat.get().findViewById(R.id.myThumb).isShown());
        while (shadow.getNextStartedActivity() != null) {
            // the crop screen started before
        }
        chat.get().findViewById(R.id.myThumb).performClick();
        ChatDevices.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent viewer = shadow.getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertNotNull(viewer.getData());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
    }
}
