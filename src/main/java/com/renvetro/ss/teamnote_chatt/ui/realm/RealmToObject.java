/*
 * Turns Realm records into plain model objects for the UI layer: one TeamDB into a Team, and a
 * list of UserDB rows into User objects, optionally filtered by chat-key suffix. Both methods only
 * read their input and build new objects, copying string fields through getters and setters.
 */
package com.renvetro.ss.teamnote_chatt.ui.realm;

import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.realm.model.TeamDB;
import com.renvetro.ss.teamnote_chatt.ui.realm.model.User;
import com.renvetro.ss.teamnote_chatt.ui.realm.model.UserDB;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import java.util.ArrayList;
import java.util.List;

public class RealmToObject {
    /**
     * Each of fifteen string fields goes through CtxUtil.checkStringNull before being set; the
     * team id and application id are not carried over.
     */
    public static Team convertTeam(TeamDB teamDb) {
        Team team = new Team();
        team.setLastUpdateAt(CtxUtil.checkStringNull(teamDb.getLastUpdateAt()));
        team.setChatTeamKey(CtxUtil.checkStringNull(teamDb.getChatTeamKey()));
        team.setCityId(CtxUtil.checkStringNull(teamDb.getCityId()));
        team.setCityName(CtxUtil.checkStringNull(teamDb.getCityName()));
        team.setCityPrefName(CtxUtil.checkStringNull(teamDb.getCityPrefName()));
        team.setSportId(CtxUtil.checkStringNull(teamDb.getSportId()));
        team.setSportName(CtxUtil.checkStringNull(teamDb.getSportName()));
        team.setTeamAbbr(CtxUtil.checkStringNull(teamDb.getTeamAbbr()));

        team.setTeamGender(CtxUtil.checkStringNull(teamDb.getTeamGender()));
        team.setTeamHash(CtxUtil.checkStringNull(teamDb.getTeamHash()));

        team.setTeamIsPublic(CtxUtil.checkStringNull(teamDb.getTeamIsPublic()));
        team.setTeamMemberId(CtxUtil.checkStringNull(teamDb.getTeamMemberId()));
        team.setTeamMembers(CtxUtil.checkStringNull(teamDb.getTeamMembers()));
        team.setTeamName(CtxUtil.checkStringNull(teamDb.getTeamName()));
        team.setTeamPhoto(CtxUtil.checkStringNull(teamDb.getTeamPhoto()));
        return team;
    }

    /**
     * A null flag keeps every user; otherwise a user is kept only when its chat key ends with
     * flag, so flag "_t1" keeps "a_t1" but not "a_t2".
     */
    public static List<User> convertUser(List<UserDB> lstUserDb,String flag){
        List<User> lst = new ArrayList<>();
        User user;
        for (UserDB userDb : lstUserDb){
            // With a non-null flag, a user whose chat key is null throws here.
            if(flag == null || userDb.getChatKey().endsWith(flag)){
                user = new User();
                // Values are copied as they are, without checkStringNull, and playerName is not
                // copied, so it stays null.
                user.setChatKey(userDb.getChatKey());
                user.setFlag(userDb.getFlag());
                user.setUserId(userDb.getUserId());
                user.setTime(userDb.getTime());
                user.setIsAdmin(userDb.getIsAdmin());
                user.setMemberRole(userDb.getMemberRole());
                user.setGrade(userDb.getGrade());
                user.setComment(userDb.getComment());
                user.setMemberRoleRelationship(userDb.getMemberRoleRelationship());
                lst.add(user);
            }
        }
         return lst;
    }
}
