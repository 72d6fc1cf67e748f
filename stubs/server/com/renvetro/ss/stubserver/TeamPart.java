// Stand-in for the app's backend, which cannot be had here: the team endpoints of the Retrofit API
// (sports, cities, teams, membership, applications, family members).
package com.renvetro.ss.stubserver;

import com.renvetro.ss.stubserver.Http.Fail;
import com.renvetro.ss.stubserver.Http.Reply;
import com.renvetro.ss.stubserver.Http.Req;
import com.renvetro.ss.stubserver.Store.Account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static com.renvetro.ss.stubserver.Http.map;

/**
 * /service/v1/sport, cities, team (search, create), team/{id} (detail, edit, delete), team/ (own team),
 * team/{id}/member, team/{id}/application (list, apply, cancel, allow, deny), profile/team (the
 * account's teams and applications), profile/team/{id} (own membership, leave) and
 * profile/team/{id}/applied_user (family members registered by proxy). All need an access token.
 * Errors answer {"code":n}: 40021 input missing, 40026 player already registered, 40320 not a
 * member or not the administrator, 40330 three teams already, 40331 member or applicant already,
 * 40420 no such team, 40421 no such application or member, 40429 the administrator cannot leave.
 */
final class TeamPart implements StubServer.Part {

    /** The teams an account may belong to or apply to at once. */
    private static final int MAX_TEAMS = 3;
    private static final int PAGE_SIZE = 10;

    /** Sports: id, name, whether a score app exists (related_to_score). */
    private static final String[][] SPORTS = {{"1", "Volleyball", "0"}, {"2", "Basketball", "1"},
            {"3", "Soccer", "1"}, {"4", "Baseball", "1"}, {"5", "Futsal", "1"}, {"6", "Softball", "1"}};
    /** The prefectures by their JIS code, in that order (TeamEditFragment finds them by this position). */
    private static final String[] PREFECTURES = {"北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県",
            "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県",
            "山梨県", "長野県", "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県",
            "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県",
            "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"};
    /** Cities: JIS code (its first two digits are the prefecture's), name. */
    private static final String[][] CITIES = {{"01100", "札幌市"}, {"13101", "千代田区"}, {"13104", "新宿区"},
            {"13113", "渋谷区"}, {"14100", "横浜市"}, {"14130", "川崎市"}, {"23100", "名古屋市"}, {"27100", "大阪市"},
            {"27140", "堺市"}, {"40130", "福岡市"}};
    /** The team fields the app sends when it creates or edits a team. */
    private static final String[] TEAM_FIELDS = {"team_name", "team_abbr", "sport_id", "city_id",
            "team_members", "team_gender", "team_is_public"};
    private static final String[] PLAYER_FIELDS = {"player_last_name", "player_first_name",
            "player_last_name_alphabet", "player_first_name_alphabet", "player_birthday", "player_grade",
            "player_gender", "applied_user_relationship"};
    private static final String[] APPLICATION_FIELDS = {"application_is_principal", "application_comment",
            "application_role", "application_role_relationship"};
    private static final String[] DETAIL_FIELDS = {"last_name", "first_name", "last_name_alphabet",
            "first_name_alphabet", "birthday", "grade", "gender", "relationship"};

    /** One team and who is in it. */
    static final class Team {
        final String id;
        final String hash;
        final Map<String, String> p = new LinkedHashMap<>();
        /** Team members by team_member_id, in joining order. */
        final Map<String, Member> members = new LinkedHashMap<>();
        /** Open applications by application_id. */
        final Map<String, Map<String, Object>> applications = new LinkedHashMap<>();
        /** Schedule events {date, title, place} (SchedulePart) and, at the same index, username -> join|absent. */
        final List<Map<String, String>> events = new ArrayList<>();
        final List<Map<String, String>> attendance = new ArrayList<>();

        Team(String id, String hash) {
            this.id = id;
            this.hash = hash;
        }

        Member member(String username) {
            for (Member member : members.values()) {
                if (member.username.equals(username)) {
                    return member;
                }
            }
            return null;
        }

        String applicationOf(String username) {
            for (Map.Entry<String, Map<String, Object>> e : applications.entrySet()) {
                if (username.equals(e.getValue().get("chat_username"))) {
                    return e.getKey();
                }
            }
            return null;
        }
    }

    /** One member of a team, with the family members (applied users) registered for it. */
    static final class Member {
        final String id;
        final String username;
        final boolean admin;
        final Map<String, String> p = new LinkedHashMap<>();
        /** Applied users: team_member_id -> player fields. */
        final Map<String, Map<String, String>> appliedUsers = new LinkedHashMap<>();

