// Stand-in for the app's backend, which cannot be had here: the team schedule page that the app's
// schedule tab shows in a WebView.
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * /service/webview/schedule/index.php?team_id=&access_token=: the team's events with who takes
 * part, a form that adds an event (date, title, place) and buttons that answer join or absent.
 * Forms post back to the page. A token that is missing or expired sends the page to
 * teamnote://auth_error, which the app answers by refreshing its token and loading the page again.
 */
final class SchedulePart implements StubServer.Part {

    /** The page the app's WebView catches (R.string.scheme_auth_error). */
    static final String AUTH_ERROR = "teamnote://auth_error";

    private Store mStore;

    @Override
    public void register(Http http) {
        mStore = http.store;
        http.on("/service/webview/schedule/index.php", r -> {
            synchronized (mStore.teams) {
                return page(r);
            }
        });
    }

    private Reply page(Req r) {
        Account account = mStore.byToken(String.valueOf(r.param("access_token")));
        TeamPart.Team team = mStore.teams.get(String.valueOf(r.param("team_id")));
        if (account == null) {
            return html("<script>location.href='" + AUTH_ERROR + "';</script>");
        }
        if (team == null || team.member(account.username) == null) {
            return html("<p>You are not a member of this team.</p>");
        }
        if ("POST".equals(r.method)) {
            String event = r.param("event");
            if (event == null && !empty(r.param("date")) && !empty(r.param("title"))) {
                Map<String, String> added = new LinkedHashMap<>();
                added.put("date", r.param("date"));
                added.put("title", r.param("title"));
                added.put("place", r.param("place") == null ? "" : r.param("place"));
                team.events.add(added);
                team.attendance.add(new LinkedHashMap<>());
            } else if (event != null && Integer.parseInt(event) < team.events.size()) {
                team.attendance.get(Integer.parseInt(event)).put(account.username, "join".equals(r.param("answer")) ? "join" : "absent");
            }
        }
        String hidden = "<input type='hidden' name='team_id' value='" + escape(team.id) + "'>"
                + "<input type='hidden' name='access_token' value='" + escape(r.param("access_token")) + "'>";
        StringBuilder page = new StringBuilder("<h3>").append(escape(team.p.get("team_name"))).append(" schedule</h3><ul>");
        for (int i = 0; i < team.events.size(); i++) {
            Map<String, String> event = team.events.get(i);
            Map<String, String> answers = team.attendance.get(i);
            int join = 0;
            for (String answer : answers.values()) {
                join += "join".equals(answer) ? 1 : 0;
            }
            page.append("<li>").append(escape(event.get("date"))).append(' ').append(escape(event.get("title")))
                    .append(" @ ").append(escape(event.get("place"))).append(" (join ").append(join)
                    .append(", absent ").append(answers.size() - join).append(")<form method='post'>").append(hidden)
                    .append("<input type='hidden' name='event' value='").append(i).append("'>")
                    .append("<button name='answer' value='join'>Join</button>")
                    .append("<button name='answer' value='absent'>Absent</button></form></li>");
        }
        page.append("</ul><form method='post'>").append(hidden)
                .append("<input name='date' placeholder='yyyy/mm/dd'><input name='title' placeholder='Title'>")
                .append("<input name='place' placeholder='Place'><button>Add</button></form>");
        return html(page.toString());
    }

    static Reply html(String body) {
        String page = "<!DOCTYPE html><html><head><meta charset='utf-8'></head><body>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
