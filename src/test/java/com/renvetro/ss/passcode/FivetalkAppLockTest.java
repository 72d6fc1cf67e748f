/*
 * Drives the app's passcode lock under Robolectric through its passcode settings screen. Each
 * screen the app starts is opened above the settings activity, digits are entered by clicking
 * keypad buttons, and the screen is closed so that its result reaches the settings activity. The
 * lifecycle order in open and close matters: settings is paused, the new screen is set up, then
 * settings is stopped, and the same steps run in reverse on close. The assertions read the lock
 * returned by the manager singleton, which the screens change.
 */
package com.renvetro.ss.passcode;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.SettingsPasscodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import library.passcode.AbstractAppLock;
import library.passcode.AppLockManager;

import static com.renvetro.ss.teamnote_chatt.ui.activity.SettingsActivityTest.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The passcode lock as the app installs it: set from the passcode settings, asked for when the app
 * comes back to the foreground, turned off again; the keypad's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FivetalkAppLockTest {

    /**
     * Indexed by digit: enter maps the character c to KEYS[c - '0'], so '7' clicks
     * passcode_button7. A non-digit character falls outside the array and throws.
     */
    private static final int[] KEYS = {R.id.passcode_button0, R.id.passcode_button1, R.id.passcode_button2,
            R.id.passcode_button3, R.id.passcode_button4, R.id.passcode_button5, R.id.passcode_button6,
            R.id.passcode_button7, R.id.passcode_button8, R.id.passcode_button9};

    private App app;
    private AbstractAppLock lock;
    private ActivityController<SettingsPasscodeActivity> settings;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        lock = AppLockManager.getsInstance().getCurrentAppLock();
        settings = Robolectric.buildActivity(SettingsPasscodeActivity.class).setup();
        // Drops any start made while settings was being set up, so that open only sees screens
        // started by the test's own steps.
        shadowOf(app).clearNextStartedActivities();
    }

    private static void enter(Activity keypad, String code) {
        for (char c : code.toCharArray()) {
            keypad.findViewById(KEYS[c - '0']).performClick();
        }
    }

    private static String message(Activity keypad) {
        return ((TextView) keypad.findViewById(R.id.passcode_message)).getText().toString();
    }

    /** Opens the screen the app started, above the settings, as the device does. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // If the app started nothing, intent is null and this line throws, so every open doubles
        // as a check that the expected screen was started.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> above = Robolectric.buildActivity(cls, intent);
        // The screen lies above the settings activity, so it must not report itself as its task's
        // root.
        shadowOf(above.get()).setIsTaskRoot(false);
        settings.pause();
        above.setup();
        settings.stop();
        return above;
    }

    /** Closes the screen above the settings and hands its result back. */
    private void close(ActivityController<? extends Activity> above, int requestCode) {
        // A screen is only closed once it has finished itself; its result code is then read from
        // its shadow and handed to settings with the test's request code.
        assertTrue(above.get().isFinishing());
        above.pause();
        shadowOf(settings.get()).callOnActivityResult(requestCode, shadowOf(above.get()).getResultCode(), null);
        settings.restart().resume();
        above.stop().destroy();
    }

    /** Turns the passcode on from the settings: the new code twice. */
    private void turnOn(String code) {
        clickPreference(settings.get(), "passcode_switch");
        ActivityController<ThemePasscodeManagePasswordActivity> manage = open(ThemePasscodeManagePasswordActivity.class);
        enter(manage.get(), code);
        // The first entry sets the new code and the second confirms it.
        enter(manage.get(), code);
        close(manage, 0);
    }

    @Test
    public void passcodeIsAskedOnReturnAndTurnedOff() {
        turnOn("1234");
        assertTrue(lock.isPasswordLocked());
        assertNull("no lock while the app stays in front", shadowOf(app).getNextStartedActivity());

        // Stopping and restarting settings plays the app leaving the foreground and coming back;
        // that return is what makes the lock start the unlock screen.
        settings.pause().stop();
        settings.restart().resume();
        ActivityController<FivetalkPasscodeUnlockActivity> unlock = open(FivetalkPasscodeUnlockActivity.class);
        // A wrong code shows passcode_wrong and keeps the unlock screen open; only the right code
        // finishes it.
        enter(unlock.get(), "0000");
        assertEquals(app.getString(R.string.passcode_wrong), message(unlock.get()));
        assertFalse(unlock.get().isFinishing());
        enter(unlock.get(), "1234");
        close(unlock, -1);

        clickPreference(settings.get(), "passcode_switch");
        // Now that the lock is on, the same switch opens the manage screen, where one entry of the
        // current code turns the lock off.
        ActivityController<ThemePasscodeManagePasswordActivity> off = open(ThemePasscodeManagePasswordActivity.class);
        enter(off.get(), "1234");
        close(off, 1);
        assertFalse(lock.isPasswordLocked());
        settings.pause().stop();
        settings.restart().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void keypadRules() {
        clickPreference(settings.get(), "passcode_switch");
        ActivityController<ThemePasscodeManagePasswordActivity> manage = open(ThemePasscodeManagePasswordActivity.class);
        enter(manage.get(), "1234");
        // The confirmation differs from the first entry, so the lock stays off and the screen
        // waits for a fresh first entry.
        enter(manage.get(), "1243");
        assertEquals(app.getString(R.string.passcode_mismatch), message(manage.get()));
        assertFalse(lock.isPasswordLocked());
        // Erase drops the 6, leaving "5", so with "679" the first entry reads "5679"; the next
        // line confirms it, which verifyPassword checks.
        enter(manage.get(), "56");
        manage.get().findViewById(R.id.passcode_button_erase).performClick();
        enter(manage.get(), "679");
        enter(manage.get(), "5679");
        close(manage, 0);
        assertTrue(lock.verifyPassword("5679"));

        // a change needs the current code; the reminder kept is shown after a wrong code
        clickPreference(settings.get(), "passcode_change");
        ActivityController<ThemePasscodeManagePasswordActivity> change = open(ThemePasscodeManagePasswordActivity.class);
        // A wrong current code shows passcode_wrong; backing out then leaves the code as "5679".
        enter(change.get(), "1111");
        assertEquals(app.getString(R.string.passcode_wrong), message(change.get()));
        change.get().onBackPressed();
        close(change, 2);
        assertTrue(lock.verifyPassword("5679"));

        clickPreference(settings.get(), "passcode_reminder");
        ActivityController<ThemePasscodeManagePasswordActivity> reminder = open(ThemePasscodeManagePasswordActivity.class);
        enter(reminder.get(), "5679");
        ((TextView) reminder.get().findViewById(R.id.passcode_reminder)).setText("jersey number");
        reminder.get().onBackPressed();
        close(reminder, 3);

        settings.pause().stop();
        settings.restart().resume();
        ActivityController<FivetalkPasscodeUnlockActivity> unlock = open(FivetalkPasscodeUnlockActivity.class);
        enter(unlock.get(), "0000");
        assertTrue(message(unlock.get()).endsWith("jersey number"));
    }
}
