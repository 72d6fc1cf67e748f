package com.renvetro.ss.teamnote_chatt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import library.socialshare.activity.TwitterShareActivity;
import library.socialshare.entity.SocialShareEntity;

/**
 * Job 5, the shares the invite screen offers: Twitter's sign-in (twitter4j) cannot reach Twitter
 * from here, so the share screen says so and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class BeginInviteActivityTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void theTwitterInviteSaysWhenTwitterCannotBeReached() throws Exception {
        Accounts.signIn(app, Accounts.register(app, "ivy", "09010001301"));
        Accounts.bindCoreService(app);
        BeginInviteActivity invite = Robolectric.buildActivity(BeginInviteActivity.class).setup().get();
        invite.findViewById(R.id.myTwitter).performClick();
        Intent share = shadowOf(invite).getNextStartedActivity();
        assertEquals(TwitterShareActivity.class.getName(), share.getComponent().getClassName());
        SocialShareEntity entity = share.getParcelableExtra("BUNDLE_KEY_ENTITY");
        assertEquals(app.getString(R.string.twitter_begin_invite_body), entity.placeHolder);

        TwitterShareActivity twitter = Robolectric.buildActivity(TwitterShareActivity.class, share).setup().get();
        for (int i = 0; i < 400 && !twitter.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(true, twitter.isFinishing());
        assertEquals(app.getString(R.string.socialshare_tw_err_failedToGetRequestToken), ShadowToast.getTextOfLatestToast());
    }
}
