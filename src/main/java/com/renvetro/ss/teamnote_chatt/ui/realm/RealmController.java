/*
 * Keeps one process-wide Realm handle in a lazily created singleton and offers read, save, edit
 * and delete calls for TeamDB and UserDB records over it. Users are found by the mChatKey field
 * and teams by mTeamId, the TeamDB primary key. Reads return managed objects or plain lists
 * holding them. Each write opens and commits its own transaction on the shared Realm, and the edit
 * methods need the record to exist already. Whichever with or getInstance call runs first creates
 * the instance, and every later call gets that same one, whatever its argument.
 */
package com.renvetro.ss.teamnote_chatt.ui.realm;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.Fragment;

import com.renvetro.ss.teamnote_chatt.ui.realm.model.TeamDB;
import com.renvetro.ss.teamnote_chatt.ui.realm.model.UserDB;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class RealmController {
    /**
     * Shared by all callers; nothing here clears it or closes its Realm.
     */
    private static RealmController instance;
    private final Realm realm;
    private RealmController() {
        // Opens the default Realm on the calling thread; Realm instances are bound to the thread
        // that opened them, so the methods below must run on that thread.
        realm = Realm.getDefaultInstance();
    }
    public static RealmController with(Fragment fragment) {
        if (instance == null) {
            // The fragment must be attached, since getActivity() is dereferenced and returns null
            // for a detached fragment.
            instance = new RealmController(fragment.getActivity().getApplication());
        }
        return instance;
    }
    public static RealmController with(Activity activity) {
        if (instance == null) {
            instance = new RealmController(activity.getApplication());
        }
        return instance;
    }
    public static RealmController with(Application application) {
        if (instance == null) {
            instance = new RealmController(application);
        }
        return instance;
    }
    public static RealmController getInstance() {

        // Only this path turns on auto-refresh; an instance first made through a with overload
        // keeps the Realm's default setting.
        if (instance == null) {
            instance = new RealmController();
            instance.realm.setAutoRefresh(true);
        }
        return instance;
    }


    public Realm getRealm() {

        return realm;
    }
    /**
     * Opens the same default Realm as the no-argument constructor; the argument does not change
     * which Realm is used.
     */
    private RealmController(Application application) {
        realm = Realm.getDefaultInstance();
    }
    public void refresh() {
        // Moves this Realm's view up to the latest committed state, so writes made elsewhere
        // become visible here.
        realm.refresh();
    }
    public List<TeamDB> getAllTeam() {
        RealmResults<TeamDB> mlist_team = realm.where(TeamDB.class).findAll();
        List<TeamDB> lst = new ArrayList<>();
        // The ArrayList fixes which rows matched, but its elements are still managed objects tied
        // to the shared Realm.
        lst.addAll(mlist_team);
        return lst;
    }
    public void saveTeam(TeamDB team) {
        // Reuses a transaction the caller already opened, but the commit below runs either way, so
        // that caller's transaction is committed here too.
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        // mTeamId is the primary key, so a team whose id is already stored overwrites that row
        // instead of adding a second one.
        realm.insertOrUpdate(team);
        realm.commitTransaction();
    }
    public void saveUser(UserDB user) {
        if (!realm.isInTransaction()) {
            realm.beginTransaction();
        }
        realm.insertOrUpdate(user);
        realm.commitTransaction();
    }
    public boolean isExistUser(String chatkey) {
        // True when at least one user row has this chat key.
        UserDB user = getUserByKeyChat(chatkey);

        if (user != null) {
            return true;
        } else {
            return false;
        }

    }
    public UserDB getUserByKeyChat(String chatkey) {
        return realm.where(UserDB.class)
                .equalTo("mChatKey", chatkey).findFirst();

    }


    public void editUser(String chatkey, String flag , String userId , String memberRole,String isAdmin , String memberRelationship,String comment ,String playername,String grade) {
        // Always begins a new transaction, so it must not be called while one is open. A chat key
        // with no match leaves user null and the first setter throws.
        realm.beginTransaction();
        UserDB user = realm.where(UserDB.class)
                .equalTo("mChatKey", chatkey).findFirst();
        user.setFlag(flag);
        user.setUserId(userId);
        user.setMemberRole(memberRole);
        user.setIsAdmin(isAdmin);
        user.setComment(comment);
        user.setMemberRoleRelationship(memberRelationship);
        user.setPlayerName(playername);
        user.setGrade(grade);
        // user is already managed, so the setters above have already changed the stored row inside
        // the transaction.
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
    }
    public void editUser(String chatkey, String flag) {
        realm.beginTransaction();
        UserDB user = realm.where(UserDB.class)
                .equalTo("mChatKey", chatkey).findFirst();
        user.setFlag(flag);
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
    }

    public void editTimeUser(String chatkey, String time) {
        realm.beginTransaction();
        UserDB user = realm.where(UserDB.class)
                .equalTo("mChatKey", chatkey).findFirst();
        user.setTime(time);
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
    }
    // Sets every member's time to a fixed timestamp
    public void editTime() {
        // Only users whose flag equals "member" change, and each change commits its own
        // transaction through editTimeUser, so N members mean N commits; a null flag throws here.
        RealmResults<UserDB> mlist = realm.where(UserDB.class).findAll();
        for (UserDB dto: mlist){
            if(dto.getFlag().equals("member")){
                editTimeUser(dto.getChatKey(),"1518217241000");
            }
        }
    }
    public void deleteUserByChatkey(String chatkey) {
        realm.beginTransaction();
        UserDB result = realm.where(UserDB.class)
                .equalTo("mChatKey", chatkey)
                .findFirst();
        // An unknown chat key is not an error: the transaction still commits with nothing deleted.
        if (result != null) {
            result.deleteFromRealm();

        }
        realm.commitTransaction();


    }
    public String getIdByChatkey(String chatkey) {
        UserDB user = realm.where(UserDB.class)
                .equalTo("mChatKey", chatkey).findFirst();
        // Throws NullPointerException when no user has this chat key, instead of returning null.
        return user.getUserId();
    }
    public List<UserDB> getAllUser() {
        RealmResults<UserDB> mlist = realm.where(UserDB.class).findAll();
        List<UserDB> lst = new ArrayList<>();
        lst.addAll(mlist);
        return lst;
    }
    public void deleteTeam(String teamid){
        realm.beginTransaction();
        TeamDB result = realm.where(TeamDB.class)
                .equalTo("mTeamId", teamid)
                .findFirst();
        // An unknown team id just commits an empty transaction.
        if (result != null) {
            result.deleteFromRealm();

        }

        realm.commitTransaction();

    }
    public TeamDB getTeamById(String teamid){
        return realm.where(TeamDB.class)
                .equalTo("mTeamId", teamid).findFirst();
    }
    public void editTeam(String id, TeamDB team){
        realm.beginTransaction();
        // Every field of team except its id and application id is copied onto the stored row whose
        // mTeamId equals id; an unknown id leaves dto null and the first setter throws.
        TeamDB dto = realm.where(TeamDB.class)
                .equalTo("mTeamId", id).findFirst();

        dto.setLastUpdateAt(team.getLastUpdateAt());
        dto.setChatTeamKey(team.getChatTeamKey());
        dto.setCityId(team.getCityId());
        dto.setCityName(team.getCityName());
        dto.setCityPrefName(team.getCityPrefName());
        dto.setSportId(team.getSportId());
        dto.setSportName(team.getSportName());
        dto.setTeamAbbr(team.getTeamAbbr());
        dto.setTeamGender(team.getTeamGender());
        dto.setTeamHash(team.getTeamHash());
        dto.setTeamIsPublic(team.getTeamIsPublic());
        dto.setTeamMemberId(team.getTeamMemberId());
        dto.setTeamMembers(team.getTeamMembers());
        dto.setTeamName(team.getTeamName());
        dto.setTeamPhoto(team.getTeamPhoto());

        realm.copyToRealmOrUpdate(dto);
        realm.commitTransaction();



    }
    /**
     * True means the stored lastUpdateAt equals the given one, so the team is unchanged: stored
     * "100" with argument "100" gives true, "101" gives false, and an unknown id gives false.
     */
    public boolean checkChange(String id,String lastUpdateAt){
        TeamDB dto = realm.where(TeamDB.class)
                .equalTo("mTeamId", id).findFirst();
        if(dto != null) {
            if (dto.getLastUpdateAt().equals(lastUpdateAt)) {
                return true;
            } else
                return false;
        }else
            return false;

    }
    public boolean isExistTeam(String teamId){

        // Scans every stored team and compares ids in Java, returning at the first match.
        RealmResults<TeamDB> lst = realm.where(TeamDB.class).findAll();
            for(TeamDB dto : lst){
                if(dto.getTeamId().equals(teamId)){
                    return  true;
                }
            }
            return  false;


    }
}
