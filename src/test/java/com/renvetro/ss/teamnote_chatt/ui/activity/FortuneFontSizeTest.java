package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily fortune: a fortune is drawn once a day (on the screen the user sees, if the device
 * turns during the draw) and shown again the same day; the
 * font size: choosing large is stored for the screens (the chat) that read it, and the screens that
 * pick their large-font layout show larger text.
 */
@RunWith(RobolectricTestRunner.class)
public class FortuneFontSizeTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void fortuneIsDrawnOnceADay() throws Exception {
        // the device turns during the wait: the recreated screen offers the draw again
        ActivityController<FortuneActivity> turned = Robolectric.buildActivity(FortuneActivity.class).setup();
        turned.get().findViewById(R.id.myExecFortuneButton).performClick();
        FortuneActivity first = turned.recreate().get();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, first.findViewById(R.id.myBeforeFortune).getVisibility());
        first.findViewById(R.id.myExecFortuneButton).performClick();
        TextView result = first.findViewById(R.id.myFortureResult);
        Accounts.waitFor(() -> result.getText().length() > 0);
        String drawn = app.getFortuneResult();

        FortuneActivity again = Robolectric.buildActivity(FortuneActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.myBeforeFortune).getVisibility());
        assertEquals(result.getText().toString(), ((TextView) again.findViewById(R.id.myFortureResult)).getText().toString());
        again.findViewById(R.id.myExecFortuneButton).performClick();
        assertEquals(drawn, app.getFortuneResult());
    }

    @Test
    public void largeFontIsStored() {
        FontSizeSettingActivity activity = Robolectric.buildActivity(FontSizeSettingActivity.class).setup().get();
        assertFalse(app.getLargeFontMode());
        activity.findViewById(R.id.TableFontSizeLarge).performClick();
        assertTrue(app.getLargeFontMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.myFontSizeLarge).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.myFontSizeStandard).getVisibility());
    }

    @Test
    public void largeFontScreenShowsLargerText() {
        AssistTerminalChangeActivity standard = Robolectric.buildActivity(AssistTerminalChangeActivity.class).setup().get();
        app.setLargeFontMode(true);
        AssistTerminalChangeActivity large = Robolectric.buildActivity(AssistTerminalChangeActivity.class).setup().get();
        for (int id : new int[]{R.id.myRestoreTerm, R.id.myExecMessageBackup}) {
            float standardSize = ((TextView) standard.findViewById(id)).getTextSize();
            assertTrue(((TextView) large.findViewById(id)).getTextSize() > standardSize);
        }
    }
}
