/*
 * Checks, under Robolectric, that the loader's talk list picks up a party chat that another
 * signed-in device opened. Three accounts sign in, one of them opens a party with the other two
 * through party.php and sends it a message, and the test polls the loader until a row keyed by the
 * party name appears. talkList builds the loader's bundle from the app's own account id and runs
 * the load directly on the test thread. rowOf picks out the party's row, and the sessions are
 * closed after each test.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.fragment.info.MessageInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The talk list's rows (MessagesLoader): a party chat that a member opened shows on the other
 * members' lists, named after its members (each under a name), with its latest message.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesLoaderTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void closeSessions() throws Exception {
        // Closes the sessions this test opened through ChatDevices so they do not carry over into
        // the next test.
        ChatDevices.close();
    }

    @SuppressWarnings("unchecked")
    private List<MessageInfo> talkList() {
        Bundle args = new Bundle();
        args.putLong(MessagesLoader.KEY_AID, app.getAID());
        // Calls loadInBackground synchronously rather than through a LoaderManager, then casts the
        // value stored under KEY_INFO_LIST; that unchecked cast is why the method suppresses the
        // warning.
        return (List<MessageInfo>) new MessagesLoader(app, args).loadInBackground().get(MessagesLoader.KEY_INFO_LIST);
    }

    private static MessageInfo rowOf(List<MessageInfo> rows, String party) {
        for (MessageInfo row : rows) {
            if (party.equals(row.party)) {
                return row;
            }
        }
        // Null means the party has no row yet, which the waitFor conditions read as keep waiting.
        return null;
    }

    @Test
    public void aPartyChatShowsUnderItsMembersNames() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        JSONObject cat = ChatDevices.register("cat");
        ChatDevices.signIn(ann, bob, cat);
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        String party = ChatDevices.call(bob, "party.php", "mode", "open",
                "members[]", ChatDevices.jid(ann) + "," + ChatDevices.jid(cat)).getString("partyname");

        // Keeps the "@" and everything after it from the sender's jid, so "x@host" gives "@host"
        // and party + domain addresses the party on the same server.
        String domain = ChatDevices.jid(bob).substring(ChatDevices.jid(bob).indexOf('@'));
        bobDevice.send(party + domain, "practice at six", "party", party, "uuid", "u-1");
        // Delivery is asynchronous, so the test polls the loader instead of reading it once.
        ChatDevices.waitFor(() -> rowOf(talkList(), party) != null);

        MessageInfo row = rowOf(talkList(), party);
        assertEquals("practice at six", row.body);
        assertNotNull(row.datetime);
        List<String> names = Arrays.asList(row.epnames);
        assertEquals(names.toString(), true, names.contains("bob") && names.contains("cat"));
        // the app's built-in official account, which it adds to each party, shows under a name too
        String noName = app.getString(R.string.name_noName);
        // Member names can resolve after the row first appears, so this waits until none of them
        // falls back to the no-name string.
        ChatDevices.waitFor(() -> !Arrays.asList(rowOf(talkList(), party).epnames).contains(noName));
    }
}
