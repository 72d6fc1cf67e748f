package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

/**
 * The reply of service/v1/score/auth: the account's chat credentials. No accessor is declared.
 */
public class LoginResponse {
    @SerializedName("username")
    private String mUserName;
    @SerializedName("password")
    private String mPassword;
}
