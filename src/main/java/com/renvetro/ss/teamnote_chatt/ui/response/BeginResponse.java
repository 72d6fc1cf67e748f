package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of begin.php mode=login: the account's chat credentials, which LoginFragment stores.
 */
public class BeginResponse {
    @SerializedName("username")
    private String mUserName;
    @SerializedName("password")
    private String mPassword;

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }
}
