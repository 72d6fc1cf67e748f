package com.google.firebase.iid;

/**
 * Stand-in for Firebase instance ids (FCM is a push service that cannot be reached here): the
 * push token is whatever a run (or the stand-in server) sets; null until then.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String mToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return mToken;
    }

    /** Sets this device's push token; start the app's FirebaseInstanceIdService to report it. */
    public void setToken(String token) {
        mToken = token;
    }
}
