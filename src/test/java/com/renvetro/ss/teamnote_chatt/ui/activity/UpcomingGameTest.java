/*
 * Checks upcoming-game screens and score screens against the server. setUp registers and signs in
 * an account and binds the core service; tearDown releases it. Tests create a team and game on the
 * server with Games, open the games tab and tap a row, then follow each started intent with start,
 * since Robolectric does not launch activities by itself. Later screens are reached through tap,
 * which clicks a view and takes the intent it started. WebView pages are checked through their
 * last loaded URL and by answering their JavaScript callbacks by hand.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Games;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.response.GetQRCodeResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Upcoming games and the score screens against the stand-in
 * server: a game's details and line-up, the QR for the score app, the invitation to chat, the
 * score page and the course of the game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class UpcomingGameTest {

    private App app;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // nanoTime modulo 100000000 keeps at most eight digits, so runs get different numbers. For
        // example, 123456789012 gives "56789012".
        me = Accounts.register(app, "ann", String.valueOf(System.nanoTime() % 100000000));
        Accounts.signIn(app, me);
        Accounts.bindCoreService(app);
    }

    @After
    public void tearDown() throws Exception {
        Accounts.release();
    }

    private static Activity start(Intent intent) throws Exception {
        // Builds the activity named in the intent's component and runs setup, so each screen goes
        // through create, start and resume with that intent.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen a tap on view id of activity starts. */
    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity consumes the recorded intent, and returns null if the click
        // started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void anUpcomingGameShowsItsDetailsItsScoreAppQrAndInvitesToChat() throws Exception {
        JSONObject team = Games.team(app, "2", me);
        JSONObject fin = Games.game(team, "Final", 7, "cup_name", "Spring cup", "place_name", "Central arena",
                "opposition_team_name", "Eagles", "opposition_team_abbr", "EA", "basketball_game_3pt", "1");
        Activity game = start(Games.tap(Games.gamesTab(app, 2), 1));
        Accounts.waitFor(() -> "Spring cup".equals(text(game, R.id.tvCupName)));

        assertEquals(GameListFutureActivity.class, game.getClass());
        // The start shows the date Games.day(7) gives, at 09:00.
        assertEquals(Games.day(7) + " 09:00", text(game, R.id.tvGameStartDateTime));
        assertEquals("Central arena", text(game, R.id.tvPlaceName));
        assertEquals("Eagles", text(game, R.id.tvTeamOpposition));
        assertEquals("TG", text(game, R.id.tvTeamNameAbbr));
        // The game was created with basketball_game_3pt "1", which shows as the selected rule
        // icon.
        assertTrue(game.findViewById(R.id.ivRuleGameStates).isSelected());

        game.findViewById(R.id.btnQRCode).performClick();
        // The QR screen starts only after an asynchronous fetch, so this waits for the intent
        // before taking it.
        Accounts.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity qr = start(shadowOf(game).getNextStartedActivity());
        // The QR's text is exposed as the image's content description, one field per line.
        String[] lines = qr.findViewById(R.id.imgQR).getContentDescription().toString().split("\n");
        assertEquals("JVCCAM00", lines[0]);
        assertEquals(Arrays.asList(team.getString("team_id"), fin.getString("game_id"), "2"),
                Arrays.asList(lines[6], lines[7], lines[8]));
        assertEquals(System.getProperty("teamnote.server") + "/stub/score", lines[12]);

        game.findViewById(R.id.tvBottom).performClick();
        ShadowActivity.IntentForResult invite = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(ContactSelectActivity.class.getName(), invite.intent.getComponent().getClassName());
        // Fakes the contact picker returning bob's JID; the game screen then opens a chat with
        // exactly that list.
        shadowOf(game).receiveResult(invite.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                App.EXTRA_USER_LIST, new ArrayList<>(Arrays.asList("user.bob@messaging.example"))));
        Intent chat = shadowOf(game).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(Arrays.asList("user.bob@messaging.example"), chat.getStringArrayListExtra(App.EXTRA_USER_LIST));
    }

    /** The score panel opens the game's score page (a server page), and that the course of the game. */
    @Test
    public void theScorePanelOpensTheScorePageAndItTheCourseOfTheGame() throws Exception {
        JSONObject team = Games.team(app, "2", me);
        JSONObject live = Games.game(team, "Round 2", 0, "opposition_team_abbr", "BE");
        Games.score(live, "quarter", "1", "score", "21", "opposition_score", "17", "timeout", "1");
        Activity chat = start(Games.tap(Games.gamesTab(app, 2), 1));
        // The score panel's tap opens the score screen for the live game.
        Activity score = start(tap(chat, R.id.rlScore));

        String page = shadowOf((WebView) score.findViewById(R.id.wvCheckScore)).getLastLoadedUrl();
        assertEquals(System.getProperty("teamnote.server") + "/service/webview/score/index.php?team_id="
                + team.getString("team_id") + "&game_id=" + live.getString("game_id") + "&access_token=" + app.getToken(), page);
        // Fetches the page itself to check that the server renders the quarter row from the stored
        // score.
        try (InputStream in = new URL(page).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<td>Q1</td><td>21 (fouls 0, time-outs 1)"));
        }

        score.findViewById(R.id.running_btn).performClick();
        // The running button asks the page's script first; answering "0" makes the screen start
        // the course of the game.
        shadowOf((WebView) score.findViewById(R.id.wvCheckScore)).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        Activity course = start(shadowOf(score).getNextStartedActivity());
        WebView web = course.findViewById(R.id.webview);
        assertEquals(System.getProperty("teamnote.server") + "/service/webview/score/running.php?game_id="
                + live.getString("game_id") + "&access_token=" + app.getToken() + "&chat=1", shadowOf(web).getLastLoadedUrl());
        course.findViewById(R.id.tv_modoru).performClick();
        // The back button also goes through a script; after its answer the course screen finishes.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(course.isFinishing());
    }

    /** The baseball pages take the page position the score page's scripts give, and get it back on return. */
    @Test
    public void theBaseballScorePageKeepsItsPlaceAcrossTheCourseOfTheGame() throws Exception {
        JSONObject team = Games.team(app, "4", me);
        Games.score(Games.game(team, "Round 2", 0), "inning", "1", "top_bottom", "T", "runs", "1", "opposition", "1");
        Activity chat = start(Games.tap(Games.gamesTab(app, 2), 1));
        ActivityController<CheckGameScoreActivity> check = Robolectric.buildActivity(CheckGameScoreActivity.class,
                tap(chat, R.id.rlScore)).setup();
        Activity score = check.get();
        WebView page = score.findViewById(R.id.wvCheckScore);
        // The first load starts at cteam=0, cpage=0 and copage=0.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/score_baseball/index.php?&cteam=0&cpage=0&copage=0&team_id=" + team.getString("team_id") + "&game_id="));

        score.findViewById(R.id.running_btn).performClick();
        // The script's answer "2" becomes the cteam extra of the started page and is stored under
        // the "CPAGEANDTEAM" preferences.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        Intent running = shadowOf(score).getNextStartedActivity();
        assertEquals("2", running.getStringExtra("cteam"));
        assertTrue(start(running).<WebView>findViewById(R.id.webview) != null);
        assertEquals("2", app.getSharedPreferences("CPAGEANDTEAM", Context.MODE_PRIVATE).getString("cteam", null));
        // Pausing and resuming reloads the page with the stored cteam=2, so the page keeps its
        // place.
        check.pause().resume();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("&cteam=2&cpage=0&copage=0&team_id="));
    }

    /** A score page still loading answers its scripts with null: the course of the game opens at its start. */
    @Test
    public void aBaseballScorePageStillLoadingOpensTheCourseOfTheGameAtItsStart() throws Exception {
        JSONObject team = Games.team(app, "4", me);
        Games.score(Games.game(team, "Round 2", 0), "inning", "1", "top_bottom", "T", "runs", "1");
        Activity score = start(tap(start(Games.tap(Games.gamesTab(app, 2), 1)), R.id.rlScore));
        score.findViewById(R.id.running_btn).performClick();
        // The string "null" is what a page still loading answers, and it falls back to cteam "0".
        shadowOf((WebView) score.findViewById(R.id.wvCheckScore)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        Intent running = shadowOf(score).getNextStartedActivity();
        assertEquals("0", running.getStringExtra("cteam"));
    }

    @Test
    public void upcomingSoccerAndBaseballGamesShowTheirStartersAndRules() throws Exception {
        Games.game(Games.team(app, "3", me), "Derby", 7, "starters", "11", "ex", "1", "pk", "0");
        Activity soccer = start(Games.tap(Games.gamesTab(app, 2), 1));
        Accounts.waitFor(() -> "11".equals(text(soccer, R.id.tvStarters)));
        // A team made with "3" opens the soccer detail screen, which shows starters and the
        // extra-time and penalty rule icons.
        assertEquals(SoccerGameListFutureActivity.class, soccer.getClass());
        assertTrue(soccer.findViewById(R.id.ivExStates).isSelected());
        assertFalse(soccer.findViewById(R.id.ivPkStates).isSelected());

        Games.game(Games.team(app, "6", me), "Opener", 3, "starters", "9", "cup_name", "Summer league");
        Activity baseball = start(Games.tap(Games.gamesTab(app, 2), 1));
        Accounts.waitFor(() -> "9".equals(text(baseball, R.id.tvStarters)));
        // A team made with "6" opens the baseball detail screen.
        assertEquals(BaseBallGameListFutureActivity.class, baseball.getClass());
        assertEquals("Summer league", text(baseball, R.id.tvCupName));
    }

    /** A QR answer of type JVCCAM01 is shown with its lines' bytes inverted. */
    @Test
    public void anEncryptedQrAnswerIsShownInverted() throws Exception {
        GetQRCodeResponse answer = new GetQRCodeResponse();
        answer.setVersion("JVCCAM01");
        answer.setType("score");
        answer.setCommand("join");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CreateQRCodeActivity.start(screen, answer);
        Activity qr = start(shadowOf(screen).getNextStartedActivity());

        String shown = qr.findViewById(R.id.imgQR).getContentDescription().toString();
        assertTrue(shown.startsWith("JVCCAM01\n"));
        // Skips the 9 characters of "JVCCAM01\n". ISO-8859-1 maps each character to one byte, so
        // flipping every bit restores the text, which begins with type, command and "null" for the
        // unset field.
        byte[] bytes = shown.substring(9).getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ~bytes[i];
        }
        assertTrue(new String(bytes, StandardCharsets.ISO_8859_1).startsWith("score\njoin\nnull\n"));
    }
}
