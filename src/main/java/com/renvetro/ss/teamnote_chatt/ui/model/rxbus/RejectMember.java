package com.renvetro.ss.teamnote_chatt.ui.model.rxbus;

/**
 * Carries the id of the team application to deny, from the pending list to the member list.
 */
public class RejectMember {
    private String mApplicationID;

    public RejectMember(String applicationID) {
        this.mApplicationID = applicationID;
    }

    public String getApplicationID() {
        return mApplicationID;
    }
}
