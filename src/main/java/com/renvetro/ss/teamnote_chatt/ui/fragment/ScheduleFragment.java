/*
 * Shows a schedule screen: three tab buttons switch a non-swipeable pager between month, state and
 * attendance child fragments, and a WebView loads a schedule page built from the stored team id
 * and access token. The WebView client sends an auth-error scheme URL to a token refresh followed
 * by a reload. On a main-frame load error it hides the view, keeps the failing URL and loads an
 * error page, then fills that page through a JavaScript setup call with a reconnect target. The
 * chrome client hands file picks to an image picker, and the picked result comes back through
 * onActivityResult into the callback held in mFilePathCallback. onDestroyView answers any pending
 * callback and tears down the WebView.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.ui.adapter.ViewPagerAdapter;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.NonSwipeableViewPager;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

public class ScheduleFragment extends BaseBoundFragment {
    @BindView(R.id.btnMonth)    TextView mBtnMonth;
    @BindView(R.id.btnList)     TextView mBtnList;
    @BindView(R.id.btnAttendance)
    TextView mBtnAttendance;
    @BindView(R.id.viewPager)   NonSwipeableViewPager mViewpager;
    @BindView(R.id.wvSchedule)
    WebView mWvSchedule;
    private Context mContext;
    /**
     * Request code that links the picker started in onShowFileChooser to its result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_FILE_CHOOSER = 1;
    /**
     * Pending WebView file-chooser callback; at most one is held, and it is set to null after each
     * reply so it is answered only once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doStartup() {

    }

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);
        // Host activity, used later for the ContextCompat colour lookups in onViewClicked.
        this.mContext = getActivity();
        return view;
    }

    @Override
    protected void doFinalize() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before initView and handlerWebView, because both use mViewpager and
        // mWvSchedule.
        ButterKnife.bind(this, view);
        initView();
        handlerWebView();
    }

    /**
     * ＵＲＬ作成，URLを読み込む
     */
    private void handlerWebView() {
        // クッキーの設定
        CookieSyncManager.createInstance(getActivity());

        // クッキーの全削除
        CookieManager.getInstance().removeAllCookie();

        // ＷｅｂＶｉｅｗクライアントの設定
        // JavaScriptを有効化
        WebSettings settings = mWvSchedule.getSettings();
        // The error page is filled through a javascript: URL in onPageFinished, which only runs
        // with JavaScript on.
        settings.setJavaScriptEnabled(true);

        // The client keeps mFailingUrl between onReceivedError and the following onPageFinished,
        // so it can tell a normal finish from the error page's finish.
        mWvSchedule.setWebViewClient(new WebViewClient() {

            private final String SCHEME_AUTH_ERROR = ScheduleFragment.this.getString(R.string.scheme_auth_error);
            private final String URL_ERROR = ScheduleFragment.this.getString(R.string.url_appError);
            // Null means no error is pending; it holds the failed URL from onReceivedError until
            // the error page has been given it.
            private String mFailingUrl = null;

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only an exact match is intercepted; any other URL falls through to default
                // handling, so the WebView loads it itself.
                if (url.equals(SCHEME_AUTH_ERROR)) {
                    loadWebViewWithRefreshToken();
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The newer overload forwards the request URL as a string so both API paths share
                // the auth-error check.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // With no failure pending the page loaded, so the view, which an earlier error may
                // have hidden, is shown again.
                if (TextUtils.isEmpty(mFailingUrl)) {
                    mWvSchedule.setVisibility(View.VISIBLE);

                } else {
                    // Setup is injected only when the finished page is the error page; other pages
                    // finishing meanwhile leave mFailingUrl set.
                    if (url.startsWith(URL_ERROR)) {
                        // JavaScriptの文字列に渡すため ' をエスケープ
                        String escapedUrl = mFailingUrl.replaceAll("'", "\\\\'");
                        // Example: a failing URL x?q='a' becomes x?q=\'a\', which keeps the
                        // single-quoted JavaScript literal intact.
                        escapedUrl = String.format("javascript:setup({msg:'%s',btn:'%s',url:'%s'});",
                                getText(R.string.msg_err_checkConnection),
                                getText(R.string.com_reconnect),
                                escapedUrl );
                        view.loadUrl(escapedUrl);
                        // Once cleared, later finished pages take the visible branch again.
                        mFailingUrl = null;                                  // URLの保持をクリア
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Stays hidden until a page finishes with no failure pending.
                mWvSchedule.setVisibility(View.INVISIBLE);
                mFailingUrl = failingUrl;                                   // ForwardURLの保持
                // Loading URL_ERROR leads to an onPageFinished for that URL, which is where setup
                // is injected.
                view.loadUrl(URL_ERROR);                                    // エラーメッセージ画面を表示
            }

            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Delegates to the older overload so both API levels share the same error
                // handling.
                // Only a failure of the main page replaces the view; subresource failures are ignored.
                if (request.isForMainFrame()) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }
        });

        mWvSchedule.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    // 既に保持している場合、問答無用でNULLを返す
                    mFilePathCallback.onReceiveValue(null);
                }
                // The new callback is answered later in onActivityResult or onDestroyView.
                mFilePathCallback = filePathCallback;
                // ここで、使用する画像のMIMEタイプまたは拡張子を指定
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(i, REQUEST_CODE_FILE_CHOOSER);

                // Returning true tells the WebView that the app now owns the callback.
                return true;
            }
        });

        loadWebView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads each time the page becomes visible while the fragment is resumed; the first load
        // comes from handlerWebView.
        if (isVisibleToUser && isResumed()) {
            loadWebView();
        }
    }

    /**
     * メッセージのWEBVIEW読み込み
     */
    private void loadWebView() {
        // Loads only when the token check passes and a team is stored; otherwise nothing is
        // loaded.
        if (!CtxUtil.checkStringEmptyBoolean(mApp.getToken()) && TeamSharePreferences.getInstance(getActivity()).getTeam() != null) {    // アクセストークンがセットされている場合のみ
            String paramTeamId = "team_id=" + TeamSharePreferences.getInstance(getActivity()).getTeam().getTeamId();
            String paramToken = "&access_token=" + mApp.getToken();                                     // アクセストークン
            // Passing true also clears disk-cached files, so each load fetches the page again.
            mWvSchedule.clearCache(true);
            // Example: team 12 with token abc gives the query team_id=12&access_token=abc, and the
            // whole URL is passed through Api.toServer before loading.
            mWvSchedule.loadUrl(Api.toServer("https://teamnote.example/service/webview/schedule/index.php?" + paramTeamId + paramToken));
        }
    }

    /**
     * アクセストークンのリフレッシュ～トークンセット後、再度URLを読み込む
     */
    private void loadWebViewWithRefreshToken() {
        // The refresh runs asynchronously, and the reload happens only in its callback, after the
        // new token is stored.
        TokenManager.refreshToken(getApp(), new TokenManager.TokenCallback() {
            @Override
            public void onLoadFinished(String accessToken) {
                // An empty token leaves the current page as it is, and no retry is made.
                if (!TextUtils.isEmpty(accessToken)) {
                    getApp().setAccessToken(accessToken);
                    loadWebView();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // ＷｅｂＶｉｅｗを捨てる前に「ValueCallback」をNULLに戻すこと
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }

        // The clients are detached before destroy so no WebView callback reaches this fragment
        // once its view is gone.
        if (mWvSchedule != null) {
            mWvSchedule.setWebChromeClient(null);
            mWvSchedule.setWebViewClient(null);
            mWvSchedule.destroy();
            mWvSchedule = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for any other request code are ignored here.
        if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            // 選択結果のパスをWebViewに受け渡す
            if (resultCode == Activity.RESULT_OK) {
                if (mFilePathCallback != null) {
                    // 画像選択の場合
                    Uri[] uris = null;
                    try {
                        // A null intent or missing data throws; the throw is caught, so uris stays
                        // null and the WebView is told nothing was picked.
                        uris = new Uri[]{ Uri.parse(intent.getDataString()) };
                    } catch (Exception e) { /* nop. */ }
                    mFilePathCallback.onReceiveValue(uris);
                    mFilePathCallback = null;
                }
            } else {
                // キャンセルした場合
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }
            }
        }
    }

    private void initAction() {

    }

    private void initView() {
        setupViewPager(mViewpager);

    }

    //khai báo viewpager cho 3 tab trong schedule
    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager ties the pages to this fragment. The order of adding fixes
        // pager indices 0, 1 and 2, which onViewClicked relies on.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new ScheduleMonthFragment());
        adapter.addFragment(new ScheduleStateFragment());
        adapter.addFragment(new AttendanceFragment());
        viewPager.setAdapter(adapter);

    }

    //set bắt sự kiện click cho 3 tab trong schedule
    @OnClick({R.id.btnMonth, R.id.btnList, R.id.btnAttendance})
    public void onViewClicked(View view) {
        // Each branch selects its page, gives the clicked button the focused drawable with white
        // text and gives the other two the unfocused drawable with black text; the left, mid and
        // right drawables match the button positions.
        switch (view.getId()) {
            case R.id.btnMonth:
                mViewpager.setCurrentItem(0);
                mBtnMonth.setBackgroundResource(R.drawable.border_tab_left_focus);
                mBtnList.setBackgroundResource(R.drawable.border_tab_mid_unfocus);
                mBtnAttendance.setBackgroundResource(R.drawable.border_tab_right_unfocus);


                mBtnMonth.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                mBtnList.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                mBtnAttendance.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                break;
            case R.id.btnList:
                mViewpager.setCurrentItem(1);
                mBtnMonth.setBackgroundResource(R.drawable.border_tab_left_unfocus);
                mBtnList.setBackgroundResource(R.drawable.border_tab_mid_focus);
                mBtnAttendance.setBackgroundResource(R.drawable.border_tab_right_unfocus);

                mBtnMonth.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                mBtnList.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                mBtnAttendance.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                break;
            case R.id.btnAttendance:
                mViewpager.setCurrentItem(2);
                mBtnMonth.setBackgroundResource(R.drawable.border_tab_left_unfocus);
                mBtnList.setBackgroundResource(R.drawable.border_tab_mid_unfocus);
                mBtnAttendance.setBackgroundResource(R.drawable.border_tab_right_focus);

                mBtnMonth.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                mBtnList.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                mBtnAttendance.setTextColor(ContextCompat.getColor(mContext, R.color.white));
                break;
        }
    }
}
