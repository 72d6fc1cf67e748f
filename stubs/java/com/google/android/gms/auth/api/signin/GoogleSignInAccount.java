package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' GoogleSignInAccount (a sign-in service, not added here): the
 * signed-in user's address and names.
 */
public final class GoogleSignInAccount {

    private final String mEmail;
    private final String mFamilyName;
    private final String mGivenName;

    public GoogleSignInAccount(String email, String familyName, String givenName) {
        mEmail = email;
        mFamilyName = familyName;
        mGivenName = givenName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public String getGivenName() {
        return mGivenName;
    }
}
