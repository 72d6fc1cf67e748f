/*
 * Drives the team screens under Robolectric, switching between several accounts inside one test.
 * The signIn helper registers an account under a name and a number taken from System.nanoTime,
 * signs it in and calls TokenManager.clearToken. A test must call signIn again before acting as
 * another account. click and choose perform a click and then idle the main looper, type only sets
 * text, shown idles and returns the fragment in flContainer, and Accounts.waitFor polls for
 * results that arrive later. teamOfMyOwn also sets the app's current team, which the member,
 * proxy, settings and schedule tests build on.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.renvetro.ss.teamnote_chatt.Accounts;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Games;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.AddTeamActivity;
import com.renvetro.ss.teamnote_chatt.manager.TokenManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.PlansActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ProxyRegistrationEditActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SettingsActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SwitchTeamActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.TeamSettingActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.TeamnoteAboutUsActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.TutorialTeamNoteActivity;
import com.renvetro.ss.teamnote_chatt.ui.model.ProfileInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetDetailTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetUserProfileTeamTask;
import com.renvetro.ss.teamnote_chatt.ui.realm.RealmController;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.ProfileSharePreferences;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;
import okhttp3.Headers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The team jobs through their screens, against the stand-in server: creating a team,
 * finding and applying to one, approving applicants, switching teams, family members and the team
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
public class TeamJobsTest {

    private App app;
    /**
     * Bound once in setUp. The approval test uses it to load the pending applications.
     */
    private CoreService core;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        core = Accounts.bindCoreService(app);
    }

    /** Signs in a new account. */
    private JSONObject signIn(String name) throws Exception {
        // The number is nanoTime modulo 100000000, so at most eight digits. A name reused across
        // tests, such as "carl", gets a fresh number each time; two calls landing on the same
        // remainder would give the same number.
        JSONObject account = Accounts.register(app, name, String.valueOf(System.nanoTime() % 100000000));
        signIn(account);
        return account;
    }

    /** Lets the main looper run what the last action posted. */
    private static void idle() throws InterruptedException {
        // Five passes with a 20 ms sleep each, about 100 ms in all. This gives work posted from
        // other threads time to reach the main looper before the next idle runs it.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static Fragment shown(FragmentActivity activity) throws InterruptedException {
        // Idling first lets a fragment transaction posted by the last click be applied before the
        // container is read.
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    private static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Unlike click, type does not idle; every use is followed by a click, which idles.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks item of the list dialog on top. */
    private static void choose(int item) throws InterruptedException {
        // It reads the latest AlertDialog, so it must follow directly the click that opened the
        // list. getView with a null convert view builds the item view that performItemClick
        // receives.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        // Position and id are both passed as item, so the listener sees the same index either way.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    @Test
    public void createTeamChecksTheNameThenRegistersTheTeamAndOpensIt() throws Exception {
        signIn("carl");
        AddTeamActivity activity = Robolectric.buildActivity(AddTeamActivity.class).setup().get();
        click(activity, R.id.ivCreateTeam);
        assertTrue(shown(activity) instanceof CreateNewTeamFragment);

        type(activity, R.id.edtTeamAbbr, "TG");
        click(activity, R.id.btn_register_new_team);
        // Only the abbreviation is typed, without a team name, so registering must be refused with
        // the input_error toast.
        assertEquals(app.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.edtTeam, "Tigers");
        click(activity, R.id.tvSport);
        // The sport list appears as rvSport. The wait needs more than one child so that index 1
        // exists. Its removal afterwards marks that the choice was taken.
        Accounts.waitFor(() -> activity.findViewById(R.id.rvSport) != null
                && ((RecyclerView) activity.findViewById(R.id.rvSport)).getChildCount() > 1);
        RecyclerView sports = activity.findViewById(R.id.rvSport);
        sports.getChildAt(1).performClick();
        Accounts.waitFor(() -> activity.findViewById(R.id.rvSport) == null);
        click(activity, R.id.rlGender);
        // The gender, prefecture and city choices are list indexes. The saved team below shows the
        // result: gender "-1", city 新宿区.
        choose(2);
        click(activity, R.id.rlPrefectures);
        choose(12);
        click(activity, R.id.rlCity);
        choose(1);
        type(activity, R.id.edtNumberPeople, "15");
        click(activity, R.id.btn_register_new_team);

        // Registration completes later, so the test waits for the team to reach
        // TeamSharePreferences before reading it.
        Accounts.waitFor(() -> TeamSharePreferences.getInstance(app).getTeam() != null);
        TeamInfo team = TeamSharePreferences.getInstance(app).getTeam();
        assertEquals("Tigers", team.getTeamName());
        assertEquals("Basketball", team.getSportName());
        assertEquals("新宿区", team.getCityName());
        assertEquals("-1", team.getTeamGender());
        // The creator is saved with administrator "1"; a member who joins by application is saved
        // with "0" in the next test.
        assertEquals("1", team.getTeamAdministrator());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Create team: a city of the prefecture chosen before is not shown again on coming back from the sport list. */
    @Test
    public void createTeamDoesNotShowTheCityOfAnEarlierPrefectureAgain() throws Exception {
        signIn("carl");
        AddTeamActivity activity = Robolectric.buildActivity(AddTeamActivity.class).setup().get();
        click(activity, R.id.ivCreateTeam);
        // Waits until the dialog shown on opening the form is dismissed, so that the later choose
        // calls read the list dialogs opened by the rows.
        Accounts.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        cityIsClearedByAnotherPrefectureAndTheSportList(activity);
    }

    /** Team search: a city of the prefecture chosen before is not shown again on coming back from the sport list. */
    @Test
    public void teamSearchDoesNotShowTheCityOfAnEarlierPrefectureAgain() throws Exception {
        signIn("kay");
        AddTeamActivity activity = Robolectric.buildActivity(AddTeamActivity.class).setup().get();
        click(activity, R.id.ivApply_team);
        click(activity, R.id.llSearchAdvance);
        Accounts.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        cityIsClearedByAnotherPrefectureAndTheSportList(activity);
    }

    /** Picks a prefecture and its city, then another prefecture and a sport: the city shows empty. */
    private void cityIsClearedByAnotherPrefectureAndTheSportList(AddTeamActivity activity) throws Exception {
        click(activity, R.id.rlPrefectures);
        choose(12);
        click(activity, R.id.rlCity);
        choose(1);
        click(activity, R.id.rlPrefectures);
        // A second prefecture is chosen after a city of the first. The sport-list round trip that
        // follows must leave the city text empty.
        choose(13);

        click(activity, R.id.tvSport);
        Accounts.waitFor(() -> activity.findViewById(R.id.rvSport) != null
                && ((RecyclerView) activity.findViewById(R.id.rvSport)).getChildCount() > 1);
        ((RecyclerView) activity.findViewById(R.id.rvSport)).getChildAt(1).performClick();
        Accounts.waitFor(() -> activity.findViewById(R.id.rvSport) == null);
        assertEquals("", ((TextView) activity.findViewById(R.id.tvCity)).getText().toString());
    }

    /** Signs in account and drops the access token of the one before. */
    private void signIn(JSONObject account) throws Exception {
        Accounts.signIn(app, account);
        // Runs after Accounts.signIn; the existing comment says the token dropped is the previous
        // account's.
        TokenManager.clearToken();
    }

    /** A finish listener that records nothing but what a test overrides. */
    private abstract static class Listener implements BaseCallback.OnFinishCallbackListener {
        @Override
        public void onError(Object error, Headers headers) {
        }

        @Override
        public void onFailed(Integer failedCode) {
        }
    }

    private static RecyclerView list(Activity activity, int id) {
        // findViewById answers null while the fragment holding the list is not shown. The waits
        // below check for null before counting children.
        return activity.findViewById(id);
    }

    @Test
    public void applyToATeamThenTheAdministratorApprovesAndTheMemberSwitchesToIt() throws Exception {
        JSONObject ann = signIn("ann");
        Team team = Accounts.createTeam(app, "Sharks");
        JSONObject bob = signIn("bob");
        applyAsAPlayer(team);

        signIn(ann);
        // the members' devices load the applications as the contacts tab does: bob's, made
        // without family members, is pending there
        String bobName = bob.getString("username");
        // The pending list is loaded into Realm, and the test waits until bob's name is stored
        // there with the flag "pending".
        core.getPendingListRetrofit(team.getTeamId(), new CompositeDisposable());
        Accounts.waitFor(() -> RealmController.getInstance().isExistUser(bobName));
        assertEquals("pending", RealmController.getInstance().getUserByKeyChat(bobName).getFlag());
        // Only the team id is set on the app's current team. That is the id the member list below
        // loads.
        TeamInfo current = new TeamInfo();
        current.setTeamId(team.getTeamId());
        app.setTeamInfo(current);
        ActivityController<AddTeamActivity> hostController = Robolectric.buildActivity(AddTeamActivity.class).setup();
        AddTeamActivity host = hostController.get();
        openApplication(host);
        // The positive button approves the application. The wait then needs two members and the
        // pending section hidden together.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Accounts.waitFor(() -> list(host, R.id.rvFriend).getChildCount() == 2
                && host.findViewById(R.id.llPendingApprove).getVisibility() == View.GONE);

        hostController.pause().stop().destroy();

        signIn(bob);
        // bob's current team is cleared. The switcher must then list Sharks once among the applied
        // teams and hide the application section.
        app.clearTeamInfo(null);
        SwitchTeamActivity switcher = Robolectric.buildActivity(SwitchTeamActivity.class).setup().get();
        Accounts.waitFor(() -> list(switcher, R.id.rvAppliedTeam).getChildCount() == 1);
        assertEquals(View.GONE, switcher.findViewById(R.id.llListApplication).getVisibility());
        list(switcher, R.id.rvAppliedTeam).getChildAt(0).performClick();
        Accounts.waitFor(() -> shadowOf(switcher).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(switcher).getNextStartedActivity().getComponent().getClassName());
        TeamInfo switched = TeamSharePreferences.getInstance(app).getTeam();
        assertEquals("Sharks", switched.getTeamName());
        // The approved member is not an administrator: "0".
        assertEquals("0", switched.getTeamAdministrator());

        // the administrator cannot remove himself (his own row), but removes the new member
        signIn(ann);
        app.setTeamInfo(current);
        ProfileInfo me = new ProfileInfo();
        // the rows hold the members' team chat names, "<username>.<teamId>"
        me.setUserId(ann.getString("username") + "." + team.getTeamId());
        ProfileSharePreferences.getInstance(app).saveProfile(me);
        AddTeamActivity members = Robolectric.buildActivity(AddTeamActivity.class).setup().get();
        members.addFragment(new MainMemberListFragment(), R.id.flContainer);
        Accounts.waitFor(() -> list(members, R.id.rvFriend) != null && list(members, R.id.rvFriend).getChildCount() == 2);
        // Row 0 is ann's own row, and a long press there only shows "Error". Row 1 is bob's, and
        // confirming its removal brings the list down to one member.
        list(members, R.id.rvFriend).getChildAt(0).performLongClick();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        list(members, R.id.rvFriend).getChildAt(1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Accounts.waitFor(() -> list(members, R.id.rvFriend).getChildCount() == 1);
    }

    /** The signed-in account finds team by its id, once mistyped, and applies as a player; it waits for the answer. */
    private void applyAsAPlayer(Team team) throws Exception {
        TokenManager.clearToken();
        AddTeamActivity add = Robolectric.buildActivity(AddTeamActivity.class).setup().get();
        click(add, R.id.ivApply_team);
        // The team hash with "x" appended must match nothing and show noList. The exact hash must
        // then give exactly one row.
        type(add, R.id.edtTeamId, team.getTeamHash() + "x");
        click(add, R.id.ivSearch);
        Accounts.waitFor(() -> add.findViewById(R.id.noList).getVisibility() == View.VISIBLE);
        type(add, R.id.edtTeamId, team.getTeamHash());
        click(add, R.id.ivSearch);
        Accounts.waitFor(() -> list(add, R.id.rvSelectTeam).getChildCount() == 1);
        assertEquals(View.GONE, add.findViewById(R.id.noList).getVisibility());
        list(add, R.id.rvSelectTeam).getChildAt(0).performClick();
        assertTrue(shown(add) instanceof ApplyTeamFragment);
        // The personal application opens SwitchTeamActivity. A fresh switcher must show the team
        // only as pending, with no applied team.
        click(add, R.id.ivApplyPersonal);
        Accounts.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        assertEquals(SwitchTeamActivity.class.getName(),
                shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        SwitchTeamActivity waiting = Robolectric.buildActivity(SwitchTeamActivity.class).setup().get();
        Accounts.waitFor(() -> list(waiting, R.id.rvPendingAppliedTeam).getChildCount() == 1);
        assertEquals(0, list(waiting, R.id.rvAppliedTeam).getChildCount());
    }

    /** Team switch: leaving the last team, with an application still open, empties the team list. */
    @Test
    public void leavingTheLastTeamEmptiesTheTeamListBesideAnOpenApplication() throws Exception {
        signIn("gil");
        Team rooks = Accounts.createTeam(app, "Rooks");
        JSONObject ian = signIn("ian");
        applyAsAPlayer(rooks);
        // A second team comes from Games.team with a newly registered "hal" account and ian. The
        // applied list then holds one row, which the long press below leaves after confirmation.
        Games.team(app, "3", Accounts.register(app, "hal"), ian);
        app.clearTeamInfo(null);
        SwitchTeamActivity switcher = Robolectric.buildActivity(SwitchTeamActivity.class).setup().get();
        Accounts.waitFor(() -> list(switcher, R.id.rvAppliedTeam).getChildCount() == 1);
        list(switcher, R.id.rvAppliedTeam).getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Accounts.waitFor(() -> list(switcher, R.id.rvAppliedTeam).getChildCount() == 0);
        // The open Rooks application is still listed once after the last team is left.
        assertEquals(1, list(switcher, R.id.rvPendingAppliedTeam).getChildCount());
    }

    /** Shows the members of the app's team in host and opens the one application's dialog. */
    private void openApplication(AddTeamActivity host) throws Exception {
        host.addFragment(new MainMemberListFragment(), R.id.flContainer);
        // The wait checks for null first, because the fragment's views appear only after it is
        // added. Exactly one pending application is expected.
        Accounts.waitFor(() -> list(host, R.id.rvPendingApprove) != null
                && list(host, R.id.rvPendingApprove).getChildCount() == 1);
        // The click opens the approve-or-refuse dialog, and the callers press one of its buttons.
        list(host, R.id.rvPendingApprove).getChildAt(0).performClick();
    }

    @Test
    public void anApplicationTurnedAwayLeavesTheMembersAsTheyWere() throws Exception {
        JSONObject eve = signIn("eve");
        Team team = Accounts.createTeam(app, "Ravens");
        signIn("dan");
        applyAsAPlayer(team);

        signIn(eve);
        TeamInfo current = new TeamInfo();
        current.setTeamId(team.getTeamId());
        app.setTeamInfo(current);
        AddTeamActivity host = Robolectric.buildActivity(AddTeamActivity.class).setup().get();
        openApplication(host);
        // The negative button turns the application away. The pending section hides, and the toast
        // reports the refusal.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Accounts.waitFor(() -> host.findViewById(R.id.llPendingApprove).getVisibility() == View.GONE);
        assertEquals("メンバー申請を拒否しました", ShadowToast.getTextOfLatestToast());
        // the two lists reload apart: the members may come after the applications
        Accounts.waitFor(() -> list(host, R.id.rvFriend).getChildCount() == 1);
    }

    /** A pull to refresh and the refresh button overlap: each member is listed once. */
    @Test
    public void overlappingMemberReloadsListEachMemberOnce() throws Exception {
        teamOfMyOwn("Owls");
        AddTeamActivity host = Robolectric.buildActivity(AddTeamActivity.class).setup().get();
        MainMemberListFragment members = new MainMemberListFragment();
        host.addFragment(members, R.id.flContainer);
        Accounts.waitFor(() -> list(host, R.id.rvFriend) != null && list(host, R.id.rvFriend).getChildCount() == 1);
        // onRefresh and the refresh button start two member reloads back to back. The 20 idle
        // rounds, each of about 100 ms, let both finish before the row count and the "1" in the
        // title are checked.
        members.onRefresh();
        host.findViewById(R.id.btnRefresh).performClick();
        for (int i = 0; i < 20; i++) {
            idle();
        }
        assertEquals(1, list(host, R.id.rvFriend).getChildCount());
        assertEquals(app.getString(R.string.title_group_member, app.getString(R.string.section_friend), "1"),
                ((TextView) host.findViewById(R.id.tvTitleFriend)).getText().toString());
    }

    /** Signs in a new account with a team of its own, the app's current team; answers the team. */
    private Team teamOfMyOwn(String name) throws Exception {
        signIn(name.toLowerCase());
        Team team = Accounts.createTeam(app, name);
        TeamInfo current = new TeamInfo();
        current.setTeamId(team.getTeamId());
        current.setTeamName(team.getTeamName());
        app.setTeamInfo(current);
        return team;
    }

    @Test
    public void proxyRegistrationAddsEditsAndDeletesTheFamilyMember() throws Exception {
        Team team = teamOfMyOwn("Eagles");
        // The team id is passed in the "team_member_id" extra, the key the screen reads.
        Intent intent = new Intent(app, ProxyRegistrationEditActivity.class).putExtra("team_member_id", team.getTeamId());
        ProxyRegistrationEditActivity activity = Robolectric.buildActivity(ProxyRegistrationEditActivity.class, intent)
                .setup().get();
        click(activity, R.id.btnAdd);
        type(activity, R.id.et_surnname, "山田");
        type(activity, R.id.et_name, "花子");
        type(activity, R.id.et_lastname, "Yamada");
        click(activity, R.id.btnRegister);
        // The alphabet first name is still empty here, so registering must be refused with
        // input_error.
        assertEquals(app.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.et_firstname, "Hanako");
        click(activity, R.id.rlGender);
        // Gender item 1 is expected to be stored as player_gender "2" below.
        choose(1);
        click(activity, R.id.btnRegister);
        Accounts.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.flContainer)
                instanceof ProxyRegistrationEditFragment);
        assertEquals("山田 花子", ((TextView) activity.findViewById(R.id.tvRepresent)).getText().toString());
        // The family member's id comes from the app's family, and appliedUser looks it up in the
        // server's applied_users list.
        String id = app.getFamily().getAppliedTeamMemberId();
        assertEquals("Hanako", appliedUser(team, id).getString("player_first_name_alphabet"));
        assertEquals("2", appliedUser(team, id).getString("player_gender"));

        click(activity, R.id.btnEdit);
        type(activity, R.id.et_name, "春子");
        click(activity, R.id.btnRegister);
        Accounts.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.flContainer)
                instanceof ProxyRegistrationEditFragment);
        assertEquals("春子", appliedUser(team, id).getString("player_first_name"));

        click(activity, R.id.btnDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After deletion the app's family is null, the server lists no applied users, and the Add
        // button shows again.
        Accounts.waitFor(() -> app.getFamily() == null);
        assertEquals(0, myMembership(team).getJSONArray("applied_users").length());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAdd).getVisibility());

        // added again, then saved with the header's right button: the player stays registered once
        click(activity, R.id.btnAdd);
        type(activity, R.id.et_surnname, "山田");
        type(activity, R.id.et_name, "花子");
        type(activity, R.id.et_lastname, "Yamada");
        type(activity, R.id.et_firstname, "Hanako");
        click(activity, R.id.rlGender);
        choose(1);
        click(activity, R.id.btnRegister);
        Accounts.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.flContainer)
                instanceof ProxyRegistrationEditFragment);
        // Saving again with the header's right button finishes the activity. The count of 1 then
        // proves that this save did not register the player a second time.
        click(activity, R.id.myBtnRight);
        Accounts.waitFor(activity::isFinishing);
        assertEquals(1, myMembership(team).getJSONArray("applied_users").length());
    }

    /** The account's membership of team as profile/team/{id} answers it. */
    private JSONObject myMembership(Team team) throws Exception {
        // A one-element array lets the anonymous listener hand the reply out. waitFor polls until
        // it is set, then Gson serializes the reply so that its fields can be read as JSON. A
        // failed request leaves it null.
        final Object[] reply = new Object[1];
        new GetUserProfileTeamTask(app, team.getTeamId()).observable(new Listener() {
            @Override
            public void onSuccess(Object item, Headers headers) {
                reply[0] = item;
            }
        });
        Accounts.waitFor(() -> reply[0] != null);
        return new JSONObject(new Gson().toJson(reply[0]));
    }

    private JSONObject appliedUser(Team team, String id) throws Exception {
        // The users are searched in order, and the first whose team_member_id equals id is
        // answered. If none match, an AssertionError names the id.
        JSONArray users = myMembership(team).getJSONArray("applied_users");
        for (int i = 0; i < users.length(); i++) {
            if (id.equals(users.getJSONObject(i).getString("team_member_id"))) {
                return users.getJSONObject(i);
            }
        }
        throw new AssertionError("no applied user " + id);
    }

    @Test
    public void teamSettingsEditTheTeamAndDeleteIt() throws Exception {
        Team team = teamOfMyOwn("Falcons");
        TeamSettingActivity activity = Robolectric.buildActivity(TeamSettingActivity.class).setup().get();
        // The right button becomes visible once the team detail has loaded, so the name and hash
        // are read only after that.
        Accounts.waitFor(() -> activity.findViewById(R.id.myBtnRight).getVisibility() == View.VISIBLE);
        assertEquals("Falcons", ((TextView) activity.findViewById(R.id.tvTeamName)).getText().toString());
        assertEquals(team.getTeamHash(), ((TextView) activity.findViewById(R.id.tvTeamId)).getText().toString());

        click(activity, R.id.myBtnRight);
        assertTrue(shown(activity) instanceof TeamEditFragment);
        type(activity, R.id.edtTeam, "Falcons B");
        type(activity, R.id.edtNumberPeople, "30");
        click(activity, R.id.btn_register_new_team);
        // The edit is saved through to TeamSharePreferences, and the member count becomes "30".
        Accounts.waitFor(() -> "Falcons B".equals(TeamSharePreferences.getInstance(app).getTeam().getTeamName()));
        assertEquals("30", TeamSharePreferences.getInstance(app).getTeam().getTeamMembers());

        TeamSettingActivity again = Robolectric.buildActivity(TeamSettingActivity.class).setup().get();
        Accounts.waitFor(() -> again.findViewById(R.id.btnDel).getVisibility() == View.VISIBLE);
        click(again, R.id.btnDel);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the arrival of a toast after confirming the delete is awaited; its text is not
        // checked.
        Accounts.waitFor(() -> ShadowToast.shownToastCount() > 0);

        // the team is gone: the next team call (40420) drops it and opens the team switch
        SwitchTeamActivity switcher = Robolectric.buildActivity(SwitchTeamActivity.class).setup().get();
        // Asking for the deleted team's detail draws error 40420. The app then shows its toast,
        // clears the saved team and starts SwitchTeamActivity from the switcher.
        new GetDetailTeamTask(switcher, false, team.getTeamId()).observable(new Listener() {
            @Override
            public void onSuccess(Object item, Headers headers) {
            }
        });
        Accounts.waitFor(() -> TeamSharePreferences.getInstance(app).getTeam() == null);
        assertEquals(app.getString(R.string.error_40420), ShadowToast.getTextOfLatestToast());
        assertEquals(SwitchTeamActivity.class.getName(),
                shadowOf(switcher).getNextStartedActivity().getComponent().getClassName());
    }

    /** Team edit: the prefecture chosen before the sport list stays chosen on coming back, without the old city, and is saved. */
    @Test
    public void teamEditKeepsThePrefectureChosenBeforeTheSportList() throws Exception {
        teamOfMyOwn("Kites");
        TeamSettingActivity activity = Robolectric.buildActivity(TeamSettingActivity.class).setup().get();
        Accounts.waitFor(() -> activity.findViewById(R.id.myBtnRight).getVisibility() == View.VISIBLE);
        click(activity, R.id.myBtnRight);
        Accounts.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        click(activity, R.id.rlPrefectures);
        choose(12);
        click(activity, R.id.rlSport);
        Accounts.waitFor(() -> activity.findViewById(R.id.rvSport) != null
                && ((RecyclerView) activity.findViewById(R.id.rvSport)).getChildCount() > 2);
        ((RecyclerView) activity.findViewById(R.id.rvSport)).getChildAt(2).performClick();
        Accounts.waitFor(() -> activity.findViewById(R.id.rvSport) == null);
        Accounts.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The prefecture stays chosen across the sport list, but its city is cleared. City item 1
        // is then saved as 新宿区 under 東京都.
        assertEquals("", ((TextView) activity.findViewById(R.id.tvCity)).getText().toString());
        click(activity, R.id.rlCity);
        choose(1);
        click(activity, R.id.btn_register_new_team);
        Accounts.waitFor(() -> "新宿区".equals(TeamSharePreferences.getInstance(app).getTeam().getCityName()));
        assertEquals("東京都", TeamSharePreferences.getInstance(app).getTeam().getCityPrefName());
    }

    @Test
    public void scheduleTabShowsTheTeamsPageAndReloadsItWithANewTokenOnAnAuthError() throws Exception {
        Team team = teamOfMyOwn("Owls");
        Intent intent = new Intent(app, MainActivity.class).putExtra(App.EXTRA_TAB, MainActivity.TAB_TAG_SCHEDULE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Accounts.waitFor(() -> main.findViewById(R.id.wvSchedule) != null);
        ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.wvSchedule));
        String page = web.getLastLoadedUrl();
        // The page URL is the teamnote.server system property, the schedule path, the team id and
        // then access_token=.
        assertTrue(page, page.startsWith(System.getProperty("teamnote.server")
                + "/service/webview/schedule/index.php?team_id=" + team.getTeamId() + "&access_token="));
        // 13 is the length of "access_token=", so token is the rest of the URL.
        String token = page.substring(page.indexOf("access_token=") + 13);

        // the page says the token is no good: the app refreshes it and loads the page again
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading((WebView) main.findViewById(R.id.wvSchedule),
                app.getString(R.string.scheme_auth_error)));
        Accounts.waitFor(() -> !web.getLastLoadedUrl().endsWith(token));
        assertTrue(web.getLastLoadedUrl().endsWith("access_token=" + app.getToken()));
    }

    @Test
    public void scheduleListOpensThePlanAndADayHeldDownATeamPlan() throws Exception {
        teamOfMyOwn("Crows");
        Intent intent = new Intent(app, MainActivity.class).putExtra(App.EXTRA_TAB, MainActivity.TAB_TAG_SCHEDULE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Accounts.waitFor(() -> main.findViewById(R.id.rvSubSchedule) != null);
        click(main, R.id.btnList);
        // Row 1 of the list view is expected to start a plan with the "schedule" extra 6, which
        // PlansActivity opens on AbsenceNoticeFragment; btnConfirm then moves it to
        // AttendanceFragment.
        list(main, R.id.rvSubSchedule).getChildAt(1).performClick();
        Intent plan = shadowOf(main).getNextStartedActivity();
        assertEquals(6, plan.getIntExtra("schedule", 0));
        PlansActivity plans = Robolectric.buildActivity(PlansActivity.class, plan).setup().get();
        assertTrue(shown(plans) instanceof AbsenceNoticeFragment);
        click(plans, R.id.btnConfirm);
        assertTrue(shown(plans) instanceof AttendanceFragment);

        click(main, R.id.btnMonth);
        android.widget.GridView days = main.findViewById(R.id.calendarGrid);
        // The grid's long-click listener is called directly for cell 10, with position and id 10.
        // This needs at least eleven cells laid out, and it must start PlansActivity on
        // TeamPlanFragment.
        days.getOnItemLongClickListener().onItemLongClick(days, days.getChildAt(10), 10, 10);
        Intent teamPlan = shadowOf(main).getNextStartedActivity();
        PlansActivity planning = Robolectric.buildActivity(PlansActivity.class, teamPlan).setup().get();
        assertTrue(shown(planning) instanceof TeamPlanFragment);

        // the attendance tab shows the attendance, not the list again
        click(main, R.id.btnAttendance);
        assertNotNull(main.findViewById(R.id.rvAttendance));
    }

    @Test
    public void settingsOpenTheTeamSwitchTheTutorialAndTheAboutScreen() throws Exception {
        teamOfMyOwn("Hawks");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The preference's own intent starts the switcher, which must list the test's single team
        // once.
        Intent switchTeam = settings.findPreference("switch_team").getIntent();
        SwitchTeamActivity switcher = Robolectric.buildActivity(SwitchTeamActivity.class, switchTeam).setup().get();
        Accounts.waitFor(() -> list(switcher, R.id.rvAppliedTeam).getChildCount() == 1);

        // onPreferenceClick is called directly, and the intent it starts is then launched with
        // buildActivity to check the shown fragment.
        settings.onPreferenceClick(settings.findPreference("tutorial"));
        Intent tutorial = shadowOf(settings).getNextStartedActivity();
        assertEquals(TutorialTeamNoteActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialTeamNoteActivity shown = Robolectric.buildActivity(TutorialTeamNoteActivity.class, tutorial).setup().get();
        assertTrue(shown(shown) instanceof TutorialTeamNoteFragment);

        settings.onPreferenceClick(settings.findPreference("app"));
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(TeamnoteAboutUsActivity.class.getName(), about.getComponent().getClassName());
        TeamnoteAboutUsActivity aboutUs = Robolectric.buildActivity(TeamnoteAboutUsActivity.class, about).setup().get();
        // The about screen is recognised by its title text.
        assertEquals(app.getString(R.string.com_aboutFivetalk),
                ((TextView) aboutUs.findViewById(R.id.myTitle)).getText().toString());
    }
}
