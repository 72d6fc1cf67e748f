/*
 * Builds a team and its games through the Games helpers, opens the Games tab of MainActivity and
 * reads the RecyclerView back row by adapter position. setUp registers and signs in a fresh
 * account and binds the core service before each test, and tearDown calls Accounts.release after
 * it. The names helper collects the tvContent1 text of every adapter row through text, and text
 * reads one view of one row. The assertions therefore cover the order of the rows, their scores
 * and colours, and the intent each row's tap answers. The last test checks a pull to refresh with
 * no team at all.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Games;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.GameChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.GameListFutureActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SoccerChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SoccerGameListFutureActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The Games tab of the main screen against the stand-in server: the team's games
 * as its score app entered them, ordered by state, with their scores, each opening its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class GameListTest {

    private App app;
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        me = Accounts.register(app, "ann", "09020000001");
        Accounts.signIn(app, me);
        Accounts.bindCoreService(app);
    }

    @After
    public void tearDown() throws Exception {
        Accounts.release();
    }

    /**
     * findViewHolderForAdapterPosition answers null for a row with no bound holder, so this throws
     * NullPointerException for a row that was not laid out; the h640dp qualifier sets the screen
     * height the five rows are laid out in.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Row 0 is included, so whenever the tab shows the score-app call row it comes first in the
     * answer.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(text(list, i, R.id.tvContent1));
        }
        return names;
    }

    @Test
    public void theGamesAreListedByStateWithTheirScoresAndEachOpensItsScreen() throws Exception {
        JSONObject team = Games.team(app, "2", me);
        JSONObject over = Games.game(team, "Round 1", -7, "opposition_team_name", "Lions");
        Games.score(over, "quarter", "1", "score", "40", "opposition_score", "35");
        // The server is told that the first game has game_status -1. The expected order below puts
        // this game last, behind the game whose third argument is 7.
        Accounts.stub("/stub/game", "game_id", over.getString("game_id"), "game_status", "-1");
        JSONObject live = Games.game(team, "Round 2", 0, "opposition_team_name", "Bears");
        Games.score(live, "quarter", "1", "score", "9", "opposition_score", "12");
        Games.game(team, "Final", 7, "opposition_team_name", "Eagles");
        Games.game(team, "Friendly", 0, "opposition_team_name", "Hawks");

        MainActivity main = Games.gamesTab(app, 5);
        RecyclerView list = main.findViewById(R.id.rv_game_list);

        // Expected order: the score-app row first, then the game with a score entered (Round 2),
        // then the other game whose third argument is 0 (Friendly), then Final, then the game with
        // status -1.
        assertEquals(Arrays.asList(app.getString(R.string.game_score_app_call), "Round 2", "Friendly", "Final", "Round 1"),
                names(list));
        assertEquals("9", text(list, 1, R.id.point1));
        assertEquals("12", text(list, 1, R.id.point2));
        // Row 1 is Round 2, where the opposition leads 12 to 9. Its point2 text is expected in
        // #f52035.
        assertEquals(Color.parseColor("#f52035"), ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.point2)).getCurrentTextColor());
        assertEquals("Bears", text(list, 1, R.id.place2));
        // Row 3 is Final, which has no score row, so its point view is expected to be empty.
        assertEquals("", text(list, 3, R.id.point1));

        // Games.tap answers the intent started by tapping that adapter position. Round 2 must
        // carry its own chat_room_key in EXTRA_PARTY.
        Intent chat = Games.tap(main, 1);
        assertEquals(GameChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(live.getString("chat_room_key"), chat.getStringExtra(App.EXTRA_PARTY));
        // Row 2 (Friendly) opens the future-game list, while row 4 (Round 1, status -1) opens the
        // chat screen like the scored game.
        assertEquals(GameListFutureActivity.class.getName(), Games.tap(main, 2).getComponent().getClassName());
        assertEquals(GameChatActivity.class.getName(), Games.tap(main, 4).getComponent().getClassName());
        // Row 0 answers an ACTION_VIEW intent for the score app's scheme. Sport "2" gives
        // teamnotebasketball here, and sport "3" gives teamnotesoccer in the next test.
        Intent scoreApp = Games.tap(main, 0);
        assertEquals(Intent.ACTION_VIEW, scoreApp.getAction());
        assertEquals("teamnotebasketball://start", scoreApp.getDataString());
    }

    /** A soccer team's games open the soccer screens; a shoot-out shows beside the score; a game never started is over. */
    @Test
    public void aSoccerTeamsGamesOpenTheSoccerScreensAndShowTheShootOut() throws Exception {
        JSONObject team = Games.team(app, "3", me);
        JSONObject cup = Games.game(team, "Cup", -3);
        // Cup gets two score rows: half 1 at 1–1 and half 5 at 4–5, both with end "1". The
        // assertions read the half-5 pair as the shoot-out.
        Games.score(cup, "half", "1", "score", "1", "opposition_score", "1", "end", "1");
        Games.score(cup, "half", "5", "score", "4", "opposition_score", "5", "end", "1");
        Accounts.stub("/stub/game", "game_id", cup.getString("game_id"), "game_status", "-1");
        // Rained off has no score. The expected list places it after Derby and before the status
        // -1 game Cup.
        Games.game(team, "Rained off", -1);
        Games.score(Games.game(team, "League", 0), "half", "1", "score", "0", "opposition_score", "0");
        Games.game(team, "Derby", 7);

        MainActivity main = Games.gamesTab(app, 5);
        RecyclerView list = main.findViewById(R.id.rv_game_list);

        assertEquals(Arrays.asList(app.getString(R.string.game_score_app_call), "League", "Derby", "Rained off", "Cup"),
                names(list));
        // Row 4 is Cup: its shoot-out view is visible and the score bar is gone.
        View cupRow = list.findViewHolderForAdapterPosition(4).itemView;
        assertEquals(View.VISIBLE, cupRow.findViewById(R.id.pk_score).getVisibility());
        assertEquals(View.GONE, cupRow.findViewById(R.id.scorebar).getVisibility());
        assertEquals("4", text(list, 4, R.id.team_pk_score));
        assertEquals("5", text(list, 4, R.id.opposition_team_pk_score));
        // The team's shoot-out score 4 is expected in #0f59ed, while the regular point1 text stays
        // black.
        assertEquals(Color.parseColor("#0f59ed"), ((TextView) cupRow.findViewById(R.id.team_pk_score)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) cupRow.findViewById(R.id.point1)).getCurrentTextColor());
        // For sport "3", row 1 (League) opens SoccerChatActivity and row 2 (Derby) opens
        // SoccerGameListFutureActivity.
        assertEquals(SoccerChatActivity.class.getName(), Games.tap(main, 1).getComponent().getClassName());
        assertEquals(SoccerGameListFutureActivity.class.getName(), Games.tap(main, 2).getComponent().getClassName());
        assertEquals("teamnotesoccer://start", Games.tap(main, 0).getDataString());
    }

    /** A pull on the Games tab while no team is kept (as after the team was dropped) stops its spinner and loads nothing. */
    @Test
    public void aPullWithNoTeamKeptStopsTheSpinner() throws Exception {
        // This test creates no team, so the tab is opened directly through EXTRA_TAB with nothing
        // kept to load.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(App.EXTRA_TAB, MainActivity.TAB_TAG_GAME_LIST)).setup().get();
        SwipeRefreshLayout pull = main.findViewById(R.id.srl_list_game);
        // the spinner the pull shows, then the listener the pull calls
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.TAB_TAG_GAME_LIST)).onRefresh();
        // The listener must clear the spinner set just before it, and the adapter must stay empty.
        assertFalse(pull.isRefreshing());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rv_game_list)).getAdapter().getItemCount());
    }
}
