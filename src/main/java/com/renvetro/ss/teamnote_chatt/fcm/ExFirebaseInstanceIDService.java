/*
 * Handles Firebase token refresh: fetches the new instance token, stores it on the App object,
 * then has LaunchHelper refresh the FCM token with the server.
 */
package com.renvetro.ss.teamnote_chatt.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.util.LaunchHelper;

public class ExFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The cast assumes the application class is App; any other class throws
        // ClassCastException.
        final App app = (App) getApplicationContext();
        app.setRegId(refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        final App app = (App) getApplicationContext();
        new LaunchHelper(app).refreshFcmToken();
    }

}
