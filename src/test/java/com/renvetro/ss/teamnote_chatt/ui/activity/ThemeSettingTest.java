/*
 * Checks applying and buying themes on ThemeSettingActivity. setUp signs in a fresh account,
 * clears the token and opens the screen, then waits until its progress bar is invisible so the
 * list is filled. Tests reach rows by fixed positions and build each row through the adapter to
 * click its buttons. headerBackground reads which drawable the header was painted from, to compare
 * with ThemeUtil's ids.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.CoinHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Themes: applying a theme stores it and the themed header repaints at once from
 * ThemeUtil's table through the ThemeView attributes; a charged theme not bought offers only
 * buying, which goes to the coin purchase screen and applies nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingTest {

    /** Rows of ThemeSettingActivity's list: 1 is the charged character 3, 6 the pink theme. */
    private static final int ROW_CHAR3 = 1;
    private static final int ROW_PINK = 6;

    private App app;
    private ThemeSettingActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        Accounts.signIn(app, Accounts.register(app, "theme", "09040000001"));
        TokenManager.clearToken();
        activity = Robolectric.buildActivity(ThemeSettingActivity.class).setup().get();
        list = activity.findViewById(R.id.myListView);
        View progress = activity.findViewById(R.id.myProgressBar);
        // The progress bar turns invisible once loading ends; the list rows are read only after
        // that.
        Accounts.waitFor(() -> progress.getVisibility() == View.INVISIBLE);
    }

    private int headerBackground() {
        // The title's parent is the header; getCreatedFromResId returns the drawable resource its
        // background was loaded from.
        return shadowOf(((View) activity.findViewById(R.id.myTitle).getParent()).getBackground()).getCreatedFromResId();
    }

    @Test
    public void appliedThemeRepaintsTheHeader() {
        // Before any change the header uses the blue theme's header background.
        assertEquals(ThemeUtil.getResourceId(ThemeUtil.THEME_INDEX_BLUE, ThemeUtil.HEADER_BG), headerBackground());

        // getView binds a fresh row view to the pink theme's data; clicking its apply button
        // applies that theme.
        list.getAdapter().getView(ROW_PINK, null, list).findViewById(R.id.myAvailableButton).performClick();
        // Runs the queued main-thread work so the theme is stored and the header repainted before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ThemeUtil.THEME_INDEX_PINK, app.getThemeId());
        assertEquals(R.drawable.header_bg_pink, headerBackground());
    }

    @Test
    public void chargedThemeNotBoughtGoesToCoins() throws Exception {
        View row = list.getAdapter().getView(ROW_CHAR3, null, list);
        // A charged theme that has not been bought hides its apply button, so only buying is
        // offered.
        assertEquals(View.GONE, row.findViewById(R.id.myAvailableButton).getVisibility());

        row.findViewById(R.id.myBuyButton).performClick();
        Accounts.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(CoinHelper.REQUEST_COIN_PURCHASE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Buying only opens the coin screen; the stored theme is not switched to character 3.
        assertTrue(app.getThemeId() != ThemeUtil.THEME_INDEX_CHAR3);
    }
}
