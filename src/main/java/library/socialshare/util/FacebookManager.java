/*
 * Wraps the legacy Facebook Session API for one Activity so it can log in, publish a status
 * update, photos or a video, and clear the stored token. A post call stores the text, files and
 * listener in fields, then doAction checks for the publish_actions permission. If the permission
 * is granted it sends the request at once; otherwise it asks for the permission and leaves the
 * action in mPendingAction. The shared status callback resumes that action when the token is
 * updated, reports refused permission requests as post errors, and passes login results to the
 * login listener.
 */
package library.socialshare.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {
	
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * The only permission doAction demands before any of the three post kinds;
	 * hasPublishPermission needs every entry to be present in the session.
	 */
	private final static List<String> PERMISSIONS_POST_WALL = Arrays.asList("publish_actions");
	
	protected Activity mActivity;
	private Session.StatusCallback mSessionStatusCallback;
	

	private ProgressDialog mProgressDlg = null;
	private String mPostText = null;
	private ArrayList<File> mPostFiles = null;
	private File mPostVideoFile = null;
	/**
	 * Holds the post kind that is waiting on a permission grant, so the status callback can run it
	 * again; NONE means nothing is waiting.
	 */
	private PendingAction mPendingAction = PendingAction.NONE;
	// callbacks
	protected OnLoginListener mLoginListener = null;
	private OnPostWallListener mPostWallListener = null;
	
	private enum PendingAction {
		NONE,
		POST_WALL,
		POST_WALL_WITH_IMAGE,
		POST_WALL_WITH_VIDEO
	}
	
	/**
	 * Acts only when no session is active. It restores one from savedInstanceState if possible,
	 * otherwise it creates a new one and makes it active. If a cached token was loaded, it opens
	 * the session for read without showing any UI.
	 */
	public FacebookManager(Activity activity, Bundle savedInstanceState) {
		mActivity = activity;
		
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(mActivity, null, getSessionStatusCallback(), savedInstanceState);
			}
			if (session == null) {
				session = new Session(mActivity);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(mActivity).setCallback(getSessionStatusCallback()));
			}
		}
	}
	
	/*
	 * ログイン
	 */
	public void login(OnLoginListener listener) {
		mLoginListener = listener; // コールバック登録
		
		// ログイン
		Session session = Session.getActiveSession();
		// A session that is neither opened nor closed, such as a newly created one, can be opened
		// in place. An opened or closed session cannot be reopened, so openActiveSession builds a
		// fresh active session instead, with true allowing the login UI.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(mActivity).setCallback(getSessionStatusCallback()));
		} else {
			Session.openActiveSession(mActivity, true, getSessionStatusCallback());
		}
	}
	
	/*
	 * 認証している必要があるかどうか
	 */
	public boolean isNeedAuth() {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			return true; // 必要ですよ
		}
		return false; // 必要無い場合
	}
	
	/**
	 * Facebook 認証あとに、親Activity#onActivityResult()に呼び出す必要があります。
	 *
	 * @param requestCode requestCode
	 * @param resultCode resultCode
	 * @param data data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without this forwarding the session never learns the result of the login or permission
		// dialog, so the status callback never fires and a pending post never runs.
		Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
	}


	public void postWall(String text, ArrayList<File> files, OnPostWallListener listener) {
		mPostText = text;
		mPostFiles = files;
		mPostWallListener = listener;

		// A null file list falls back to a text-only status update.
		if (mPostFiles != null) doAction(PendingAction.POST_WALL_WITH_IMAGE);
		else doAction(PendingAction.POST_WALL);
	}
	public void postWall(String text, File videoFile, OnPostWallListener listener) {
		mPostText = text;
		mPostVideoFile = videoFile;
		mPostWallListener = listener;

		// A null video file sends nothing and calls no listener method.
		if (mPostVideoFile != null) doAction(PendingAction.POST_WALL_WITH_VIDEO);
	}

	// 壁投稿
	@SuppressWarnings("deprecation")
	private void postWallPrivate() {
		if(mPostWallListener!=null) mPostWallListener.onStart();
		Request request = Request.newStatusUpdateRequest(Session.getActiveSession(),
				mPostText, new Request.Callback() {
			public void onCompleted(Response response) {
				FacebookRequestError error = response.getError();
				if(mPostWallListener!=null) {
					if (error==null) {
						JSONObject result = response.getGraphObject().getInnerJSONObject();
						try {
							// getString throws when the response has no id, which turns a reply
							// without a created post into onError.
							result.getString("id");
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
	public void postWallWithImagePrivate() {
		if(mPostWallListener!=null) mPostWallListener.onStart();
		RequestBatch requestBatch = new RequestBatch();
		// Each file becomes its own upload request in one batch, and each request's callback
		// reports on its own. For three files, onStart fires once and onSuccess or onError is
		// called once per photo.
		for (File file : mPostFiles) {
			Uri photoUri = Uri.fromFile(file);
			Bitmap bmp = BitmapFactory.decodeFile(photoUri.getPath());
			Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), bmp,
					new Request.Callback() {
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if(mPostWallListener!=null) {
						if (error==null) {
							JSONObject result = response.getGraphObject().getInnerJSONObject();
							try {
								result.getString("id"); // 成功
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
			Bundle params = request.getParameters();
			// The same message text is attached as the caption of every photo in the batch.
			params.putString("message", mPostText);
			requestBatch.add(request);
		}
		requestBatch.executeAsync();
	}
	public void postWallWithVideoPrivate() {
		if (mPostWallListener != null) mPostWallListener.onStart();
		try {
			Request uploadRequest = Request.newUploadVideoRequest(Session.getActiveSession(), mPostVideoFile,
					new Request.Callback() {
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							if (mPostWallListener != null) {
								if (error == null) {
									JSONObject result = response.getGraphObject().getInnerJSONObject();
									try {
										result.getString("id"); // 成功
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
			Bundle params = uploadRequest.getParameters();
			params.putString("message", mPostText);
			uploadRequest.executeAsync();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (mPostWallListener != null) mPostWallListener.onError();
		}
	}
	
	// パーミッション取得済かどうか
	private boolean hasPublishPermission(List<String> permissions) {
		Session session = Session.getActiveSession();
		if (session == null) return false;
		for (int i=0 ; i<permissions.size() ; i++) {
			if(!session.getPermissions().contains(permissions.get(i))) return false;
		}
		return true;
	}
	
	@SuppressWarnings("deprecation")
	private void doAction(final PendingAction action) {
		Session session = Session.getActiveSession();
		if (session == null) return; // セッション無し
		// Stored before the permission check so that, if a grant has to be requested, the status
		// callback can find which post to resume.
		mPendingAction = action;
		
		List<String> permissions = null;
		if (mPendingAction == PendingAction.POST_WALL || mPendingAction == PendingAction.POST_WALL_WITH_IMAGE || mPendingAction == PendingAction.POST_WALL_WITH_VIDEO) permissions = PERMISSIONS_POST_WALL;
		
		if (permissions != null) {
			if (hasPublishPermission(permissions)) {
				// Cleared before running so that a later token update does not resend the same
				// post.
				mPendingAction = PendingAction.NONE;
				// 各アクションの実行
				if (action == PendingAction.POST_WALL) {
					postWallPrivate();
				} else if (action == PendingAction.POST_WALL_WITH_IMAGE) {
					postWallWithImagePrivate();
				} else if (action == PendingAction.POST_WALL_WITH_VIDEO) {
					postWallWithVideoPrivate();
				}
			} else {
				// This call is asynchronous. The grant comes back through onActivityResult and
				// then the status callback, which calls doAction again on OPENED_TOKEN_UPDATED. If
				// mPendingAction is NONE by then, permissions stays null and nothing runs.
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, permissions));
			}
		}
	}
	
	protected Session.StatusCallback getSessionStatusCallback() {
		if (mSessionStatusCallback == null) {
			mSessionStatusCallback = createSessionStatusCallback();
		}
		return mSessionStatusCallback;
	}
	
	protected Session.StatusCallback createSessionStatusCallback() {
		
		return new Session.StatusCallback() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// A cancel or authorization failure while a post is waiting means the permission
				// request was refused. The post is dropped and reported to the post listener
				// rather than as a login failure.
				if (mPendingAction != PendingAction.NONE
						&& (exception instanceof FacebookOperationCanceledException
						|| exception instanceof FacebookAuthorizationException)) {
					mPendingAction = PendingAction.NONE;
					if(mPostWallListener!=null) mPostWallListener.onError();
				} else if (state == SessionState.OPENED) {
					if(mLoginListener!=null) mLoginListener.onSuccess(session, state);
				} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
					if(mLoginListener!=null) mLoginListener.onError(session, state);
				} else if (state == SessionState.OPENED){
					// 成功
					if(mLoginListener!=null) mLoginListener.onSuccess(session, state);
				} else if (state == SessionState.CLOSED_LOGIN_FAILED){
					// 失敗
					if(mLoginListener!=null) mLoginListener.onError(session, state);
				} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
					// パーミッションリクエスト後
					doAction(mPendingAction); // 各アクションの処理
				}
			}
		};
	}
	
	/*
	 * リスナ
	 */
	public interface OnLoginListener {
		void onSuccess(Session session, SessionState state);
		void onError(Session session, SessionState state);
	}
	public interface OnPostWallListener {
		void onStart();
		void onSuccess();
		void onError();
	}
	
	/**
	 * 認証情報をクリアする
	 */
	public void clearToken() {
		Session session = Session.getActiveSession();
		if(session != null) {
			if(!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {
			// With no active session, a new one is created on the application context and made
			// active only so that its cached token can be cleared.
			session = new Session(mActivity.getApplicationContext());
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}
	}
}
