/*
 * Robolectric tests that drive the contact screens through their real views and then check the
 * outcome both on screen and at the server. Each test registers accounts with ChatDevices, signs
 * some of them in, and sets up activities with Robolectric controllers. Work that finishes in the
 * background is awaited by polling with ChatDevices.waitFor. Robolectric does not launch the
 * activities a screen starts, so a test takes each started Intent from the shadow and builds the
 * next screen from it. Where a screen expects a result, the test hands that result back itself
 * with receiveResult.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.DeviceCamera;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.fragment.info.ContactItemInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contact jobs through their screens, against the stand-in server: picking contacts
 * for a group and joining it, adding a friend by ID, reading a friend's QR code, unblocking.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsJobsTest {

    /**
     * The Robolectric application cast to App; the tests use it to build intents, resolve string
     * resources and set the team.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, whether it passed or failed, so ChatDevices state from one test is
     * closed before the next one registers accounts.
     */
    @After
    public void closeSessions() throws Exception {
        ChatDevices.close();
    }

    /** The roster entry of jid in account's contact.php list, or null. */
    private static JSONObject rosterEntry(JSONObject account, String jid) throws Exception {
        // Fetches a fresh roster from the server on every call and scans it in order, returning
        // the first entry whose jid matches. Callers chain getJSONArray onto the result, so a
        // missing entry fails the test with a NullPointerException.
        JSONArray list = ChatDevices.call(account, "contact.php", "mode", "roster", "action", "list").getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (jid.equals(list.getJSONObject(i).getString("jid"))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Presses OK on the dialog shown last, which says message. */
    static void confirm(String message) {
        // Only the most recently shown dialog is checked. The message is asserted before the click
        // so that a different dialog fails the test instead of being accepted by mistake.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.myMessage)).getText().toString());
        dialog.findViewById(R.id.myPositiveButton).performClick();
    }

    /** The picker for a new party chat wants someone, and for two or more a room name; both go back with it. */
    @Test
    public void twoContactsPickedForAPartyGoBackWithItsName() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        ChatDevices.signIn(ann, ChatDevices.register("bob"), ChatDevices.register("cat"));
        ActivityController<ContactSelectActivity> select = Robolectric.buildActivity(ContactSelectActivity.class,
                new Intent(app, ContactSelectActivity.class).putExtra(App.EXTRA_ALERT, app.getText(R.string.alert_invite_party))).setup();
        ListView contacts = select.get().findViewById(R.id.myListView);
        // The contact list fills asynchronously, so the test waits for both of ann's contacts (bob
        // and cat) before it clicks anything.
        ChatDevices.waitFor(() -> contacts.getCount() == 2);
        // Pressing OK with nothing picked must be refused with the no-selection toast.
        select.get().findViewById(R.id.myContactOk).performClick();
        assertEquals(app.getString(R.string.msg_err_noSelection), ShadowToast.getTextOfLatestToast());
        // Two rows are picked here, so the next OK needs a room name and is refused until one is
        // typed.
        shadowOf(contacts).performItemClick(0);
        shadowOf(contacts).performItemClick(1);
        select.get().findViewById(R.id.myContactOk).performClick();
        assertEquals(app.getString(R.string.msg_err_empty_group_name), ShadowToast.getTextOfLatestToast());

        ((EditText) select.get().findViewById(R.id.edtGroupName)).setText("Weekend run");
        select.get().findViewById(R.id.myContactOk).performClick();
        assertTrue(select.get().isFinishing());
        Intent result = shadowOf(select.get()).getResultIntent();
        // The result carries both picked users, and the room name under the literal key
        // data_group.
        assertEquals(2, result.getStringArrayListExtra(App.EXTRA_USER_LIST).size());
        assertEquals("Weekend run", result.getStringExtra("data_group"));
    }

    /** The picker invites a contact to a new group (not without a name); the invitee joins it. */
    @Test
    public void groupMadeWithPickedContactIsJoinedByTheInvitee() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // Adds bob to ann's contacts before the editor opens; the call must return true.
        assertTrue(ChatDevices.signIn(ann, bob).updPersonSync(ChatDevices.jid(bob), true));
        ActivityController<GroupEditActivity> edit = Robolectric.buildActivity(GroupEditActivity.class).setup();
        // Saving before any name is typed is refused with the empty-name toast, even though no
        // contact has been picked yet.
        edit.get().findViewById(R.id.myBtnRight).performClick();
        assertEquals(app.getString(R.string.msg_err_empty_group_name), ShadowToast.getTextOfLatestToast());

        edit.get().findViewById(R.id.myContactSelect).performClick();
        // The same Intent is given back to receiveResult below, so the shadow can match the result
        // to the request the editor made.
        Intent pick = shadowOf(edit.get()).getNextStartedActivityForResult().intent;
        ActivityController<ContactSelectActivity> select = Robolectric.buildActivity(ContactSelectActivity.class, pick).setup();
        ListView contacts = select.get().findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> contacts.getCount() == 1);
        shadowOf(contacts).performItemClick(0);
        select.get().findViewById(R.id.myContactOk).performClick();
        assertTrue(select.get().isFinishing());
        // The editor is paused and resumed around the result, as Android does when a started
        // activity returns.
        edit.pause();
        shadowOf(edit.get()).receiveResult(pick, shadowOf(select.get()).getResultCode(), shadowOf(select.get()).getResultIntent());
        edit.resume();
        ChatDevices.waitFor(() -> ChatDevices.shows(edit.get().findViewById(R.id.myListView), "bob"));
        ((EditText) edit.get().findViewById(R.id.edtFirstNameJP)).setText("Runners");
        edit.get().findViewById(R.id.myBtnRight).performClick();
        ChatDevices.waitFor(edit.get()::isFinishing);

        // The group is taken as the last roster entry, which relies on the newest group being
        // listed last.
        JSONArray groups = ChatDevices.call(bob, "contact.php", "mode", "roster", "action", "list").getJSONArray("list");
        String group = groups.getJSONObject(groups.length() - 1).getString("jid");
        // Before bob joins, the first group tag on his roster entry is :inv; after joining it must
        // become :all.
        assertEquals(":inv", rosterEntry(bob, group).getJSONArray("groups").getString(0));

        CoreService core = ChatDevices.signIn(bob);
        // Blocks on the returned future, so bob's roster is synced before the group screen reads
        // it.
        core.syncAllRosterAsync().get();
        TeamInfo team = new TeamInfo();
        team.setTeamName("Tigers");
        app.setTeamInfo(team);
        ActivityController<GroupActivity> screen = Robolectric.buildActivity(GroupActivity.class,
                new Intent(app, GroupActivity.class).putExtra(App.EXTRA_GROUP, group)).setup();
        // Waits for the member list to show ann, the creator, before pressing join.
        ChatDevices.waitFor(() -> ChatDevices.shows(screen.get().findViewById(R.id.myListView), "ann"));
        screen.get().findViewById(R.id.myJoinGroup).performClick();
        ChatDevices.waitFor(screen.get()::isFinishing);
        assertEquals(":all", rosterEntry(bob, group).getJSONArray("groups").getString(0));
        // Membership is checked by a substring match of bob's username in the members array's JSON
        // text.
        assertTrue(ChatDevices.call(bob, "group.php", "mode", "get", "groupname", group)
                .getJSONArray("members").toString().contains(bob.getString("username")));
    }

    /** A member tapped in the group opens his popup, and the private chat it starts closes the group screen (and starts nothing else). */
    @Test
    public void privateChatFromAGroupMemberClosesTheGroupScreen() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // The group is created and joined directly through group.php, so this test exercises only
        // the group screen and the popup.
        String group = ChatDevices.call(ann, "group.php", "mode", "create", "gnickname", "Runners",
                "invites[]", bob.getString("username")).getString("groupname");
        ChatDevices.call(bob, "group.php", "mode", "join", "groupname", group);
        ChatDevices.signIn(ann, bob).syncAllRosterAsync().get();
        TeamInfo team = new TeamInfo();
        team.setTeamName("Tigers");
        app.setTeamInfo(team);
        ActivityController<GroupActivity> screen = Robolectric.buildActivity(GroupActivity.class,
                new Intent(app, GroupActivity.class).putExtra(App.EXTRA_GROUP, group + "@messaging.example")).setup();
        ListView members = screen.get().findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> ChatDevices.shows(members, "bob"));
        int row = 0;
        // Matches on the username followed by the at sign, so a longer username that merely starts
        // the same way is not picked. The earlier wait guarantees that a matching row exists
        // before the loop runs.
        while (!((GroupContactInfo) members.getItemAtPosition(row)).user.startsWith(bob.getString("username") + "@")) {
            row++;
        }
        shadowOf(members).performItemClick(row);
        Intent popup = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ContactPopupActivity.class.getName(), popup.getComponent().getClassName());
        // Returns RESULT_OK with no data, as the popup does once it has started the private chat.
        shadowOf(screen.get()).receiveResult(popup, Activity.RESULT_OK, null);
        assertTrue(screen.get().isFinishing());
        // The group screen must only finish: a null next Intent shows it started no other screen
        // itself.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    /** The popup of someone not in the contacts shows its add row, which adds him. */
    @Test
    public void popupOfANonContactAddsHim() throws Exception {
        JSONObject bob = ChatDevices.register("bob");
        CoreService core = ChatDevices.signIn(ChatDevices.register("ann"));
        Activity popup = Robolectric.buildActivity(ContactPopupActivity.class,
                new Intent(app, ContactPopupActivity.class).putExtra(App.EXTRA_USER, ChatDevices.jid(bob))).setup().get();
        // isShown is true only if the add row and all of its parents are visible, which is how a
        // non-contact's popup is recognised.
        assertTrue(popup.findViewById(R.id.myAdd).isShown());
        popup.findViewById(R.id.myAdd).performClick();
        ChatDevices.waitFor(popup::isFinishing);
        assertEquals(app.getString(R.string.msg_info_addContact), ShadowToast.getTextOfLatestToast());
        // Checks through CoreService that bob is now one of ann's contacts.
        assertTrue(core.exiContact2(ChatDevices.jid(bob)));
    }

    /** An unknown ID gets the code's message; two known ones are added and show in Contacts, where a chat with one reaches him. */
    @Test
    public void friendsFoundByIdShowInContactsWhereAChatReachesOne() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // Gives bob and cat the search IDs bobrunner and catrunner; nobodyhere is never
        // registered.
        ChatDevices.call(bob, "id_entry.php", "id", "bobrunner");
        ChatDevices.call(ChatDevices.register("cat"), "id_entry.php", "id", "catrunner");
        // bobDevice collects the messages bob receives, so the chat sent later can be checked on
        // his side.
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann);
        TeamInfo team = new TeamInfo();
        team.setTeamName("Tigers");
        app.setTeamInfo(team);
        // the contacts tab, paused under the search screen
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(App.EXTRA_TAB, MainActivity.TAB_TAG_CONTACTS_GROUP)).setup().pause();
        Activity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        EditText keyword = search.findViewById(R.id.myKeyword);
        keyword.setText("nobodyhere");
        search.findViewById(R.id.mySearch).performClick();
        // An unknown ID must produce the not-found toast.
        ChatDevices.waitFor(() -> app.getString(R.string.msg_err_notFoundUser).equals(ShadowToast.getTextOfLatestToast()));
        for (String name : new String[]{"bob", "cat"}) {
            keyword.setText(name + "runner");
            search.findViewById(R.id.mySearch).performClick();
            // Each search must show the matching user in the result view before the add button is
            // pressed.
            ChatDevices.waitFor(() -> ChatDevices.shows(search.findViewById(R.id.myResult), name));
            search.findViewById(R.id.myAddContact).performClick();
            assertEquals(app.getString(R.string.msg_info_addContact), ShadowToast.getTextOfLatestToast());
        }
        // An added friend goes straight into the :all group, with no :inv step as for a group
        // invitation.
        assertEquals(":all", rosterEntry(ann, ChatDevices.jid(bob)).getJSONArray("groups").getString(0));

        main.resume();
        ListView contacts = main.get().findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> ChatDevices.shows(contacts, "bob") && ChatDevices.shows(contacts, "cat"));
        int row = 0;
        // Rows are located by name because the order of the contact list is not assumed.
        while (!"bob".equals(((ContactItemInfo) contacts.getItemAtPosition(row)).name)) {
            row++;
        }
        shadowOf(contacts).performItemClick(row);
        // The popup is built from the Intent the contact click started.
        Activity popup = Robolectric.buildActivity(ContactPopupActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        popup.findViewById(R.id.myChat).performClick();
        Activity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(popup).getNextStartedActivity()).setup().get();
        EditText message = chat.findViewById(R.id.myMessage);
        // Waits until the message box is enabled before typing, so the text is not set on a box
        // that cannot be used yet.
        ChatDevices.waitFor(message::isEnabled);
        message.setText("practice at ten");
        chat.findViewById(R.id.mySend).performClick();
        // Delivery is asynchronous; the first message bob receives must carry the typed body.
        ChatDevices.waitFor(() -> !bobDevice.received.isEmpty());
        assertEquals("practice at ten", bobDevice.received.get(0).getBody());
    }

    /** The QR code one device shows is read by another's camera (not a code without a friend), and adds the friend. */
    @Test
    public void qrCodeShownByOneDeviceAddsTheFriendOnAnother() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.signIn(ann);
        Activity mine = Robolectric.buildActivity(CreateQRActivity.class).setup().get();
        // Takes ann's QR code as a bitmap straight from the ImageView, the image her screen shows.
        Bitmap code = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.myQrImage)).getDrawable()).getBitmap();

        CoreService core = ChatDevices.signIn(bob);
        Activity reader = Robolectric.buildActivity(ReadQRActivity.class).setup().get();
        // A valid QR code whose text carries no friend must be rejected with the invalid-data
        // dialog.
        DeviceCamera.show(reader, new BarcodeEncoder().encodeBitmap("no friend here", BarcodeFormat.QR_CODE, 300, 300));
        confirm(app.getString(R.string.msg_err_qrdata_is_invalid));
        DeviceCamera.show(reader, code);
        // ann's own code leads to a confirmation that names ann; pressing OK there adds her.
        confirm(app.getString(R.string.msg_confirm_add_friend, "ann"));
        assertEquals(app.getString(R.string.msg_info_addContact), ShadowToast.getTextOfLatestToast());
        // bob, the device that read the code, now has ann as a contact.
        assertTrue(core.exiContact2(ChatDevices.jid(ann)));
    }
}
