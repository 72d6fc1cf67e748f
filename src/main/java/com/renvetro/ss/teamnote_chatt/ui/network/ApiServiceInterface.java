/*
 * Declares the HTTP endpoints of the team, profile, game and score backend as a Retrofit service
 * interface, which AppService turns into a live object. Every path has no leading slash, so it
 * resolves under the base URL that AppService gets from ApiConfig. Each method returns an RxJava 2
 * Observable that sends nothing until subscribed. It then emits the Gson-decoded body once, or
 * fails with an HttpException on a non-2xx status. The string constants name the path
 * placeholders, so a method's @Path name must match the braces in its URL exactly, or Retrofit
 * rejects the method when it is first called.
 */
package com.renvetro.ss.teamnote_chatt.ui.network;

import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.response.ApplyTeamResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.BeginResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.CitiesResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.GameListResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.GameScoreResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.GameTalkCurrentResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.GameTalkFutureResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.GetQRCodeResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.LoginResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.MemberListResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.PendingMemberListResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.ProfileBeginResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.ProfileResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.SelectTeamResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.SportResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.SwitchTeamResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncBaseballScorePanelScorePanelResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncScorePanelResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncSoccerScorePanelScorePanelResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.TeamMemberResponse;
import com.renvetro.ss.teamnote_chatt.ui.response.UserProfileTeamAppliedResponse;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiServiceInterface {
    String APPLICATION_ID = "application_id";
    /**
     * Fills two kinds of path: the profile applied_user paths and the team member path, so one
     * placeholder name covers both.
     */
    String MEMBER_ID = "team_member_id";
    String TEAM_ID = "team_id";
    String SPORT_ID = "sport_id";
    String GAME_ID = "game_id";
    /**
     * TEAM_NAME and CITY_ID are used as query parameter names in getSelectTeam, not as path
     * placeholders.
     */
    String TEAM_NAME = "team_name";
    String CITY_ID = "city_id";

    @FormUrlEncoded
    @POST("api/001/begin.php")
    Observable<BeginResponse> postBegin(@Field("login_email") String user_email,
                                        @Field("login_pass") String login_pass,
                                        @Field("mode") String mode,
                                        @Field("agent") String agent,
                                        @Field("devid") String devid,
                                        @Field("regid") String regid
    );

    /**
     * The four vcard.php update variants differ only in whether birthday and the photo pair are
     * sent. The two without a photo decode into ProfileBeginResponse rather than ProfileResponse.
     * postUserProfile posts to the same script, also with a mode field.
     */
    @FormUrlEncoded
    @POST("api/001/vcard.php")
    Observable<ProfileBeginResponse> postUpdateUserProfileBegin(@Field("username") String username,
                                                         @Field("password") String password,
                                                         @Field("mode") String mode,
                                                         @Field("version") String version,
                                                         @Field("first_name") String firstName,
                                                         @Field("last_name") String lastName,
                                                         @Field("last_name_alphabet") String last_name_alphabet,
                                                         @Field("first_name_alphabet") String first_name_alphabet,
                                                         @Field("grade") String grade,
                                                         @Field("gender") String gender
    );

    /**
     * Same as postUpdateUserProfileBegin plus a birthday field between the name fields and grade;
     * fields enter the form body in parameter order.
     */
    @FormUrlEncoded
    @POST("api/001/vcard.php")
    Observable<ProfileBeginResponse> postUpdateUserProfileBeginBirthday(@Field("username") String username,
                                                                 @Field("password") String password,
                                                                 @Field("mode") String mode,
                                                                 @Field("version") String version,
                                                                 @Field("first_name") String firstName,
                                                                 @Field("last_name") String lastName,
                                                                 @Field("last_name_alphabet") String last_name_alphabet,
                                                                 @Field("first_name_alphabet") String first_name_alphabet,
                                                                 @Field("birthday") String birthday,
                                                                 @Field("grade") String grade,
                                                                 @Field("gender") String gender
    );

    /*
  Update profile user */
    @FormUrlEncoded
    @POST("api/001/vcard.php")
    Observable<ProfileResponse> postUpdateUserProfile(@Field("username") String username,
                                                      @Field("password") String password,
                                                      @Field("mode") String mode,
                                                      @Field("version") String version,
                                                      @Field("first_name") String firstName,
                                                      @Field("last_name") String lastName,
                                                      @Field("last_name_alphabet") String last_name_alphabet,
                                                      @Field("first_name_alphabet") String first_name_alphabet,
                                                      @Field("grade") String grade,
                                                      @Field("gender") String gender,
                                                      @Field("photo[type]") String photoType,
                                                      @Field("photo[binval]") String photoBinval
    );

    /**
     * Carries both birthday and photo. The bracketed keys photo[type] and photo[binval] group the
     * photo's type and value under one photo name in the form body. The value travels as a
     * form-encoded string, so a large image makes the whole request body large.
     */
    @FormUrlEncoded
    @POST("api/001/vcard.php")
    Observable<ProfileResponse> postUpdateUserProfileBirthday(@Field("username") String username,
                                                              @Field("password") String password,
                                                              @Field("mode") String mode,
                                                              @Field("version") String version,
                                                              @Field("first_name") String firstName,
                                                              @Field("last_name") String lastName,
                                                              @Field("last_name_alphabet") String last_name_alphabet,
                                                              @Field("first_name_alphabet") String first_name_alphabet,
                                                              @Field("birthday") String birthday,
                                                              @Field("grade") String grade,
                                                              @Field("gender") String gender,
                                                              @Field("photo[type]") String photoType,
                                                              @Field("photo[binval]") String photoBinval
    );

    /*
    get profile user
     */
    @FormUrlEncoded
    @POST("api/001/vcard.php")
    Observable<ProfileResponse> postUserProfile(@Field("user") String user_email,
                                                @Field("username") String username,
                                                @Field("mode") String mode
    );

    /*
  Api login user
 */
    @FormUrlEncoded
    @POST("service/v1/score/auth")
    Observable<LoginResponse> urlLogin(@Field("mailaddress") String mailaddress,
                                       @Field("password") String password,
                                       @Field("sport_id") String sport_id
    );

    /* Api sync Score Panel
   */
    @GET("service/v1/score/{game_id}")
    Observable<SyncScorePanelResponse> getSyncScorePanel(@Path("game_id") String game_id);

    /**
     * Baseball and soccer each have their own path under service/v1/score and their own response
     * type, while getSyncScorePanel reads the path without a sport segment.
     */
    @GET("service/v1/score/baseball/{game_id}")
    Observable<SyncBaseballScorePanelScorePanelResponse> getSyncBaseballScorePanel(@Path("game_id") String game_id);

    @GET("service/v1/score/soccer/{game_id}")
    Observable<SyncSoccerScorePanelScorePanelResponse> getSyncSoccerScorePanel(@Path("game_id") String game_id);

    /*
  Game talk information future
 */
    @GET("service/v1/team/{team_id}/game/{game_id}")
    Observable<GameTalkFutureResponse> getInformationGameFuture(@Path(TEAM_ID) String team_id, @Path(GAME_ID) String game_id);

    /**
     * Takes the game id as an int, which Retrofit writes into the path as its decimal string.
     * getInformationGameFuture instead takes string ids and nests the game under a team; both
     * decode into GameTalkFutureResponse.
     */
    @GET("service/v1/game/{game_id}")
    Observable<GameTalkFutureResponse> getGameTalkFuture(@Path(GAME_ID) int game_id);

    /**
     * Requests the same service/v1/score/{game_id} URL as getSyncScorePanel, but takes an int id
     * and decodes into GameTalkCurrentResponse. Java allows the method to share its return type's
     * name because methods and types live in separate namespaces.
     */
    @GET("service/v1/score/{game_id}")
    Observable<GameTalkCurrentResponse> GameTalkCurrentResponse(@Path(GAME_ID) int game_id);

    /**
     * Reads service/v1/game_score, a different path from the score panel calls, again with an int
     * game id.
     */
    @GET("service/v1/game_score/{game_id}")
    Observable<GameScoreResponse> getGameScore(@Path(GAME_ID) int game_id);

    /**
     * Path placeholders bind by name, not position, so the parameter order need not follow the
     * order of braces in the URL.
     */
    @GET("service/v1/team/{team_id}/game/{game_id}/qr")
    Observable<GetQRCodeResponse> getQRCode(@Path(TEAM_ID) String team_id, @Path(GAME_ID) String game_id);

    /*
    Get sport*/
    @GET("service/v1/sport")
    Observable<SportResponse> getSport();


    /**
     * Like getSport, takes no arguments, so the request is the same on every call apart from the
     * headers the client adds.
     */
    @GET("service/v1/cities")
    Observable<CitiesResponse> getCities();

    /**
     * Decodes straight into the Team model instead of a response wrapper, the same type that
     * postTeam returns.
     */
    @GET("service/v1/team/{team_id}")
    Observable<Team> getDetailTeam(@Path(TEAM_ID) String team_id);

    /**
     * One URL serves three methods: this GET reads the per-team profile, putUserProfileTeam
     * updates it with PUT, and deleteTeamApplied removes it with DELETE.
     */
    @GET("service/v1/profile/team/{team_id}")
    Observable<UserProfileTeamAppliedResponse> getUserProfileTeam(@Path(TEAM_ID) String team_id);

    /**
     * The reply is decoded by Gson into a List of untyped elements, which requires the body to be
     * a JSON array.
     */
    @FormUrlEncoded
    @PUT("service/v1/profile/team/{team_id}")
    Observable<List<Object>> putUserProfileTeam(@Path(TEAM_ID) String team_id,
                                                @Field("member_role") String member_role,
                                                @Field("member_role_relationship") String member_role_relationship,
                                                @Field("team_introduction") String team_introduction
    );

    /**
     * The profile team collection path with no team id, decoded as SwitchTeamResponse.
     */
    @GET("service/v1/profile/team")
    Observable<SwitchTeamResponse> getListTeamApplied();

    @DELETE("service/v1/profile/team/{team_id}")
    Observable<List<Object>> deleteTeamApplied(@Path(TEAM_ID) String team_id);

    /**
     * deleteTeamMember removes an entry under this same path with a member id appended.
     */
    @GET("service/v1/team/{team_id}/member")
    Observable<MemberListResponse> getListTeamMember(@Path(TEAM_ID) String team_id);

    /**
     * getInformationGameFuture extends this path with a game id to read one game of the team.
     */
    @GET("service/v1/team/{team_id}/game")
    Observable<GameListResponse> getGameList(@Path(TEAM_ID) String team_id);

    /**
     * deleteCancelTeamApplied, postApprovedPending and postRejectPending all address single
     * applications beneath this same path by application id.
     */
    @GET("service/v1/team/{team_id}/application")
    Observable<PendingMemberListResponse> getListPending(@Path(TEAM_ID) String team_id);

    @DELETE("service/v1/team/{team_id}/application/{application_id}")
    Observable<List<Object>> deleteCancelTeamApplied(@Path(TEAM_ID) String team_id, @Path(APPLICATION_ID) String application_id);


    /**
     * Sends a POST to the team's application collection. The details[...] keys group the
     * applicant's personal data under one details name in the form body, while comment, role and
     * principal flags sit at the top level. Any null argument is simply absent from the form.
     */
    @FormUrlEncoded
    @POST("service/v1/team/{team_id}/application")
    Observable<ApplyTeamResponse> getApplyTeam(@Path(TEAM_ID) String team_id,
                                               @Field("application_is_principal") String is_principal,
                                               @Field("application_comment") String comment,
                                               @Field("application_role") String role,
                                               @Field("application_role_relationship") String role_relationship,
                                               @Field("details[application_birthday]") String birthday,
                                               @Field("details[application_first_name]") String first_name,
                                               @Field("details[application_first_name_alphabet]") String first_name_alphabet,
                                               @Field("details[application_gender]") String gender,
                                               @Field("details[application_grade]") String grade,
                                               @Field("details[application_last_name]") String last_name,
                                               @Field("details[application_last_name_alphabet]") String last_name_alphabet,
                                               @Field("details[application_relationship]") String relationship
    );

    /**
     * Has neither form fields nor a body parameter, so Retrofit sends an empty body, as POST
     * requires one.
     */
    @POST("service/v1/team/{team_id}/application/{application_id}/allow")
    Observable<List<Object>> postApprovedPending(@Path(TEAM_ID) String team_id, @Path(APPLICATION_ID) String app_id);

    /**
     * Same shape as postApprovedPending, with the path ending in deny instead of allow.
     */
    @POST("service/v1/team/{team_id}/application/{application_id}/deny")
    Observable<List<Object>> postRejectPending(@Path(TEAM_ID) String team_id, @Path(APPLICATION_ID) String app_id);

    /*
    Set family member
     */
    @FormUrlEncoded
    @POST("service/v1/profile/team/{team_id}/applied_user")
    Observable<TeamMemberResponse> getFamilyMember(@Path(TEAM_ID) String team_id,
                                                   @Field("player_last_name") String player_last_name,
                                                   @Field("player_first_name") String player_first_name,
                                                   @Field("player_last_name_alphabet") String player_last_name_alphabet,
                                                   @Field("player_first_name_alphabet") String player_first_name_alphabet,
                                                   @Field("player_birthday") String player_birthday,
                                                   @Field("player_grade") String player_grade,
                                                   @Field("player_gender") String player_gender,
                                                   @Field("applied_user_relationship") String applied_user_relationship
    );

    /**
     * Sends the same player fields as getFamilyMember, by member id. putUpdateObjectApplyDeputy
     * sends the identical PUT URL and fields; only the reply type differs. Decoding into Object
     * lets Gson build maps, lists, strings, numbers or booleans from whatever JSON arrives.
     */
    @FormUrlEncoded
    @PUT("service/v1/profile/team/{team_id}/applied_user/{team_member_id}")
    Observable<Object> getFamilyEditMember(@Path(TEAM_ID) String team_id,
                                           @Path(MEMBER_ID) String team_member_id,
                                           @Field("player_last_name") String player_last_name,
                                           @Field("player_first_name") String player_first_name,
                                           @Field("player_last_name_alphabet") String player_last_name_alphabet,
                                           @Field("player_first_name_alphabet") String player_first_name_alphabet,
                                           @Field("player_birthday") String player_birthday,
                                           @Field("player_grade") String player_grade,
                                           @Field("player_gender") String player_gender,
                                           @Field("applied_user_relationship") String applied_user_relationship
    );

    /**
     * Sends the player name and birthday values as query parameters on a GET. Retrofit URL-encodes
     * each value and drops any that are null. The reply is decoded into an untyped Object.
     */
    @GET("service/v1/profile/team/{team_id}/applied_user_check")
    Observable<Object> getFamilyMemberInfo(@Path(TEAM_ID) String team_id,
                                           @Query("player_last_name") String player_last_name,
                                           @Query("player_first_name") String player_first_name,
                                           @Query("player_last_name_alphabet") String player_last_name_alphabet,
                                           @Query("player_first_name_alphabet") String player_first_name_alphabet,
                                           @Query("player_birthday") String player_birthday
    );

    /**
     * Same as getFamilyMemberInfo with a team member id appended to the path; the five query
     * values are unchanged.
     */
    @GET("service/v1/profile/team/{team_id}/applied_user_check/{team_member_id}")
    Observable<Object> getFamilyMemberInfoEdit(@Path(TEAM_ID) String team_id,
                                               @Path(MEMBER_ID) String team_member_id,
                                               @Query("player_last_name") String player_last_name,
                                               @Query("player_first_name") String player_first_name,
                                               @Query("player_last_name_alphabet") String player_last_name_alphabet,
                                               @Query("player_first_name_alphabet") String player_first_name_alphabet,
                                               @Query("player_birthday") String player_birthday
    );

    /**
     * Matches getFamilyEditMember on the wire; here the reply must be a JSON array, decoded as a
     * List.
     */
    @FormUrlEncoded
    @PUT("service/v1/profile/team/{team_id}/applied_user/{team_member_id}")
    Observable<List<Object>> putUpdateObjectApplyDeputy(@Path(TEAM_ID) String team_id,
                                                        @Path(MEMBER_ID) String team_member_id,
                                                        @Field("player_last_name") String player_last_name,
                                                        @Field("player_first_name") String player_first_name,
                                                        @Field("player_last_name_alphabet") String player_last_name_alphabet,
                                                        @Field("player_first_name_alphabet") String player_first_name_alphabet,
                                                        @Field("player_birthday") String player_birthday,
                                                        @Field("player_grade") String player_grade,
                                                        @Field("player_gender") String player_gender,
                                                        @Field("applied_user_relationship") String applied_user_relationship
    );

    /**
     * Takes the same two ids as deleteTeamMember but targets the profile applied_user path instead
     * of the team member path.
     */
    @DELETE("service/v1/profile/team/{team_id}/applied_user/{team_member_id}")
    Observable<List<Object>> deleteFamilyMember(@Path(TEAM_ID) String team_id, @Path(MEMBER_ID) String team_member_id);

    @DELETE("service/v1/team/{team_id}/member/{team_member_id}")
    Observable<List<Object>> deleteTeamMember(@Path(TEAM_ID) String team_id, @Path(MEMBER_ID) String team_member_id);

    /**
     * Creates a team from form fields and decodes the reply as Team; putEditTeam sends the
     * identical field set to the team's own path with PUT.
     */
    @FormUrlEncoded
    @POST("service/v1/team")
    Observable<Team> postTeam(@Field("team_name") String name,
                              @Field("team_abbr") String abbr_name,
                              @Field("sport_id") String sport_id,
                              @Field("city_id") String city_id,
                              @Field("team_members") String team_members,
                              @Field("team_gender") String gender,
                              @Field("team_is_public") String is_public
    );

    @FormUrlEncoded
    @PUT("service/v1/team/{team_id}")
    Observable<List<Object>> putEditTeam(@Path(TEAM_ID) String team_id,
                                         @Field("team_name") String name,
                                         @Field("team_abbr") String abbr_name,
                                         @Field("sport_id") String sport_id,
                                         @Field("city_id") String city_id,
                                         @Field("team_members") String team_members,
                                         @Field("team_gender") String gender,
                                         @Field("team_is_public") String is_public
    );

    /**
     * DELETE on the same team path used by getDetailTeam and putEditTeam.
     */
    @DELETE("service/v1/team/{team_id}")
    Observable<List<Object>> deleteTeam(@Path(TEAM_ID) String team_id);

    /**
     * A PUT with no fields, so Retrofit sends an empty body, unlike putEditTeam, which
     * form-encodes the team fields.
     */
    @PUT("service/v1/team/{team_id}")
    Observable<List<Object>> editTeam(@Path(TEAM_ID) String team_id);


    /**
     * Null String filters are left out of the URL, but page is a primitive int and is always sent.
     * With every string null and page 1, the request is service/v1/team?page=1. The parameter
     * city_code is sent as city_id and pref_code as city_pref_code.
     */
    @GET("service/v1/team")
    Observable<SelectTeamResponse> getSelectTeam(@Query(TEAM_NAME) String team_name,
                                                 @Query("team_hash") String team_hash,
                                                 @Query(SPORT_ID) String sport_id,
                                                 @Query("city_pref_code") String pref_code,
                                                 @Query(CITY_ID) String city_code,
                                                 @Query("page") int page
    );

}
