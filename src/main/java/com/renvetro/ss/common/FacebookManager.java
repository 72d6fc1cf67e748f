/*
 * Wraps the Facebook SDK Session to restore or open a session, log in, and post a status update
 * that needs the publish_actions permission. postWall stores the text and listener and calls
 * doAction, which posts at once if the permission is granted. Otherwise it asks for the permission
 * and keeps the action pending; the session callback replays that action when the token is
 * updated, and clears it with an error report if the user cancels or authorization fails. The host
 * Activity has to forward onActivityResult so that login and permission results reach the session.
 */
package com.renvetro.ss.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages Facebook authorization and Post-to-Wall.
 *
 */
public class FacebookManager {

    /** Facebook APP ID. */
    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

    private ProgressDialog mProgressDlg = null;
    private String mPostText = null;
    /**
     * Action waiting for a permission grant; it is cleared before posting so that a later token
     * update does not post twice.
     */
    private PendingAction mPendingAction = PendingAction.NONE;
    private OnPostWallListener mPostWallListener = null;

    /** Activity */
    private Activity mActivity;

    /** Manager of Facebook authorize status. */
    public FacebookManager(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;

        // Sets up a session only when none is active: it restores from saved state, and otherwise
        // creates a new one. A token already cached (CREATED_TOKEN_LOADED) is opened for reading
        // at once, without showing a login UI.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(mActivity, null, mSessionStatusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(mActivity);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(mActivity).setCallback(mSessionStatusCallback));
            }
        }
    }

    /**
     * login.
     * @param callback
     */
    public void login(Session.StatusCallback callback) {
        Session session = Session.getActiveSession();
        // A session that is neither opened nor closed, such as a newly created one, is opened in
        // place. Otherwise openActiveSession starts a new session that may show the login UI. An
        // active session is assumed to exist, as the constructor sets one.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(mActivity).setCallback(callback));
        } else {
            Session.openActiveSession(mActivity, true, callback);
        }
    }

    /**
     * Return required authorization or not?
     * @return {@code true} when not opened.
     */
    public boolean isNeedAuth() {
        boolean result = true;

        Session session = Session.getActiveSession();
        if (session != null) {
            // Also true when there is no active session at all, through the initial value.
            result = session.isOpened() ? false : true;
        }
        return result;
    }

    /** call Session's onActivityResult */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        session.onActivityResult(mActivity, requestCode, resultCode, data);
    }

    /**
     * PostWall.
     * @param text
     * @param callback
     */
    public void postWall(String text, OnPostWallListener callback) {
        mPostText = text;
        mPostWallListener = callback;
        doAction(PendingAction.POST_WALL);
    }

    /**
     * private PostWall.
     */
    private void postWallPrivate() {
        if (mPostWallListener != null) {
            mPostWallListener.onStart();
        }

        Session activeSession = Session.getActiveSession();
        // Counts as success only when the response has no error and its graph object has an "id"
        // string; a missing id raises JSONException and is reported as an error.
        Request request = Request.newStatusUpdateRequest(activeSession, mPostText, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();

                if (mPostWallListener != null) {
                    if (error == null) {
                        JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                        try {
                            graphResponse.getString("id");
                            mPostWallListener.onSuccess();
                        } catch (JSONException e) {
                            mPostWallListener.onError();
                        }
                    } else {
                        mPostWallListener.onError();
                    }
                }
            }
        });
        request.executeAsync();
    }

    /**
     * Publishing permissions Have you or not.
     * @param permissions
     * @return {@code true} Already has permission
     */
    private boolean hasPublishPermission(List<String> permissions) {
        Session session = Session.getActiveSession();
        if (session == null) {
            return false;
        }

        // Every listed permission has to be among those the session has granted; an empty list
        // gives true.
        for (int i = 0; i < permissions.size(); i++) {
            if (!session.getPermissions().contains(permissions.get(i))) {
                return false;
            }
        }
        return true;
    }

    private Session.StatusCallback mSessionStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // The error is reported only while an action is pending, so a cancelled plain login
            // does not reach the post listener.
            if (mPendingAction != PendingAction.NONE
                    && (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
                mPendingAction = PendingAction.NONE;
                if (mPostWallListener != null) {
                    mPostWallListener.onError();
                }
            } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
                // Fires after new permissions are granted and replays the stored action; when it
                // is NONE, doAction does nothing more.
                doAction(mPendingAction);
            }
        }
    };

    /** Facebook permissions for posting Wall. */
    private static final List<String> PERMISSIONS_POST_WALL = Arrays.asList("publish_actions");

    /** Facebook type of Action. */
    private enum PendingAction {
        /**
         * No action is waiting for a permission grant.
         */
        NONE,
        POST_WALL,
    }

    /**
     * action.
     * @param action
     */
    private void doAction(PendingAction action) {
        Session session = Session.getActiveSession();
        if (session == null) {
            return;
        }
        mPendingAction = action;

        // Only POST_WALL maps to a permission list, so any other action leaves permissions null
        // and nothing is done.
        List<String> permissions = null;
        if (mPendingAction == PendingAction.POST_WALL) {
            permissions = PERMISSIONS_POST_WALL;
        }

        if (permissions != null) {
            if (hasPublishPermission(permissions)) {
                if (mPendingAction == PendingAction.POST_WALL) {
                    mPendingAction = PendingAction.NONE;
                    postWallPrivate();
                }
            } else {
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(mActivity, permissions);
                // The post waits in mPendingAction until the session callback sees the updated
                // token.
                session.requestNewPublishPermissions(newPermissionsRequest);
            }
        }
    }

    /** PostWall Callback. */
    public interface OnPostWallListener {
        /** PostOnstart */
        void onStart();
        /** on Success */
        void onSuccess();
        /** when Error */
        void onError();
    }
}
