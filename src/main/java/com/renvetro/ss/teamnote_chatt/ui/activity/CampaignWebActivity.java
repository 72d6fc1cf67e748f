/*
 * Hosts a JavaScript-enabled campaign page and hands it team and user data. doCreate starts two
 * profile requests that fill teamMemberid, lastName and firstName, and onResume loads the page
 * with the access token appended. When a page finishes loading, the client builds a JSON object
 * from the stored team info and those fields and passes it to window.webViewCallback. If either
 * name is missing, it sets mNamesPending and requests the profile again; the profile callback then
 * reloads the page. doDestroy disposes the requests and then the web view.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetUserProfileTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostUserProfileTask;
import com.renvetro.ss.teamnote_chatt.ui.response.ProfileResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.UserProfileTeamAppliedResponse;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignWebActivity extends BaseNonboundActivity implements View.OnClickListener {
	private HeaderManager mHeaderManager;
	private String mUrl;

	private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

	private WebView myWebView;

	private String teamMemberid;
	private String lastName;
	private String firstName;
	private boolean mNamesPending;

	/**
	 * Holds the subscriptions of every profile request, including repeats from onPageFinished;
	 * disposing it in doDestroy keeps late callbacks from reaching the destroyed web view.
	 */
	CompositeDisposable mCompositeDisposable = new CompositeDisposable();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void doCreate() {
		setContentView(R.layout.activity_web_campaign);

		getUserProfileTeamApplied();

		mHeaderManager = new HeaderManager(this, null, null, mHeaderOnClickListener);
		mHeaderManager.setTitleText(getString(R.string.title_campaign), 0);
		// The token travels as a query parameter, and the URL passes through Api.toServer before
		// each load.
		String accessToken = "&access_token=" + mApp.getToken();
		mUrl = "https://app.example/service/webview/campaign/index.html?" + accessToken;

		myWebView = getViewById(R.id.myWebView);
		WebSettings settings = myWebView.getSettings();

		// With no cache here and clearCache on each load, the page is fetched fresh every time.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		myWebView.setVerticalScrollbarOverlay(true);

		// This plain client is replaced by the one from webViewClient() when onResume loads the
		// page.
		myWebView.setWebViewClient(new WebViewClient());

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page is loaded only when onResume runs while the window lacks focus; a resume with
		// focus keeps the current page.
		if (!hasWindowFocus()) {
			if (myWebView != null) {
				myWebView.clearCache(true);
				myWebView.loadUrl(Api.toServer(mUrl));
				myWebView.setWebViewClient(webViewClient());
			}
		}
	}

	private WebViewClient webViewClient() {
		return new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, final String url) {
				// Team info is read again from TeamSharePreferences on every page finish.
				TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
				String sendTeamId = teamInfo.getTeamId();
				String sendTeamMemberId = teamMemberid;
				String sendmailAddr = getApp().getUserEmail();
				String sendUserLname = lastName;
				String sendUserFName = firstName;
				String sendTeamName = teamInfo.getTeamName();
				String sendTeamHash = teamInfo.getTeamHash();
				String sendTeamNumber = teamInfo.getTeamMembers();
				JSONObject obj = new JSONObject();
				try {
					obj.put("team_id", sendTeamId);
					// If the team member id has not arrived yet, put with a null value leaves
					// "team_member_id" out of the JSON.
					obj.put("team_member_id", sendTeamMemberId);
					obj.put("mail_address", sendmailAddr);
					obj.put("user_first_name", sendUserFName);
					obj.put("user_last_name", sendUserLname);
					obj.put("team_name", sendTeamName);
					obj.put("team_hash", sendTeamHash);
					obj.put("team_member_num", sendTeamNumber);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String jasn = obj.toString();
				// Data goes to the page only when both names are non-empty. Otherwise the profile
				// is requested again; once both names are stored the page is reloaded, so the data
				// reaches the page on that page finish.
				if (firstName != null && !firstName.isEmpty() && lastName != null && !lastName.isEmpty())
					myWebView.loadUrl("javascript:window.webViewCallback(" + jasn + ")");
				else {
					mNamesPending = true;
					getUserProfileTeamApplied();
				}

			}
		};
	}

	@Override
	protected void doStartup() {
		doChangeMode();
	}

	@Override
	protected void doInitialize() {

	}

	@Override
	protected void doFinalize() {

	}

	@Override
	protected void doDestroy() {
		super.doDestroy();
		mCompositeDisposable.dispose();
		if (myWebView != null) {
			myWebView.stopLoading();
			myWebView.clearCache(true);
			myWebView.setWebChromeClient(null);
			myWebView.setWebViewClient(null);
			myWebView.destroy();
			myWebView = null;
		}
	}

	@Override
	public void onBackPressed() {
		String url = myWebView.getUrl();
		// With no URL loaded yet, the default handling runs.
		if (url != null) {
			String errorUrl = getString(R.string.url_appError);
			// On the app error page, back leaves the activity instead of going back through the
			// web history.
			if (url.startsWith(errorUrl)) {
				super.onBackPressed();
			} else if (myWebView.canGoBack()) {
				myWebView.goBack();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	private void doChangeMode() {
		Button btnLeft = (Button) mHeaderManager.getBtnLeft();

		btnLeft.setVisibility(View.VISIBLE);

		btnLeft.setText(R.string.com_back);

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * The header's left button closes the activity.
	 */
	private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
		@Override
		public void onClickBtnLeft(View v) {
			CampaignWebActivity.this.finish();
		}
	}

	/**
	 * Starts two independent requests whose completion order is not fixed; errors and failures are
	 * ignored, leaving the fields unchanged.
	 */
	private void getUserProfileTeamApplied() {
		TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
		String teamId = teamInfo.getTeamId();
		final BaseCallbackTask<UserProfileTeamAppliedResponse> task = new GetUserProfileTeamTask(getActivity(), teamId);
		mCompositeDisposable.add(task.observable(new BaseCallback.OnFinishCallbackListener() {
			@Override
			public void onSuccess(Object object, Headers headers) {
				UserProfileTeamAppliedResponse profileResponse = (UserProfileTeamAppliedResponse) object;
				if (profileResponse != null) {
					teamMemberid = profileResponse.getTeamMemberId();
				}
			}

			@Override
			public void onError(Object object, Headers headers) {
			}

			@Override
			public void onFailed(Integer code) {
			}
		}));

		final String mUserName = mApp.getUsername();

		final BaseCallbackTask<ProfileResponse> task1 = new PostUserProfileTask(getActivity(), mUserName, "get");
		mCompositeDisposable.add(task1.observable(new BaseCallback.OnFinishCallbackListener() {
			@Override
			public void onSuccess(Object object, Headers headers) {
				ProfileResponse profileResponse = (ProfileResponse) object;
				if (profileResponse != null) {
					lastName = profileResponse.getLastName();
					firstName = profileResponse.getFirstName();
					// Reloads only if a page finish found names missing. The flag is cleared
					// before the reload, so one failed check causes at most one reload.
					if (mNamesPending && myWebView != null && firstName != null && !firstName.isEmpty()
							&& lastName != null && !lastName.isEmpty()) {
						mNamesPending = false;
						myWebView.reload();
					}
				}
			}

			@Override
			public void onError(Object object, Headers headers) {
			}

			@Override
			public void onFailed(Integer code) {
			}
		}));
	}

}
