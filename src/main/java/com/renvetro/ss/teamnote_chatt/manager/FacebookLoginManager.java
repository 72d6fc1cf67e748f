/*
 * Adds Graph profile loading and login status reporting to a base Facebook session manager.
 * loadProfile issues an asynchronous request for the signed-in user on the active session and
 * hands the result to a listener. The session status callback turns opened and failed-login states
 * into calls on the inherited login listener.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import library.socialshare.util.FacebookManager;

public class FacebookLoginManager extends FacebookManager {

    private OnLoadProfileListener mLoadProfileListener;

    public FacebookLoginManager(Activity activity, Bundle savedInstanceState) {
        super(activity, savedInstanceState);
    }

    public void loadProfile(OnLoadProfileListener loadProfileListener) {
        // The listener is kept in a field rather than captured, so a later call replaces it and
        // any earlier request still pending reports to the newer listener.
        mLoadProfileListener = loadProfileListener;
        Request request = Request.newMeRequest(Session.getActiveSession(),
                new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser graphUser, Response response) {
                        if (mLoadProfileListener != null) {
                            mLoadProfileListener.onLoadFinished(graphUser, response);
                        }
                    }
                });
        request.executeAsync();
    }

    @Override
    protected Session.StatusCallback createSessionStatusCallback() {
        return new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState sessionState, Exception e) {
                // Only OPENED and CLOSED_LOGIN_FAILED are reported; every other session state is
                // ignored.
                if (sessionState == SessionState.OPENED) {
                    if (mLoginListener != null) {
                        mLoginListener.onSuccess(session, sessionState);
                    }
                } else if (sessionState == SessionState.CLOSED_LOGIN_FAILED) {
                    if (mLoginListener != null) {
                        mLoginListener.onError(session, sessionState);
                    }
                }
            }
        };
    }

    public interface OnLoadProfileListener {
        void onLoadFinished(GraphUser graphUser, Response response);
    }
}
