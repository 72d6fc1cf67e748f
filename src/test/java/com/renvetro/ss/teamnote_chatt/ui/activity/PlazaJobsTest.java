/*
 * Exercises the friend plaza screens end to end. A helper fills in the plaza profile, picks a
 * category on the category screen, and saves. One test creates a board thread, replies in it, and
 * deletes the reply. The other opens a plaza chat to a second user and checks that user's device
 * receives the message. Robolectric does not launch started activities itself, so the test builds
 * each screen from its captured intent. Results are handed back to the starting screen by hand.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The friend plaza, through its screens against the stand-in server: a plaza
 * profile with a category, then a board thread with replies, and a chat with another plaza user.
 */
@RunWith(RobolectricTestRunner.class)
public class PlazaJobsTest {

    /**
     * The Robolectric application, read both for string resources in toast checks and for the
     * plaza id the profile save stores.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    /** Registers the signed-in user's plaza profile (not before agreeing), in the first category. */
    private void registerProfile(String nickname) throws Exception {
        // Keeps the controller, not just the activity, so the screen can be paused and resumed
        // around the category result.
        ActivityController<FriendPlazaSettingActivity> setting = Robolectric.buildActivity(FriendPlazaSettingActivity.class).setup();
        Activity screen = setting.get();
        ((EditText) screen.findViewById(R.id.myNickName)).setText(nickname);
        ((EditText) screen.findViewById(R.id.myAgeEdit)).setText("24");
        ((EditText) screen.findViewById(R.id.myCommentEdit)).setText("Looking for running mates");
        screen.findViewById(R.id.myBtnRight).performClick();
        // Saving with nickname, age and comment filled but nothing agreed to is refused with the
        // required-confirmation toast.
        assertEquals(app.getString(R.string.msg_err_required_confirmed), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.mySelectPlazaCategory).performClick();
        // The category picker is started for a result. Its intent is captured here and reused both
        // to build the picker and to route its result back.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity categories = Robolectric.buildActivity(FriendPlazaCategoryActivity.class, pick).setup().get();
        // Categories load asynchronously, so the check button is only pressed once "Baseball" is
        // listed.
        ChatDevices.waitFor(() -> ChatDevices.shows(categories.findViewById(R.id.myListView), "Baseball"));
        categories.findViewById(R.id.myCheck).performClick();
        categories.findViewById(R.id.myBtnRight).performClick();
        // Pauses before delivering the result and resumes after, the lifecycle order in which a
        // real onActivityResult arrives.
        setting.pause();
        shadowOf(screen).receiveResult(pick, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        setting.resume();
        // The open toggle and the agreement must both be set before this second save succeeds.
        // Completion is then awaited through the success toast.
        screen.findViewById(R.id.myOpenToggle).performClick();
        screen.findViewById(R.id.myFriendPlazaAgree).performClick();
        screen.findViewById(R.id.myBtnRight).performClick();
        ChatDevices.waitFor(() -> app.getString(R.string.msg_info_registed_friendplaza_profile).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A profile is registered; a thread made on the board (not without a title) takes a reply, which its writer deletes. */
    @Test
    public void threadOnTheBoardTakesAReplyThatItsWriterDeletes() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        ChatDevices.signIn(ann);
        registerProfile("Ally");
        // A successful registration leaves a nonzero plaza id on the application. The chat test
        // later reads that id for the profile's owner.
        assertTrue(app.getFriendPlazaMyId() != 0);

        ActivityController<FriendPlazaThreadCreateActivity> create = Robolectric.buildActivity(FriendPlazaThreadCreateActivity.class).setup();
        Activity form = create.get();
        // The spinner fills from the server, so the form is used only after it has at least one
        // category.
        ChatDevices.waitFor(() -> ((android.widget.Spinner) form.findViewById(R.id.myCategorySpinner)).getCount() > 0);
        ((EditText) form.findViewById(R.id.myResEdit)).setText("First run on Sunday?");
        form.findViewById(R.id.myCreate).performClick();
        // A body without a title is refused with the title-required toast, and the form stays
        // open.
        assertEquals(app.getString(R.string.msg_err_required_friend_plaza_thread_title), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.myTitleEdit)).setText("Sunday runs");
        form.findViewById(R.id.myCreate).performClick();
        // Creating the thread finishes the form and starts further screens. The loop below skips
        // started intents until it reaches the thread screen.
        ChatDevices.waitFor(() -> form.isFinishing());
        Intent opened = shadowOf(form).getNextStartedActivity();
        while (!FriendPlazaThreadActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(form).getNextStartedActivity();
        }
        Activity thread = Robolectric.buildActivity(FriendPlazaThreadActivity.class, opened).setup().get();
        ListView replies = thread.findViewById(R.id.myListView);
        // The thread's body text is the first row of the list, so the reply posted next becomes
        // row 1.
        ChatDevices.waitFor(() -> ChatDevices.shows(replies, "First run on Sunday?"));
        ((EditText) thread.findViewById(R.id.myComment)).setText("Route: riverside, 10 km");
        thread.findViewById(R.id.myPost).performClick();
        ChatDevices.waitFor(() -> ChatDevices.shows(replies, "Route: riverside, 10 km"));

        // Row 1 is the reply just posted. Row 0 is the thread's opening text.
        replies.getChildAt(1).findViewById(R.id.myDelete).performClick();
        FriendsJobsTest.confirm(app.getString(R.string.msg_confrim_image_delete));
        ChatDevices.waitFor(() -> app.getString(R.string.msg_friend_plaza_thread_res_deleted).equals(ShadowToast.getTextOfLatestToast()));
        ChatDevices.waitFor(() -> !ChatDevices.shows(replies, "Route: riverside, 10 km"));
    }

    /** A plaza chat message, once the server confirms that the other plaza user takes it, reaches that user's device. */
    @Test
    public void plazaChatMessageReachesTheOtherUser() throws Exception {
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.signIn(bob);
        // Clears the token left by sign-in before the profile is registered. The same is done
        // before switching to ann.
        TokenManager.clearToken();
        registerProfile("Bobby");
        // The chat screen takes the partner as a FriendPlazaUser extra. It is built by hand from
        // bob's plaza id, read before ann signs in and replaces the signed-in user.
        FriendPlazaUser bobby = new FriendPlazaUser();
        bobby.id = app.getFriendPlazaMyId();
        bobby.username = bob.getString("username");
        bobby.nickname = "Bobby";
        TokenManager.clearToken();
        ChatDevices.signIn(ChatDevices.register("ann"));
        // A second client logged in as bob, whose received list collects incoming messages.
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);

        Activity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra(App.EXTRA_FRIENDPLAZA_USER, bobby)).setup().get();
        // The send button is enabled only once the chat is ready, so sending earlier would be
        // ignored.
        ChatDevices.waitFor(() -> chat.findViewById(R.id.mySend).isEnabled());
        ((EditText) chat.findViewById(R.id.myMessage)).setText("Run on Sunday?");
        chat.findViewById(R.id.mySend).performClick();
        ChatDevices.waitFor(() -> !bobDevice.received.isEmpty());
        assertEquals("Run on Sunday?", bobDevice.received.get(0).getBody());
        // Shuts down the peer connections opened by ChatDevices.
        ChatDevices.close();
    }
}
