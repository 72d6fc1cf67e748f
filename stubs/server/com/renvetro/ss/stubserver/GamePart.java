// Stand-in for the app's backend, which cannot be had here: the teams' games and their scores,
// which the teams' score apps (other programs) report, and the score pages the app shows.
package com.renvetro.ss.stubserver;

import com.google.gson.JsonParser;
import com.renvetro.ss.stubserver.Http.Fail;
import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;
import com.renvetro.ss.stubserver.TeamPart.Team;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * The score apps' side, a plain path of the stand-in that takes their place (no app calls it):
 * /stub/game, POST team_id and a game's fields (game_name, game_date "yyyy/MM/dd HH:mm",
 * cup_name, place_name, opposition_team_name, opposition_team_abbr, opposition_team_id,
 * game_status 0 future / 1 in play / -1 over, basketball_game_3pt, basketball_game_mini, ex, pk,
 * starters, lineups and opposition_lineups as JSON arrays) creates a game, with game_id changes
 * it; GET team_id lists the games. /stub/score, POST game_id and the state of one period as the
 * score app keeps it, by the team's sport: basketball (and others) quarter with score, foul,
 * timeout and their opposition_ counterparts; baseball and softball inning, top_bottom (T or B)
 * and runs of the side at bat (opposition=1: the other team bats), with first_base, second_base,
 * third_base, ball_count, strike_count, out_count, batter_name, batter_order and
 * batter_uniform_number; soccer and futsal half (1, 2, 3 and 4 extra time, 5 the shoot-out) with
 * score, opposition_score and end=1 once the half is over. A score puts a future game in play.
 * The app's side, for the team's members (access token): service/v1/team/{id}/game (the games
 * with their totals), .../game/{id} (details and line-ups), .../game/{id}/qr (what the score
 * app's QR holds), service/v1/score/{game_id} (the quarter panel), score/baseball/{game_id},
 * score/soccer/{game_id}, and the pages /service/webview/score{,_baseball,_soccer}/index.php
 * (the score period by period) and running.php (the course of the game).
 * Errors answer {"code":n}: 40021 input missing or wrong, 40320 not a member, 40420 no such
 * team, 40440 no such game.
 */
final class GamePart implements StubServer.Part {

    private static final String[] GAME_FIELDS = {"game_name", "game_date", "cup_name", "place_name",
            "opposition_team_name", "opposition_team_abbr"};
    private static final String[] GAME_NUMBERS = {"game_status", "opposition_team_id", "basketball_game_3pt",
            "basketball_game_mini", "ex", "pk", "starters"};
    private static final String[] BASEBALL_STATE = {"first_base", "second_base", "third_base", "ball_count",
            "strike_count", "out_count"};
    private static final String[] SOCCER_HALVES = {"", "1st half", "2nd half", "extra time 1st half",
            "extra time 2nd half", "penalty shoot-out"};

    /** One game of a team, as the score app reported it. */
    static final class Game {
        final String id;
        final Team team;
        /** The game's fields by the names the app reads. */
        final Map<String, Object> p = new LinkedHashMap<>();
        /** Periods by number (quarter; half; baseball inning * 2, + 1 for the bottom): reported values. */
        final TreeMap<Integer, Map<String, String>> periods = new TreeMap<>();
        /** The current period and, for baseball, the bases, counts and batter. */
        final Map<String, String> now = new LinkedHashMap<>();
        /** The course of the game, one line an update. */
        final List<String> course = new ArrayList<>();
        final String key = Store.random(8);

        Game(String id, Team team) {
            this.id = id;
            this.team = team;
        }

        String sport() {
            String sport = team.p.get("sport_id");
            return "4".equals(sport) || "6".equals(sport) ? "baseball"
                    : "3".equals(sport) || "5".equals(sport) ? "soccer" : "";
        }

        /** The score of both teams: {team, opposition}, the soccer shoot-out left out. */
        int[] totals() {
            int[] totals = new int[2];
            for (Map.Entry<Integer, Map<String, String>> e : periods.entrySet()) {
                Map<String, String> period = e.getValue();
                if ("baseball".equals(sport())) {
                    totals["1".equals(period.get("opposition")) ? 1 : 0] += count(period, "runs");
                } else if (!"soccer".equals(sport()) || e.getKey() < 5) {
                    totals[0] += count(period, "score");
                    totals[1] += count(period, "opposition_score");
                }
            }
            return totals;
        }
    }

    private Store mStore;
    private final Map<String, Game> mGames = new LinkedHashMap<>();
    private final AtomicInteger mIds = new AtomicInteger(500);

    @Override
    public void register(Http http) {
        mStore = http.store;
        on(http, "/stub/game", this::feedGame);
        on(http, "/stub/score", this::feedScore);
        on(http, "/service/v1/team/{team_id}/game", r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Game game : games(member(r, r.var("team_id")))) {
                list.add(listed(game));
            }
            return Reply.json(200, map("games", list));
        });
        on(http, "/service/v1/team/{team_id}/game/{game_id}", r -> Reply.json(200, game(r, member(r, r.var("team_id"))).p));
        on(http, "/service/v1/team/{team_id}/game/{game_id}/qr", r -> qr(game(r, member(r, r.var("team_id")))));
        on(http, "/service/v1/score/{game_id}", r -> Reply.json(200, quarterPanel(panelGame(r))));
        on(http, "/service/v1/score/baseball/{game_id}", r -> Reply.json(200, baseballPanel(panelGame(r))));
        on(http, "/service/v1/score/soccer/{game_id}", r -> Reply.json(200, soccerPanel(panelGame(r))));
        for (String page : new String[]{"score", "score_baseball", "score_soccer"}) {
            on(http, "/service/webview/" + page + "/index.php", r -> page(r, false));
            on(http, "/service/webview/" + page + "/running.php", r -> page(r, true));
        }
    }

    /** Registers a handler that runs alone, as the team data it reads is changed under the same lock. */
    private void on(Http http, String path, Http.Handler handler) {
        http.on(path, r -> {
            synchronized (mStore.teams) {
                return handler.handle(r);
            }
        });
    }

    // ------------------------------------------------------------------ the score apps' side

    /** POST creates (team_id) or changes (game_id) a game; GET lists a team's games. */
    private Reply feedGame(Req r) {
        Game game;
        if (r.param("game_id") != null) {
            game = mGames.get(r.param("game_id"));
            if (game == null) {
                throw fail(404, 40440);
            }
        } else {
            Team team = mStore.teams.get(String.valueOf(r.param("team_id")));
            if (team == null) {
                throw fail(404, 40420);
            }
            if (!"POST".equals(r.method)) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Game g : games(team)) {
                    list.add(listed(g));
                }
                return Reply.json(200, map("games", list));
            }
            if (empty(r.param("game_name")) || empty(r.param("game_date"))) {
                throw fail(400, 40021);
            }
            game = new Game(String.valueOf(mIds.incrementAndGet()), team);
            game.p.put("game_id", Integer.parseInt(game.id));
            game.p.put("chat_room_key", "party.game" + game.id);
            game.p.put("game_status", 0);
        }
        for (String field : GAME_FIELDS) {
            if (r.param(field) != null) {
                game.p.put(field, r.param(field));
            }
        }
        for (String field : GAME_NUMBERS) {
            if (r.param(field) != null) {
                game.p.put(field, number(r.param(field), -1));
            }
        }
        for (String field : new String[]{"lineups", "opposition_lineups"}) {
            if (r.param(field) != null) {
                try {
                    game.p.put(field, JsonParser.parseString(r.param(field)).getAsJsonArray());
                } catch (RuntimeException e) {
                    throw fail(400, 40021);
                }
            }
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            format.setLenient(false);
            format.parse(String.valueOf(game.p.get("game_date")));
        } catch (ParseException e) {
            throw fail(400, 40021);
        }
        mGames.put(game.id, game);
        return Reply.json(200, listed(game));
    }

    /** Takes the state of one period of a game as its score app reports it. */
    private Reply feedScore(Req r) {
        Game game = mGames.get(String.valueOf(r.param("game_id")));
        if (game == null) {
            throw fail(404, 40440);
        }
        int period;
        String label;
        if ("baseball".equals(game.sport())) {
            int inning = number(required(r, "inning"), 1);
            String half = r.param("top_bottom");
            if (!"T".equals(half) && !"B".equals(half)) {
                throw fail(400, 40021);
            }
            period = inning * 2 + ("B".equals(half) ? 1 : 0);
            label = "inning " + inning + ("T".equals(half) ? " top" : " bottom");
            for (String field : BASEBALL_STATE) {
                if (r.param(field) != null) {
                    game.now.put(field, String.valueOf(number(r.param(field), 0)));
                }
            }
            for (String field : new String[]{"batter_name", "batter_order", "batter_uniform_number"}) {
                if (r.param(field) != null) {
                    game.now.put(field, r.param(field));
                }
            }
        } else if ("soccer".equals(game.sport())) {
            period = number(required(r, "half"), 1);
            if (period > 5) {
                throw fail(400, 40021);
            }
            label = SOCCER_HALVES[period];
        } else {
            period = number(required(r, "quarter"), 1);
            label = "Q" + period;
        }
        Map<String, String> values = game.periods.computeIfAbsent(period, k -> new LinkedHashMap<>());
        values.putIfAbsent("start", String.valueOf(System.currentTimeMillis()));
        for (String field : new String[]{"score", "foul", "timeout", "opposition_score", "opposition_foul",
                "opposition_timeout", "runs", "opposition"}) {
            if (r.param(field) != null) {
                values.put(field, String.valueOf(number(r.param(field), 0)));
            }
        }
        if ("1".equals(r.param("end"))) {
            values.putIfAbsent("end", String.valueOf(System.currentTimeMillis()));
        }
        game.now.put("period", String.valueOf(period));
        if (Integer.valueOf(0).equals(game.p.get("game_status"))) {
            game.p.put("game_status", 1);
        }
        int[] totals = game.totals();
        game.course.add(new SimpleDateFormat("HH:mm").format(new Date()) + " " + label + ": "
                + game.team.p.get("team_abbr") + " " + totals[0] + " - " + totals[1] + " "
                + game.p.get("opposition_team_abbr"));
        return Reply.json(200, listed(game));
    }

    // ------------------------------------------------------------------ the app's side

    /** A game as the game list shows it: its fields with the totals (and the shoot-out, if any). */
    private static Map<String, Object> listed(Game game) {
        Map<String, Object> json = new LinkedHashMap<>(game.p);
        if (!game.periods.isEmpty()) {
            int[] totals = game.totals();
            json.put("team_score", String.valueOf(totals[0]));
            json.put("opposition_team_score", String.valueOf(totals[1]));
        }
        Map<String, String> shootOut = game.periods.get(5);
        if ("soccer".equals(game.sport()) && shootOut != null) {
            json.put("team_pk_score", String.valueOf(count(shootOut, "score")));
            json.put("opposition_team_pk_score", String.valueOf(count(shootOut, "opposition_score")));
        }
        return json;
    }

    /** The basketball panel: the current quarter, the totals and that quarter's fouls and time-outs. */
    private static Map<String, Object> quarterPanel(Game game) {
        Map<String, String> quarter = current(game);
        int[] totals = game.totals();
        Map<String, Object> json = teams(game);
        json.putAll(map("game_id", game.p.get("game_id"), "game_name", game.p.get("game_name"),
                "quater", number(game.now.get("period"), 1),
                "team_score", totals[0], "team_foul_count", count(quarter, "foul"),
                "opposition_team_score", totals[1], "opposition_team_foul_count", count(quarter, "opposition_foul"),
                "score_count", totals[0], "foul_count", count(quarter, "foul"), "timeout_count", count(quarter, "timeout"),
                "opposition_score_count", totals[1], "opposition_foul_count", count(quarter, "opposition_foul"),
                "opposition_timeout_count", count(quarter, "opposition_timeout")));
        return json;
    }

    /** The baseball panel: inning and half, the side at bat, totals, bases, counts and batter. */
    private static Map<String, Object> baseballPanel(Game game) {
        int period = number(game.now.get("period"), 2);
        int[] totals = game.totals();
        Map<String, Object> json = teams(game);
        json.putAll(map("inning", period / 2, "top_bottom", period % 2 == 0 ? "T" : "B",
                "game_status", game.p.get("game_status"), "opposition", number(current(game).get("opposition"), 0),
                "team_score", totals[0], "opposition_team_score", totals[1],
                "batter_name", value(game.now, "batter_name", ""), "batter_order", value(game.now, "batter_order", "-"),
                "batter_uniform_number", value(game.now, "batter_uniform_number", "")));
        for (String field : BASEBALL_STATE) {
            json.put(field, number(game.now.get(field), 0));
        }
        return json;
    }

    /** The soccer panel: the half, how long it has run ("終了" once over), totals and shoot-out. */
    private static Map<String, Object> soccerPanel(Game game) {
        Map<String, String> half = current(game);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        long start = Long.parseLong(value(half, "start", String.valueOf(now)));
        long end = Long.parseLong(value(half, "end", String.valueOf(now)));
        int[] totals = game.totals();
        Map<String, String> shootOut = game.periods.get(5);
        Map<String, Object> json = teams(game);
        json.putAll(map("half", number(game.now.get("period"), 1),
                "team_score", totals[0], "opposition_team_score", totals[1],
                "team_pk_score", shootOut == null ? 0 : count(shootOut, "score"),
                "opposition_team_pk_score", shootOut == null ? 0 : count(shootOut, "opposition_score"),
                "half_start_datetime", half.containsKey("end") ? "終了" : format.format(new Date(start)),
                "server_datetime", format.format(new Date(now)),
                "half_elapsed_sec", String.valueOf((end - start) / 1000)));
        return json;
    }

    /** What the QR of the score app holds: whom it reports for and where to. */
    private static Reply qr(Game game) {
        String server = String.valueOf(System.getProperty("teamnote.server"));
        String mqtt = String.valueOf(System.getProperty("teamnote.mqtt"));
        return Reply.json(200, map("version", "JVCCAM00", "type", "score", "command", "join",
                "username", "score.game" + game.id, "password", game.key, "protocol", "mqtt",
                "team_id", game.team.id, "game_id", game.id, "sport_id", game.team.p.get("sport_id"),
                "mqtt_host", mqtt.replaceAll("^\\w+://|:\\d+$", ""), "mqtt_port", mqtt.replaceAll("^.*:", ""),
                "mqtt_topic", "/score/" + game.id, "api_url", server + "/stub/score"));
    }

    /** The score page (period by period) or the course page of a game, for a member's token. */
    private Reply page(Req r, boolean course) {
        Account account = mStore.byToken(String.valueOf(r.param("access_token")));
        Game game = mGames.get(String.valueOf(r.param("game_id")));
        if (account == null || game == null || game.team.member(account.username) == null) {
            return SchedulePart.html("<p>This game cannot be shown. Sign in again as a member of its team.</p>");
        }
        int[] totals = game.totals();
        StringBuilder page = new StringBuilder("<script>function getCpage(){return ").append(number(r.param("cpage"), 0))
                .append(";} function getCteam(){return ").append(number(r.param("cteam"), 0))
                .append(";} function getCopage(){return ").append(number(r.param("copage"), 0))
                .append(";}</script><h3>").append(SchedulePart.escape(game.team.p.get("team_name"))).append(' ')
                .append(totals[0]).append(" - ").append(totals[1]).append(' ')
                .append(SchedulePart.escape(String.valueOf(game.p.get("opposition_team_name")))).append("</h3>");
        if (course) {
            page.append("<ol>");
            for (String line : game.course) {
                page.append("<li>").append(SchedulePart.escape(line)).append("</li>");
            }
            return SchedulePart.html(page.append("</ol>").toString());
        }
        page.append("<table><tr><th></th><th>").append(SchedulePart.escape(game.team.p.get("team_abbr")))
                .append("</th><th>").append(SchedulePart.escape(String.valueOf(game.p.get("opposition_team_abbr"))))
                .append("</th></tr>");
        for (Map.Entry<Integer, Map<String, String>> e : game.periods.entrySet()) {
            Map<String, String> p = e.getValue();
            String[] cells = "baseball".equals(game.sport())
                    ? new String[]{e.getKey() / 2 + (e.getKey() % 2 == 0 ? " top" : " bottom"),
                    "1".equals(p.get("opposition")) ? "" : String.valueOf(count(p, "runs")),
                    "1".equals(p.get("opposition")) ? String.valueOf(count(p, "runs")) : ""}
                    : "soccer".equals(game.sport())
                    ? new String[]{SOCCER_HALVES[e.getKey()], String.valueOf(count(p, "score")), String.valueOf(count(p, "opposition_score"))}
                    : new String[]{"Q" + e.getKey(),
                    count(p, "score") + " (fouls " + count(p, "foul") + ", time-outs " + count(p, "timeout") + ")",
                    count(p, "opposition_score") + " (fouls " + count(p, "opposition_foul") + ", time-outs " + count(p, "opposition_timeout") + ")"};
            page.append("<tr><td>").append(cells[0]).append("</td><td>").append(cells[1]).append("</td><td>")
                    .append(cells[2]).append("</td></tr>");
        }
        return SchedulePart.html(page.append("</table>").toString());
    }

    // ------------------------------------------------------------------ helpers

    /** The team of team_id, for a member of it (by the access token). */
    private Team member(Req r, String teamId) {
        Account account = r.tokenAccount();
        Team team = mStore.teams.get(teamId);
        if (team == null) {
            throw fail(404, 40420);
        }
        if (team.member(account.username) == null) {
            throw fail(403, 40320);
        }
        return team;
    }

    private Game game(Req r, Team team) {
        Game game = mGames.get(r.var("game_id"));
        if (game == null || game.team != team) {
            throw fail(404, 40440);
        }
        return game;
    }

    /** The game of a score panel, for a member of its team. */
    private Game panelGame(Req r) {
        Game game = mGames.get(r.var("game_id"));
        if (game == null) {
            r.tokenAccount();
            throw fail(404, 40440);
        }
        member(r, game.team.id);
        return game;
    }

    /** A team's games; each game's chat room gets the team's members of now. */
    private List<Game> games(Team team) {
        List<Game> games = new ArrayList<>();
        for (Game game : mGames.values()) {
            if (game.team == team) {
                Set<String> members = ConcurrentHashMap.newKeySet();
                for (TeamPart.Member member : team.members.values()) {
                    members.add(member.username);
                }
                mStore.rooms.put(String.valueOf(game.p.get("chat_room_key")), members);
                games.add(game);
            }
        }
        return games;
    }

    private static Map<String, Object> teams(Game game) {
        return map("team_name", game.team.p.get("team_name"), "team_abbr", game.team.p.get("team_abbr"),
                "opposition_team_name", game.p.get("opposition_team_name"),
                "opposition_team_abbr", game.p.get("opposition_team_abbr"));
    }

    private static Map<String, String> current(Game game) {
        Map<String, String> period = game.periods.get(number(game.now.get("period"), 0));
        return period == null ? new LinkedHashMap<>() : period;
    }

    private static int count(Map<String, String> values, String field) {
        return number(values.get(field), 0);
    }

    private static String value(Map<String, String> values, String field, String otherwise) {
        String value = values.get(field);
        return value == null ? otherwise : value;
    }

    /**
     * A whole number of at least min; null gives min; anything else fails with 40021 (min -1 lets
     * the flags and ids through as they are, game_status -1 included).
     */
    private static int number(String text, int min) {
        if (text == null) {
            return Math.max(min, 0);
        }
        try {
            int value = Integer.parseInt(text.trim());
            if (value >= min) {
                return value;
            }
        } catch (NumberFormatException e) {
            // falls through to the failure
        }
        throw fail(400, 40021);
    }

    /** The parameter name of r; fails with 40021 when it is missing. */
    private static String required(Req r, String name) {
        if (empty(r.param(name))) {
            throw fail(400, 40021);
        }
        return r.param(name);
    }

    private static Fail fail(int status, int code) {
        return new Fail(Reply.json(status, map("code", code)));
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
