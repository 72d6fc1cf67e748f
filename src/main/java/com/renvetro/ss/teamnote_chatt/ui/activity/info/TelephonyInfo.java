/*
 * Collects device identity values once, at construction: country and number are fixed empty
 * strings, and the device id comes from the platform's ANDROID_ID.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class TelephonyInfo {
    private final String mCountry;

    private final String mNumber;

    private final String mDeviceId;

    public TelephonyInfo(Context context) {
        mCountry = "";
        mNumber = "";
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // When no ANDROID_ID is available a random UUID is used; it is not stored anywhere here,
        // so each new instance gets a different id.
        if(TextUtils.isEmpty(androidId)){
            mDeviceId = UUID.randomUUID().toString();
        } else {
            mDeviceId = androidId;
        }
        
    }

    public String getCountry() {
        return mCountry;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

}
