/*
 * Drives the call-time purchase screen as a newly registered, signed-in user whose balance starts
 * at zero. The first buy has no coins, so the screen opens the coin purchase screen for a result.
 * When that result comes back cancelled, the screen shows the insufficient-coins toast. Coins are
 * then seeded on the server, and the same row is bought again. The test waits on the balance
 * fields rather than a fixed delay, because the list and balance load asynchronously.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvetro.ss.stubserver.Seeds;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying call time: coins come only through billing, which answers unpaid, so without
 * coins a buy opens the coin purchase screen and ends as too few coins; with coins it is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePurchaseActivityTest {

    /**
     * Reads a view's text through String.valueOf, so a null text compares as "null" instead of
     * throwing inside a waitFor condition.
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    @Test
    public void callTimeIsBoughtWithCoinsAndBillingSellsNone() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        JSONObject me = Accounts.register(app, "kenta");
        Accounts.signIn(app, me);
        TokenManager.clearToken();
        PhonePurchaseActivity screen = Robolectric.buildActivity(PhonePurchaseActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        ViewGroup rows = root.findViewById(R.id.myItemListLayout);
        // The rows and the balance arrive asynchronously. Asserting before both are present would
        // read an empty list or a stale balance.
        Accounts.waitFor(() -> rows.getChildCount() == 2 && "0".equals(text(root, R.id.myCoin)));
        assertEquals("Free call 30 days", text(rows.getChildAt(0), R.id.myPhoneName));

        rows.getChildAt(0).findViewById(R.id.myBuy).performClick();
        ShadowActivity shadow = shadowOf(screen);
        Accounts.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult purchase = shadow.getNextStartedActivityForResult();
        assertEquals(CoinPurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        // A cancelled result is how billing answers unpaid. The screen handles it in
        // onActivityResult and shows the insufficient-coins toast checked next.
        shadow.callOnActivityResult(purchase.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.msg_err_coin_use_insufficient_error), ShadowToast.getTextOfLatestToast());

        // The expected 220 and "(0)" are fixed against the seeded 500 and 20. Buying the first row
        // must empty the second amount and leave 220 on the main balance field.
        Seeds.coins(me.getString("username"), 500, 20);
        rows.getChildAt(0).findViewById(R.id.myBuy).performClick();
        Accounts.waitFor(() -> "220".equals(text(root, R.id.myCoin)) && "(0)".equals(text(root, R.id.myCoinSub)));
    }
}
