/*
 * Persists a single ProfileInfo as one Gson JSON string in the private "MyProfilePrefs"
 * preferences file and reads it back; login state means that string is present. One holder-class
 * singleton serves all callers. Each getInstance call replaces the shared context, so the other
 * methods use whichever context was passed last.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.ui.model.ProfileInfo;

public class ProfileSharePreferences {
    private static final String PROFILE_INFORMATION = "PROFILE_INFORMATION";
    public static final String PROFILE_SHAREPREFERENCES = "MyProfilePrefs";

    private Context mContext;

    /**
     * INSTANCE is created when getInstance first touches this holder, and JVM class initialization
     * makes that creation happen once.
     */
    private static class SingletonHelper {
        private static final ProfileSharePreferences INSTANCE = new ProfileSharePreferences();
    }

    private ProfileSharePreferences() {
        //Intentionally blank
    }

    public static ProfileSharePreferences getInstance(Context context) {
        ProfileSharePreferences.SingletonHelper.INSTANCE.mContext = context;
        return ProfileSharePreferences.SingletonHelper.INSTANCE;
    }

    //Save profile information to Sharepreferences
    public void saveProfile(ProfileInfo profile) {
        // A null profile is ignored rather than clearing the stored one; apply updates the
        // in-memory preferences at once and writes to disk in the background.
        if (profile != null) {
            SharedPreferences settings = mContext.getSharedPreferences(
                    ProfileSharePreferences.PROFILE_SHAREPREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PROFILE_INFORMATION, new Gson().toJson(profile));
            editor.apply();
        }
    }

    //Get profile from sharepreferences
    public ProfileInfo getProfile() {
        SharedPreferences settings = mContext.getSharedPreferences(
                ProfileSharePreferences.PROFILE_SHAREPREFERENCES, Context.MODE_PRIVATE);
        String profileString = settings.getString(PROFILE_INFORMATION, null);
        // With nothing stored, profileString is null and Gson returns null, so callers must handle
        // a null profile.
        return new Gson().fromJson(profileString, ProfileInfo.class);
    }

    //Check login info
    public boolean isLogin() {
        // True exactly when some profile JSON has been saved; its content is not checked.
        if (mContext.getSharedPreferences(ProfileSharePreferences.PROFILE_SHAREPREFERENCES, Context.MODE_PRIVATE) != null) {
            return (mContext.getSharedPreferences(ProfileSharePreferences.PROFILE_SHAREPREFERENCES, Context.MODE_PRIVATE)
                    .getString(PROFILE_INFORMATION, null)) != null ? true : false;
        } else {
            return false;
        }

    }
}
