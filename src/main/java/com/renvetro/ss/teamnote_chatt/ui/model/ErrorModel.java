package com.renvetro.ss.teamnote_chatt.ui.model;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of the team API, e.g. {"code":40320}. BaseCallback reads the code to pick the message
 * and the action (token refresh, leaving the team).
 */
public class ErrorModel {

    @SerializedName("code")
    private String mErrorCode;

    public String getErrorCode() {
        return mErrorCode;
    }
}