        Member(String id, String username, boolean admin) {
            this.id = id;
            this.username = username;
            this.admin = admin;
        }
    }

    private Store mStore;
    private final AtomicInteger mIds = new AtomicInteger(100);
    private final AtomicLong mLastUpdate = new AtomicLong();

    @Override
    public void register(Http http) {
        mStore = http.store;
        on(http, "/service/v1/sport", this::sports);
        on(http, "/service/v1/cities", this::cities);
        on(http, "/service/v1/team", this::teams);
        on(http, "/service/v1/team/{team_id}", this::team);
        on(http, "/service/v1/team/", this::ownTeam);
        on(http, "/service/v1/team/{team_id}/member", this::members);
        on(http, "/service/v1/team/{team_id}/member/{team_member_id}", this::removeMember);
        on(http, "/service/v1/team/{team_id}/application", this::applications);
        on(http, "/service/v1/team/{team_id}/application/{application_id}", this::cancelApplication);
        on(http, "/service/v1/team/{team_id}/application/{application_id}/allow", r -> decide(r, true));
        on(http, "/service/v1/team/{team_id}/application/{application_id}/deny", r -> decide(r, false));
        on(http, "/service/v1/profile/team", this::myTeams);
        on(http, "/service/v1/profile/team/{team_id}", this::myMembership);
        on(http, "/service/v1/profile/team/{team_id}/applied_user", this::addAppliedUser);
        on(http, "/service/v1/profile/team/{team_id}/applied_user/{team_member_id}", this::appliedUser);
        on(http, "/service/v1/profile/team/{team_id}/applied_user_check", this::checkAppliedUser);
        on(http, "/service/v1/profile/team/{team_id}/applied_user_check/{team_member_id}", this::checkAppliedUser);
    }

    /** Registers a handler that runs alone: the team data is changed by one request at a time. */
    private void on(Http http, String path, Http.Handler handler) {
        http.on(path, r -> {
            synchronized (mStore.teams) {
                return handler.handle(r);
            }
        });
    }

