package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/**
 * The chat screen as a device runs it against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /** Job 1: a text with an emoji typed into a one-to-one chat reaches the other user; a blank one is not sent. */
    @Test
    public void textReachesTheOtherUserAndABlankOneIsNotSent() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        App app = (App) RuntimeEnvironment.getApplication();

        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                app.getChatIntent(ChatDevices.jid(bob))).setup();
        EditText message = chat.get().findViewById(R.id.myMessage);
        ChatDevices.waitFor(() -> message.isEnabled());

        message.setText("   ");
        chat.get().findViewById(R.id.mySend).performClick();
        message.setText("hello (heart3)");
        chat.get().findViewById(R.id.mySend).performClick();
        ChatDevices.waitFor(() -> !bobDevice.received.isEmpty());

        Message got = bobDevice.received.get(0);
        assertEquals("hello (heart3)", got.getBody());
        assertEquals(ChatDevices.jid(ann), got.getFrom());
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "exchange", "type = 1"));
        assertEquals("", message.getText().toString());
    }
}
