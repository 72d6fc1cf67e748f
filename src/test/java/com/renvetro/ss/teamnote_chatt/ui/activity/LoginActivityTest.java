package com.renvetro.ss.teamnote_chatt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Games;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.ui.dialog.WebAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Logging in with e-mail and password (begin.php mode=login), the password
 * reminder (email_entry.php remind) and the account restore (users/relief), with their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private App app;
    private JSONObject account;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        account = Accounts.register(app, "lena", "09010000201");
        Accounts.bindCoreService(app);
        login = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        Accounts.release();
        // the access token outlives a test: the next one logs in another account
        TokenManager.clearToken();
    }

    private void send(int button, String email, String pass) {
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        if (pass != null) {
            ((EditText) login.findViewById(R.id.edtPassword)).setText(pass);
        }
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(button).performClick();
    }

    /** Runs the main looper until condition holds; the first call of a run waits for the app's HTTP stack to warm up. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for a dialog that shows text. */
    private void awaitDialog(int text) throws InterruptedException {
        String expected = app.getString(text);
        await(() -> ShadowAlertDialog.getLatestDialog() != null
                && expected.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
    }

    @Test
    public void loginChecksThePasswordThenKeepsTheAccountAndOpensTheMainScreen() throws Exception {
        send(R.id.btnRequestLogin, "lena-09010000201@team.test", "abc");
        awaitDialog(R.string.error_login);
        send(R.id.btnRequestLogin, "lena-09010000201@team.test", "wrongpass");
        awaitDialog(R.string.error_mail_login);
        assertTrue(!app.isAutoAuth());

        send(R.id.btnRequestLogin, "lena-09010000201@team.test", "secret");
        await(() -> app.isAutoAuth());
        assertEquals(account.getString("username"), app.getUsername());
        assertEquals(account.getString("password"), app.getPassword());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // the main screen's launch work (chat connection, launch checks) runs after a login too
        assertTrue(next.getBooleanExtra(App.EXTRA_FIRST, false));
    }

    /** Logs who in and opens the main screen the login starts; answers the screen that one starts next. */
    private Intent nextScreenAfterLogin(JSONObject who) throws Exception {
        send(R.id.btnRequestLogin, who.getString("login_email"), "secret");
        await(() -> app.isAutoAuth());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** A member on a new device: the team is kept before any tab needs it, so Games first lists its games and opens one in its score chat. */
    @Test
    public void aMemberWhoLogsInOpensTheTeamsGamesFirst() throws Exception {
        Accounts.signIn(app, account);
        JSONObject team = new JSONObject().put("team_id", Accounts.createTeam(app, "Tigers").getTeamId());
        Games.score(Games.game(team, "Spring cup", 0), "half", "1", "score", "1", "opposition_score", "0");
        assertEquals(MainActivity.class.getName(), nextScreenAfterLogin(account).getComponent().getClassName());
        assertEquals("Tigers", TeamSharePreferences.getInstance(app).getTeam().getTeamName());
        assertEquals(SoccerChatActivity.class.getName(), Games.tap(Games.gamesTab(app, 2), 1).getComponent().getClassName());
    }

    /** The main screen a member's login restarts once the team is kept goes on with the first launch: it shows the latest popup, which OK marks seen. */
    @Test
    public void aMemberWhoLogsInSeesTheLatestPopupOnTheRestartedMainScreen() throws Exception {
        Accounts.signIn(app, account);
        Accounts.createTeam(app, "Lions");
        Accounts.stub("/stub/config", "popup", "1");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, nextScreenAfterLogin(account)).setup().get();
            // the popup the restarted screen shows (the dialog's context wraps its screen)
            Supplier<Optional<Dialog>> popup = () -> ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof WebAlertDialog
                    && ((ContextWrapper) dialog.getContext()).getBaseContext() == main).findFirst();
            await(() -> popup.get().isPresent());
            popup.get().get().findViewById(R.id.myPositiveButton).performClick();
            assertEquals(1, app.getPopupSerialCurrent());
        } finally {
            Accounts.stub("/stub/config", "popup", "0");
        }
    }

    /** An account in no team goes on to pick or make one; a login is no registration, so its launch shows the latest popup. */
    @Test
    public void anAccountInNoTeamWhoLogsInIsSentToPickOneAndSeesTheLatestPopup() throws Exception {
        Accounts.stub("/stub/config", "popup", "1");
        try {
            assertEquals(SwitchTeamActivity.class.getName(), nextScreenAfterLogin(Accounts.register(app, "nina")).getComponent().getClassName());
            await(() -> ShadowDialog.getLatestDialog() instanceof WebAlertDialog);
        } finally {
            Accounts.stub("/stub/config", "popup", "0");
        }
    }

    @Test
    public void reminderGoesToKnownAddressesOnly() throws Exception {
        login.findViewById(R.id.tvForgotPassword).performClick();
        await(() -> login.findViewById(R.id.imgSend) != null);
        send(R.id.imgSend, "nobody@team.test", null);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.iso_login_notFound), ShadowToast.getTextOfLatestToast());
        send(R.id.imgSend, "lena-09010000201@team.test", null);
        awaitDialog(R.string.iso_login_reminder_done);
    }

    @Test
    public void restoreFindsTheAccountByNumberNicknameAndIdThenGoesOnToRegistration() throws Exception {
        Accounts.stub("/api/001/id_entry.php", "username", account.getString("username"),
                "password", account.getString("password"), "id", "lena01");
        login.findViewById(R.id.tvRestore).performClick();
        AccountRestoreActivity restore = Robolectric.buildActivity(AccountRestoreActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) restore.findViewById(R.id.myNumber)).setText("09010000201");
        ((EditText) restore.findViewById(R.id.myNickname)).setText("lena");
        ((EditText) restore.findViewById(R.id.edtLastName)).setText("lena99");
        restore.findViewById(R.id.myConfirm).performClick();
        String refused = app.getString(R.string.msg_err_account_restore_no_data_error);
        await(() -> ShadowDialog.getLatestDialog() != null && refused.equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.myMessage)).getText().toString()));

        ((EditText) restore.findViewById(R.id.edtLastName)).setText("lena01");
        restore.findViewById(R.id.myConfirm).performClick();
        String warning = app.getString(R.string.iso_login_warning);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && warning.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent begin = shadowOf(app).getNextStartedActivity();
        assertEquals(BeginActivity.class.getName(), begin.getComponent().getClassName());
        assertEquals(AccountRestoreActivity.class.getSimpleName(), begin.getStringExtra(App.EXTRA_FROM));
        assertEquals("lena01", begin.getStringExtra(App.EXTRA_ID));
    }
}
