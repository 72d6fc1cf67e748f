/*
 * Checks the settings screens with a signed-in account and the core service bound. clickPreference
 * finds a preference's row in the activity's list, or in the dialog of the nested PreferenceScreen
 * that holds it, and clicks that row. nextStarted reports which activity the app then started. The
 * notification tests post through App.showMessageNotification and read the results back from the
 * shadow NotificationManager, where a notification's sound is taken from its channel.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings hub (R.xml.settings) and the notification settings: each entry opens its screen,
 * a switched setting is kept and the next notification obeys it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private App app;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Accounts.signIn(app, Accounts.register(app, "kenta"));
        Accounts.bindCoreService(app);
    }

    /** Taps the entry with this key, in its sub-screen when it lies in one, as a tap on its row does. */
    public static void clickPreference(PreferenceActivity activity, String key) {
        // click returns false when the key has no row in the top-level list, for example because
        // it sits inside a sub-screen. The search then moves to the nested screens.
        if (!click(activity.getListView(), activity.findPreference(key))) {
            for (int i = 0; i < activity.getPreferenceScreen().getPreferenceCount(); i++) {
                Preference group = activity.getPreferenceScreen().getPreference(i);
                if (group instanceof PreferenceScreen && ((PreferenceScreen) group).findPreference(key) != null) {
                    // Clicking the group's row opens that PreferenceScreen as a dialog. The
                    // dialog's own list holds the nested rows, and the target is clicked there.
                    click(activity.getListView(), group);
                    Dialog dialog = ((PreferenceScreen) group).getDialog();
                    click((ListView) dialog.findViewById(android.R.id.list), activity.findPreference(key));
                }
            }
        }
    }

    /**
     * Rows are matched by identity, because the adapter's items are the Preference objects
     * themselves. A null or absent preference matches no row and gives false.
     */
    private static boolean click(ListView list, Preference preference) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // Position and id are both i, and no row view is passed, which matches what a tap
                // on that row reports.
                list.performItemClick(null, i, i);
                return true;
            }
        }
        return false;
    }

    private String nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call reads a new start; it
        // gives null when nothing was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void entriesOpenTheirScreens() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Starts recorded while the activity was being set up are cleared, so the first read
        // belongs to the first entry.
        shadowOf(app).clearNextStartedActivities();
        String[][] entries = {
                {"notice_setting", NoticeSettingActivity.class.getName()},
                {"talk_setting", SettingsTalkActivity.class.getName()},
                {"passcode", SettingsPasscodeActivity.class.getName()},
                {"coin", CoinMenuActivity.class.getName()},
                {"premium", PremiumMenuActivity.class.getName()},
                {"help", WebActivity.class.getName()},
                {"app_info", SettingsAppActivity.class.getName()},
                {"introduction", InputIntroductionActivity.class.getName()},
                {"tconnect", AuthenticationTconnectActivity.class.getName()},
                {"alive_message", AliveMessageActivity.class.getName()},
                {"campaign", CampaignWebActivity.class.getName()},
                {"withdraw", WithdrawActivity.class.getName()},
        };
        for (String[] entry : entries) {
            clickPreference(settings, entry[0]);
            // The key is the assertion message, so a failure names the entry. Each entry is
            // expected to start exactly one activity, or the next entry would read a leftover
            // intent.
            assertEquals(entry[0], entry[1], nextStarted());
        }
    }

    /** About the app: the copyright entry opens the copyright page, not the privacy policy. */
    @Test
    public void copyrightEntryOpensTheCopyrightPage() {
        SettingsAppActivity about = Robolectric.buildActivity(SettingsAppActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        clickPreference(about, "copyright_information");
        // Only the path of the started intent's data Uri is compared, so the page is identified
        // regardless of the host.
        assertEquals("/service/copyright/chat/android_index.php", shadowOf(app).getNextStartedActivity().getData().getPath());
    }

    @Test
    public void soundSwitchedOffIsKeptAndObeyed() {
        App.showMessageNotification(app, "Bob", "bob", "Practice at 6", "bob", true, false, false, false,
                false, false, false, false, null, null, new Intent());
        // Before any change, the channel of a posted message notification has a sound.
        assertNotNull(sound(lastNotification()));

        NoticeSettingActivity notice = Robolectric.buildActivity(NoticeSettingActivity.class).setup().get();
        SwitchCompat sound = notice.findViewById(R.id.mySound);
        assertTrue(sound.isChecked());
        sound.performClick();

        // A fresh screen reads the stored value. This shows the switch was saved, not just kept in
        // the first screen's view.
        NoticeSettingActivity again = Robolectric.buildActivity(NoticeSettingActivity.class).setup().get();
        assertFalse(((SwitchCompat) again.findViewById(R.id.mySound)).isChecked());
        App.showMessageNotification(app, "Bob", "bob", "Bring your shoes", "bob", true, false, false, false,
                false, false, false, false, null, null, new Intent());
        Notification silent = lastNotification();
        // The notification posted after the change uses a channel with no sound, while its text is
        // still delivered.
        assertNull(sound(silent));
        assertEquals("Bring your shoes", String.valueOf(silent.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void noticesOffDisableTheOtherSwitchesAndPostNothing() {
        Activity notice = Robolectric.buildActivity(NoticeSettingActivity.class).setup().get();
        ((SwitchCompat) notice.findViewById(R.id.myPushNotice)).performClick();
        assertFalse(notice.findViewById(R.id.mySound).isEnabled());
        assertTrue(notice.findViewById(R.id.myPushNotice).isEnabled());

        App.showMessageNotification(app, "Bob", "bob", "Practice at 6", "bob", true, false, false, false,
                false, false, false, false, null, null, new Intent());
        // With notices off, no notification is posted at all, not even a silent one.
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The sound a notification makes: its channel's. */
    private android.net.Uri sound(Notification notification) {
        return manager().getNotificationChannel(notification.getChannelId()).getSound();
    }

    private Notification lastNotification() {
        java.util.List<Notification> all = shadowOf(manager()).getAllNotifications();
        // The most recent notification is the last in the list; the call throws
        // IndexOutOfBoundsException when none was posted.
        return all.get(all.size() - 1);
    }
}
