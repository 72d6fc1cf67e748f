/*
 * Shows an interstitial from a static entry point that takes plain values: it turns an integer
 * campaign type into a CampaignType and passes it, with a callback built from the advertisement
 * string, to the inherited showInterstitial.
 */
package net.talveren.reward.sdk.unity;

import android.content.Context;

import net.talveren.reward.sdk.GreeAdsReward;

public class GreeAdsRewardBridge extends GreeAdsReward {
    
    public static void showInterstitialForUnity(Context ctx, int siteId,
            String siteKey, int campaignId, int campaignType, String advertisement) {
        
        InterstitialCallback callback = new InterstitialCallback(advertisement);
        CampaignType type = CampaignType.NONE;
        // Codes 0 to 3 map in order to NONE, NORMAL, XPROMOTION and ALL; any other code, such as
        // 7, keeps the NONE default.
        switch (campaignType) {
        case 0:
            type = CampaignType.NONE;
            break;
        case 1:
            type = CampaignType.NORMAL;
            break;
        case 2:
            type = CampaignType.XPROMOTION;
            break;
        case 3:
            type = CampaignType.ALL;
            break;
        default:
            break;
        }
        showInterstitial(ctx, siteId, siteKey, campaignId, type, callback);
    }
}
