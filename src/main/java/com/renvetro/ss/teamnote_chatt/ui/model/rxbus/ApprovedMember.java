package com.renvetro.ss.teamnote_chatt.ui.model.rxbus;

/**
 * Carries the id of the team application to approve, from the pending list to the member list.
 */
public class ApprovedMember {
    private String mApplicationID;

    public ApprovedMember(String applicationID) {
        this.mApplicationID = applicationID;
    }

    public String getApplicationID() {
        return mApplicationID;
    }
}
