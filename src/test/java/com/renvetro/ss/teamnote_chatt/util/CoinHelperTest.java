package com.renvetro.ss.teamnote_chatt.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.renvetro.ss.stubserver.StubServer;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.CoinPurchaseActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PhoneStatusInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.UserCashInfo;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper.COIN_USAGE_STATUS;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 47 (buying call time): coins come only through billing, which answers unpaid, so a signed-in
 * account has none; buying call time opens the coin purchase screen and, unpaid, ends as too few
 * coins. Unknown items and the call time check map to their statuses.
 */
@RunWith(RobolectricTestRunner.class)
public class CoinHelperTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(0);
    }

    @Test
    public void callTimeNeedsCoinsThatBillingDoesNotSell() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        signIn(app, "coins@team.test");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoinHelper helper = new CoinHelper(activity);
        final Object[] got = new Object[2];

        helper.executeUserCash((status, info) -> { got[0] = status; got[1] = info; });
        waitFor(() -> got[0] != null);
        assertEquals(COIN_USAGE_STATUS.SUCCESS, got[0]);
        assertEquals(0, ((UserCashInfo) got[1]).amount);

        got[0] = null;
        helper.executeUseCoin(3, "1", "Free call 30 days", 300, status -> got[0] = status);
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult purchase = shadow.getNextStartedActivityForResult();
        assertEquals(CoinPurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        assertEquals(333, purchase.requestCode);
        assertNull(got[0]);
        helper.onActivityResult(333, Activity.RESULT_CANCELED, null);
        assertEquals(COIN_USAGE_STATUS.INSUFFICIENT_COIN, got[0]);

        got[0] = null;
        helper.executeUseCoin(3, "99", "No such item", 300, status -> got[0] = status);
        waitFor(() -> got[0] != null);
        assertEquals(COIN_USAGE_STATUS.NOITEM_ERROR, got[0]);

        got[0] = null;
        helper.executePhoneCheck((status, info) -> { got[0] = status; got[1] = info; });
        waitFor(() -> got[0] != null);
        assertEquals(COIN_USAGE_STATUS.SUCCESS, got[0]);
        assertEquals("ng", ((PhoneStatusInfo) got[1]).status);
        assertNull(((PhoneStatusInfo) got[1]).limit_time);
    }

    /** begin.php mode=run, then the account is the app's own with a fresh token. */
    private static void signIn(App app, String email) throws Exception {
        Bundle params = CtxUtil.getCommonApiParam(app);
        params.putString("mode", "run");
        params.putString("country", "jp");
        params.putString("nickname", "coins");
        params.putString("login_email", email);
        params.putString("login_pass", "secret");
        final JSONObject[] reply = new JSONObject[1];
        ApiHelper.callSilent((Context) app, "https://teamnote.example/api/001/begin.php", params,
                new ApiHelper.BaseCallAdapter() {
                    @Override
                    public boolean onSuccess(JSONObject response) {
                        reply[0] = response;
                        return true;
                    }
                });
        waitFor(() -> reply[0] != null);
        app.setUserAccount("jp", "", "", reply[0].getString("username"), reply[0].getString("password"));
        TokenManager.clearToken();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }
}
