/*
 * On each creation, this activity reads reward settings from the app's manifest meta-data,
 * registers them with GreeAdsReward and then reports an action for the configured campaign.
 */
package net.talveren.reward.sdk.unity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

import net.talveren.reward.sdk.GreeAdsReward;

public class RewardPlayerActvity extends UnityPlayerNativeActivity {
	
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// This runs on every onCreate, so a recreated activity reports again.
		sendAction( this );
	}
	
	
	public void sendAction(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                Boolean useSandbox = applicationInfo.metaData.getBoolean("GREEADSREWARD_USE_SANDBOX");
                // A missing integer key reads as 0, so siteId or campaignId becomes "0".
                String siteId = String.valueOf(applicationInfo.metaData.getInt("GREEADSREWARD_SITE_ID"));
                String siteKey = applicationInfo.metaData.getString("GREEADSREWARD_SITE_KEY");
                String campaignId = String.valueOf(applicationInfo.metaData.getInt("GREEADSREWARD_CAMPAIGN_ID"));
                String advertisement = applicationInfo.metaData.getString("GREEADSREWARD_ADVERTISEMENT");
                
                // A missing site key or advertisement string ends the method without reporting.
                if(siteId == null || siteKey == null || campaignId == null || advertisement == null){
                    return;
                }
                
                // Site details are set first, then the action is sent.
                GreeAdsReward.setAppInfo(siteId, siteKey, useSandbox.booleanValue());
                
                GreeAdsReward.sendAction(context, campaignId, advertisement);
            }
        } catch (Exception e) {
        }
    }
	
}
