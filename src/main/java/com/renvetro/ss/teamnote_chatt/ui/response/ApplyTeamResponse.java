/*
 * Carries one string that Gson fills from the JSON key application_id, read and replaced through
 * its getter and setter.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

public class ApplyTeamResponse {
    @SerializedName("application_id")
    private String mApplicationId;

    public String getApplicationId() {
        return mApplicationId;
    }

    public void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }
}
