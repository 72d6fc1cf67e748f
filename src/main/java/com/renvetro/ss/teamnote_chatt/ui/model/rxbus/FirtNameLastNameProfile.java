package com.renvetro.ss.teamnote_chatt.ui.model.rxbus;

/**
 * Carries the edited first name and last name of the profile in the alphabet.
 */
public class FirtNameLastNameProfile {
    private String mFirstName;
    private String mLastName;

    public FirtNameLastNameProfile(String firstName, String lastName) {
        this.mFirstName = firstName;
        this.mLastName = lastName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }
}
