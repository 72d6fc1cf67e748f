/*
 * Collects the server base URL and the relative request paths that the network layer joins to it.
 * Each path has no leading slash, so it resolves under the base; for example, with team_id 42,
 * URL_GET_TEAM_DETAIL becomes the base followed by service/v1/team/42. Most constants are
 * package-private, so only classes in the network package can reach them.
 */
package com.renvetro.ss.teamnote_chatt.ui.network;

public class ApiConfig {

    private static final String API_URL_DEVELOPMENT = "https://teamnote.example/";
    private static final String API_URL_PRODUCTION = "http://203.0.113.10/service/v1/score/";

    private static final String PATH_SERVICE = "service/v1/";
    private static final String PATH_API = "api/001/";

    static final String URL_LOGIN = "service/v1/score/auth";
    /**
     * The only public path, so code outside the network package can use it; it is the same string
     * as URL_GET_TEAM_APPLIED.
     */
    public static final String URL_GET_DEPENDENT_TEAM = "service/v1/profile/team";

    /**
     * Built from PATH_API, giving api/001/begin.php, which sits outside the service/v1 tree that
     * the other paths use.
     */
    static final String URL_POST_BEGIN = PATH_API + "begin.php";

    static final String URL_POST_PROFILE = PATH_API + "vcard.php";

    static final String URL_POST_TEAM = "service/v1/team";
    /**
     * Words in braces are placeholders that must be filled with real ids before a request.
     * URL_GET_TEAM_DETAIL and URL_DELETE_TEAM hold this same string, so editing one constant does
     * not change the others.
     */
    static final String URL_PUT_UPDATE_TEAM = "service/v1/team/{team_id}";

    static final String URL_GET_GENERATE_QR_CODE = "service/v1/team/{team_id}/game/{game_id}/qr";

    static final String URL_GET_GAME_LIST = "service/v1/team/{team_id}/game";
    static final String URL_GET_INFOMATION_GAME_FUTURE = "service/v1/team/{team_id}/game/{game_id}";

    static final String URL_GET_CITY = "service/v1/cities";

    static final String URL_GET_SPORT = "service/v1/sport";

    static final String URL_GET_SELECT_TEAM = "service/v1/team";

    static final String URL_GET_TEAM_DETAIL = "service/v1/team/{team_id}";

    static final String URL_POST_APPLY_TEAM = "service/v1/team/{team_id}/application";

    static final String URL_GET_TEAM_APPLIED = "service/v1/profile/team";

    static final String URL_DELETE_TEAM_APPLIED = "service/v1/profile/team/{team_id}";

    static final String URL_GET_USER_PROFILE_TEAM_APPLIED = "service/v1/profile/team/{team_id}";

    static final String URL_GET_LIST_PENDING = "service/v1/team/{team_id}/application";

    static final String URL_GET_LIST_TEAM_MEMBER = "service/v1/team/{team_id}/member";

    static final String URL_POST_APPROVED_PENDING = "service/v1/team/{team_id}/application/{application_id}/allow";

    static final String URL_POST_REJECT_PENDING = "service/v1/team/{team_id}/application/{application_id}/deny";

    static final String URL_DELETE_TEAM = "service/v1/team/{team_id}";

    static final String URL_DELETE_MEMBER_APPLIED = "service/v1/profile/team/{team_id}/applied_user/{team_member_id}";

    static final String URL_GET_SYNC_SCORE_PANEL = "service/v1/score/{game_id}";

    static final String URL_GET_SYNC_SOCCER_SCORE_PANEL = "service/v1/score/soccer/{game_id}";

    static final String URL_GET_SYNC_BASEBALL_SCORE_PANEL = "service/v1/score/baseball/{game_id}";

    static final String URL_GET_GAME_SCORE = "service/v1/game_score/{game_id}";

    static final String URL_DELETE_CANCEL_TEAM_APPLIED = "service/v1/team/{team_id}/application/{application_id}";

    static final String URL_DELETE_TEAM_MEMBER = "service/v1/team/{team_id}/member/{team_member_id}";

    /**
     * Same path as URL_GET_SYNC_SCORE_PANEL, but a separate constant, so a change to one leaves
     * the other as it is.
     */
    static final String URL_GET_GAME_TALK_CURRENT = "service/v1/score/{game_id}";

    static final String URL_GET_INFORMATION_GAME_FUTURE = "service/v1/profile/team/{team_id}/applied_user/{team_member_id}";

    static final String URL_GET_GAME_TALK_FUTURE = "service/v1/game/{game_id}";

    static final String URL_APPLIED_USER_CHECK = "service/v1/profile/team/{team_id}/applied_user_check";

    static final String URL_APPLIED_USER_CHECK_EDIT = "service/v1/profile/team/{team_id}/applied_user_check/{team_member_id}";

    static final String URL_FAMILY_MEMBER_SAVE = "service/v1/profile/team/{team_id}/applied_user";

    static final String URL_FAMILY_MEMBER_EDIT =  "service/v1/profile/team/{team_id}/applied_user/{team_member_id}";


    /**
     * Returns the development base only; it ends in a slash, which the relative paths rely on so
     * that service/v1/... is appended instead of replacing the base's last segment.
     */
    public static String getApiUrl() {
        return API_URL_DEVELOPMENT;
    }
}
