/*
 * Drives the coin screens in Robolectric for an account that setUp registers and signs in. One
 * test seeds a balance, checks the menu's two figures, spends coins twice through CoinHelper and
 * reads the result back from both history screens. The other presses buy on the au purchase screen
 * with no coins and expects a not-registered billing message, an emptied local payment list and an
 * unchanged zero balance.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.ss.stubserver.Seeds;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.database.DbPayments;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Coins: the balance and the histories of the coin menu, and a purchase through au billing, which
 * the billing stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinMenuActivityTest {

    private App app;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        // Each test starts as a newly registered, signed-in account, and the TokenManager token is
        // cleared as the last step.
        app = (App) RuntimeEnvironment.getApplication();
        me = Accounts.register(app, "kenta");
        Accounts.signIn(app, me);
        TokenManager.clearToken();
    }

    private static String text(View root, int id) {
        // String.valueOf turns the TextView's CharSequence into a String, so assertEquals can
        // compare it with a String literal.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    @Test
    public void balanceAndHistoriesOfCoinsSpent() throws Exception {
        Seeds.coins(me.getString("username"), 500, 20);
        CoinMenuActivity menu = Robolectric.buildActivity(CoinMenuActivity.class).setup().get();
        // The balance loads asynchronously, so the test polls until myCoin shows the seeded 500
        // before reading myCoinSub, which shows the seeded 20 in parentheses.
        Accounts.waitFor(() -> "500".equals(text(menu.getWindow().getDecorView(), R.id.myCoin)));
        assertEquals("(20)", text(menu.getWindow().getDecorView(), R.id.myCoinSub));

        final List<CoinHelper.COIN_USAGE_STATUS> results = new ArrayList<>();
        CoinHelper helper = new CoinHelper(menu);
        // Each call reports its COIN_USAGE_STATUS through the callback into results, and waiting
        // for the first report before the second call keeps the two spends in order.
        helper.executeUseCoin(1, "11", "Cat stamps", 100, results::add);
        Accounts.waitFor(() -> results.size() == 1);
        helper.executeUseCoin(2, "3", "Blue theme", 200, results::add);
        Accounts.waitFor(() -> results.size() == 2);
        assertEquals(CoinHelper.COIN_USAGE_STATUS.SUCCESS_COIN_USED, results.get(1));

        CoinUsageHistoryActivity usage = Robolectric.buildActivity(CoinUsageHistoryActivity.class).setup().get();
        ListView list = usage.findViewById(R.id.myItemList);
        Accounts.waitFor(() -> list.getAdapter().getCount() == 2);
        // Position 0 holds the later 200-coin spend, so the usage history lists the newest first.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Blue theme", text(newest, R.id.edtFirstNameJP));
        assertEquals("200", text(newest, R.id.myAmount));
        // 500 plus 20 seeded, less 100 and 200 spent, leaves 220.
        Accounts.waitFor(() -> "220".equals(text(usage.getWindow().getDecorView(), R.id.myCoin)));

        CoinPurchaseHistoryActivity bought = Robolectric.buildActivity(CoinPurchaseHistoryActivity.class).setup().get();
        // Nothing was bought or seeded as a purchase, so the purchase history shows its empty
        // view.
        Accounts.waitFor(() -> bought.findViewById(R.id.myEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void auPurchaseEndsUnpaid() throws Exception {
        CoinPurchaseAupActivity purchase = Robolectric.buildActivity(CoinPurchaseAupActivity.class).setup().get();
        View root = purchase.getWindow().getDecorView();
        ViewGroup rows = root.findViewById(R.id.myItemListLayout);
        // No coins were seeded here, so the balance reads 0 once the three purchase rows have
        // loaded.
        Accounts.waitFor(() -> rows.getChildCount() == 3 && "0".equals(text(root, R.id.myCoin)));

        root.findViewById(R.id.myBuy).performClick();
        Accounts.waitFor(() -> {
            // Each poll advances the main looper by 100 ms so that posted work can run and show
            // the dialog.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && app.getString(R.string.aup_msg_blng_alml_item_not_registered).equals(text(dialog.getWindow().getDecorView(), R.id.myMessage));
        });
        // the payment opened on the server is cancelled, and the local record kept of it removed
        Accounts.waitFor(() -> DbPayments.getPaymentsList(DbHelper.getInstance(app).getWritableDatabase()).isEmpty());
        // The unpaid purchase adds nothing to the balance.
        assertEquals("0", text(root, R.id.myCoin));
    }
}
