/*
 * Robolectric tests that drive a signed-in user's account screens through their views and then
 * check the result in toasts, started intents, app state or the server's JSON listings under
 * /stub. Before each test, setUp registers a new user, signs in and binds the core service; after
 * each test, tearDown calls Accounts.release. A test reaches a later screen only by clicking,
 * taking the next started intent from the shadow activity and building that activity from it.
 * Conditions that depend on background work are handed to Accounts.waitFor instead of being
 * asserted at once.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.PhoneBookFixture;
import com.renvetro.ss.teamnote_chatt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs of the signed-in user against the stand-in server: editing the own name on the
 * profile screen, setting the own ID, the self-introduction, registering an e-mail address, and
 * inviting friends by mail and by SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Application instance shared by setUp and the tests, used for string resources and the state
     * the app keeps.
     */
    private App app;
    /**
     * JSON of the user registered in setUp; serverAccount matches its username field against the
     * server's account list.
     */
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // The second argument is System.nanoTime() modulo 100000000, so it has at most eight
        // digits and changes from run to run; for example, 12345678901234 nanoseconds gives
        // 78901234.
        me = Accounts.register(app, "taro", String.valueOf(System.nanoTime() % 100000000));
        // The account is signed in and the core service bound before any activity is built, and
        // every test relies on that order.
        Accounts.signIn(app, me);
        Accounts.bindCoreService(app);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after each test, including a failing one, so it always follows setUp's
        // Accounts calls.
        Accounts.release();
    }

    /**
     * Writes text into the EditText with the given id; a ClassCastException follows if the id
     * names another kind of view.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void profileNameEditRefusesAnEmptyNameThenSavesTheNewOne() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Goes on only once App.mRxBus reports observers, because the final check reads the
        // profile's view after the edit screen has saved.
        Accounts.waitFor(App.mRxBus::hasObservers);
        profile.findViewById(R.id.img_next_jp).performClick();
        // The intent the arrow's click started, so the edit screen is opened exactly as the
        // profile opened it.
        Intent next = shadowOf(profile).getNextStartedActivity();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, next).setup().get();
        type(edit, R.id.edtLastNameJP, "Yamada");
        // Empties the first-name field while the surname is filled, which is the input the save
        // must refuse.
        type(edit, R.id.edtName, "");
        edit.findViewById(R.id.btnSaveSurname).performClick();
        assertEquals(app.getString(R.string.input_information), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        type(edit, R.id.edtName, "Jiro");
        // Runs the queued main-looper tasks before the second click, so nothing left from the
        // refused save is still pending.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btnSaveSurname).performClick();
        assertTrue(edit.isFinishing());
        // Searches the account's JSON text for the quoted string "Jiro", which matches only a
        // string exactly equal to Jiro and not a longer name containing it.
        Accounts.waitFor(() -> serverAccount().contains("\"Jiro\""));
        assertEquals("Jiro", ((TextView) profile.findViewById(R.id.tvFirstNameJP)).getText().toString());
    }

    /** The account as the server keeps it, in JSON. */
    private String serverAccount() {
        // Fetches /stub/accounts, finds the entry whose username equals me's and returns that
        // entry as JSON text. If no entry matches it returns an empty string, so a contains check
        // fails instead of throwing. Any fetch or JSON error is rethrown as IllegalStateException,
        // which lets waitFor lambdas call it even though they cannot throw checked exceptions.
        try {
            JSONArray accounts = Accounts.stub("/stub/accounts").getJSONArray("list");
            for (int i = 0; i < accounts.length(); i++) {
                if (me.getString("username").equals(accounts.getJSONObject(i).getString("username"))) {
                    return accounts.getJSONObject(i).toString();
                }
            }
            return "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void emailRegistrationChecksThePasswordsThenMailsTheConfirmation() throws Exception {
        EmailActivity email = Robolectric.buildActivity(EmailActivity.class).setup().get();
        type(email, R.id.edtEmail, "taro.new@example.com");
        type(email, R.id.myLoginPass1, "newpass1");
        type(email, R.id.myLoginPass2, "newpass2");
        email.findViewById(R.id.mySendAuth).performClick();
        assertEquals(app.getString(R.string.iso_email_pass_mismatch), ShadowToast.getTextOfLatestToast());

        type(email, R.id.myLoginPass2, "newpass1");
        email.findViewById(R.id.mySendAuth).performClick();
        // The condition scans the outbox again on every evaluation and is true once any mail
        // matches both the to address and the link field.
        Accounts.waitFor(() -> {
            try {
                JSONArray outbox = Accounts.stub("/stub/outbox").getJSONArray("list");
                for (int i = 0; i < outbox.length(); i++) {
                    JSONObject mail = outbox.getJSONObject(i);
                    if ("taro.new@example.com".equals(mail.optString("to")) && mail.has("link")) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** "My ID" asks for the ID: a taken one is refused and asked for again, a free one is kept. */
    @Test
    public void ownIdRefusedWhenTakenThenKept() throws Exception {
        // A second user, hana, gets the ID hana1 directly through id_entry.php, so that ID is
        // already taken when taro asks for it.
        JSONObject hana = Accounts.register(app, "hana", String.valueOf(System.nanoTime() % 100000000));
        Accounts.stub("/api/001/id_entry.php", "username", hana.getString("username"),
                "password", hana.getString("password"), "id", "hana1");
        // The id_entry extra makes the profile show the ID dialog that answerId fills.
        Robolectric.buildActivity(ProfileActivity.class, Intents.getProfileActivity(app, "id_entry")).setup();
        answerId("hana1");
        // The refused ID leads to the msg_err_duplicate_id toast; answerId then reaches the dialog
        // shown again.
        Accounts.waitFor(() -> app.getString(R.string.msg_err_duplicate_id).equals(ShadowToast.getTextOfLatestToast()));
        answerId("taro1");
        // The free ID taro1 ends up both in the app's getUserId_2 and in the server's account JSON
        // as "id":"taro1".
        Accounts.waitFor(() -> "taro1".equals(app.getUserId_2()));
        assertTrue(serverAccount().contains("\"id\":\"taro1\""));
    }

    /**
     * Idles the main looper so the dialog is on screen, types the ID into its myId field and
     * clicks the positive button. It always works on the latest AlertDialog, so a second call
     * reaches the dialog shown again after a refusal.
     */
    private static void answerId(String id) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.myId)).setText(id);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void introductionIsSavedAndShownAgain() throws Exception {
        Activity input = Robolectric.buildActivity(InputIntroductionActivity.class).setup().get();
        type(input, R.id.inputIntroduction, "Left back, free on Sundays");
        input.findViewById(R.id.mySave).performClick();
        Accounts.waitFor(input::isFinishing);
        // A new instance, so the text can only come from what the first one saved, not from the
        // first one's views.
        Activity again = Robolectric.buildActivity(InputIntroductionActivity.class).setup().get();
        Accounts.waitFor(() -> "Left back, free on Sundays".equals(
                ((EditText) again.findViewById(R.id.inputIntroduction)).getText().toString()));
    }

    @Test
    public void inviteByMailNeedsTheOwnIdButBySmsNot() throws Exception {
        BeginInviteActivity invite = Robolectric.buildActivity(BeginInviteActivity.class).setup().get();
        invite.findViewById(R.id.myMail).performClick();
        InviteMailActivity mail = Robolectric.buildActivity(InviteMailActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup().get();
        Accounts.waitFor(mail::isFinishing);
        assertEquals(app.getString(R.string.msg_err_cannotInviteByMail), ShadowToast.getTextOfLatestToast());

        // getNextStartedActivity has already consumed the mail intent, so the next call returns
        // the SMS one.
        invite.findViewById(R.id.mySMS).performClick();
        InviteMailActivity sms = Robolectric.buildActivity(InviteMailActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup().get();
        assertFalse(sms.isFinishing());
    }

    @Test
    public void inviteBySmsShowsTheContactsNumberAndTextsIt() throws Exception {
        PhoneBookFixture.install();
        // Ken is added second, which is why the lookup key "2" in the intent below selects him.
        PhoneBookFixture.add("Hanako Sato", "09011112222", "hanako@example.com");
        PhoneBookFixture.add("Ken Ito", "08033334444", "ken@example.com");
        // the SMS list's tap on Ken: his lookup key, in the SMS mode
        Intent intent = app.getInviteContactIntent("2").putExtra(App.EXTRA_INVITE_MODE, InviteMailActivity.MODE_BEGIN_SMS);
        InviteContactActivity contact = Robolectric.buildActivity(InviteContactActivity.class, intent).setup().get();
        assertEquals("Ken Ito", ((TextView) contact.findViewById(R.id.myDisplayName)).getText().toString());
        ListView list = contact.findViewById(R.id.myListView);
        // the SMS section and his one number; the SMS mode shows no mail section
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.com_inviteBySms),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.myTitle)).getText().toString());

        // Position 1 is Ken's number row and position 0 the SMS section header. Clicking it starts
        // an smsto intent for that number with sms_begin_invite_body as sms_body.
        list.performItemClick(null, 1, 0);
        Intent sms = shadowOf(contact).getNextStartedActivity();
        assertEquals("smsto:08033334444", sms.getDataString());
        assertEquals(app.getString(R.string.sms_begin_invite_body), sms.getStringExtra("sms_body"));
    }
}
