/*
 * Covers the location and people screens under Robolectric with native graphics: swiping side by
 * side, greeting a friend checked in nearby, adding an official account, the block and hidden
 * lists, the report page and sending a map snapshot. Each test registers its accounts through
 * ChatDevices, signs one in, and where location matters sets the device position with at() before
 * the screen is built. Other accounts act through server calls, such as ChatDevices.call or the
 * token API in post(), between taps on the screen. Outcomes are polled with ChatDevices.waitFor,
 * on list contents, service state, toasts, finishing activities or result intents.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.AppRun;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.HiddenManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.util.LaunchHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs around places and other people, through their screens against the
 * stand-in server: swiping side by side, greeting a friend found nearby, official accounts, the
 * block list, the report page and sending a place from the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NearbyJobsTest {

    /**
     * The application is read once per test instance; JUnit builds a new instance for each test.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    /** Puts this device at latitude, longitude. */
    private static void at(double latitude, double longitude) {
        // Builds a Location with provider name gps and hands it to setLocation; each test calls
        // this before building the screen that reads the position.
        Location here = new Location("gps");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        FusedLocationProviderApi.setLocation(here);
    }

    /** Two people swiping side by side find each other and, once both add, become contacts. */
    @Test
    public void peopleSwipingSideBySideBecomeContacts() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        CoreService core = ChatDevices.signIn(ann);
        at(35.6812, 139.7671);
        // The swipe screen is built after the position is set.
        ActivityController<SwipeActivity> swipe = Robolectric.buildActivity(SwipeActivity.class).setup();
        // The second account enters swipe mode at a nearby point with accuracy 10 before this
        // device searches, so the search can find it.
        ChatDevices.call(bob, "swipe.php", "mode", "entry", "lat", "35.6815", "lng", "139.7675", "acc", "10");
        swipe.get().findViewById(R.id.myImageView).performClick();
        ListView people = swipe.get().findViewById(R.id.myListView);
        // The second account's row must show both its name and the add label.
        ChatDevices.waitFor(() -> ChatDevices.shows(people, "bob") && ChatDevices.shows(people, app.getString(R.string.iso_swipe_list_add)));

        // The second account permits this one first, so this account's add completes the pair.
        ChatDevices.call(bob, "swipe.php", "mode", "permit", "permittee", ann.getString("username"));
        // findViewById on the list returns the first matching button, which is the only row here.
        people.findViewById(R.id.myButton).performClick();
        String bobJid = ChatDevices.jid(bob);
        // Holds until the second account's JID is in this account's contacts.
        ChatDevices.waitFor(() -> core.exiContact2(bobJid));
        ChatDevices.waitFor(() -> ChatDevices.shows(people, app.getString(R.string.iso_swipe_list_completed)));
    }

    /** A friend checked in nearby is listed, and gets one greeting (a second is refused). */
    @Test
    public void friendCheckedInNearbyGetsOneGreeting() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        // The peer records the messages the second account's device receives.
        ChatDevices.Peer bobDevice = ChatDevices.peer(bob);
        ChatDevices.signIn(ann);
        // the main screen's launch check reads the account's GPS flags (searchable unless turned off)
        new LaunchHelper(app).refreshGPSParameter();
        ChatDevices.waitFor(() -> app.getGpsSearchMode() && app.getAdminInvitation());
        at(35.6812, 139.7671);
        Activity find = Robolectric.buildActivity(FindFriendActivity.class).setup().get();
        // The second account's token, taken from the auth stub's accessToken.
        String token = Accounts.stub("/service/v1/auth", "username", bob.getString("username"),
                "password", bob.getString("password")).getString("accessToken");
        // The second account reports a position near this device's own, so it is found as a friend
        // checked in nearby.
        post(token, "/service/v1/locations", "latitude=35.69&longitude=139.77");
        find.findViewById(R.id.checkInButton).performClick();
        ChatDevices.waitFor(() -> ChatDevices.shows(find.findViewById(R.id.friendListView), "bob"));

        Intent greet = new Intent(app, SendGreetingActivity.class).putExtra("userName", bob.getString("username"));
        // The same greeting is sent twice: the first must show the sent toast, the second the
        // failure toast.
        for (String result : new String[]{app.getString(R.string.fb_info_sent), app.getString(R.string.fb_err_failedToSend)}) {
            Activity send = Robolectric.buildActivity(SendGreetingActivity.class, greet).setup().get();
            ((EditText) send.findViewById(R.id.greetingMessage)).setText("Hi, I am nearby");
            send.findViewById(R.id.sendGreetingBtn).performClick();
            // Each send screen closes itself once the send has answered, before its toast is
            // checked.
            ChatDevices.waitFor(send::isFinishing);
            assertEquals(result, ShadowToast.getTextOfLatestToast());
        }
        // Only the first greeting reached the second account's device.
        ChatDevices.waitFor(() -> bobDevice.received.size() == 1);
        assertTrue(bobDevice.received.get(0).getBody().contains("near_friend_request"));
    }

    /** A POST of the token API as another device makes it. */
    private static void post(String token, String path, String form) throws Exception {
        // The server's base address is read from the teamnote.server system property.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("teamnote.server") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The token is sent with the OAuth prefix in the Authorization header.
        c.setRequestProperty("Authorization", "OAuth " + token);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // Reading the response code sends the request; anything but 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }

    /** The official accounts are listed, and one is added to the contacts from its page. */
    @Test
    public void officialAccountIsAddedFromItsPage() throws Exception {
        // Two official accounts are stubbed before the list screen is built.
        Accounts.stub("/stub/official", "name", "Team News", "caption", "Match reports", "description", "Every week");
        Accounts.stub("/stub/official", "name", "Coach Corner", "caption", "Drills", "description", "Plans");
        JSONObject ann = ChatDevices.register("ann");
        CoreService core = ChatDevices.signIn(ann);
        Activity list = Robolectric.buildActivity(PublicAccountListActivity.class).setup().get();
        ListView accounts = list.findViewById(android.R.id.list);
        ChatDevices.waitFor(() -> ChatDevices.shows(accounts, "Team News") && ChatDevices.shows(accounts, "Coach Corner"));

        // Clicking the first row starts the detail screen, whose intent is then built into
        // PublicAccountDetailActivity.
        shadowOf(accounts).performItemClick(0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(PublicAccountDetailActivity.class, detail).setup().get();
        ChatDevices.waitFor(() -> ChatDevices.shows(page.findViewById(R.id.myAccountDesctiption), "Every week"));
        page.findViewById(R.id.myAddContact).performClick();
        // Accepts the dialog that confirms the registration.
        FriendsJobsTest.confirm(app.getString(R.string.msg_registered));
        // After the add, the page shows its delete button instead.
        ChatDevices.waitFor(() -> page.findViewById(R.id.myDeleteContact).isShown());
        assertTrue(core.exiContact2(accountJid(page)));
    }

    private static String accountJid(Activity page) throws Exception {
        // Reads the page's private mPublicUserJID by reflection, so renaming that field breaks
        // this test.
        java.lang.reflect.Field field = PublicAccountDetailActivity.class.getDeclaredField("mPublicUserJID");
        field.setAccessible(true);
        return (String) field.get(page);
    }

    /** A blocked user is unblocked from the block list, a hidden one shown again from the hidden list. */
    @Test
    public void blockedAndHiddenUsersComeBack() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bob = ChatDevices.register("bob");
        ChatDevices.signIn(ann, bob);
        // The block is stored locally and on the server, so the list screen finds it either way.
        BlockManager.getInstance(app).edit().add(bob.getString("username")).commit();
        ChatDevices.call(ann, "update.php", "data[block][" + bob.getString("username") + "][status]", "active");
        Activity blocked = Robolectric.buildActivity(BlocklistActivity.class).setup().get();
        ListView list = blocked.findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> ChatDevices.shows(list, "bob"));
        // The row's button opens a list dialog whose first item unblocks.
        list.findViewById(R.id.myButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        String bobName = bob.getString("username");
        ChatDevices.waitFor(() -> !BlockManager.getInstance(app).isBlocked(bobName));
        // The row is gone once the block is lifted.
        assertFalse(ChatDevices.shows(list, "bob"));

        // The hidden entry is stored only locally before its list screen is built.
        HiddenManager.getInstance(app).edit().add(bobName).commit();
        Activity hidden = Robolectric.buildActivity(HiddenlistActivity.class).setup().get();
        ListView hiddenList = hidden.findViewById(R.id.myListView);
        ChatDevices.waitFor(() -> ChatDevices.shows(hiddenList, "bob"));
        hiddenList.findViewById(R.id.myButton).performClick();
        // As with the block list, the first dialog item restores the user.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        ChatDevices.waitFor(() -> !HiddenManager.getInstance(app).isHidden(bobName));
        ChatDevices.waitFor(() -> !ChatDevices.shows(hiddenList, "bob"));
    }

    /** The report page opens for the reported user and the thread it is about. */
    @Test
    public void reportPageNamesTheUserAndTheThread() throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        ChatDevices.signIn(ann);
        Activity report = Robolectric.buildActivity(UserReportActivity.class,
                Intents.getUserReportActivity(app, "user.bob@messaging.example", "1", "42")).setup().get();
        String url = shadowOf((WebView) report.findViewById(R.id.myReportPageView)).getLastLoadedUrl();
        // The URL is the failure message, so a mismatch shows what was loaded.
        assertTrue(url, url.contains("jid=user.bob@messaging.example") && url.contains("&user=" + ann.getString("username"))
                && url.contains("&action=1&actionid=42"));
    }

    /** The map shows where the device is, and its snapshot goes back to the chat as a file. */
    @Test
    public void mapSnapshotIsSentBack() throws Exception {
        ChatDevices.signIn(ChatDevices.register("ann"));
        at(35.6812, 139.7671);
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        // Sending waits until the map container is shown and its first fragment is not hidden.
        ChatDevices.waitFor(() -> map.get().findViewById(R.id.map_container).isShown()
                && map.get().getSupportFragmentManager().getFragments().size() > 0
                && !map.get().getSupportFragmentManager().getFragments().get(0).isHidden());
        map.get().findViewById(R.id.sendBtn).performClick();
        ChatDevices.waitFor(map.get()::isFinishing);
        // The result intent carries the snapshot as a Uri under MAP, pointing to a file that must
        // not be empty.
        Uri image = shadowOf(map.get()).getResultIntent().getParcelableExtra("MAP");
        assertTrue(new File(image.getPath()).length() > 0);
    }

    /** An address searched on the map is looked up while its progress shows, and then its list opens. */
    @Test
    @Config(shadows = AppRun.Geo.class)
    public void mapAddressSearchShowsItsProgressThenTheList() throws Exception {
        ChatDevices.signIn(ChatDevices.register("ann"));
        at(35.6812, 139.7671);
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        ChatDevices.waitFor(() -> map.get().mGoogleMap != null && !map.get().supportMapFragment.isHidden());
        EditText address = map.get().findViewById(R.id.address);
        address.setText("Shibakoen");
        address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The progress dialog must already show when the search action returns.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ChatDevices.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Once the progress closes, AddressListActivity must be the screen started next.
        assertEquals(AddressListActivity.class.getName(), shadowOf(map.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Turned with its map shown, the map keeps working: a snapshot that cannot be written says so
     * and the map stays, and then one sent goes back as a file.
     */
    @Test
    public void mapTurnedStillSendsAndSaysWhenItCannotSave() throws Exception {
        ChatDevices.signIn(ChatDevices.register("ann"));
        at(35.6812, 139.7671);
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        ChatDevices.waitFor(() -> map.get().mGoogleMap != null && !map.get().supportMapFragment.isHidden());
        // Recreating the activity stands for turning the device; the map must come back before the
        // test goes on.
        map.recreate();
        ChatDevices.waitFor(() -> map.get().mGoogleMap != null);

        // the cache folder cannot take the snapshot's file
        File cache = map.get().getCacheDir();
        for (File file : cache.listFiles()) {
            file.delete();
        }
        assertTrue(cache.delete() && cache.createNewFile());
        // This button saves a snapshot, which must fail with the save-error toast while the map
        // stays open.
        map.get().findViewById(R.id.draw_transition).performClick();
        ChatDevices.waitFor(() -> map.get().getString(R.string.msg_err_saveFile).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(map.get().isFinishing());

        // The folder is put back, so the next send can write its file and finish.
        assertTrue(cache.delete() && cache.mkdir());
        map.get().findViewById(R.id.sendBtn).performClick();
        ChatDevices.waitFor(map.get()::isFinishing);
        Uri image = shadowOf(map.get()).getResultIntent().getParcelableExtra("MAP");
        assertTrue(new File(image.getPath()).length() > 0);
    }
}
