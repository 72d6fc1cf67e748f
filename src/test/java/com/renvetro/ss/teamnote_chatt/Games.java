package com.renvetro.ss.teamnote_chatt;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the game tests: a team on the stand-in server with its members, stored as the
 * app's team, and the games and scores its score app reports (the server's /stub/game and
 * /stub/score paths).
 */
public final class Games {

    private Games() {
    }

    /**
     * Creates a team of sport_id sport by admin, lets members in, and makes it the app's team (the
     * app's access token of an account signed in before is dropped).
     */
    public static JSONObject team(App app, String sport, JSONObject admin, JSONObject... members) throws Exception {
        String token = token(admin);
        JSONObject team = call("/service/v1/team", token, "team_name", "Tigers", "team_abbr", "TG", "sport_id", sport,
                "city_id", "13104", "team_members", "12", "team_gender", "1", "team_is_public", "1");
        String id = team.getString("team_id");
        for (JSONObject member : members) {
            String application = call("/service/v1/team/" + id + "/application", token(member),
                    "application_is_principal", "1").getString("application_id");
            call("/service/v1/team/" + id + "/application/" + application + "/allow", token);
        }
        TeamInfo info = new TeamInfo();
        info.setTeamId(id);
        info.setSportId(sport);
        info.setTeamName(team.getString("team_name"));
        info.setTeamAbbr(team.getString("team_abbr"));
        app.setTeamInfo(info);
        TokenManager.clearToken();
        return team;
    }

    /** A game of team as its score app enters it (name, the date days from today at 09:00, more fields). */
    public static JSONObject game(JSONObject team, String name, int days, String... fields) throws Exception {
        String[] all = new String[fields.length + 6];
        System.arraycopy(new String[]{"team_id", team.getString("team_id"), "game_name", name, "game_date", day(days) + " 09:00"}, 0, all, 0, 6);
        System.arraycopy(fields, 0, all, 6, fields.length);
        return Accounts.stub("/stub/game", all);
    }

    /** The score app's report of one period of game (quarter, inning or half with its counts). */
    public static JSONObject score(JSONObject game, String... fields) throws Exception {
        String[] all = new String[fields.length + 2];
        all[0] = "game_id";
        all[1] = game.getString("game_id");
        System.arraycopy(fields, 0, all, 2, fields.length);
        return Accounts.stub("/stub/score", all);
    }

    /** The main screen on its Games tab, once its list shows rows rows (a screen of h640dp holds five). */
    public static MainActivity gamesTab(App app, int rows) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(App.EXTRA_TAB, "game_list")).setup().get();
        RecyclerView list = main.findViewById(R.id.rv_game_list);
        Accounts.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && list.findViewHolderForAdapterPosition(rows - 1) != null);
        return main;
    }

    /** Taps row of the Games tab of main and answers the screen the tap starts. */
    public static Intent tap(Activity main, int row) {
        RecyclerView list = main.findViewById(R.id.rv_game_list);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Today plus days as the games list their dates (yyyy/MM/dd). */
    public static String day(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return new SimpleDateFormat("yyyy/MM/dd").format(day.getTime());
    }

    private static String token(JSONObject account) throws Exception {
        return call("/service/v1/auth", null, "username", account.getString("username"),
                "password", account.getString("password")).getString("accessToken");
    }

    /** POSTs a form to the server (with the access token, if any); answers its JSON object, or {} for an array. */
    private static JSONObject call(String path, String token, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("teamnote.server") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authorization", "OAuth " + token);
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return reply.startsWith("{") ? new JSONObject(reply) : new JSONObject();
        }
    }
}
