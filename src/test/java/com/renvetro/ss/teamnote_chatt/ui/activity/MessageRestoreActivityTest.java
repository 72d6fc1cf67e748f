/*
 * Exercises MessageRestoreActivity and the two premium restore screens under Robolectric for a
 * freshly registered, signed-in account whose local message table is emptied in setUp. Messages
 * are written straight into the exchange table by received(), a screen button is pressed and its
 * confirmation accepted by confirm(), and each outcome is awaited either as table contents through
 * bodies() or as a dialog text through waitForMessage(). The premium path instead has messages
 * sent through a server stub, so they reach this account only through the server's backup.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.renvetro.ss.stubserver.Seeds;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Message backup and restore: the messages on the phone go to the server (backup/upload), are
 * cleared, and come back from it (backup/download); with nothing to send or fetch the screen says
 * so. A premium account (premium set by this test's code) has the server write its chats of a span
 * into backup files (backup/chat) and restores them file by file (backup/fileinfo, split_download).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRestoreActivityTest {

    private App app;
    private SQLiteDatabase db;
    private MessageRestoreActivity screen;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        me = Accounts.register(app, "kenta");
        Accounts.signIn(app, me);
        // Drops any token held from an earlier test before this account's service is bound.
        TokenManager.clearToken();
        app.setUserEmail("kenta@team.test");
        Accounts.bindCoreService(app);
        db = DbHelper.getInstance(app).getWritableDatabase();
        // Starts each test with no local messages, so counts and the empty-backup case do not
        // depend on other tests.
        db.delete(DbExchange.TABLE_NAME, null, null);
        // Built last, so the screen starts with the account, e-mail and empty table already in
        // place.
        screen = Robolectric.buildActivity(MessageRestoreActivity.class).setup().get();
    }

    /** A message from user kept on the phone, as CoreService stores one. */
    private void received(String user, String body, String mid) {
        DbExchange exchange = new DbExchange();
        exchange.aid = app.getAID();
        exchange.party = "";
        exchange.guser = "";
        exchange.user = user;
        exchange.type = DbExchange.TYPE_ANOTHER;
        exchange.body = body;
        exchange.send = 0;
        exchange.read = 1;
        // The message id doubles as the uuid, so each call needs its own id.
        exchange.mid = mid;
        exchange.uuid = mid;
        exchange.datetime = new Date();
        exchange.save(db);
    }

    private List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        // Reads every stored row; the tests check membership, not order.
        for (DbExchange exchange : DbExchange.getExchangeList(db)) {
            bodies.add(exchange.body);
        }
        return bodies;
    }

    /** Taps the button and confirms with OK. */
    private void confirm(int button) {
        screen.findViewById(button).performClick();
        // The latest dialog is taken to be the confirmation that the click just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.myPositiveButton).performClick();
    }

    /** Waits for a dialog showing text. */
    private void waitForMessage(int text) throws Exception {
        Accounts.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.findViewById(R.id.myMessage);
                // Unlike the check in MainActivityTest, the message must equal the string exactly.
                if (dialog.isShowing() && message != null && app.getString(text).equals(message.getText().toString())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void backedUpClearedAndRestored() throws Exception {
        received("bob", "Practice moved to 6pm", "m1");
        received("bob", "Bring your shoes", "m2");
        confirm(R.id.myBackup);
        // A backup date above zero is taken as the upload having finished.
        Accounts.waitFor(() -> app.getBackupDate() > 0);

        // Clears the phone's copy, so the two messages can only come back from the server.
        db.delete(DbExchange.TABLE_NAME, null, null);
        assertEquals(0, bodies().size());
        confirm(R.id.tv_restore);
        Accounts.waitFor(() -> bodies().size() == 2);
        assertEquals(true, bodies().contains("Practice moved to 6pm") && bodies().contains("Bring your shoes"));
    }

    @Test
    public void premiumBackupRequestedAndRestored() throws Exception {
        String bob = Accounts.register(app, "bob").getString("username");
        // Both messages are sent through the server from the second account to this one, never
        // stored locally.
        Accounts.stub("/stub/send", "from", bob, "to", me.getString("username"), "body", "Practice moved to 6pm");
        Accounts.stub("/stub/send", "from", bob, "to", me.getString("username"), "body", "Bring your shoes");
        // Marks this account premium on the server, which the request screen below needs.
        Seeds.premium(me.getString("username"), "2099-12-31");
        RequestPremiumRestoreMessageActivity request = Robolectric.buildActivity(RequestPremiumRestoreMessageActivity.class).setup().get();
        // The request button is waited on until it is enabled, as the screen enables it only after
        // loading.
        Accounts.waitFor(() -> request.findViewById(R.id.myRequestRestore).isEnabled());
        request.findViewById(R.id.myRequestRestore).performClick();
        Accounts.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.myPositiveButton).performClick();
        // The request counts as accepted once its toast text appears.
        Accounts.waitFor(() -> app.getString(R.string.msg_premium_restore_request_accepted).equals(ShadowToast.getTextOfLatestToast()));

        PremiumMessageRestoreActivity restore = Robolectric.buildActivity(PremiumMessageRestoreActivity.class).setup().get();
        // Restore is enabled only after the screen has found backup files to fetch.
        Accounts.waitFor(() -> restore.findViewById(R.id.tv_restore).isEnabled());
        restore.findViewById(R.id.tv_restore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.myPositiveButton).performClick();
        Accounts.waitFor(() -> bodies().size() == 2);
        assertEquals(true, bodies().contains("Practice moved to 6pm") && bodies().contains("Bring your shoes"));
        // The restored row keeps the sender's user, not only the body.
        assertFalse(DbExchange.getExchangeList(db).get(0).user.isEmpty());
    }

    @Test
    public void nothingToBackUpOrRestore() throws Exception {
        // With an empty table, backup answers with the no-message dialog instead of uploading.
        confirm(R.id.myBackup);
        waitForMessage(R.string.msg_err_data_restore_no_backup_message_error);
        // With nothing on the server, restore answers with its own no-message dialog.
        confirm(R.id.tv_restore);
        waitForMessage(R.string.msg_err_data_restore_nomessage_error);
    }
}
