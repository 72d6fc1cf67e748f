/*
 * Robolectric tests of ChatActivity and nearby screens. ann is signed in on the app, and the other
 * users have peer devices from ChatDevices that send messages and record what they receive. A test
 * registers users, creates peers for those who must receive, signs ann in together with the others
 * and opens a chat through open, which returns only once the message field is enabled. Results are
 * checked in what the peers received, in the exchange table (type 1 rows outgoing and type 2
 * incoming, as the queries use them) and in the views the screens show. closeSessions closes
 * ChatDevices after every test.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renvetro.ss.common.AnimatedImageSpan;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.Res;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TalkChatInfo;
import com.renvetro.ss.stubserver.Seeds;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen as a device runs it against the stand-in server, with the other members as
 * second devices of the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * The application, used for intents, string resources, the user's aid and the state the app
     * keeps.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void closeSessions() throws Exception {
        // Runs after each test, passing or failing.
        ChatDevices.close();
    }

    /**
     * Builds and sets up the chat for the intent, then holds until the message field is enabled,
     * which the tests take to mean the chat can send. It returns the controller so callers can
     * reach both the activity and its lifecycle.
     */
    private ActivityController<ChatActivity> open(Intent intent) throws Exception {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        EditText message = chat.get().findViewById(R.id.myMessage);
        ChatDevices.waitFor(message::isEnabled);
        return chat;
    }

    /**
     * Types the text and clicks send without waiting, so callers check the outcome through
     * waitFor.
     */
    private static void send(ActivityController<ChatActivity> chat, String text) {
        ((EditText) chat.get().findViewById(R.id.myMessage)).setText(text);
        chat.get().findViewById(R.id.mySend).performClick();
    }

    /** Text with an emoji reaches the other user and their read mark comes back; a blank one is not sent. */
    @Test
    public void textReachesTheOtherUserAndTheReadMarkComesBack() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));

        // A text of spaces goes first. Bob's first message being the emoji text and ann's single
        // outgoing row show that the blank text was not sent.
        send(chat, "   ");
        send(chat, "hello (heart3)");
        ChatDevices.waitFor(() -> !bobDevice.received.isEmpty());

        Message got = bobDevice.received.get(0);
        assertEquals("hello (heart3)", got.getBody());
        assertEquals(ChatDevices.jid(ann), got.getFrom());
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        // Counts type 1 rows for ann's aid; a count of 1 means the blank text left no row.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "exchange", "type = 1 AND aid = ?", new String[]{String.valueOf(app.getAID())}));
        // The field is cleared after a successful send.
        assertEquals("", ((EditText) chat.get().findViewById(R.id.myMessage)).getText().toString());

        // Bob answers with a blank body and the properties system=reply and the uuid of the
        // message he got; the chat then shows com_alreadyRead.
        bobDevice.send(ChatDevices.jid(ann), " ", "system", "reply", "uuid", got.getProperty("uuid").toString());
        String read = app.getString(R.string.com_alreadyRead);
        ChatDevices.waitFor(() -> ChatDevices.shows(chat.get().findViewById(R.id.myListView), read));
    }

    /** An emoji's frame loop ends once its row is bound to another message (a new one arrived). */
    @Test
    public void anEmojiStopsAnimatingOnceItsRowIsBoundAgain() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        // Bob's emoji arrives before the chat opens, so it is shown from the history.
        bobDevice.send(ChatDevices.jid(ann), "(heart3)", "uuid", "uuid-emo-1");
        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));
        ListView list = chat.get().findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> ChatDevices.shows(list, "(heart3)"));
        AnimatedImageSpan emoji = null;
        // Takes the AnimatedImageSpan from the body text of the row that shows (heart3); it still
        // has a drawable while it is on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = list.getChildAt(i).findViewById(R.id.myBody);
            if (body != null && ChatDevices.shows(body, "(heart3)")) {
                emoji = ((Spanned) body.getText()).getSpans(0, body.length(), AnimatedImageSpan.class)[0];
            }
        }
        assertNotNull(emoji.getDrawable());

        // A new message rebinds the list's rows, after which the earlier span's drawable must be
        // null.
        bobDevice.send(ChatDevices.jid(ann), "next", "uuid", "uuid-emo-2");
        ChatDevices.waitFor(() -> ChatDevices.shows(list, "next"));
        assertNull(emoji.getDrawable());
    }

    /** Deleting for both (premium, set by this test's code): a received and a sent message selected, the other user gets the sent one's uuid alone. */
    @Test
    public void aSyncedDeleteNamesOnlyTheOwnMessages() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // Makes ann premium on the server, which the delete-for-both choice requires.
        Seeds.premium(ann.getString("username"), "2099-12-31");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        bobDevice.send(ChatDevices.jid(ann), "are you coming?", "uuid", "uuid-in-4");
        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));
        ListView list = chat.get().findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> ChatDevices.shows(list, "are you coming?"));
        send(chat, "yes");
        ChatDevices.waitFor(() -> bobDevice.received.stream().anyMatch(m -> "yes".equals(m.getBody())) && ChatDevices.shows(list, "yes"));
        // The uuid bob received for ann's yes, the only uuid the delete request may name.
        String own = bobDevice.received.stream().filter(m -> "yes".equals(m.getBody())).findFirst().get().getProperty("uuid").toString();

        // changeDisplayDeleteMessage on the single row of bob's enters delete mode with that row
        // checked; the wait below expects exactly one checked row.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof TalkChatInfo.AnotherChatInfo) {
                chat.get().changeDisplayDeleteMessage(i);
            }
        }
        ChatDevices.waitFor(() -> list.getCheckedItemCount() == 1);
        // Adds ann's own row through setItemChecked, so one received row and one sent row are
        // selected.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof TalkChatInfo.OneselfChatInfo) {
                chat.get().setItemChecked(i, true);
            }
        }
        assertTrue(chat.get().findViewById(R.id.myDeleteButton).isShown());
        chat.get().findViewById(R.id.myDeleteButton).performClick();
        ChatDevices.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.mySubButton) != null);
        // Clicks the dialog's mySubButton, the choice this test expects to send the delete to bob.
        ShadowDialog.getLatestDialog().findViewById(R.id.mySubButton).performClick();
        ChatDevices.waitFor(() -> bobDevice.received.stream().anyMatch(m -> m.getBody().contains("delete_message")));
        // Parses bob's delete_message body. Its uuid array must contain only ann's own uuid, not
        // uuid-in-4 from bob's message.
        ChatInfo.Body delete = ChatInfo.BodyFactory.create(bobDevice.received.stream()
                .filter(m -> m.getBody().contains("delete_message")).findFirst().get().getBody());
        assertEquals("[\"" + own + "\"]", ((ChatInfo.MessageDeleteBody) delete).getUuidJSONArray().toString());
    }

    /** Delete mode: the ticks of the rows shown follow the selection once a scroll has reused the rows' views. */
    @Test
    public void theTicksShownFollowTheSelectionAfterAScroll() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        // Sixteen incoming notes, each stored before the next is sent, so they arrive in order and
        // the list becomes long enough to scroll.
        for (int i = 1; i <= 16; i++) {
            bobDevice.send(ChatDevices.jid(ann), "note " + i, "uuid", "uuid-note-" + i);
            long sent = i;
            // sent is an effectively final copy of i for the lambda; for example, after note 3 the
            // table must hold 3 type 2 rows.
            ChatDevices.waitFor(() -> DatabaseUtils.queryNumEntries(db, "exchange", "type = 2") == sent);
        }
        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));
        ListView list = chat.get().findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> ChatDevices.shows(list, "note 16"));
        // Enters delete mode with the last row, note 16, checked.
        chat.get().changeDisplayDeleteMessage(list.getCount() - 1);
        ChatDevices.waitFor(() -> list.getCheckedItemCount() == 1);
        // Checks the first visible row through its own checkbox, which raises the checked count to
        // 2.
        list.getChildAt(0).findViewById(R.id.myCheck).performClick();
        assertEquals(2, list.getCheckedItemCount());
        ChatDevices.waitFor(() -> !list.isLayoutRequested());

        // Scrolling up by two list heights makes the list reuse row views for other positions.
        // Each shown checkbox, at child i, must then match isItemChecked for position first+i.
        list.scrollListBy(-list.getHeight());
        list.scrollListBy(-list.getHeight());
        ChatDevices.waitFor(() -> !list.isLayoutRequested());
        int first = list.getFirstVisiblePosition();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.myCheck);
            assertEquals("row " + (first + i), list.isItemChecked(first + i), box.isChecked());
        }
        // Back leaves delete mode, and the choice mode returns to none.
        chat.get().onBackPressed();
        ChatDevices.waitFor(() -> list.getChoiceMode() == ListView.CHOICE_MODE_NONE);
    }

    /** The alive message: confirmed, it reaches every friend. */
    @Test
    public void aliveMessageReachesEveryFriend() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject[] friends = {ChatDevices.register("bob"), ChatDevices.register("cat")};
        ChatDevices.Peer[] devices = {ChatDevices.peer(friends[0]), ChatDevices.peer(friends[1])};
        ChatDevices.signIn(ann, friends);
        Activity alive = Robolectric.setupActivity(AliveMessageActivity.class);
        // The send is confirmed through the dialog's positive button. Both friends must then
        // receive it, and cat's body is msg_alive_message.
        alive.findViewById(R.id.mySend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.myPositiveButton).performClick();
        ChatDevices.waitFor(() -> !devices[0].received.isEmpty() && !devices[1].received.isEmpty());
        assertEquals(app.getString(R.string.msg_alive_message), devices[1].received.get(0).getBody());
    }

    /** The receiving side: a message that came in shows in the chat, and opening it sends the read mark. */
    @Test
    public void openingAChatShowsWhatCameInAndMarksItRead() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        bobDevice.send(ChatDevices.jid(ann), "are you coming?", "uuid", "uuid-in-1");
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        // Holds until bob's message is stored as incoming before the chat opens, so the chat shows
        // it from the database.
        ChatDevices.waitFor(() -> DatabaseUtils.queryNumEntries(db, "exchange", "type = 2 AND aid = ?", new String[]{String.valueOf(app.getAID())}) == 1);

        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));

        ChatDevices.waitFor(() -> ChatDevices.shows(chat.get().findViewById(R.id.myListView), "are you coming?"));
        // Opening the chat sends bob a message with uuid uuid-in-1 whose system property is reply,
        // which is the read mark.
        ChatDevices.waitFor(() -> bobDevice.with("uuid", "uuid-in-1") != null);
        assertEquals("reply", bobDevice.with("uuid", "uuid-in-1").getProperty("system"));
    }

    /** The read mark to a sender without a chat session: no push of it reaches his device. */
    @Test
    public void theReadMarkIsNotPushedToASenderWithoutSession() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        String token = "token-" + bob.getString("username");
        // Registers a token for bob through update.php's data[regid]; Accounts.pushes looks pushes
        // up by that same token.
        ChatDevices.call(bob, "update.php", "data[regid]", token);
        ChatDevices.signIn(ann, bob);
        // Bob's message is injected through the server's /stub/send rather than a peer device, so
        // bob has no chat session.
        Accounts.stub("/stub/send", "from", bob.getString("username"), "to", ann.getString("username"), "body", "are you coming?");
        open(app.getChatIntent(ChatDevices.jid(bob)));

        // the server's echo of the read mark marks it sent (the push, if any, came before it)
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        ChatDevices.waitFor(() -> DatabaseUtils.queryNumEntries(db, "exchange", "type = 2 AND send > 0") == 1);
        assertTrue(Accounts.pushes(token).isEmpty());
    }

    /** A party opened from a chat (party.php open) reaches every member, and its member list shows them. */
    @Test
    public void partyMessagesReachEveryMemberAndTheListShowsThem() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        JSONObject cat = ChatDevices.register("cat");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.Peer catDevice = ChatDevices.peer(cat);
        ChatDevices.signIn(ann, bob, cat);
        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));

        // The user picker's result carries cat's jid under EXTRA_USER_LIST. Given to the chat with
        // request code 70, it leads to a party with bob and cat whose name starts with party.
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
        // Both peers must receive a message carrying the party property with that name.
        ChatDevices.waitFor(() -> bobDevice.with("party", party) != null && catDevice.with("party", party) != null);
        assertEquals("practice at six", catDevice.with("party", party).getBody());

        // The party's member list must show both cat and bob.
        ActivityController<PartyListActivity> list = Robolectric.buildActivity(PartyListActivity.class,
                new Intent(app, PartyListActivity.class).putExtra(App.EXTRA_PARTY, party)).setup();
        ChatDevices.waitFor(() -> ChatDevices.shows(list.get().findViewById(R.id.myListView), "cat")
                && ChatDevices.shows(list.get().findViewById(R.id.myListView), "bob"));
    }

    /** A party of the old kind: a chat opened with several users (the main screen's old-style message) opens as their party. */
    @Test
    public void aChatOfSeveralUsersOpensAsTheirParty() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        JSONObject cat = ChatDevices.register("cat");
        ChatDevices.signIn(ann, bob, cat);
        // EXTRA_USER_LIST holds two jids and no single user, and the chat treats this as an
        // old-style party, as the iso_chat_hint_oldTypeParty hint shows.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra(App.EXTRA_USER_LIST, new ArrayList<>(Arrays.asList(ChatDevices.jid(bob), ChatDevices.jid(cat))))).setup();
        EditText message = chat.get().findViewById(R.id.myMessage);
        String hint = app.getString(R.string.iso_chat_hint_oldTypeParty);
        ChatDevices.waitFor(() -> message.getHint() != null && hint.equals(message.getHint().toString()));
        assertTrue(!chat.get().isFinishing());
    }

    /** A picked photo goes up (transfer.php), the other user gets its fid, and the viewer gets the image by it. */
    @Test
    public void aPhotoGoesUpAndTheViewerFetchesItByFid() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));
        File photo = new File(app.getCacheDir(), "photo.png");
        // A 40 by 30 bitmap filled with one colour and written as a PNG file, which the picker
        // result points at.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ShadowActivity shadow = shadowOf(chat.get());
        // Request code 20 hands the picked file to the chat, which then asks for a crop with
        // request code 1001; the crop result names the same file as its output.
        shadow.callOnActivityResult(20, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ChatDevices.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(1001, crop.requestCode);
        shadow.receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)));
        ChatDevices.waitFor(() -> !bobDevice.received.isEmpty());

        // Bob's message parses as a TransferBody, the kind that carries the uploaded file's fid.
        ChatInfo.Body body = ChatInfo.BodyFactory.create(bobDevice.received.get(0).getBody());
        assertTrue(body instanceof ChatInfo.TransferBody);
        ChatDevices.waitFor(() -> chat.get().findViewById(R.id.myThumb) != null
                && chat.get().findViewById(R.id.myThumb).isShown());
        // Drains the earlier started activities so the next one peeked is the viewer that the
        // thumbnail click starts.
        while (shadow.getNextStartedActivity() != null) {
            // the crop screen started before
        }
        chat.get().findViewById(R.id.myThumb).performClick();
        ChatDevices.waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent viewer = shadow.getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertNotNull(viewer.getData());
        // The file given to the viewer must match the photo byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(viewer.getData().getPath()).toPath()));
    }

    /** Several photos at once: one that cannot be sent is reported, and the photo before it is not sent again. */
    @Test
    public void aPhotoOfSeveralThatFailsDoesNotResendThePreviousOne() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty file, listed after the good photo in the multiple pick.
        File empty = new File(app.getCacheDir(), "empty.png");
        assertTrue(empty.createNewFile());

        // The wait ends on a second delivery, or on one delivery together with the
        // msg_networkDisconnected toast. Exactly one delivery must have happened, so the first
        // photo was not sent again.
        shadowOf(chat.get()).callOnActivityResult(20, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo))
                .putExtra("is_multiple", true)
                .putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList(photo.getPath(), empty.getPath()))));
        String failed = app.getString(R.string.msg_networkDisconnected);
        ChatDevices.waitFor(() -> bobDevice.received.size() > 1
                || (!bobDevice.received.isEmpty() && failed.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, bobDevice.received.size());
    }

    /** The receiving side: a photo that came in shows the thumbnail its message carries (drawn natively, as a device does). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatCameInShowsItsThumbnail() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFCC3333);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes go into the extra JSON's thumb field as Base64 without line breaks,
        // alongside a TransferBody naming fid-1 and the PNG's byte size.
        String extra = new JSONObject().put("thumb", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).toString();
        bobDevice.send(ChatDevices.jid(ann), new ChatInfo.TransferBody("fid-1", "goal.png", "image/png", png.size()).toRawBody(),
                "uuid", "uuid-in-3", "extra", extra);

        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));
        ChatDevices.waitFor(() -> chat.get().findViewById(R.id.myThumb) != null
                && chat.get().findViewById(R.id.myThumb).isShown());
        BitmapDrawable thumb = (BitmapDrawable) ((ImageView) chat.get().findViewById(R.id.myThumb)).getDrawable();
        // The shown thumbnail keeps the bitmap's 40-pixel width and has not been recycled.
        assertEquals(40, thumb.getBitmap().getWidth());
        assertTrue(!thumb.getBitmap().isRecycled());
    }

    /** Canned messages saved on their screen are sent from the chat's phrase list; an emoji picked from the pad goes into the text and its history. */
    @Test
    public void cannedMessagesAreSentAndPickedEmojiGoIntoTheHistory() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        ActivityController<EditCustomMessageActivity> edit =
                Robolectric.buildActivity(EditCustomMessageActivity.class).setup();
        ChatDevices.waitFor(() -> edit.get().findViewById(R.id.myExecButton).hasOnClickListeners());
        ((EditText) edit.get().findViewById(R.id.myEditMessage_1)).setText(" on my way ");
        ((EditText) edit.get().findViewById(R.id.myEditMessage_2)).setText("see you at the field");
        edit.get().findViewById(R.id.myExecButton).performClick();
        assertTrue(edit.get().isFinishing());
        // The saved list holds the first text with its surrounding spaces trimmed.
        assertEquals("on my way", app.getUserCustomMessageList()[0]);

        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));
        chat.get().findViewById(R.id.myPhrase).performClick();
        android.app.AlertDialog phrases = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The phrase list puts the second saved text at position 1, and clicking it sends that
        // text to bob as the message body.
        assertEquals("see you at the field", phrases.getListView().getItemAtPosition(1));
        phrases.getListView().performItemClick(null, 1, 1);
        ChatDevices.waitFor(() -> !bobDevice.received.isEmpty());
        assertEquals("see you at the field", bobDevice.received.get(0).getBody());

        chat.get().findViewById(R.id.myMenuEmoji).performClick();
        ViewPager pager = chat.get().findViewById(R.id.myEmojiViewPager);
        ChatDevices.waitFor(() -> pager.findViewById(R.id.myGridView) != null);
        GridView grid = pager.findViewById(R.id.myGridView);
        // The first emoji of the pad. Picking it puts its key in parentheses into the message
        // field, so the key heart3 gives (heart3), and puts it at the head of the emoji history.
        Res.Emo emo = (Res.Emo) grid.getItemAtPosition(0);
        grid.performItemClick(null, 0, 0);
        assertEquals("(" + emo.getKey() + ")", ((EditText) chat.get().findViewById(R.id.myMessage)).getText().toString());
        assertEquals(emo.getKey(), app.getEmojiHistoryList().get(0).getKey());
    }

    /** The pads: back while the emoji pad is open closes the pad and stays in the chat. */
    @Test
    public void backWithThePadOpenClosesItAndStaysInTheChat() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.signIn(ann, bob);
        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));
        chat.get().findViewById(R.id.myMenuEmoji).performClick();
        // Opening the pad marks its menu button as selected, and back must clear that selection.
        assertTrue(chat.get().findViewById(R.id.myMenuEmoji).isSelected());

        chat.get().onBackPressed();
        assertTrue(!chat.get().findViewById(R.id.myMenuEmoji).isSelected());
        assertTrue(!chat.get().isFinishing());
    }

    /** A contact renamed on the edit-name screen (roster.php) shows under the new name in the chat header. */
    @Test
    public void aRenamedContactShowsUnderTheNewNameInTheChat() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.signIn(ann, bob);
        SQLiteDatabase db = DbHelper.getInstance(app).getWritableDatabase();
        // Saves a person row for bob, with nickname bob under ann's aid, as the name the edit
        // screen starts from.
        DbPerson person = new DbPerson();
        person.aid = app.getAID();
        person.user = ChatDevices.jid(bob);
        person.nickname = "bob";
        person.save(db);

        ActivityController<EditNameActivity> edit = Robolectric.buildActivity(EditNameActivity.class,
                new Intent(app, EditNameActivity.class).putExtra(App.EXTRA_USER, ChatDevices.jid(bob))).setup();
        EditText name = edit.get().findViewById(R.id.myEdit);
        // Accepts either the nickname or an empty field as the loaded state.
        ChatDevices.waitFor(() -> "bob".equals(name.getText().toString()) || name.getText().length() == 0);
        name.setText("Bobby the keeper");
        // The counter shows length over 20: Bobby the keeper is 5+1+3+1+6 = 16 characters.
        assertEquals("16/20", ((TextView) edit.get().findViewById(R.id.myRemain)).getText().toString());
        edit.get().findViewById(R.id.mySave).performClick();
        ChatDevices.waitFor(() -> edit.get().isFinishing());

        ActivityController<ChatActivity> chat = open(app.getChatIntent(ChatDevices.jid(bob)));
        assertEquals("Bobby the keeper", ((TextView) chat.get().findViewById(R.id.tvSubTitle)).getText().toString());
    }

    /** A message in a group's chat reaches every member of the group (group.php). */
    @Test
    public void groupMessagesReachEveryMember() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        JSONObject cat = ChatDevices.register("cat");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.Peer catDevice = ChatDevices.peer(cat);
        ChatDevices.signIn(ann, bob, cat);
        // ann creates the group Keepers through group.php, inviting bob and cat as a
        // comma-separated list of usernames. The returned groupname is what the other two join.
        String group = ChatDevices.call(ann, "group.php", "mode", "create", "gnickname", "Keepers",
                "invites[]", bob.getString("username") + "," + cat.getString("username")).getString("groupname");
        ChatDevices.call(bob, "group.php", "mode", "join", "groupname", group);
        ChatDevices.call(cat, "group.php", "mode", "join", "groupname", group);

        // The group's jid is the groupname followed by @messaging.example. The subtitle ending in
        // (3) counts ann, bob and cat.
        ActivityController<ChatActivity> chat = open(new Intent(app, ChatActivity.class)
                .putExtra(App.EXTRA_GROUP, group + "@messaging.example"));
        ChatDevices.waitFor(() -> ((TextView) chat.get().findViewById(R.id.tvSubTitle)).getText().toString().endsWith("(3)"));
        send(chat, "the game moved to seven");

        // Both peers must receive a message whose group property is the group's jid.
        ChatDevices.waitFor(() -> bobDevice.with("group", group + "@messaging.example") != null
                && catDevice.with("group", group + "@messaging.example") != null);
        assertEquals("the game moved to seven", catDevice.with("group", group + "@messaging.example").getBody());
        assertTrue(!chat.get().isFinishing());
    }

    /** Choosing a chat on the message-select screen (from the secret album) hands it on to its scrapbook. */
    @Test
    public void aChatSelectedForTheAlbumOpensItsScrapbook() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann, bob);
        bobDevice.send(ChatDevices.jid(ann), "photos from saturday", "uuid", "uuid-in-2");
        SQLiteDatabase db = DbHelper.getInstance(app).getReadableDatabase();
        ChatDevices.waitFor(() -> DatabaseUtils.queryNumEntries(db, "exchange", "type = 2 AND aid = ?", new String[]{String.valueOf(app.getAID())}) == 1);

        // With SecretAlbumActivity as EXTRA_FROM, clicking the only chat starts ScrapBookActivity
        // with bob's jid as the user extra.
        ActivityController<MessageSelectActivity> select = Robolectric.buildActivity(MessageSelectActivity.class,
                new Intent(app, MessageSelectActivity.class).putExtra(App.EXTRA_FROM, SecretAlbumActivity.class.getSimpleName()))
                .setup();
        android.widget.ListView list = select.get().findViewById(R.id.myListView);
        // Waits until there is one item and one child view, so the click below has a row view to
        // pass.
        ChatDevices.waitFor(() -> list.getCount() == 1 && list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        Intent scrapbook = shadowOf(select.get()).getNextStartedActivity();
        assertEquals(ScrapBookActivity.class.getName(), scrapbook.getComponent().getClassName());
        assertEquals(ChatDevices.jid(bob), scrapbook.getStringExtra("user"));
    }
}
