/*
 * Opens the in-play game chat for a team of a given sport from the Games tab and checks its score
 * panel. The panel refreshes on a ten-second timer. Each report writes a new score record,
 * advances the main looper ten seconds, and waits for the awaited field. The sport code decides
 * which activity class opens: basketball, baseball and soccer panels are each asserted. Chat
 * messages pass through bob's peer device in the game's room, in both directions.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.ChatDevices;
import com.renvetro.ss.teamnote_chatt.Games;
import com.renvetro.ss.teamnote_chatt.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The score chats against the stand-in server: the game in
 * play opened from the Games tab, its score panel as the score app reports the game, and the
 * game's chat between two members of the team (the other one a second device of the server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class ScoreChatTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Set by openGameInPlay. It must run first in each test, because report and chat read game and
     * bob.
     */
    private JSONObject team;
    private JSONObject game;
    private ChatDevices.Peer bob;

    @After
    public void tearDown() throws Exception {
        // Releases the resources Accounts holds after each test, so the next test starts clean.
        Accounts.release();
    }

    /** ann (this device) and bob in a team of sport, its game in play, opened from the Games tab. */
    private Activity openGameInPlay(String sport, String... firstReport) throws Exception {
        JSONObject ann = ChatDevices.register("ann");
        JSONObject bobAccount = ChatDevices.register("bob");
        bob = ChatDevices.peer(bobAccount);
        ChatDevices.signIn(ann, bobAccount);
        team = Games.team(app, sport, ann, bobAccount);
        game = Games.game(team, "Round 2", 0, "opposition_team_name", "Bears", "opposition_team_abbr", "BE");
        Games.score(game, firstReport);
        // Taps row 1 of the Games tab list. The activity class is read from the resulting intent,
        // so the sport code alone decides which chat screen is built.
        Intent intent = Games.tap(Games.gamesTab(app, 2), 1);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(Activity activity, int id) {
        // Returns the resource id the drawable was created from, so panels are compared by
        // R.drawable id rather than by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** What the score app reports next, once the panel's ten-second refresh has shown it (view id shows text). */
    private void report(Activity activity, int id, String text, String... fields) throws Exception {
        Games.score(game, fields);
        // Advancing the main looper ten seconds fires the panel's refresh timer. Without it, the
        // new report would not be fetched.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        Accounts.waitFor(() -> text.equals(text(activity, id)));
    }

    /** Sends text from the chat's input row; bob's device gets it in the game's room. */
    private void chat(Activity activity, String text) throws Exception {
        String room = game.getString("chat_room_key");
        ((EditText) activity.findViewById(R.id.myMessage)).setText(text);
        activity.findViewById(R.id.mySend).performClick();
        // bob.with("party", room) finds a received message carrying that room attribute. It stays
        // null until the message arrives.
        ChatDevices.waitFor(() -> bob.with("party", room) != null);
        assertEquals(text, bob.with("party", room).getBody());
    }

    @Test
    public void theBasketballChatShowsTheQuarterAndCarriesTheTeamsChat() throws Exception {
        Activity chat = openGameInPlay("2", "quarter", "1", "score", "21", "opposition_score", "17", "foul", "3");
        // Scores add up across quarters: 21 + 9 shows as 030 and 17 + 12 as 029. Fouls count per
        // quarter only: the second quarter's 2 fouls light slots 4 and 3, and the opposition's 1
        // lights slot 4.
        Games.score(game, "quarter", "2", "score", "9", "opposition_score", "12", "foul", "2", "opposition_foul", "1");
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        Accounts.waitFor(() -> "2".equals(text(chat, R.id.tvQuarter)));

        assertEquals(GameChatActivity.class, chat.getClass());
        assertEquals("030", text(chat, R.id.tvTeamScore_1) + text(chat, R.id.tvTeamScore_2) + text(chat, R.id.tvTeamScore_3));
        assertEquals("029", text(chat, R.id.tvTeamOppositionScore_1) + text(chat, R.id.tvTeamOppositionScore_2)
                + text(chat, R.id.tvTeamOppositionScore_3));
        assertEquals(R.drawable.img_score_blue, image(chat, R.id.ivFoul_3));
        assertEquals(R.drawable.img_score_default, image(chat, R.id.ivFoul_2));
        assertEquals(R.drawable.img_score_blue, image(chat, R.id.ivFoulOpposition_4));
        assertEquals("Bears", text(chat, R.id.tvTeamOpposition));
        chat(chat, "Good start!");
        String room = game.getString("chat_room_key");
        // bob sends to the room's address with the party and uuid attributes, which is how the
        // chat's list picks it up.
        bob.send(room + "@messaging.example", "Thanks, on it!", "party", room, "uuid", "bob-1");
        ChatDevices.waitFor(() -> ChatDevices.shows(chat.findViewById(R.id.myListView), "Thanks, on it!"));
    }

    /** Back while the emoji pad of the game's chat is open closes the pad and stays in the chat. */
    @Test
    public void backWithThePadOpenStaysInTheGamesChat() throws Exception {
        Activity chat = openGameInPlay("2", "quarter", "1", "score", "7");
        Accounts.waitFor(() -> chat.findViewById(R.id.myMessage).isEnabled());
        // Selecting the emoji button opens the pad. Back must first deselect it and leave the
        // activity running.
        chat.findViewById(R.id.myMenuEmoji).performClick();
        assertTrue(chat.findViewById(R.id.myMenuEmoji).isSelected());

        chat.onBackPressed();
        assertFalse(chat.findViewById(R.id.myMenuEmoji).isSelected());
        assertFalse(chat.isFinishing());
    }

    /** The score in three digits, the fouls of the quarter lit from the right, red from the fourth. */
    @Test
    public void theQuarterPanelSplitsTheScoreIntoDigitsAndLightsTheFouls() throws Exception {
        Activity chat = openGameInPlay("2", "quarter", "1", "score", "7");
        Accounts.waitFor(() -> "7".equals(text(chat, R.id.tvTeamScore_3)));
        // A score of 7 is padded to three digits as "0", "0", "7".
        assertEquals("00", text(chat, R.id.tvTeamScore_1) + text(chat, R.id.tvTeamScore_2));
        assertEquals(R.drawable.img_score_default, image(chat, R.id.ivFoul_4));

        // A 98 reported in quarter 4 brings the total to 7 + 98 = 105, shown "1", "0", "5". Its
        // single foul lights only the rightmost slot.
        report(chat, R.id.tvTeamScore_1, "1", "quarter", "4", "score", "98", "foul", "1");
        assertEquals("05", text(chat, R.id.tvTeamScore_2) + text(chat, R.id.tvTeamScore_3));
        assertEquals(R.drawable.img_score_blue, image(chat, R.id.ivFoul_4));
        assertEquals(R.drawable.img_score_default, image(chat, R.id.ivFoul_3));
        // With 5 fouls in quarter 5, slots 1 and 4 are red.
        report(chat, R.id.tvQuarter, "5", "quarter", "5", "foul", "5");
        assertEquals(R.drawable.img_score_red, image(chat, R.id.ivFoul_1));
        assertEquals(R.drawable.img_score_red, image(chat, R.id.ivFoul_4));
    }

    @Test
    public void theBaseballChatShowsTheInningBasesCountAndBatter() throws Exception {
        Activity chat = openGameInPlay("4", "inning", "1", "top_bottom", "T", "runs", "2", "opposition", "1");
        // The field "opposition" set to 1 marks a half batted by the opposition. So the top of the
        // first inning's 2 runs go to the opposition, and the bottom's 1 to the team.
        Games.score(game, "inning", "1", "top_bottom", "B", "runs", "1");
        report(chat, R.id.tvInning, "2 表", "inning", "2", "top_bottom", "T", "opposition", "1", "first_base", "1",
                "third_base", "1", "ball_count", "2", "strike_count", "1", "out_count", "1",
                "batter_name", "Kato", "batter_order", "4", "batter_uniform_number", "10");

        assertEquals(BaseBallChatActivity.class, chat.getClass());
        assertEquals("1", text(chat, R.id.tvScoreCount));
        assertEquals("2", text(chat, R.id.tvOppositionScoreCount));
        assertEquals("4番", text(chat, R.id.tvBatterOrder));
        assertEquals("Kato", text(chat, R.id.tvBatterName));
        // Runners on first and third give base_image_1_0_1, and 2 balls give ball_image_2. The
        // opposition band is red because the opposition bats in the top of the second.
        assertEquals(R.drawable.base_image_1_0_1, image(chat, R.id.imgBatterPostion));
        assertEquals(R.drawable.ball_image_2, image(chat, R.id.imgBallCount));
        assertEquals(Color.rgb(193, 81, 77), ((ColorDrawable) chat.findViewById(R.id.oppteamview).getBackground()).getColor());
        chat(chat, "Two runners on!");
    }

    /** The bottom half, a batter known by number only, counts past the last image, and the end of the game. */
    @Test
    public void theInningPanelShowsTheBottomHalfTheUniformNumberAndTheEnd() throws Exception {
        Activity chat = openGameInPlay("6", "inning", "3", "top_bottom", "T", "opposition", "1");
        // Without "opposition", the bottom of the third is the team's half, so myteamview turns
        // red. An empty batter name falls back to the uniform number, and order "-" shows as "-
        // 番". Second base alone gives base_image_0_1_0. 5 balls stop at ball_image_4, and 3
        // strikes show strike_image_3.
        report(chat, R.id.tvInning, "3 ウラ", "inning", "3", "top_bottom", "B", "runs", "2", "second_base", "1",
                "ball_count", "5", "strike_count", "3", "batter_name", "", "batter_order", "-", "batter_uniform_number", "18");
        assertEquals("背番号 18", text(chat, R.id.tvBatterName));
        assertEquals("- 番", text(chat, R.id.tvBatterOrder));
        assertEquals(R.drawable.base_image_0_1_0, image(chat, R.id.imgBatterPostion));
        assertEquals(R.drawable.ball_image_4, image(chat, R.id.imgBallCount));
        assertEquals(R.drawable.strike_image_3, image(chat, R.id.imgStrikeCount));
        assertEquals(Color.rgb(193, 81, 77), ((ColorDrawable) chat.findViewById(R.id.myteamview).getBackground()).getColor());

        // A game_status of -1 ends the game, and the inning field shows 終了 after the next refresh.
        Accounts.stub("/stub/game", "game_id", game.getString("game_id"), "game_status", "-1");
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        Accounts.waitFor(() -> "終了".equals(text(chat, R.id.tvInning)));
    }

    @Test
    public void theSoccerChatShowsTheHalfWithItsClock() throws Exception {
        Activity chat = openGameInPlay("3", "half", "1", "score", "2", "opposition_score", "1", "end", "1");
        // Goals add up across halves, 2 + 1 = 3. The regular expression allows any seconds from 00
        // to 09, because the second-half clock has just started.
        report(chat, R.id.tvScoreCount, "3", "half", "2", "score", "1");

        assertEquals(SoccerChatActivity.class, chat.getClass());
        assertEquals("1", text(chat, R.id.tvOppositionScoreCount));
        assertEquals(true, text(chat, R.id.tvtime).matches("後半 00 : 0\\d"));
        chat(chat, "One more!");
    }

    /** A half that is over, extra time, and the shoot-out's score in place of the clock. */
    @Test
    public void theHalfPanelShowsTheEndOfAHalfExtraTimeAndTheShootOut() throws Exception {
        Activity chat = openGameInPlay("5", "half", "1", "score", "1", "end", "1");
        // A half reported with end 1 shows 終了 in place of its clock.
        Accounts.waitFor(() -> "前半 終了".equals(text(chat, R.id.tvtime)));
        report(chat, R.id.tvtime, "延長前半 00 : 00", "half", "3", "opposition_score", "1");
        // Half 5 is the shoot-out. Its 4 and 3 appear in the clock field as "4 (PK) 3", while the
        // score count stays at 1, the first half's goal.
        report(chat, R.id.tvtime, "4 (PK) 3", "half", "5", "score", "4", "opposition_score", "3");
        assertEquals("1", text(chat, R.id.tvScoreCount));
    }
}
