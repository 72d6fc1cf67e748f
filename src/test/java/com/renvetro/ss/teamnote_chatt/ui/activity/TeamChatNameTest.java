package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.widget.EditText;
import android.widget.ListView;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.Games;
import com.renvetro.ss.teamnote_chatt.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A team's members chat under their team chat names ("<username>.<teamId>"): the contact picker
 * of the team lists them, and a message to such a name reaches the member's device.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamChatNameTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void closeSessions() throws Exception {
        ChatDevices.close();
    }

    /** The team's picker shows bob by his team name; ann's message to it reaches bob from her team name. */
    @Test
    public void teamMemberIsPickedByItsTeamNameAndAMessageToItArrives() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        String team = "." + Games.team(app, "1", ann, bob).getString("team_id") + "@messaging.example";
        ChatDevices.signIn(ann).syncAllRosterAsync().get();

        ActivityController<ContactSelectActivity> select = Robolectric.buildActivity(ContactSelectActivity.class).setup();
        ListView contacts = select.get().findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> contacts.getCount() == 1);
        shadowOf(contacts).performItemClick(0);
        select.get().findViewById(R.id.myContactOk).performClick();
        String picked = shadowOf(select.get()).getResultIntent().getStringArrayListExtra(App.EXTRA_USER_LIST).get(0);
        assertEquals(bob.getString("username") + team, picked);

        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, app.getChatIntent(picked)).setup();
        ChatDevices.waitFor(chat.get().findViewById(R.id.myMessage)::isEnabled);
        ((EditText) chat.get().findViewById(R.id.myMessage)).setText("practice at six");
        chat.get().findViewById(R.id.mySend).performClick();
        ChatDevices.waitFor(() -> !bobDevice.received.isEmpty());
        assertEquals("practice at six", bobDevice.received.get(0).getBody());
        assertEquals(ann.getString("username") + team, bobDevice.received.get(0).getFrom());
    }
}
