/*
 * Shows a game's score page in a WebView and hands the page's current position to RunningActivity.
 * initView clears any stored position, binds the views, wires the running button and calls
 * handlerWebView, which reads the "game" extra into mGame and loads a URL built from the sport id,
 * team id, game id and token. onResume rebuilds and reloads the same URL, first restoring cpage,
 * cteam and copage from the "CPAGEANDTEAM" preferences when a cpage entry exists. The running
 * button reads those three values from page JavaScript, and for sports "4" and "6" it stores them
 * in the preferences and passes them along, so that a return to this screen reopens the same
 * position.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import java.lang.reflect.Field;

public class CheckGameScoreActivity extends BaseBoundActivity {
    /**
     * These three keys are used both as intent extra keys and as query parameter names in the
     * strings passed to RunningActivity.
     */
    public final static String EXTRA_GAME_ID = "game_id";
    public final static String SPORT_ID = "sport_id";
    public final static String ACCESS_TOKEN = "access_token";
    @BindView(R.id.tvTeamName)
    TextView mTvTeamName;
    @BindView(R.id.tvTeamOpposition)
    TextView mTvTeamOpposition;
    @BindView(R.id.tvScoreCount)
    TextView mTvScoreCount;
    @BindView(R.id.rv_quarters)
    RecyclerView mRvQuarters;
    @BindView(R.id.tvOppositionScoreCount)
    TextView mTvOppositionScoreCount;
    @BindView(R.id.wvCheckScore)
    WebView mWvCheckScore;
    @BindView(R.id.myBtnLeft)
    ThemeButton mBtnLeft;
    @BindView(R.id.myTitle)
    ThemeTextView mTitle;
    /**
     * Filled from the "game" parcelable extra in handlerWebView. While it is null, the running
     * button and onResume do nothing.
     */
    private Game mGame;
    /**
     * Stays null when no team is stored, so the sport comparison in the running button depends on
     * a team being saved.
     */
    private String mSportId = null;

    /**
     * 再実行用
     */
    private String cpage = "0";
    /**
     * These hold the raw strings from evaluateJavascript, which returns JSON-encoded values, so a
     * number arrives as "3" but undefined arrives as "null". They start at "0" so that the sport 4
     * and 6 URLs parse on the first load.
     */
    private String cteam = "0";
    private String copage = "0";


    @Override
    protected void doCreate() {
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_check_score_game);

        // 保存済みのページ状態をクリア
        SharedPreferences sharedpreferences = getSharedPreferences("CPAGEANDTEAM", Context.MODE_PRIVATE);
        // Clearing these keys makes onResume keep the "0" defaults until the running button saves
        // a fresh position in this screen.
        sharedpreferences.edit().remove("cpage").commit();
        sharedpreferences.edit().remove("cteam").commit();
        sharedpreferences.edit().remove("copage").commit();

        // Binding must follow setContentView so the @BindView ids resolve. Otherwise mBtnLeft and
        // mTitle would still be null on the next lines.
        ButterKnife.bind(this);

        //Header View
        mBtnLeft.setVisibility(View.VISIBLE);
        mBtnLeft.setText(R.string.com_back);
        mTitle.setText(getResources().getString(R.string.check_score));

        TeamInfo info = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (info != null) {
            mSportId = CtxUtil.checkStringNull(info.getSportId());
        }

        //開催中ボタン
        Button btn = findViewById(R.id.running_btn);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mGame is null when handlerWebView returned early, so there is no game id to pass
                // on.
                if (mGame == null) {
                    return;
                }

                // The three requests are queued in this order, and the intent is built only in the
                // last callback (getCteam), which expects cpage and copage to have been set by
                // then.
                mWvCheckScore.evaluateJavascript("getCpage()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        cpage = s;
                    }
                });
                mWvCheckScore.evaluateJavascript("window.getCopage()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        copage = s;
                    }
                });
                mWvCheckScore.evaluateJavascript("getCteam()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        cteam = s;

                        // The extras carry query fragments rather than bare values. For example,
                        // game 15 and token abc give "game_id=15" and "&access_token=abc".
                        Intent startIntent = new Intent(getApplicationContext(), RunningActivity.class);
                        String gameid = EXTRA_GAME_ID + "=" + mGame.getGameId();
                        String token = "&" + ACCESS_TOKEN + "=" + mApp.getToken();
                        startIntent.putExtra(SPORT_ID, mSportId);
                        startIntent.putExtra(EXTRA_GAME_ID, gameid);
                        startIntent.putExtra(ACCESS_TOKEN, token);
                        // Only sports "4" and "6" use the page position; for the other sports the
                        // intent carries just the sport, game and token extras.
                        if (mSportId.equals("4") || mSportId.equals("6")) {
                            SharedPreferences sharedpreferences = getSharedPreferences("CPAGEANDTEAM", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            try {
                                // Every value must parse as an integer before commit. If one
                                // fails, for example "null", the edits are never committed,
                                // nothing is stored for this click, and all three extras fall back
                                // to "0".
                                Integer cPageInt = Integer.valueOf(cpage);
                                editor.putString("cpage", String.valueOf(cPageInt));

                                // CTEAM
                                Integer cTeamInt = Integer.valueOf(cteam);
                                editor.putString("cteam", String.valueOf(cTeamInt));

                                // COPAGE
                                Integer cOpageInt = Integer.valueOf(copage);
                                editor.putString("copage", String.valueOf(cOpageInt));

                                editor.commit();
                            } catch (NumberFormatException e) {
                                cpage = "0";
                                cteam = "0";
                                copage = "0";
                            }

                            // On success these extras carry the strings as received from the page,
                            // which match the stored integers for plain numbers such as "2".
                            startIntent.putExtra("cpage", cpage);
                            startIntent.putExtra("cteam", cteam);
                            startIntent.putExtra("copage", copage);
                        }
                        startActivity(startIntent);

                    }
                });
            }

        });


        handlerWebView();
    }

    /**
     * Reads the game, sets up the WebView, and loads the score page once if both a token and a
     * team are present.
     */
    private void handlerWebView() {
        String sportId = null;
        TeamInfo info = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (info != null) {
            sportId = CtxUtil.checkStringNull(info.getSportId());

        }


        mGame = getIntent().getParcelableExtra("game");
        // If there is no game or its id string is empty, the method returns before any WebView
        // setup, so no page is loaded.
        if (mGame == null || CtxUtil.checkStringEmptyBoolean(String.valueOf(mGame.getGameId()))) {
            return;
        }

        WebSettings settings = mWvCheckScore.getSettings();
        // Pinch zoom stays on while the on-screen zoom buttons are hidden. Before Honeycomb, a
        // private field is flipped by reflection, and if that fails zoom is turned off entirely.
        settings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        } else {
            try {
                Field controlbuttons = settings.getClass().getDeclaredField("mBuiltInZoomControls");
                controlbuttons.setAccessible(true);
                controlbuttons.set(settings, false);
            } catch (Exception e) {
                settings.setBuiltInZoomControls(false);
            }
        }

        // JavaScript is needed for the getCpage, getCopage and getCteam calls made by the running
        // button.
        mWvCheckScore.getSettings().setJavaScriptEnabled(true);
        mWvCheckScore.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                if (req.isForMainFrame()) {
                    // Only main-frame failures are forwarded to the older callback, so a failed
                    // image or script inside the page raises no toast.
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page was made transparent before loading, and it is shown 300 ms after it
                // finishes.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        mWvCheckScore.setAlpha(1);
                    }
                }, 300);
            }
        });
        String token = mApp.getToken();
        // Without a token nothing is loaded and the WebView stays empty.
        if (!CtxUtil.checkStringEmptyBoolean(token)) {
            TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
            String url = "";
            if (teamInfo != null) {
                SharedPreferences sharedpreferences = getSharedPreferences("CPAGEANDTEAM", Context.MODE_PRIVATE);
                String ifGeLocation = sharedpreferences.getString("cpage", null);

                // The sport id chooses the score page. For "4" and "6" the position is prepended;
                // for example cteam "1", cpage "2", copage "0" give "?&cteam=1&cpage=2&copage=0&".
                // Any other id leaves url empty, so only the query part is passed on.
                switch (sportId) {
                    case "2":
                        url = "https://app-host.example/service/webview/score/index.php?";
                        break;
                    case "3":
                        url = "https://app-host.example/service/webview/score_soccer/index.php?";

                        break;
                    case "4":
                        url = "https://app-host.example/service/webview/score_baseball/index.php?" + "&cteam=" + Integer.valueOf(cteam) + "&cpage=" + Integer.valueOf
                                (cpage) + "&copage=" + Integer.valueOf(copage) + "&";
                        break;
                    case "5":
                        url = "https://app-host.example/service/webview/score_soccer/index.php?";

                        break;
                    case "6":
                        url = "https://app-host.example/service/webview/score_baseball/index.php?" + "&cteam=" + Integer.valueOf(cteam) + "&cpage=" + Integer.valueOf
                                (cpage) + "&copage=" + Integer.valueOf(copage) + "&";
                        break;

                }

                // The query is appended in this order. For example, sport "2", team 7, game 15 and
                // token abc give "...score/index.php?team_id=7&game_id=15&access_token=abc".
                String teamID = "team_id=" + TeamSharePreferences.getInstance(getActivity()).getTeam().getTeamId();
                String urlFull = url;
                urlFull += teamID;
                String gameID = "&game_id=" + mGame.getGameId();
                String accessToken = "&access_token=" + token;
                urlFull += gameID;
                urlFull += accessToken;

                // Hidden until onPageFinished restores the alpha, so the page becomes visible only
                // after loading ends.
                mWvCheckScore.setAlpha(0);
                mWvCheckScore.loadUrl(Api.toServer(urlFull));
            }
        }
    }


    @Override
    protected void doStartup() {

    }

    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doFinalize() {

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Bound through the ViewBinding's debouncing listener, so the header back button acts like the
     * system back key.
     */
    @OnClick(R.id.myBtnLeft)
    public void onViewClicked() {
        onBackPressed();
    }

    /**
     * Reloads the score page on every resume, so the page reflects any position saved by the
     * running button before RunningActivity opened.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mGame == null) {
            return;
        }
        //再実行のために
        String sportId = null;
        TeamInfo info = TeamSharePreferences.getInstance(getActivity()).getTeam();
        if (info != null) {
            sportId = CtxUtil.checkStringNull(info.getSportId());

        }
        String token = mApp.getToken();
        if (!CtxUtil.checkStringEmptyBoolean(token)) {
            TeamInfo teamInfo = TeamSharePreferences.getInstance(getActivity()).getTeam();
            String url = "";
            if (teamInfo != null) {
                SharedPreferences sharedpreferences = getSharedPreferences("CPAGEANDTEAM", Context.MODE_PRIVATE);
                String ifGeLocation = sharedpreferences.getString("cpage", null);
                // A cpage entry exists only after the running button committed a parsed position,
                // so the three keys are restored together.
                if (ifGeLocation != null) {
                    SharedPreferences spf = getSharedPreferences("CPAGEANDTEAM", Context.MODE_PRIVATE);
                    cpage = spf.getString("cpage", "0");
                    cteam = spf.getString("cteam", "0");
                    copage = spf.getString("copage", "0");

                }
                String urlFull = "";
                // This is the same sport-to-page selection as handlerWebView, but it uses the
                // position values that may have just been restored.
                switch (sportId) {
                    case "2":
                        url = "https://app-host.example/service/webview/score/index.php?";
                        break;
                    case "3":
                        url = "https://app-host.example/service/webview/score_soccer/index.php?";

                        break;
                    case "4":
                        url = "https://app-host.example/service/webview/score_baseball/index.php?" + "&cteam=" + Integer.valueOf(cteam) + "&cpage=" + Integer.valueOf
                                (cpage) + "&copage=" + Integer.valueOf(copage) + "&";
                        break;
                    case "5":
                        url = "https://app-host.example/service/webview/score_soccer/index.php?";

                        break;
                    case "6":
                        url = "https://app-host.example/service/webview/score_baseball/index.php?" + "&cteam=" + Integer.valueOf(cteam) + "&cpage=" + Integer.valueOf
                                (cpage) + "&copage=" + Integer.valueOf(copage) + "&";
                        break;

                }

                String teamID = "team_id=" + TeamSharePreferences.getInstance(getActivity()).getTeam().getTeamId();
                urlFull = url;

                urlFull += teamID;
                String gameID = "&game_id=" + mGame.getGameId();
                String accessToken = "&access_token=" + token;
                urlFull += gameID;
                urlFull += accessToken;


                // As on the first load, the WebView hides until onPageFinished restores its alpha.
                mWvCheckScore.setAlpha(0);
                mWvCheckScore.loadUrl(Api.toServer(urlFull));
            }
        }
    }


}
