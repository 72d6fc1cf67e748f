package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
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
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs of the signed-in user against the stand-in server: editing the own name on the
 * profile screen, registering an e-mail address, and inviting friends by mail.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private App app;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        me = Accounts.register(app, "taro", String.valueOf(System.nanoTime() % 100000000));
        Accounts.signIn(app, me);
        Accounts.bindCoreService(app);
    }

    @After
    public void tearDown() throws Exception {
        Accounts.release();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void profileNameEditRefusesAnEmptyNameThenSavesTheNewOne() throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Accounts.waitFor(App.mRxBus::hasObservers);
        profile.findViewById(R.id.img_next_jp).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, next).setup().get();
        type(edit, R.id.edtLastNameJP, "Yamada");
        type(edit, R.id.edtName, "");
        edit.findViewById(R.id.btnSaveSurname).performClick();
        assertEquals(app.getString(R.string.input_information), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        type(edit, R.id.edtName, "Jiro");
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btnSaveSurname).performClick();
        assertTrue(edit.isFinishing());
        Accounts.waitFor(() -> serverAccount().contains("\"Jiro\""));
        assertEquals("Jiro", ((TextView) profile.findViewById(R.id.tvFirstNameJP)).getText().toString());
    }

    /** The account as the server keeps it, in JSON. */
    private String serverAccount() {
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

    @Test
    public void inviteByMailNeedsTheOwnIdButBySmsNot() throws Exception {
        BeginInviteActivity invite = Robolectric.buildActivity(BeginInviteActivity.class).setup().get();
        invite.findViewById(R.id.myMail).performClick();
        InviteMailActivity mail = Robolectric.buildActivity(InviteMailActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup().get();
        Accounts.waitFor(mail::isFinishing);
        assertEquals(app.getString(R.string.msg_err_cannotInviteByMail), ShadowToast.getTextOfLatestToast());

        invite.findViewById(R.id.mySMS).performClick();
        InviteMailActivity sms = Robolectric.buildActivity(InviteMailActivity.class,
                shadowOf(invite).getNextStartedActivity()).setup().get();
        assertFalse(sms.isFinishing());
    }
}
