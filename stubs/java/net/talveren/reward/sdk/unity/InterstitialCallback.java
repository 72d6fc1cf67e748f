package net.talveren.reward.sdk.unity;

/**
 * Stand-in for the GREE Ads Reward SDK's interstitial callback for Unity (an ad service that
 * cannot be reached here): names the advertisement the interstitial is for. The stand-in SDK
 * shows no interstitial, so nothing calls back.
 */
public class InterstitialCallback {

    private final String mAdvertisement;

    public InterstitialCallback(String advertisement) {
        mAdvertisement = advertisement;
    }

    public String getAdvertisement() {
        return mAdvertisement;
    }
}
