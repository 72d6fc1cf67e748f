/*
 * Checks chat by team names end to end. Each test registers accounts with ChatDevices, joins them
 * in a team with Games.team, signs one account in and drives real screens through Robolectric. It
 * then checks the outcome on a peer device's received messages or by querying the server with ask.
 * A team name is the username, a dot and the team id, and a JID adds "@messaging.example". Roster
 * syncs and server calls finish asynchronously, so the tests poll with ChatDevices.waitFor. The
 * blocked and hidden cases share one helper, which takes the button, the list screen and the
 * predicate as parameters.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.Games;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.HiddenManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A team's members chat under their team chat names ("<username>.<teamId>"): the contact picker
 * of the team lists them, a message to such a name reaches the member's device, and a blocked
 * or hidden teammate is left out of the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamChatNameTest {

    /**
     * The application object the tests build intents and look up strings from; the cast to App
     * gives access to getChatIntent and the extras.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void closeSessions() throws Exception {
        // Runs after every test, so the next test's register and signIn begin without the previous
        // test's sessions still open.
        ChatDevices.close();
    }

    /** The team's picker shows bob by his team name; ann's message to it reaches bob from her team name. */
    @Test
    public void teamMemberIsPickedByItsTeamNameAndAMessageToItArrives() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // The peer is created before anything is sent so that its received list collects bob's
        // incoming messages, which are read at the end.
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        // team is the suffix "." + team id + "@messaging.example", so appending it to a username
        // gives that user's full team JID, as the asserts below compare.
        String team = "." + Games.team(app, "1", ann, bob).getString("team_id") + "@messaging.example";
        // get() blocks until the roster sync completes, so the picker opened next reads a filled
        // roster.
        ChatDevices.signIn(ann).syncAllRosterAsync().get();

        ActivityController<ContactSelectActivity> select = Robolectric.buildActivity(ContactSelectActivity.class).setup();
        ListView contacts = select.get().findViewById(R.id.myListView);
        // Exactly one row is expected; the assert below shows it is bob, so ann is not offered to
        // herself.
        ChatDevices.waitFor(() -> contacts.getCount() == 1);
        shadowOf(contacts).performItemClick(0);
        select.get().findViewById(R.id.myContactOk).performClick();
        // The picker returns the chosen JIDs in App.EXTRA_USER_LIST; the first entry is the one
        // row clicked.
        String picked = shadowOf(select.get()).getResultIntent().getStringArrayListExtra(App.EXTRA_USER_LIST).get(0);
        assertEquals(bob.getString("username") + team, picked);

        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, app.getChatIntent(picked)).setup();
        // Typing waits until the chat screen enables its message field.
        ChatDevices.waitFor(chat.get().findViewById(R.id.myMessage)::isEnabled);
        ((EditText) chat.get().findViewById(R.id.myMessage)).setText("practice at six");
        chat.get().findViewById(R.id.mySend).performClick();
        ChatDevices.waitFor(() -> !bobDevice.received.isEmpty());
        assertEquals("practice at six", bobDevice.received.get(0).getBody());
        // The sender is ann's team JID, not her plain username.
        assertEquals(ann.getString("username") + team, bobDevice.received.get(0).getFrom());
    }

    /**
     * Among teammates (picked by team names): ann renames the group (not to an empty name)
     * and unticks cat, who is removed; bob leaves it.
     */
    @Test
    public void teammatesGroupIsRenamedLosesTheUntickedMemberAndIsLeft() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        JSONObject cat = ChatDevices.register("cat");
        String bobName = bob.getString("username");
        String catName = cat.getString("username");
        // Builds "Runners" with ann, bob and cat all joined, so the member list starts with three
        // people.
        String group = teammatesGroup(ann, bob, cat);
        ChatDevices.signIn(ann).syncAllRosterAsync().get();
        ActivityController<GroupActivity> screen = Robolectric.buildActivity(GroupActivity.class,
                new Intent(app, GroupActivity.class).putExtra(App.EXTRA_GROUP, group + "@messaging.example")).setup();
        // Waits until cat's row shows, so the member list has loaded before the rename starts.
        ChatDevices.waitFor(() -> ChatDevices.shows(screen.get().findViewById(R.id.myListView), "cat"));

        screen.get().findViewById(R.id.tvTeamName).performClick();
        // Robolectric does not launch started activities, so the editor is built from the recorded
        // intent by hand, and its result is later fed back with receiveResult.
        Intent rename = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        ActivityController<EditGroupActivity> edit = Robolectric.buildActivity(EditGroupActivity.class, rename).setup();
        ((EditText) edit.get().findViewById(R.id.edtName)).setText(" ");
        // The name " " holds only whitespace, so saving is refused with the empty-name toast.
        edit.get().findViewById(R.id.btnSaveName).performClick();
        assertEquals(app.getString(R.string.msg_err_empty_group_name), ShadowToast.getTextOfLatestToast());
        // Runs pending main-thread work from the refused save before the second attempt.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) edit.get().findViewById(R.id.edtName)).setText("Road Runners");
        edit.get().findViewById(R.id.btnSaveName).performClick();
        // Hands the editor's result back to the group screen, which sends the new name; the wait
        // below confirms it on the server's vcard.
        shadowOf(screen.get()).receiveResult(rename, shadowOf(edit.get()).getResultCode(), shadowOf(edit.get()).getResultIntent());
        ChatDevices.waitFor(() -> ask(ann, "vcard.php", "mode", "get", "user", group).contains("Road Runners"));

        screen.get().findViewById(R.id.myContactSelect).performClick();
        Intent pick = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        ActivityController<ContactSelectActivity> select = Robolectric.buildActivity(ContactSelectActivity.class, pick).setup();
        ListView contacts = select.get().findViewById(R.id.myListView);
        // Two rows are expected, bob and cat; row 1 is pre-ticked as a current member, and the
        // asserts below show it is cat.
        ChatDevices.waitFor(() -> contacts.getCount() == 2 && contacts.isItemChecked(1));
        // Clicking the ticked row unticks it, so confirming the picker removes cat.
        shadowOf(contacts).performItemClick(1);
        select.get().findViewById(R.id.myContactOk).performClick();
        shadowOf(screen.get()).receiveResult(pick, shadowOf(select.get()).getResultCode(), shadowOf(select.get()).getResultIntent());
        ChatDevices.waitFor(() -> !ask(ann, "group.php", "mode", "get", "groupname", group).contains(catName));
        // Only the unticked member is removed; bob stays in the group.
        assertTrue(ask(ann, "group.php", "mode", "get", "groupname", group).contains(bobName));

        // Switches the signed-in account to bob so that the leave is done as him.
        ChatDevices.signIn(bob);
        ActivityController<GroupActivity> bobs = Robolectric.buildActivity(GroupActivity.class,
                new Intent(app, GroupActivity.class).putExtra(App.EXTRA_GROUP, group + "@messaging.example")).setup();
        // The leave button opens a confirmation dialog, whose positive button is pressed next.
        bobs.get().findViewById(R.id.myLeaveGroup).performClick();
        ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.myPositiveButton).performClick();
        ChatDevices.waitFor(() -> !ask(ann, "group.php", "mode", "get", "groupname", group).contains(bobName));
        // After bob leaves, ann, the creator, is still a member.
        assertTrue(ask(ann, "group.php", "mode", "get", "groupname", group).contains(ann.getString("username")));
    }

    /** ann's group "Runners", to which bob and cat, her teammates, were invited by their team names and joined. */
    private String teammatesGroup(JSONObject ann, JSONObject bob, JSONObject cat) throws Exception {
        // All three share the team, so the invites can use their team names.
        String team = "." + Games.team(app, "1", ann, bob, cat).getString("team_id");
        // invites[] takes the team names joined by commas; create answers with the groupname that
        // the join calls and callers use.
        String group = ChatDevices.call(ann, "group.php", "mode", "create", "gnickname", "Runners",
                "invites[]", bob.getString("username") + team + "," + cat.getString("username") + team).getString("groupname");
        ChatDevices.call(bob, "group.php", "mode", "join", "groupname", group);
        ChatDevices.call(cat, "group.php", "mode", "join", "groupname", group);
        return group;
    }

    /** In the group editor: a teammate unticked in the first of two picks is still removed on Save. */
    @Test
    public void teammateUntickedInTheFirstOfTwoPicksIsRemovedOnSave() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        JSONObject cat = ChatDevices.register("cat");
        String catName = cat.getString("username");
        String group = teammatesGroup(ann, bob, cat);
        ChatDevices.signIn(ann).syncAllRosterAsync().get();
        ActivityController<GroupActivity> screen = Robolectric.buildActivity(GroupActivity.class,
                new Intent(app, GroupActivity.class).putExtra(App.EXTRA_GROUP, group + "@messaging.example")).setup();
        ChatDevices.waitFor(() -> ChatDevices.shows(screen.get().findViewById(R.id.myListView), "cat"));
        screen.get().findViewById(R.id.myEditGroup).performClick();
        ActivityController<GroupEditActivity> edit = Robolectric.buildActivity(GroupEditActivity.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup();
        // Opens the picker twice; pass 0 unticks row 1 (cat), and pass 1 confirms without changes.
        // The test checks that the second pick does not undo the first pass's untick.
        for (int pass = 0; pass < 2; pass++) {
            edit.get().findViewById(R.id.myContactSelect).performClick();
            Intent pick = shadowOf(edit.get()).getNextStartedActivityForResult().intent;
            ActivityController<ContactSelectActivity> select = Robolectric.buildActivity(ContactSelectActivity.class, pick).setup();
            ListView contacts = select.get().findViewById(R.id.myListView);
            ChatDevices.waitFor(() -> contacts.getCount() == 2);
            if (pass == 0) {
                ChatDevices.waitFor(() -> contacts.isItemChecked(1));
                shadowOf(contacts).performItemClick(1);
            }
            select.get().findViewById(R.id.myContactOk).performClick();
            shadowOf(edit.get()).receiveResult(pick, shadowOf(select.get()).getResultCode(), shadowOf(select.get()).getResultIntent());
        }
        // myBtnRight saves the edit; only then is cat's removal checked on the server.
        edit.get().findViewById(R.id.myBtnRight).performClick();
        ChatDevices.waitFor(() -> !ask(ann, "group.php", "mode", "get", "groupname", group).contains(catName));
    }

    /** A group's chat opened by an invitee whom a teammate invited by his team name: he is a member there, and answers. */
    @Test
    public void teammateInvitedToAGroupOpensItsChatAndAnswers() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // Here the suffix has no domain, because invites take team names.
        String team = "." + Games.team(app, "1", ann, bob).getString("team_id");
        String group = ChatDevices.call(ann, "group.php", "mode", "create", "gnickname", "Runners",
                "invites[]", bob.getString("username") + team).getString("groupname");
        ChatDevices.call(bob, "group.php", "mode", "join", "groupname", group);
        // ann's peer is set up before bob signs in, so it is already collecting when bob's group
        // message arrives.
        ChatDevices.Peer annDevice = ChatDevices.peer(ann);
        ChatDevices.signIn(bob);

        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra(App.EXTRA_GROUP, group + "@messaging.example")).setup();
        // The subtitle ends with "(2)" once both members, ann and bob, are counted.
        ChatDevices.waitFor(() -> ((TextView) chat.get().findViewById(R.id.tvSubTitle)).getText().toString().endsWith("(2)"));
        ((EditText) chat.get().findViewById(R.id.myMessage)).setText("on my way");
        chat.get().findViewById(R.id.mySend).performClick();
        // with returns ann's received message tagged with this group, or null until one arrives.
        ChatDevices.waitFor(() -> annDevice.with("group", group + "@messaging.example") != null);
        assertEquals("on my way", annDevice.with("group", group + "@messaging.example").getBody());
        assertTrue(!chat.get().isFinishing());
    }

    /**
     * A teammate blocked on the contacts screen stays out of the contacts at the next roster sync
     * and in the block list; unblocked there, the next sync brings him back.
     */
    @Test
    public void blockedTeammateStaysOutOfTheContactsUntilUnblocked() throws Exception {
        // The block case: the block button, the block list screen, and BlockManager.isBlocked as
        // the left-out test.
        leftOutTeammateStaysOutUntilTakenBack(R.id.myBlockButton, BlocklistActivity.class,
                BlockManager.getInstance(app)::isBlocked);
    }

    /** The same for a teammate hidden there: he stays in the hidden list until shown again. */
    @Test
    public void hiddenTeammateStaysOutOfTheContactsUntilShownAgain() throws Exception {
        leftOutTeammateStaysOutUntilTakenBack(R.id.myHideButton, HiddenlistActivity.class,
                HiddenManager.getInstance(app)::isHidden);
    }

    /**
     * Ann leaves teammate bob out of her contacts by the edit mode's button: the next roster sync
     * keeps him out while listActivity lists him (leftOut holds); the first choice of his row
     * there takes him back, and the next sync brings him back.
     */
    private void leftOutTeammateStaysOutUntilTakenBack(int button, Class<? extends Activity> listActivity,
            Predicate<String> leftOut) throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // bobName is the team name without domain and is what the managers are queried with;
        // bobJid adds the domain for exiContact2.
        String bobName = bob.getString("username") + "." + Games.team(app, "1", ann, bob).getString("team_id");
        String bobJid = bobName + "@messaging.example";
        CoreService core = ChatDevices.signIn(ann);
        // syncAllRosterSync runs the sync on this thread and returns true on success.
        assertTrue(core.syncAllRosterSync());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(App.EXTRA_TAB, MainActivity.TAB_TAG_CONTACTS_GROUP)).setup().get();
        // Enters the contacts edit mode, which shows the block and hide buttons waited for next.
        main.findViewById(R.id.mySideEditContactBtn).performClick();
        ChatDevices.waitFor(() -> main.findViewById(button).isShown());
        // the edit mode's contacts tab (the side menu's button shows the tab anew)
        ListView contacts = main.getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_TAG_CONTACTS_GROUP)
                .getView().findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> ChatDevices.shows(contacts, "bob"));
        // Clicks every row whose view shows "bob"; getView builds each row afresh from the adapter
        // to read its text.
        for (int i = 0; i < contacts.getCount(); i++) {
            if (ChatDevices.shows(contacts.getAdapter().getView(i, null, contacts), "bob")) {
                shadowOf(contacts).performItemClick(i);
            }
        }
        main.findViewById(button).performClick();
        ChatDevices.waitFor(() -> leftOut.test(bobName));

        assertTrue(core.syncAllRosterSync());
        // exiContact2 is false, so the sync did not bring bob back while he is left out.
        assertFalse(core.exiContact2(bobJid));
        ListView listed = Robolectric.buildActivity(listActivity).setup().get().findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> ChatDevices.shows(listed, "bob"));
        // findViewById on the list takes the first myButton in it, on bob's listed row.
        listed.findViewById(R.id.myButton).performClick();
        // Choosing the first item in the dialog takes bob back, which the wait below sees through
        // the predicate.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        ChatDevices.waitFor(() -> !leftOut.test(bobName));
        assertTrue(core.syncAllRosterSync());
        // Once bob is taken back, the next sync makes him a contact again.
        assertTrue(core.exiContact2(bobJid));
    }

    /** The server's reply to account's call (for waits). */
    private static String ask(JSONObject account, String api, String... params) {
        // Wraps checked exceptions in IllegalStateException so ask can be used inside waitFor
        // lambdas, and returns the reply JSON as text for contains checks.
        try {
            return ChatDevices.call(account, api, params).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
