/*
 * Robolectric tests of BeginActivity, whose pages sit in a ViewFlipper that screen() reads by
 * index. The registration test calls StubServer.start(0), binds the core service, listens for the
 * MQTT connect broadcast and steps through pages 0 to 2, checking the server's accounts through
 * account() along the way. The restore test builds the screen with the extras a restore supplies
 * and checks that the account of the restore ID now carries this device's devid. type, fillAccount
 * and screen all read the begin field, so a test must set it first.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.renvetro.ss.stubserver.StubServer;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.mqtt.TransportConst;
import com.renvetro.ss.teamnote_chatt.util.RemoteContents;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registering: from the start screen, name, e-mail and password create the account
 * (begin.php run) and open the profile screen, whose answers go to vcard.php before
 * AddTeamActivity opens; a malformed e-mail is refused first; the mail's confirmation link reaches
 * the app over MQTT. Restoring: the account screen a restore opens on takes the account of
 * the restore ID over for this device.
 */
@RunWith(RobolectricTestRunner.class)
public class BeginActivityTest {

    /**
     * Screen under test; each test assigns it before type, fillAccount or screen runs.
     */
    private BeginActivity begin;

    private void type(int id, String text) {
        ((EditText) begin.findViewById(id)).setText(text);
    }

    /**
     * Index of the page on show: 1 is the account form, and 2 is the profile form that follows a
     * successful registration, as both tests use them.
     */
    private int screen() {
        return ((ViewFlipper) begin.findViewById(R.id.myViewFlipper)).getDisplayedChild();
    }

    /** The stand-in server's account of a login e-mail. */
    private static JSONObject account(String email) throws Exception {
        // Returns the first entry of /stub/accounts whose login_email equals the address.
        // optString gives an empty string for entries without that field, so they never match a
        // non-empty address. If nothing matches, the test fails with an AssertionError.
        JSONArray accounts = Accounts.stub("/stub/accounts").getJSONArray("list");
        for (int i = 0; i < accounts.length(); i++) {
            if (email.equals(accounts.getJSONObject(i).optString("login_email"))) {
                return accounts.getJSONObject(i);
            }
        }
        throw new AssertionError("no account of " + email);
    }

    /** Fills the account screen: the name twice (as written and in the alphabet), mail, password twice. */
    private void fillAccount(String lastName, String firstName, String mail, String password) {
        type(R.id.edtLastNameJP, lastName);
        type(R.id.edtFirstNameJP, firstName);
        type(R.id.edtLastName, lastName);
        type(R.id.edtFirstName, firstName);
        type(R.id.myTmpMail, mail);
        type(R.id.myLoginPass1, password);
        type(R.id.myLoginPass2, password);
    }

    @Test
    public void registerConfirmMailAndFillTheProfile() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        StubServer.start(0);
        Accounts.bindCoreService(app);
        // Set to true by the receiver when the MQTT connect-success broadcast arrives; the waiting
        // check reads it through connected::get.
        AtomicBoolean connected = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                connected.set(true);
            }
        }, new IntentFilter(TransportConst.ACTION_MQTT_CONNECT_SUCCESS));
        begin = Robolectric.setupActivity(BeginActivity.class);
        // Leaves the start page for the account form, page 1.
        begin.findViewById(R.id.myScreen0tel).performClick();
        // The e-mail contains a space, so the first Next is refused with email_input_information
        // and the flipper stays on page 1.
        fillAccount("Mori", "Aki", "aki mori@team.test", "secret12");
        begin.findViewById(R.id.myScreen2Next).performClick();
        assertEquals(app.getString(R.string.email_input_information), ShadowToast.getTextOfLatestToast());
        assertEquals(1, screen());

        type(R.id.myTmpMail, "aki@team.test");
        // Runs the pending main-looper tasks before the corrected form is submitted.
        shadowOf(Looper.getMainLooper()).idle();
        begin.findViewById(R.id.myScreen2Next).performClick();
        // Page 2 appears only after registration has answered, so the app's username can then be
        // compared with the server's account for the address.
        LoginActivityTest.await(() -> screen() == 2);
        assertEquals(app.getUsername(), account("aki@team.test").getString("username"));

        begin.findViewById(R.id.mySexLayout).performClick();
        // Picks item 1 of the sex dialog, and the server then stores gender "2" for the account.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        begin.findViewById(R.id.myFinish).performClick();
        // The next screen is read from the application's shadow, not from begin's.
        LoginActivityTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AddTeamActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.isAutoAuth());
        assertEquals("2", account("aki@team.test").getString("gender"));

        // the app logs in to the chat server after registering; the link is opened once it listens
        LoginActivityTest.await(connected::get);
        JSONArray outbox = Accounts.stub("/stub/outbox").getJSONArray("list");
        String link = null;
        for (int i = 0; i < outbox.length(); i++) {
            if ("aki@team.test".equals(outbox.getJSONObject(i).optString("to"))) {
                link = outbox.getJSONObject(i).getString("link");
            }
        }
        RemoteContents.post("https://app.example" + link, new Bundle());
        LoginActivityTest.await(() -> "aki@team.test".equals(app.getUserEmail()));
    }

    @Test
    public void restoreTakesTheAccountOfTheIdOverForThisDevice() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Registers ken and gives him the ID ken01 through id_entry.php, then notes the devid his
        // account holds before the restore.
        JSONObject old = Accounts.register(app, "ken");
        Accounts.stub("/api/001/id_entry.php", "username", old.getString("username"),
                "password", old.getString("password"), "id", "ken01");
        String devid = account(old.getString("login_email")).optString("devid");
        Accounts.bindCoreService(app);

        // the intent AccountRestoreActivity starts once users/relief found the account
        begin = Robolectric.buildActivity(BeginActivity.class, new Intent(app, BeginActivity.class)
                .putExtra(App.EXTRA_FROM, AccountRestoreActivity.class.getSimpleName())
                .putExtra(App.EXTRA_ID, "ken01")).setup().get();
        // With AccountRestoreActivity as EXTRA_FROM, the screen opens directly on the account
        // form, page 1.
        assertEquals(1, screen());
        fillAccount("Ito", "Ken", "ken@team.test", "secret34");
        begin.findViewById(R.id.myScreen2Next).performClick();
        LoginActivityTest.await(() -> screen() == 2);
        // After the restore, the app carries ken's old username, and the server account under the
        // new login e-mail keeps ID ken01 with the app's devid, which differs from the devid noted
        // before.
        assertEquals(old.getString("username"), app.getUsername());
        assertEquals("ken01", account("ken@team.test").getString("id"));
        assertEquals(app.getDevid(), account("ken@team.test").getString("devid"));
        assertNotEquals(devid, app.getDevid());
    }
}
