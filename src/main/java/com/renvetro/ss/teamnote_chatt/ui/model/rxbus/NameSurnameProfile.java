package com.renvetro.ss.teamnote_chatt.ui.model.rxbus;

/**
 * Carries the edited Japanese first name and last name of the profile.
 */
public class NameSurnameProfile {
    private String mName;
    private String mSurname;

    public NameSurnameProfile(String name, String surname) {
        this.mName = name;
        this.mSurname = surname;
    }

    public String getName() {
        return mName;
    }

    public String getSurname() {
        return mSurname;
    }
}
