package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;

/**
 * The sign-in screen of the Google sign-in stand-in: Google sign-in is a service this app cannot
 * reach, so the screen closes at once as cancelled (nobody signed in).
 */
public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
