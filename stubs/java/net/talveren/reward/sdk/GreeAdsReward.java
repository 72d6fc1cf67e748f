package net.talveren.reward.sdk;

import android.content.Context;
import android.util.Log;

import net.talveren.reward.sdk.unity.InterstitialCallback;

/**
 * Stand-in for the GREE Ads Reward SDK (an ad service that cannot be reached here): it shows no
 * ads and reports nothing; it writes what it is handed to the log under the tag "GreeAdsReward".
 */
public class GreeAdsReward {

    private static final String TAG = "GreeAdsReward";

    /** Which campaigns an interstitial may show. */
    public enum CampaignType {
        NONE, NORMAL, XPROMOTION, ALL
    }

    private static String sSiteId;

    public static void setAppInfo(String siteId, String siteKey, boolean useSandbox) {
        sSiteId = siteId;
        Log.i(TAG, "setAppInfo site=" + siteId + " key=" + siteKey + " sandbox=" + useSandbox);
    }

    public static void sendAction(Context context, String campaignId, String advertisement) {
        Log.i(TAG, "sendAction site=" + sSiteId + " campaign=" + campaignId + " advertisement=" + advertisement);
    }

    public static void showInterstitial(Context context, int siteId, String siteKey, int campaignId,
            CampaignType type, InterstitialCallback callback) {
        Log.i(TAG, "showInterstitial site=" + siteId + " key=" + siteKey + " campaign=" + campaignId
                + " type=" + type + " advertisement=" + callback.getAdvertisement());
    }
}
