package net.talveren.reward.sdk.unity;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The reward-ad example: plays Unity's part. Unity starts RewardPlayerActvity, which reports an
 * action with the reward meta-data of the manifest, and then asks the bridge for an interstitial
 * of each campaign type. Prints what reached the ad stand-in (site, key, campaign, type).
 * Not run by plain `mvn test`; run it with `mvn -B test -Dtest=RewardAdExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardAdExample {

    @Test
    public void unityStartsTheRewardPlayerAndShowsEachCampaignType() throws Exception {
        final RewardPlayerActvity activity = Robolectric.buildActivity(RewardPlayerActvity.class).setup().get();

        final Bundle meta = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        for (int campaignType = 0; campaignType <= 3; campaignType++) {
            GreeAdsRewardBridge.showInterstitialForUnity(activity, meta.getInt("GREEADSREWARD_SITE_ID"),
                    meta.getString("GREEADSREWARD_SITE_KEY"), meta.getInt("GREEADSREWARD_CAMPAIGN_ID"),
                    campaignType, meta.getString("GREEADSREWARD_ADVERTISEMENT"));
        }

        final List<String> reached = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GreeAdsReward")) {
            System.out.println("ad stand-in got: " + item.msg);
            reached.add(item.msg);
        }
        assertEquals("setAppInfo site=10001 key=site-key-placeholder sandbox=true", reached.get(0));
        assertEquals("sendAction site=10001 campaign=20001 advertisement=advertisement-placeholder", reached.get(1));
        final String[] types = {"NONE", "NORMAL", "XPROMOTION", "ALL"};
        for (int i = 0; i < types.length; i++) {
            assertEquals("showInterstitial site=10001 key=site-key-placeholder campaign=20001 type=" + types[i]
                    + " advertisement=advertisement-placeholder", reached.get(2 + i));
        }
    }
}
