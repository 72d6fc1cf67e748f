/*
 * Launches StartActivity and checks where it leads. launch binds the core service, starts the
 * activity as the launcher would, and advances the main looper 3.5 seconds so the splash's delayed
 * work runs. The tests then read which activity was started from the shadow application.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The launch: the splash, then the Begin and Login buttons when no account is kept, or
 * straight to the main screen with a kept account and auto-auth; another app that starts
 * the app asking for authentication gets AuthActivity first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private StartActivity launch(App app) {
        Accounts.bindCoreService(app);
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Robolectric's main looper is paused, so this advance runs every posted task due within
        // 3500 ms, including the end of the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        return c.get();
    }

    @Test
    public void withoutAccountShowsBeginAndLoginAfterTheSplash() {
        App app = (App) RuntimeEnvironment.getApplication();
        StartActivity start = launch(app);
        assertEquals(View.VISIBLE, start.findViewById(R.id.myBegin).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.myLogin).getVisibility());
        // Without a kept account, nothing is started on its own; the screen waits for Begin or
        // Login.
        assertNull(shadowOf(app).getNextStartedActivity());

        start.findViewById(R.id.myBegin).performClick();
        assertEquals(BeginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keptAccountWithAutoAuthOpensTheMessagesTab() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Accounts.signIn(app, Accounts.register(app, "kate", "09010000101"));
        // Auto-auth must be on before launch for a kept account to go straight to the main screen.
        app.setAutoAuth(true);
        StartActivity start = launch(app);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("messages", main.getStringExtra(App.EXTRA_TAB));
        // StartActivity finishes itself after handing over to MainActivity, so it does not stay in
        // the back stack.
        assertEquals(true, start.isFinishing());
    }

    @Test
    public void anotherAppAskingForAuthenticationGetsAuthActivityFirst() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Accounts.signIn(app, Accounts.register(app, "kate", "09010000101"));
        app.setAutoAuth(true);
        // This test starts the activity itself rather than through launch, so it binds the core
        // service here.
        Accounts.bindCoreService(app);
        // The intent has no launcher action or category; only the EXTRA_AUTH flag marks a request
        // from another app.
        Robolectric.buildActivity(StartActivity.class, new Intent().putExtra(App.EXTRA_AUTH, true)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(AuthActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