    private Reply sports(Req r) {
        r.tokenAccount();
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] s : SPORTS) {
            list.add(map("sport_id", s[0], "sport_name", s[1], "related_to_score", Integer.parseInt(s[2])));
        }
        return Reply.json(200, map("sports", list));
    }

    private Reply cities(Req r) {
        r.tokenAccount();
        List<Map<String, Object>> prefectures = new ArrayList<>();
        for (int i = 0; i < PREFECTURES.length; i++) {
            prefectures.add(map("city_pref_code", String.valueOf(i + 1), "city_pref_name", PREFECTURES[i]));
        }
        List<Map<String, Object>> cities = new ArrayList<>();
        for (String[] c : CITIES) {
            cities.add(map("city_id", c[0], "city_name", c[1], "city_pref_code", city(c[0])[2]));
        }
        return Reply.json(200, map("prefectures", prefectures, "cities", cities));
    }

    /** GET searches teams (by team_hash, or by name part, sport, prefecture and city), POST creates one. */
    private Reply teams(Req r) {
        Account account = r.tokenAccount();
        if ("POST".equals(r.method)) {
            for (String field : TEAM_FIELDS) {
                if (empty(r.param(field)) && !"team_is_public".equals(field)) {
                    throw fail(400, 40021);
                }
            }
            checkTeamLimit(account);
            Team team = new Team(String.valueOf(mIds.incrementAndGet()), Store.random(4));
            setTeamFields(team, r);
            team.p.put("chat_team_key", "team." + team.hash);
            Member admin = new Member(String.valueOf(mIds.incrementAndGet()), account.username, true);
            admin.p.put("member_role", "3");
            team.members.put(admin.id, admin);
            mStore.teams.put(team.id, team);
            return Reply.json(200, teamJson(team, account));
        }
        String hash = r.param("team_hash");
        String name = r.param("team_name");
        List<Team> found = new ArrayList<>();
        for (Team team : teamsInOrder()) {
            boolean match = !empty(hash) ? hash.equals(team.hash)
                    : (empty(name) || team.p.get("team_name").contains(name))
                    && matches(r.param("sport_id"), team.p.get("sport_id"))
                    && matches(r.param("city_pref_code"), city(team.p.get("city_id"))[2])
                    && matches(r.param("city_id"), team.p.get("city_id"));
            if (match) {
                found.add(team);
            }
        }
        int page = Math.max(1, r.param("page") == null ? 1 : Integer.parseInt(r.param("page")));
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            list.add(teamJson(found.get(i), account));
        }
        return Reply.json(200, map("teams_count", found.size(), "teams", list));
    }

    /** GET shows a team to anyone, PUT (edit) and DELETE are for its administrator. */
    private Reply team(Req r) {
        Account account = r.tokenAccount();
        Team team = find(r);
        if ("GET".equals(r.method)) {
            return Reply.json(200, teamJson(team, account));
        }
        checkAdmin(team, account);
        if ("DELETE".equals(r.method)) {
            mStore.teams.remove(team.id);
            mStore.outbox.add(map("to", account.get("login_email"), "text",
                    "The team " + team.p.get("team_name") + " was deleted."));
        } else {
            setTeamFields(team, r);
        }
        return Reply.json(200, Collections.emptyList());
    }

    /**
     * GET with an empty team id, as NotifyMessageService asks when a push names the team the app
     * keeps: the caller's own team (the first of its teams, as profile/team lists them).
     */
    private Reply ownTeam(Req r) {
        Account account = r.tokenAccount();
        for (Team team : teamsInOrder()) {
            if (team.member(account.username) != null) {
                return Reply.json(200, teamJson(team, account));
            }
        }
        // No team to answer: a plain 404 (40420 would make the app drop its team and pick another).
        throw fail(404, 404);
    }

    private Reply members(Req r) {
        Account account = r.tokenAccount();
        Team team = find(r);
        checkMember(team, account);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Member member : team.members.values()) {
            Map<String, Object> item = map("team_member_id", member.id, "chat_username", member.username + "." + team.id,
                    "team_administrator", member.admin ? 1 : 0, "applied_users", appliedUsers(member));
            if (member.appliedUsers.isEmpty()) {
                // a member who applied for nobody else has no applied_users (the app reads the first one when it is there)
                item.remove("applied_users");
            }
            item.putAll(member.p);
            list.add(item);
        }
        return Reply.json(200, map("members", list));
    }

    /** The administrator removes a member (not himself) from the team. */
    private Reply removeMember(Req r) {
        Account account = r.tokenAccount();
        Team team = find(r);
        checkAdmin(team, account);
        Member member = team.members.get(r.var("team_member_id"));
        if (member == null) {
            throw fail(404, 40421);
        }
        if (member.admin) {
            throw fail(404, 40429);
        }
        team.members.remove(member.id);
        touch(team);
        return Reply.json(200, Collections.emptyList());
    }

    /** GET lists the open applications (for members), POST applies to the team. */
    private Reply applications(Req r) {
        Account account = r.tokenAccount();
        Team team = find(r);
        if ("GET".equals(r.method)) {
            checkMember(team, account);
            return Reply.json(200, map("applications", new ArrayList<>(team.applications.values())));
        }
        if (team.member(account.username) != null || team.applicationOf(account.username) != null) {
            throw fail(403, 40331);
        }
        checkTeamLimit(account);
        String id = String.valueOf(mIds.incrementAndGet());
        Map<String, Object> application = map("application_id", id, "chat_username", account.username);
        for (String field : APPLICATION_FIELDS) {
            application.put(field, String.valueOf(r.param(field) == null ? "" : r.param(field)));
        }
        Map<String, Object> details = map();
        for (String field : DETAIL_FIELDS) {
            String value = r.param("details[application_" + field + "]");
            if (!empty(value)) {
                details.put("application_" + field, value);
            }
        }
        if (!details.isEmpty()) {
            // an application without family members has no details (the app reads the first one when it is there)
            application.put("details", Collections.singletonList(details));
        }
        team.applications.put(id, application);
        return Reply.json(200, map("application_id", id));
    }

    /** The applicant withdraws an application. */
    private Reply cancelApplication(Req r) {
        Account account = r.tokenAccount();
        Team team = find(r);
        Map<String, Object> application = application(team, r);
        if (!"DELETE".equals(r.method) || !account.username.equals(application.get("chat_username"))) {
            throw fail(403, 40320);
        }
        team.applications.remove(r.var("application_id"));
        return Reply.json(200, Collections.emptyList());
    }

    /** The administrator lets the applicant in (with the family member applied for) or turns him away. */
    @SuppressWarnings("unchecked")
    private Reply decide(Req r, boolean allow) {
        Account account = r.tokenAccount();
        Team team = find(r);
        checkAdmin(team, account);
        Map<String, Object> application = application(team, r);
        team.applications.remove(r.var("application_id"));
        if (allow) {
            Member member = new Member(String.valueOf(mIds.incrementAndGet()),
                    (String) application.get("chat_username"), false);
            member.p.put("member_role", (String) application.get("application_role"));
            member.p.put("member_role_relationship", (String) application.get("application_role_relationship"));
            member.p.put("team_introduction", (String) application.get("application_comment"));
            for (Map<String, Object> detail : (List<Map<String, Object>>) application.getOrDefault("details",
                    Collections.emptyList())) {
                Map<String, String> player = new LinkedHashMap<>();
                for (int i = 0; i < DETAIL_FIELDS.length; i++) {
                    Object value = detail.get("application_" + DETAIL_FIELDS[i]);
                    if (value != null) {
                        player.put(PLAYER_FIELDS[i], (String) value);
                    }
                }
                member.appliedUsers.put(String.valueOf(mIds.incrementAndGet()), player);
            }
            team.members.put(member.id, member);
            touch(team);
        }
        return Reply.json(200, Collections.emptyList());
    }

    /** The account's teams (with its team_member_id) and the teams it has applied to. */
    private Reply myTeams(Req r) {
        Account account = r.tokenAccount();
        List<Map<String, Object>> teams = new ArrayList<>();
        List<Map<String, Object>> applied = new ArrayList<>();
        for (Team team : teamsInOrder()) {
            if (team.member(account.username) != null) {
                teams.add(teamJson(team, account));
            } else if (team.applicationOf(account.username) != null) {
                applied.add(teamJson(team, account));
            }
        }
        return Reply.json(200, map("teams", teams, "application_teams", applied));
    }

    /** GET shows the account's membership, PUT changes its role and introduction, DELETE leaves the team. */
    private Reply myMembership(Req r) {
        Account account = r.tokenAccount();
        Team team = find(r);
        Member member = checkMember(team, account);
        if ("DELETE".equals(r.method)) {
            if (member.admin) {
                throw fail(404, 40429);
            }
            team.members.remove(member.id);
            touch(team);
            return Reply.json(200, Collections.emptyList());
        }
        if ("PUT".equals(r.method)) {
            for (String field : new String[]{"member_role", "member_role_relationship", "team_introduction"}) {
                if (r.param(field) != null) {
                    member.p.put(field, r.param(field));
                }
            }
            return Reply.json(200, Collections.emptyList());
        }
        Map<String, Object> reply = map("team_member_id", member.id, "team_administrator", member.admin ? "1" : "0",
                "applied_users", appliedUsers(member));
        reply.putAll(member.p);
        return Reply.json(200, reply);
    }

    /** Registers the family member of the account in the team, in place of the one it had. */
    private Reply addAppliedUser(Req r) {
        Account account = r.tokenAccount();
        Team team = find(r);
        Member member = checkMember(team, account);
        checkNewPlayer(team, r, member.appliedUsers.keySet());
        String id = String.valueOf(mIds.incrementAndGet());
        member.appliedUsers.clear();
        member.appliedUsers.put(id, player(r));
        return Reply.json(200, map("team_member_id", Integer.parseInt(id)));
    }

    /** PUT changes, DELETE removes one of the account's family members. */
    private Reply appliedUser(Req r) {
        Account account = r.tokenAccount();
        Team team = find(r);
        Member member = checkMember(team, account);
        String id = r.var("team_member_id");
        if (!member.appliedUsers.containsKey(id)) {
            throw fail(404, 40421);
        }
        if ("DELETE".equals(r.method)) {
            member.appliedUsers.remove(id);
        } else {
            checkNewPlayer(team, r, Collections.singleton(id));
            member.appliedUsers.put(id, player(r));
        }
        return Reply.json(200, Collections.emptyList());
    }

    /** Answers [] when no other family member of the team has the same names and birthday. */
    private Reply checkAppliedUser(Req r) {
        r.tokenAccount();
        checkNewPlayer(find(r), r, Collections.singleton(r.var("team_member_id")));
        return Reply.json(200, Collections.emptyList());
    }

    /** Fails with 40026 when a family member not in except has the names and birthday of r. */
    private static void checkNewPlayer(Team team, Req r, Set<String> except) {
        for (Member member : team.members.values()) {
            for (Map.Entry<String, Map<String, String>> e : member.appliedUsers.entrySet()) {
                boolean same = !except.contains(e.getKey());
                for (int i = 0; same && i < 5; i++) {
                    same = String.valueOf(r.param(PLAYER_FIELDS[i])).equals(e.getValue().get(PLAYER_FIELDS[i]));
                }
                if (same) {
                    throw fail(400, 40026);
                }
            }
        }
    }

    private static Map<String, String> player(Req r) {
        Map<String, String> player = new LinkedHashMap<>();
        for (String field : PLAYER_FIELDS) {
            player.put(field, r.param(field) == null ? "" : r.param(field));
        }
        return player;
    }

    private static List<Map<String, Object>> appliedUsers(Member member) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : member.appliedUsers.entrySet()) {
            Map<String, Object> item = map("team_member_id", e.getKey());
            item.putAll(e.getValue());
            list.add(item);
        }
        return list;
    }

    /** The chat names ("<username>.<teamId>") of the other members of username's teams. */
    static List<String> mates(Store store, String username) {
        List<String> names = new ArrayList<>();
        synchronized (store.teams) {
            for (Team team : store.teams.values()) {
                for (Member member : team.member(username) == null ? Collections.<Member>emptyList() : team.members.values()) {
                    if (!member.username.equals(username)) {
                        names.add(member.username + "." + team.id);
                    }
                }
            }
        }
        return names;
    }

    /** A team as the app reads it, with the account's own team_member_id, admin flag and application. */
    private static Map<String, Object> teamJson(Team team, Account account) {
        String[] city = city(team.p.get("city_id"));
        Map<String, Object> json = map("team_id", team.id, "team_hash", team.hash, "sport_name",
                sport(team.p.get("sport_id")), "city_name", city[1], "city_pref_name", prefecture(city[2]));
        json.putAll(team.p);
        Member member = team.member(account.username);
        if (member != null) {
            json.put("team_member_id", member.id);
            json.put("admin", member.admin ? "1" : "0");
            json.put("applied_users", appliedUsers(member));
        }
        json.put("application_id", team.applicationOf(account.username));
        return json;
    }

    private void setTeamFields(Team team, Req r) {
        for (String field : TEAM_FIELDS) {
            if (r.param(field) != null) {
                team.p.put(field, r.param(field));
            }
        }
        touch(team);
    }

    /** Marks the team changed: last_update_at always grows, so the app's cached copy is renewed. */
    private void touch(Team team) {
        long now = mLastUpdate.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
        team.p.put("last_update_at", String.valueOf(now));
    }

    private List<Team> teamsInOrder() {
        List<Team> teams = new ArrayList<>(mStore.teams.values());
        teams.sort((a, b) -> Integer.parseInt(a.id) - Integer.parseInt(b.id));
        return teams;
    }

    private Team find(Req r) {
        Team team = mStore.teams.get(r.var("team_id"));
        if (team == null) {
            throw fail(404, 40420);
        }
        return team;
    }

    private static Map<String, Object> application(Team team, Req r) {
        Map<String, Object> application = team.applications.get(r.var("application_id"));
        if (application == null) {
            throw fail(404, 40421);
        }
        return application;
    }

    private static Member checkMember(Team team, Account account) {
        Member member = team.member(account.username);
        if (member == null) {
            throw fail(403, 40320);
        }
        return member;
    }

    private static void checkAdmin(Team team, Account account) {
        if (!checkMember(team, account).admin) {
            throw fail(403, 40320);
        }
    }

    /** Fails with 40330 when the account is in or has applied to MAX_TEAMS teams already. */
    private void checkTeamLimit(Account account) {
        int count = 0;
        for (Team team : mStore.teams.values()) {
            if (team.member(account.username) != null || team.applicationOf(account.username) != null) {
                count++;
            }
        }
        if (count >= MAX_TEAMS) {
            throw fail(403, 40330);
        }
    }

    private static Fail fail(int status, int code) {
        return new Fail(Reply.json(status, map("code", code)));
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    /** An empty filter matches everything. */
    private static boolean matches(String filter, String value) {
        return empty(filter) || filter.equals(value);
    }

    private static String sport(String id) {
        for (String[] s : SPORTS) {
            if (s[0].equals(id)) {
                return s[1];
            }
        }
        return "";
    }

    /** {id, name, prefecture code} of a city; blanks for an unknown one. */
    private static String[] city(String id) {
        for (String[] c : CITIES) {
            if (c[0].equals(id)) {
                return new String[]{c[0], c[1], String.valueOf(Integer.parseInt(c[0].substring(0, 2)))};
            }
        }
        return new String[]{"", "", ""};
    }

    private static String prefecture(String code) {
        return code.isEmpty() ? "" : PREFECTURES[Integer.parseInt(code) - 1];
    }
}
