/*
 * Exercises the withdraw screen under Robolectric in two rounds. A first click comes while the
 * core service is bound but not logged in, and must show only the MQTT connection error toast. A
 * second click comes after loginSync and a wait for isCommunicable. It must clear the app's user
 * account, start StartActivity and leave the account's username out of the "/stub/accounts" list.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.service.CoreService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Withdrawing: refused while the chat connection is down; once connected, withdraw.php
 * deletes the account and the app forgets it and returns to the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawActivityTest {

    @Test
    public void withdrawNeedsTheChatConnectionThenDeletesTheAccount() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        JSONObject me = Accounts.register(app, "wanda", "09010000401");
        Accounts.signIn(app, me);
        CoreService core = Accounts.bindCoreService(app);
        WithdrawActivity withdraw = Robolectric.setupActivity(WithdrawActivity.class);
        withdraw.findViewById(R.id.myWithdraw).performClick();
        // Nothing has called loginSync yet at this point, so the refusal toast is the expected
        // outcome of the click.
        assertEquals(app.getString(R.string.msg_err_mqttConnection), ShadowToast.getTextOfLatestToast());

        core.loginSync();
        LoginActivityTest.await(core::isCommunicable);
        withdraw.findViewById(R.id.myWithdraw).performClick();
        // The deletion finishes after the click returns, so the account check and the
        // started-activity check both poll rather than assert at once.
        LoginActivityTest.await(() -> !app.hasUserAccount());
        LoginActivityTest.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // Each row of the server's list is compared by username; an empty list also passes this
        // loop.
        JSONArray accounts = Accounts.stub("/stub/accounts").getJSONArray("list");
        for (int i = 0; i < accounts.length(); i++) {
            assertFalse(me.getString("username").equals(accounts.getJSONObject(i).getString("username")));
        }
    }
}
