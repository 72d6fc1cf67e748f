/*
 * Gson holder for the applications key as a list of Applications. The getter returns the stored
 * reference, and the list is null if the key is missing.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;
import com.renvetro.ss.teamnote_chatt.ui.model.Applications;

import java.util.List;

public class PendingMemberListResponse {
    @SerializedName("applications")
    private List<Applications> mApplications;

    public List<Applications> getApplications() {
        return mApplications;
    }

    public void setApplications(List<Applications> applications) {
        mApplications = applications;
    }
}
