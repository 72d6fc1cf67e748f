/*
 * Shows the current team's members and contacts in a sectioned ListView with three tabs (All,
 * Favorites, device Contacts), filled by ContactsGroupLoader from Realm users each time doRefresh
 * restarts that loader. Roster syncs through CoreService start from swipe, buttons, resume and
 * local broadcasts. Their finished broadcast, and contact or message broadcasts, queue a reload
 * through doQueueRefresh. onLoadFinished rebuilds mListAdapter, the partner header and the empty
 * view, and scrolling near the end requests the next block. An edit mode makes the list multiple
 * choice for hiding or blocking, and admins approve, reject or remove members through network
 * tasks kept in mCompositeDisposable.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.database.DbContact;
import com.renvetro.ss.teamnote_chatt.database.DbContactGroup;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.GroupManager;
import com.renvetro.ss.teamnote_chatt.manager.HiddenManager;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.manager.NewcomerManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.task.BaseContactSyncTask;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeButton;
import com.renvetro.ss.teamnote_chatt.theme.views.ThemeTextView;
import com.renvetro.ss.teamnote_chatt.ui.activity.ContactControlActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ContactPopupActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.GroupActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SwitchTeamActivity;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DialogUtils;
import com.renvetro.ss.teamnote_chatt.ui.fragment.info.ContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.fragment.info.ContactItemInfo;
import com.renvetro.ss.teamnote_chatt.ui.fragment.loader.ContactsGroupLoader;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.DeleteTeamMemberTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetAppliedTeamListTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostApprovedPendingListTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.PostRejectPendingListTask;
import com.renvetro.ss.teamnote_chatt.ui.realm.RealmController;
import com.renvetro.ss.teamnote_chatt.ui.realm.RealmToObject;
import com.renvetro.ss.teamnote_chatt.ui.realm.model.UserDB;
import com.renvetro.ss.teamnote_chatt.ui.response.SwitchTeamResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.loopj.android.image.SmartImageView;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONObject;

/**
 * Acts as click listener for the invitation and sync buttons and as the callbacks of its single
 * loader. onCreateLoader builds the loader, and onLoadFinished is the only place where rows are
 * added to the adapter.
 */
public class MainContactsGroupFragment extends BaseBoundFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>> {
    private static final String TAG = MainContactsGroupFragment.class.getSimpleName();

    /**
     * Debounce window for doQueueRefresh: each call cancels any pending mTaskForRefresh and
     * reposts it 1000 ms later, so broadcasts at 0 ms and 400 ms lead to a single reload at 1400
     * ms.
     */
    private static final int TASK_FOR_REFRESH_DELAY_MILLIS = 1 * 1000; // 1秒

    /**
     * In MODE_VIEW taps open the tapped row. MODE_EDIT hides the tab bar, turns the list to
     * multiple choice and shows myEmptyForButton. getView and ContactAdapter.isEnabled read mMode
     * while binding, which is why doChangeMode invalidates the rows.
     */
    private static final int MODE_VIEW = 0;
    private static final int MODE_EDIT = 1;

    private MainActivity mParent;

    @BindView(R.id.mySwipeRefreshLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    @BindView(R.id.list_header)
    LinearLayout listViewHeader;

    @BindView(R.id.myCategory)
    LinearLayout myCategory;
    @BindView(R.id.myCatFav)
    ThemeTextView myCatFav;
    @BindView(R.id.myCatAll)
    ThemeTextView myCatAll;
    @BindView(R.id.myCatCon)
    ThemeTextView myCatCon;
    /**
     * Tab currently shown, assigned only by setCategorySelected. The swipe listener, receivers,
     * long click, getView and doRefresh compare its id with the tab ids, so it must be set before
     * any of them run; doCreateView sets it through setCategorySelected(myCatAll).
     */
    private ThemeTextView myCatView;

    @BindView(R.id.partnerCheck)
    CheckBox partnerCheck;
    @BindView(R.id.partnerIcon)
    ImageView partnerIcon;
    @BindView(R.id.partnerText)
    TextView partnerText;
    @BindView(R.id.partnerFav)
    ImageView partnerFav;
    @BindView(R.id.invitation)
    ImageView mInvitation;
    /**
     * Bound to the btnRefresh view. onViewClicked treats a tap on it as a request for a full
     * roster sync with the spinner shown.
     */
    @BindView(R.id.btnRefresh)
    ImageView btnEditGroup;

    @BindView(R.id.myIntroduction)
    TextView partnerIntroduction;

    @BindView(R.id.mySyncContact)
    ThemeButton mySyncContact;

    @BindView(R.id.myListView)
    ListView myListView;
    @BindView(R.id.myProgressBar)
    ProgressBar myProgressBar;
    @BindView(R.id.myEmpty)
    LinearLayout myEmpty;

    @BindView(R.id.myEmptyImage)
    ImageView myEmptyImage;

    @BindView(R.id.myEmptyImage2)
    ImageView myEmptyImage2;

    @BindView(R.id.myEmptyText)
    TextView myEmptyText;
    @BindView(R.id.myAddFriendText)
    TextView myAddFriendText;

    @BindView(R.id.myEmptyForButton)
    LinearLayout myEmptyForButton;

    /**
     * Adapter currently attached to myListView. setCategorySelected and doCreateView replace it
     * with a fresh empty one, and onLoadFinished fills whichever instance this field holds when
     * the result arrives.
     */
    private ContactAdapter mListAdapter;

    private int mMode = MODE_VIEW;

    /**
     * Paging thresholds per tab: the next block is requested once the visible end reaches this
     * many rows before the last list item. doRefresh copies the tab's values into
     * mNextLoadPosition and mOnceLoadCount.
     */
    public static final int NEXT_LOAD_POSITION_FIVETALK = 5;
    public static final int NEXT_LOAD_POSITION_FAVORITE = 5;
    public static final int NEXT_LOAD_POSITION_DEVICE_CONTACT = 5;
    /**
     * Block size per tab, passed to the loader as the per-load count. onScroll only pages once the
     * list holds at least this many items, so with 1000 a tab showing 40 rows does not request a
     * second block.
     */
    private int ONCE_LOAD_COUNT_FIVETALK = 1000;
    private int ONCE_LOAD_COUNT_FAVORITE = 1000;
    private int ONCE_LOAD_COUNT_DEVICE_CONTACT = 1000;
    private int mOnceLoadCount = ONCE_LOAD_COUNT_FIVETALK;
    private int mNextLoadPosition = NEXT_LOAD_POSITION_FIVETALK;
    /**
     * Type of the last section onLoadFinished added. getOffset counts rows of this type to give
     * the loader its offset for a next block; first-block loads ignore it and send DATA_INVITE
     * with offset 0.
     */
    private ContactItemInfo.Type mLastSectionData = ContactItemInfo.Type.DATA_INVITE;

    /**
     * Id of the one loader this fragment keeps in the activity's LoaderManager. doRefresh restarts
     * it when it already exists so new arguments take effect.
     */
    private static final int LOADER_ID = 10;

    /**
     * These receivers end in doQueueRefresh or a roster sync. mContactUpdatedReceiver and
     * mMessageReceiverContactUpdated are both ContactUpdatedReceiver on the contact-updated
     * action, so one broadcast can queue two reloads, which the debounce in doQueueRefresh merges
     * into one.
     */
    private BroadcastReceiver mContactUpdatedReceiver = new ContactUpdatedReceiver();
    private BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver();
    private BroadcastReceiver mSyncRosterFinieshedReceiver = new SyncRosterFinieshedReceiver();

    private BroadcastReceiver mMessageReceiverContactUpdated = new ContactUpdatedReceiver();
    /**
     * Handles the member-apply broadcast: the spinner is turned on through mMainHandler and a
     * roster sync is started. SyncRosterFinieshedReceiver turns the spinner off when the sync's
     * finished broadcast arrives, and runSyncAllRosterAsync turns it off itself when there is no
     * network or no service.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
            runSyncAllRosterAsync(false);
        }
    };

    /**
     * Same sequence as mMessageReceiver, registered for the team-switch broadcast, so the list
     * resyncs against whatever team is stored when the sync runs.
     */
    private BroadcastReceiver mTeanSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
            runSyncAllRosterAsync(false);
        }
    };

    /**
     * Registered for both the group-invite and group-join broadcasts in doCreateView; either one
     * shows the spinner and starts a roster sync.
     */
    private BroadcastReceiver mMessageReceiverGroup = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent arg1) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
            runSyncAllRosterAsync(false);
        }
    };

    /**
     * Holds the subscriptions of the team list, approve, reject and member-removal tasks, and is
     * handed to CoreService for its member and pending list requests. onDestroy clears it so their
     * callbacks no longer run.
     */
    CompositeDisposable mCompositeDisposable;
    CompositeDisposable compositeDisposable = new CompositeDisposable();



    /**
     * Builds the view: binds ButterKnife fields, adds a footer spacer, registers local broadcast
     * receivers, wires list listeners and selects the All tab, which starts the first load. The
     * list and empty view stay hidden behind the progress bar until onLoadFinished decides which
     * to show.
     */
    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_main_contacts_group, container, false);
        ButterKnife.bind(this, view);
        // The host must be MainActivity or the cast fails. mParent supplies the loader manager,
        // the edit-contact flag, footer visibility and the refresh calls used throughout.
        mParent = (MainActivity) getParent();
        mCompositeDisposable = new CompositeDisposable();

        // Inflate the footer spacer

        View footerSpace = inflater.inflate(R.layout.listitem_footer_space, container, false);
        // The spacer is a non-selectable footer at position getCount(), one past the last adapter
        // row. The position >= getCount() checks in the click handlers keep taps on it from
        // reading past the adapter.
        footerSpace.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.main_fragment_footer_height)
        ));

        // Add the View to myListView footer
        myListView.addFooterView(
                footerSpace, //View
                null, // Type object
                false  // isSelectable
        );

        // Registered with the application context. onDestroy unregisters them.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter("member-apply-request"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiverGroup, new IntentFilter("group-invite-request"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiverGroup, new IntentFilter("group-join-request"));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiverContactUpdated, new IntentFilter(App.ACTION_CONTACT_UPDATED));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mTeanSwitchReceiver, new IntentFilter("team-switch-request"));


        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mContactUpdatedReceiver, new IntentFilter(App.ACTION_CONTACT_UPDATED));

        mSwipeRefreshLayout = getViewById(view, R.id.mySwipeRefreshLayout);
        // A swipe starts a roster sync only on the All tab. On Favorites or Contacts the spinner
        // is stopped at once, since no sync runs for those tabs.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (myCatView.getId() == myCatAll.getId()) {
                            runSyncAllRosterAsync(false);
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
        );

        // Selects All before the adapter below exists: this sets myCatView, attaches a fresh
        // adapter and starts the loader. The adapter made just below then replaces it, and because
        // onLoadFinished writes into whatever mListAdapter holds, the first result lands in that
        // later adapter.
        setCategorySelected(myCatAll);

        // In office mode the Contacts tab is hidden and disabled, leaving Favorites as the last
        // visible tab. doStartup also moves off the Contacts tab in this mode.
        if (mApp.getAppMode().equals("office")) {
            myCatFav.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CONTACT_HEAD_BG_RIGHT"));
            myCatCon.setVisibility(View.GONE);
            myCatCon.setEnabled(false);
        } else {
            myCatFav.setBackgroundResource(ThemeUtil.getResourceId(mApp.getThemeId(), "CONTACT_HEAD_BG_CENTER"));
            myCatCon.setVisibility(View.VISIBLE);
            myCatCon.setEnabled(true);
        }



        if (mApp.getLargeFontMode()) {
            mListAdapter = new ContactAdapter(getActivity(), R.layout.listitem_contact_section, R.layout.listitem_contact);
        } else {
            mListAdapter = new ContactAdapter(getActivity(), R.layout.listitem_contact_section, R.layout.listitem_contact);
        }
        myListView.setAdapter(mListAdapter);

        // The list starts with no choice mode, and doChangeMode switches between none and multiple
        // choice. setItemsCanFocus(false) keeps focusable children of rows from taking focus, so
        // row taps still reach the list's click listener.
        myListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        myListView.setItemsCanFocus(false);

        myListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Taps on the footer spacer arrive with position equal to getCount() and
                        // are dropped here.
                        if (position >= mListAdapter.getCount()) {
                            return;
                        }
                        ContactItemInfo item = mListAdapter.getItem(position);
                        if (item == null || item.type == null) {
                            return;
                        }

                        // In edit mode the list itself toggles the row's checked state before
                        // calling this listener, so returning here keeps the tap from also opening
                        // anything.
                        if (mMode != MODE_VIEW) {
                            return;
                        }

                        // The stored team can be missing. In that case teamId is null, and the
                        // approve and reject calls below pass it to their own empty check.
                        TeamInfo team = TeamSharePreferences.getInstance(mApp).getTeam();
                        String teamId = team != null ? team.getTeamId() : null;

                        switch (item.type) {
                            case DATA_INVITE:
                                // Skips the launch when GroupActivity is already on top, so a
                                // quick double tap does not stack two copies.
                                if (mApp.isTopActivity(GroupActivity.class.getName())) return;
                                Intent intent3 = new Intent(getApplicationContext(), GroupActivity.class);
                                intent3.putExtra(App.EXTRA_GROUP, item.user);
                                startActivity(intent3);
                                break;

                            case DATA_GROUP:
                                if (mApp.isTopActivity(GroupActivity.class.getName())) return;
                                Intent intent1 = new Intent(getApplicationContext(), GroupActivity.class);
                                intent1.putExtra(App.EXTRA_GROUP, item.user);
                                startActivity(intent1);
                                break;

                            case DATA_FRIEND_NEW:
                                if (mApp.isTopActivity(ContactPopupActivity.class.getName())) return;
                                Intent intent2 = new Intent(getApplicationContext(), ContactPopupActivity.class);
                                intent2.putExtra(App.EXTRA_USER, item.user);
                                startActivity(intent2);

                                break;
                            case DATA_FRIEND_PENDING:
                                // Pending members get an approve or reject dialog. Both actions
                                // send the row's chat key, from which the post methods look up the
                                // server id in Realm.
                                DialogUtils.getAlertDialog(getActivity(), 0, getResources().getString(R.string.confirm),
                                        "チーム参加申請を承認しますか？",
                                        "承認", " 拒否", "", new DialogUtils.AppDialogCallBack() {
                                            @Override
                                            public void onClickDialog(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        postRejectPendingRetrofit(teamId, item.user);
                                                        dialog.dismiss();
                                                        break;

                                                    // BUTTON_POSITIVE is the approve button, while
                                                    // BUTTON_NEGATIVE rejects. Any other button leaves the
                                                    // dialog open.
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        postApprovedPendingRetrofit(teamId, item.user);
                                                        dialog.dismiss();
                                                        break;

                                                }
                                            }
                                        });
                                break;
                            case DATA_NEWCOMER:
                                if (mApp.isTopActivity(ContactPopupActivity.class.getName())) return;
                                Intent intent6 = new Intent(getApplicationContext(), ContactPopupActivity.class);
                                intent6.putExtra(App.EXTRA_USER, item.user);
                                startActivity(intent6);

                                break;

                            case DATA_PUBLIC:
                            case DATA_FRIEND:
                                if (mApp.isTopActivity(ContactPopupActivity.class.getName())) return;
                                Intent intent4 = new Intent(getApplicationContext(), ContactPopupActivity.class);
                                intent4.putExtra(App.EXTRA_USER, item.user);
                                startActivity(intent4);

                                break;

                            // Device contacts resolve their phone numbers against imported account
                            // numbers. With no matching account the contact is invited by lookup
                            // key, with exactly one its chat opens directly, and with more a
                            // picker lists every number. For numbers A (an account) and B (none),
                            // filtered holds one user, so the chat opens without offering B.
                            case DATA_CONTACT:
                                String lookup = item.lookup;
                                Map<String, String> importMap = null;
                                if (item.hasTelNum) {
                                    importMap = getImportMapByLookup(item.lookup);
                                }
                                // importMap stays null when the contact has no phone number and is
                                // empty when its lookup key is empty. Both cases lead to an
                                // invite.
                                if (importMap == null || importMap.size() <= 0) {
                                    lookup = item.lookup;
                                    if (!TextUtils.isEmpty(lookup)) {
                                        Intent intent = mApp.getInviteContactIntent(lookup);
                                        startActivity(intent);
                                    }
                                    break;
                                }

                                // Values are account names, or empty strings for numbers with no
                                // account, so only non-empty ones count. Two numbers for the same
                                // account count twice and lead to the picker.
                                Collection<String> users = importMap.values();
                                Collection<String> filtered = new ArrayList<String>();
                                for (String user : users) {
                                    if ( ! TextUtils.isEmpty(user)) {
                                        filtered.add(user);
                                    }
                                }

                                if (filtered.size() == 0) {
                                    lookup = item.lookup;
                                    if (!TextUtils.isEmpty(lookup)) {
                                        Intent intent = mApp.getInviteContactIntent(lookup);
                                        startActivity(intent);
                                    }
                                    break;
                                }

                                if (filtered.size() == 1) {
                                    for (String user : filtered) {
                                        Intent intent = mApp.getChatIntent(user);
                                        startActivity(intent);
                                        break; // １つめだけ使う
                                    }
                                    break;
                                }

                                // numberList and displayList are filled in the same pass over
                                // importMap, so the picker's index which points to the same number
                                // in both arrays.
                                final List<String> numberList = new ArrayList<String>();
                                final Map<String, String> finalImportMap = importMap;
                                List<String> displayList = new ArrayList<String>();
                                for (Map.Entry<String, String> entry : importMap.entrySet()) {
                                    String key = entry.getKey();
                                    String val = entry.getValue();
                                    numberList.add(key);

                                    if (!TextUtils.isEmpty(val)) {
                                        // Numbers tied to an account are labelled with the app
                                        // name, the rest with the invite label.
                                        displayList.add(String.format("%s (%s)", key, getString(R.string.com_appName)));
                                    } else {
                                        displayList.add(String.format("%s (%s)", key, getString(R.string.com_invite)));
                                    }
                                }

                                final String[] numbers = numberList.toArray(new String[numberList.size()]);
                                final String[] displays = displayList.toArray(new String[displayList.size()]);

                                AlertDialog.Builder dialog = new AlertDialog.Builder(MainContactsGroupFragment.this.getActivity());
                                dialog.setItems(displays, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choosing a number without an account invites the whole
                                        // contact by its lookup key, not that particular number.
                                        String number = numbers[which];
                                        String user = null;
                                        if (!TextUtils.isEmpty(number)) {
                                            user = finalImportMap.get(number);
                                        }
                                        if (!TextUtils.isEmpty(user)) {
                                            Intent intent = mApp.getChatIntent(user);
                                            startActivity(intent);
                                        } else {
                                            String lookup = item.lookup;
                                            if (!TextUtils.isEmpty(lookup)) {
                                                Intent intent = mApp.getInviteContactIntent(lookup);
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                });
                                dialog.setNegativeButton(android.R.string.cancel, null); // 何もしない
                                dialog.show();

                                break;

                            default:
                                break;
                        }

                    }
                }
        );

        // A long press removes a team member after confirmation. Returning true consumes the
        // press, so no click follows.
        myListView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // A press on the footer spacer is consumed without action.
                        if (position >= mListAdapter.getCount()) {
                            return true;
                        }

                        // When the current user has no Realm record, the admin check below is
                        // skipped.
                        String myUser = mApp.getUsername();

                        UserDB userDB_me = RealmController.getInstance().getUserByKeyChat(myUser);

                        if (null != userDB_me && !"1".equals(userDB_me.getIsAdmin())) {
                            // only team admins may remove members
                            return true;
                        }

                        ContactItemInfo item = mListAdapter.getItem(position);
                        if (item == null || item.type == null) {
                            return false;
                        }

                        if (mMode != MODE_VIEW) {
                            return false;
                        }

                        // members can only be removed from the "All" tab
                        if (myCatView.getId() != myCatAll.getId()){
                            return false;
                        }

                        String teamId = TeamSharePreferences.getInstance(mApp).getTeam().getTeamId();

                        switch (item.type) {
                            case DATA_FRIEND:
                            case DATA_PUBLIC:
                            case DATA_FRIEND_NEW:
                                if (TextUtils.isEmpty(item.user)) {
                                    return false;
                                }
                                // Rows for public accounts and for the current user (names
                                // starting with getUsernameRoot()) get no dialog, so they cannot
                                // be removed through this path, yet the press is still consumed.
                                if (!item.user.startsWith("public.")
                                        && !item.user.startsWith(mApp.getUsernameRoot()))
                                {
                                    DialogUtils.getAlertDialog(getActivity(), 0, mApp.getResources().getString(R.string.confirm), mApp.getResources().getString(R.string.confirm_delete_member),
                                            mApp.getResources().getString(R.string.yes), mApp.getResources().getString(R.string.nope), new DialogUtils.AppDialogCallBack() {
                                                @Override
                                                public void onClickDialog(DialogInterface dialog, int which) {
                                                    deleteTeamMember(teamId, item.user);
                                                    dialog.dismiss();
                                                }
                                            });
                                }

                                return true;
                            default:
                                break;
                        }

                        return false;
                    }
                }
        );


        // Pages through long lists: anchorPos sits mNextLoadPosition rows before the last item,
        // counting the footer. With 1000 rows plus the footer, totalItemCount is 1001 and
        // anchorPos is 995, so a view showing items 985 to 994 (visiblePos 995) asks doRefresh for
        // the next block.
        myListView.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    // Lets one request fire per approach to the anchor. It turns false while the
                    // anchor is within the visible end and true again once the user scrolls back
                    // above it, so repeated onScroll calls near the end do not restart the loader
                    // each time.
                    boolean isRefresh = true;

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        final int anchorPos = totalItemCount - 1 - mNextLoadPosition;
                        final int visiblePos = firstVisibleItem + visibleItemCount;

                        // load the next block when the end of the list comes into view
                        if (isRefresh && totalItemCount >= mOnceLoadCount && anchorPos <= visiblePos && getListCount() > 0) {
                            doRefresh(true);
                        }

                        isRefresh = anchorPos <= visiblePos ? false : true;
                    }
                }
        );

        // These two go through this fragment's onClick; the other buttons and the tabs are wired
        // by the @OnClick method.
        mInvitation.setOnClickListener(this);
        mySyncContact.setOnClickListener(this);

        // The progress bar shows until onLoadFinished picks the list or the empty view.
        myProgressBar.setVisibility(View.VISIBLE);
        myListView.setVisibility(View.INVISIBLE);
        myEmpty.setVisibility(View.INVISIBLE);


        return view;
    }

    /**
     * Unregisters the receivers and clears mCompositeDisposable, which disposes pending team and
     * member requests so their callbacks cannot touch the fragment after it is gone.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactUpdatedReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSyncRosterFinieshedReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiverContactUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiverGroup);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mTeanSwitchReceiver);
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
        }
        super.onDestroy();
    }

    /**
     * Registers receivers for contact updates, incoming messages and the roster-sync finished
     * broadcast, and doFinalize unregisters the same set. Contact and message broadcasts only
     * queue a reload, while the finished broadcast may first chain a contact sync.
     */
    @Override
    protected void doInitialize() {
        IntentFilter filter;

        filter = new IntentFilter();
        filter.addAction(App.ACTION_CONTACT_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mContactUpdatedReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(App.ACTION_MESSAGE_RECEIVED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceivedReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(App.ACTION_SYNC_ROSTER_FINISHED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSyncRosterFinieshedReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(App.ACTION_CONTACT_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiverContactUpdated, filter);
    }

    /**
     * Undoes doInitialize and empties NewcomerManager, so the newcomer check in the next doStartup
     * finds nothing unless new arrivals are recorded in the meantime.
     */
    @Override
    protected void doFinalize() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactUpdatedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceivedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSyncRosterFinieshedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiverContactUpdated);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiverGroup);
        // A reload those receivers queued goes with them (the next startup reloads): after the
        // restart getListTeam makes it would run with no activity.
        mMainHandler.removeCallbacks(mTaskForRefresh);
        NewcomerManager.getInstance(getApplicationContext()).edit().clear().commit();
    }

    /**
     * Chooses tab and mode when the fragment starts. Office mode cannot stay on Contacts, and an
     * edit-contact request from MainActivity or any recorded newcomer forces All. The activity's
     * edit flag is read once and then cleared, so a later start opens in view mode. The final
     * doRefresh restarts the loader that setCategorySelected may have started, so an earlier
     * result still in flight is dropped.
     */
    @Override
    protected void doStartup() {

        if ("office".equals(mApp.getAppMode()) && myCatView.getId() == myCatCon.getId()) {
            setCategorySelected(myCatAll);
        }

        if (mParent.isEditContactMode()) {
            setCategorySelected(myCatAll);
        } else if (NewcomerManager.getInstance(getApplicationContext()).size() > 0) {
            setCategorySelected(myCatAll);
        }

        int mode = mParent.isEditContactMode() ? MODE_EDIT : MODE_VIEW;
        doChangeMode(mode);
        mParent.setEditContactMode(false);

        doRefresh(false);
    }

    /**
     * Leaves edit mode: reloads the current tab, clears the activity's edit flag and the partner
     * checkbox, then returns true to tell the caller the cancel was handled. In view mode it does
     * nothing and returns false.
     */
    public boolean doCancel() {
        if (mMode == MODE_EDIT) {
            doRefresh(myCatView.getId(), false);
            mParent.setEditContactMode(false);
            partnerCheck.setChecked(false);
            doChangeMode(MODE_VIEW);
            return true;
        }
        return false;
    }


    /**
     * Handles the taps wired to this fragment in doCreateView; the tab cases match onViewClicked.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.myCatAll:
                setCategorySelected(myCatAll);
                break;
            case R.id.myCatFav:
                setCategorySelected(myCatFav);
                break;
            case R.id.myCatCon:
                setCategorySelected(myCatCon);
                break;
            case R.id.invitation:
                showInvitationDialog();
                break;
            case R.id.mySyncContact:
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
                runSyncAllRosterAsync(false);
                break;
        }
    }

    /**
     * Builds the loader from every Realm user. A non-admin gets the filter "." plus team id, the
     * same suffix getView tests chat keys against; admins and a missing own record pass null. The
     * arguments from doRefresh go straight through to ContactsGroupLoader.
     */
    @Override
    public Loader<Map<String, Object>> onCreateLoader(int id, Bundle args) {
        Log.d("loader-fragment", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

        RealmController mRealmController = RealmController.getInstance();
        List<UserDB> userLists = mRealmController.getAllUser();

        UserDB userDB_me = mRealmController.getUserByKeyChat(mApp.getUsername());

        // non-admin users only see members of the current team
        String teamId = null;
        if (userDB_me != null) {
            if (!"1".equals(userDB_me.getIsAdmin())){
                teamId = "."+ TeamSharePreferences.getInstance(mApp).getTeam().getTeamId();
            }
        }
        return new ContactsGroupLoader(getActivity(), args, RealmToObject.convertUser(userLists, teamId));
    }

    /**
     * Rebuilds the whole list from the loader result: section titles with counts first, then the
     * newcomer block at the top, the partner header, and every other key as a section followed by
     * its rows in the map's iteration order. The adapter is cleared first, so a next-block result
     * replaces what was shown rather than appending to it.
     */
    @Override
    public void onLoadFinished(Loader<Map<String, Object>> loader, Map<String, Object> param) {
        Log.d("loader-fragment", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // Any exception, for example a result without info_map, is logged and ends the update, so
        // the progress bar may keep showing.
        try {
            Map<String, List<ContactInfo>> infoMap = (Map<String, List<ContactInfo>>) param.get("info_map");
            Map<String, String> nameMap = new HashMap<String, String>();


            // The pending count is stored on the app, and reset to 0 when the result has no
            // pending section.
            if (infoMap.containsKey("friend_pending")) {
                int pendingCount = infoMap.get("friend_pending").size();
                mApp.setPendingCount(pendingCount);
                // Titles get the count in parentheses, so three pending rows give the section
                // title followed by " (3)", unless CtxUtil.checkStringEmptyBoolean reports the
                // count text empty. The friend_new, group, public and friend titles follow the
                // same form.
                if (!CtxUtil.checkStringEmptyBoolean(String.valueOf(infoMap.get("friend_pending").size()))){
                    nameMap.put("friend_pending", mParent.getResources().getString(R.string.section_friend_pending)
                            + " (" +
                            String.valueOf(infoMap.get("friend_pending").size())
                            + ")");
                } else {
                    nameMap.put("friend_pending", mParent.getResources().getString(R.string.section_friend_pending));
                }
            } else {
                mApp.setPendingCount(0);
            }
            if (infoMap.containsKey("friend_new")) {
                if (!CtxUtil.checkStringEmptyBoolean(String.valueOf(infoMap.get("friend_new").size()))) {
                    nameMap.put("friend_new", mParent.getResources().getString(R.string.section_friend_new)
                            + " ("
                            + String.valueOf(infoMap.get("friend_new").size())
                            + ")");
                } else {
                    nameMap.put("friend_new", mParent.getResources().getString(R.string.section_friend_new));
                }
            }

            // Newcomer and invite titles use the opposite test: the count is appended, with no
            // space or parentheses, only when the helper reports the count text empty, and the
            // bare title is used otherwise.
            if (infoMap.containsKey("newcomer")) {
                if (CtxUtil.checkStringEmptyBoolean(String.valueOf(infoMap.get("newcomer").size()))) {
                    nameMap.put("newcomer", mParent.getResources().getString(R.string.section_newcomer) + String.valueOf(infoMap.get("newcomer").size()));
                } else {
                    nameMap.put("newcomer", mParent.getResources().getString(R.string.section_newcomer));
                }
            }

            if (infoMap.containsKey("invite")) {
                if (CtxUtil.checkStringEmptyBoolean(String.valueOf(infoMap.get("invite").size()))) {
                    nameMap.put("invite", mParent.getResources().getString(R.string.section_invite_group) + String.valueOf(infoMap.get("invite").size()));
                } else {
                    nameMap.put("invite", mParent.getResources().getString(R.string.section_invite_group));
                }

            }

            if (infoMap.containsKey("group")) {
                if (!CtxUtil.checkStringEmptyBoolean(String.valueOf(infoMap.get("group").size()))){
                    nameMap.put("group", mParent.getResources().getString(R.string.section_group)
                            +  " (" +
                            String.valueOf(infoMap.get("group").size())
                            + ")");
                } else {
                    nameMap.put("group", mParent.getResources().getString(R.string.section_group));
                }

            }

            if (infoMap.containsKey("public")) {
                if (!CtxUtil.checkStringEmptyBoolean(String.valueOf(infoMap.get("public").size()))) {
                    nameMap.put("public", mParent.getResources().getString(R.string.section_public)
                            + " ("
                            + String.valueOf(infoMap.get("public").size())
                            + ")");
                } else {
                    nameMap.put("public", mParent.getResources().getString(R.string.section_public));
                }
            }

            if (infoMap.containsKey("friend")) {
                if (!CtxUtil.checkStringEmptyBoolean(String.valueOf(infoMap.get("friend").size()))) {
                    nameMap.put("friend", mParent.getResources().getString(R.string.section_friend)
                            + " (" +
                            String.valueOf(infoMap.get("friend").size())
                            + ")");
                } else {
                    nameMap.put("friend", mParent.getResources().getString(R.string.section_friend));
                }
            }

            // Notifications are off while clearing and refilling, so the list is redrawn once, by
            // the notifyDataSetChanged call after the loop.
            mListAdapter.setNotifyOnChange(false);
            mListAdapter.clear();

            String lookup = null;
            // newcomers go to the top of the list
            if (infoMap.containsKey("newcomer")) {

                // The newcomer list is removed from infoMap so the general loop below does not add
                // it a second time. Its rows are typed as friends, so they open
                // ContactPopupActivity and count in getListCount. With two newcomers the header
                // sits at index 0 and the rows at 1 and 2.
                List<ContactInfo> list = infoMap.get("newcomer");
                infoMap.remove("newcomer");
                if (null != list && list.size() > 0) {
                    ContactItemInfo data = new ContactItemInfo();
                    data.type = ContactItemInfo.Type.SECTION;
                    data.name = nameMap.get("newcomer");
                    data.user = "newcomer";
                    mListAdapter.insert(data, 0);

                    String key = "friend";
                    ContactItemInfo.Type type = getSectionType(key);
                    ContactInfo info = null;
                    ContactItemInfo item;

                    for (int i = 0, len = list.size(); i < len; i++) {
                        item = new ContactItemInfo();
                        info = list.get(i);
                        item.type = type;
                        item.name = info.name;
                        item.user = info.user;
                        item.contactId = info.contactId;
                        item.lookup = info.lookup;
                        item.hasTelNum = info.hasTelNum;

                        item.introduction = info.introduction;

                        mListAdapter.insert(item, i + 1);
                    }
                }
            }
            ContactItemInfo data;

            lookup = null;
            // Each partner entry fills the header in turn, so the last one wins, and lookup keeps
            // that user for the favorite checks further down. Without a partner entry the header
            // is hidden and lookup stays null.
            if (infoMap.containsKey("partner")) {

                List<ContactInfo> list = infoMap.get("partner");
                for (ContactInfo info : list) {
                    setPartner(info.user);
                    lookup = info.user;
                }
                listViewHeader.setVisibility(View.VISIBLE);
            } else {
                listViewHeader.setVisibility(View.GONE);
            }

            // Iterates over a copy of the entries. After the loop mLastSectionData holds the type
            // of the last section added, which getOffset uses for the next block; the partner key
            // is skipped before that assignment.
            for (Map.Entry<String, List<ContactInfo>> entry : new ArrayList<Map.Entry<String, List<ContactInfo>>>(infoMap.entrySet())) {
                String key = entry.getKey();
                List<ContactInfo> list = entry.getValue();

                ContactItemInfo.Type type = getSectionType(key);
                ContactInfo info = null;
                ContactItemInfo item;

                // the partner is shown in the list header
                if (key.equals("partner")) {
                    continue;
                }

                data = new ContactItemInfo();
                data.type = ContactItemInfo.Type.SECTION;
                data.name = nameMap.get(key);
                data.user = key;
                mListAdapter.add(data);
                mLastSectionData = type;

                for (ContactInfo contactInfo : list) {
                    item = new ContactItemInfo();
                    info = contactInfo;
                    item.type = type;
                    item.name = info.name;
                    item.user = info.user;
                    item.contactId = info.contactId;
                    item.lookup = info.lookup;
                    item.hasTelNum = info.hasTelNum;
                    item.introduction = info.introduction;
                    mListAdapter.add(item);
                }

            }

            mListAdapter.notifyDataSetChanged();
            mMainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                        }
                    }
            );

            // With rows, the partner header stays on All, shows on Favorites only if the partner
            // is a favorite, and is hidden on Contacts.
            myProgressBar.setVisibility(View.INVISIBLE);
            if (mListAdapter.getCount() > 0) {
                mIsEmptySyncRun = false;
                myListView.setVisibility(View.VISIBLE);
                myListView.invalidateViews();
                myEmpty.setVisibility(View.INVISIBLE);
                if (listViewHeader.getVisibility() == View.VISIBLE) {
                    switch (myCatView.getId()) {
                        case R.id.myCatAll:
                            break;
                        case R.id.myCatFav:
                            if (isFavorite(lookup)) {
                                listViewHeader.setVisibility(View.VISIBLE);
                            } else {
                                listViewHeader.setVisibility(View.GONE);
                            }
                            break;
                        case R.id.myCatCon:
                            listViewHeader.setVisibility(View.GONE);
                            break;
                    }
                }
            } else {
                // With no rows, the empty view shows only when there is no partner; with a
                // partner, the header alone fills the screen.
                if (lookup == null) {
                    myEmpty.setVisibility(View.VISIBLE);
                } else {
                    myEmpty.setVisibility(View.GONE);
                }
                switch (myCatView.getId()) {
                    case R.id.myCatAll:
                        myEmptyText.setText(R.string.com_noContact);
                        myAddFriendText.setText(R.string.com_lets_addFriend);
                        // An empty All tab starts one roster sync until rows appear. When its
                        // finished broadcast arrives, SyncRosterFinieshedReceiver queues another reload.
                        if (!mIsEmptySyncRun) {
                            mIsEmptySyncRun = true;
                            runSyncAllRosterAsync(false);
                        }
                        break;
                    case R.id.myCatFav:
                        myEmptyText.setText(R.string.com_noFavorite);
                        myAddFriendText.setText(null);
                        if (isFavorite(lookup)) {
                            listViewHeader.setVisibility(View.VISIBLE);
                        } else {
                            listViewHeader.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.myCatCon:
                        myEmptyText.setText(R.string.com_noContactOnAddressBook);
                        listViewHeader.setVisibility(View.GONE);
                        break;
                }
            }
            mParent.doRefresh();
        } catch (Exception e) {
            Log.e(MainContactsGroupFragment.class.getName(), e.getMessage());
        }
    }

    /**
     * Nothing is released here; the adapter keeps the rows it was given until the next result
     * replaces them.
     */
    @Override
    public void onLoaderReset(Loader<Map<String, Object>> loader) {

        Log.d("loader-fragment", this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());

    }

    /**
     * Offers a contact sync when the app's flag asks for it. OK starts a roster sync with the flag
     * set, so SyncRosterFinieshedReceiver follows it with runSyncContact; cancel clears the app
     * flag so the offer does not return. The finished receiver also clears that flag after any
     * sync.
     */
    private void showSyncContactMessage() {
        if (mApp.isSyncContactMessageShow()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.msg_syncDialog)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });

                            runSyncAllRosterAsync(true);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mApp.setSyncContactMessageShow(false);
                        }
                    })
                    .show();
        }
    }

    /**
     * Maps a loader section key to the row type used for clicks, enabling and view choice.
     * "friend_new" gives DATA_FRIEND_NEW, and any unknown key, such as "partner", gives SECTION.
     */
    private ContactItemInfo.Type getSectionType(String section) {
        return "newcomer".equals(section) ?
                ContactItemInfo.Type.DATA_NEWCOMER
                : "invite".equals(section) ?
                ContactItemInfo.Type.DATA_INVITE
                : "group".equals(section) ?
                ContactItemInfo.Type.DATA_GROUP
                : "public".equals(section) ?
                ContactItemInfo.Type.DATA_PUBLIC
                : "friend_pending".equals(section) ?
                ContactItemInfo.Type.DATA_FRIEND_PENDING
                : "friend_new".equals(section) ?
                ContactItemInfo.Type.DATA_FRIEND_NEW
                : "friend".equals(section) ?
                ContactItemInfo.Type.DATA_FRIEND
                : "contact".equals(section) ?
                ContactItemInfo.Type.DATA_CONTACT
                : ContactItemInfo.Type.SECTION;

    }

    /**
     * Fills the partner header: display name from NameManager, photo from DbPerson or the theme's
     * default for that user, favorite mark and introduction from the local database.
     * partnerCheck's tag holds the user so doDelete can include the partner. A long press enters
     * edit mode with the partner already checked, and a tap opens the contact in view mode or
     * toggles the checkbox in edit mode.
     */
    private void setPartner(String user) {
        if (user == null) {
            return;
        }
        // A null user or an account id below 0 leaves the header as it was.
        long aid = mApp.getAID();

        if (aid > -1) {
            NameManager nameMng = new NameManager(mParent);

            String name = nameMng.getPriorityName(user);
            partnerText.setText(name);

            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();

            Bitmap bm = DbPerson.findPhoto2ByUser(db, aid, user);

            ProfileImageView profileImageView = new ProfileImageView(mParent);

            if (bm != null) {
                partnerIcon.setImageBitmap(profileImageView.getProfileBitmap(bm));
            } else {
                Bitmap defaultBm = BitmapFactory.decodeResource(getResources(), ThemeUtil.getUserDefault(mApp.getThemeId(), user));
                partnerIcon.setImageBitmap(profileImageView.getProfileBitmap(defaultBm));
            }
            partnerCheck.setTag(user);

            listViewHeader.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mMode == MODE_VIEW) {
                        partnerCheck.setChecked(true);
                        doChangeMode(MODE_EDIT);
                        return true;
                    }
                    return false;
                }
            });

            if (isFavorite(user)) {
                partnerFav.setImageResource(R.drawable.icon_mark_favorite);
                partnerFav.setVisibility(View.VISIBLE);
            } else {
                partnerFav.setImageDrawable(null);
                partnerFav.setVisibility(View.GONE);
            }

            DbContact conInfo = DbContact.findByUser(db, aid, user);
            if (conInfo != null && conInfo.introduction != null) {
                partnerIntroduction.setText(conInfo.introduction);
                partnerIntroduction.setVisibility(View.VISIBLE);
            } else {
                partnerIntroduction.setVisibility(View.GONE);
            }

            listViewHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mMode == MODE_VIEW) {
                        Intent intent = new Intent(getApplicationContext(), ContactPopupActivity.class);
                        intent.putExtra(App.EXTRA_USER, user);
                        startActivity(intent);
                    } else {
                        if (partnerCheck.isChecked()) {
                            partnerCheck.setChecked(false);
                        } else {
                            partnerCheck.setChecked(true);
                        }
                    }
                }
            });
        }
    }

    /**
     * A user is a favorite when the local database has it in the ":fav" contact group for the
     * current account id. A null user or an account id below 0 gives false.
     */
    private boolean isFavorite(String user) {
        if (user == null) {
            return false;
        }
        long aid = mApp.getAID();

        if (aid > -1) {
            SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();

            return DbContactGroup.findByGnameAndUser(db, aid, ":fav", user) != null;
        }
        return false;
    }

    /**
     * Stores the mode, then applies it; the no-argument doChangeMode reapplies the stored one.
     */
    private void doChangeMode(int mode) {
        mMode = mode;
        doChangeMode();
    }

    /**
     * Choices are cleared at once, but the choice mode is changed in a posted runnable followed by
     * invalidateViews. Every visible row then rebinds, and getView shows or hides its checkbox for
     * the new mode.
     */
    private void doChangeMode() {
        switch (mMode) {
            case MODE_VIEW:
                myCategory.setVisibility(View.VISIBLE);
                myListView.clearChoices();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        myListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                        myListView.invalidateViews();
                    }
                });
                myEmptyForButton.setVisibility(View.GONE);
                mParent.setFooterVisible(true);
                partnerCheck.setVisibility(View.GONE);
                break;
            case MODE_EDIT:
                myCategory.setVisibility(View.GONE);
                myListView.clearChoices();
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        myListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                        myListView.invalidateViews();
                    }
                });
                mySyncContact.setVisibility((View.GONE));
                myEmptyForButton.setVisibility(View.VISIBLE);
                mParent.setFooterVisible(false);
                partnerCheck.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Reloads the current tab; nextBlock asks the loader for the block after the rows already
     * shown.
     */
    private void doRefresh(boolean nextBlock) {
        doRefresh(myCatView.getId(), nextBlock);
    }

    /**
     * Sets the tab's paging values and passes the loader its arguments: account id, group name
     * (":fav" only for Favorites, empty otherwise), office mode, whether only device contacts are
     * wanted, and paging state. A next-block request for a list whose last section holds 3 friend
     * rows sends DATA_FRIEND with offset 3; a first block sends DATA_INVITE with offset 0.
     */
    private void doRefresh(int id, boolean nextBlock) {
        String fav = ":fav";
        String gname = "";
        boolean isOnlyCon = false;
        switch (id) {
            case R.id.myCatAll:
                mNextLoadPosition = NEXT_LOAD_POSITION_FIVETALK;
                mOnceLoadCount = ONCE_LOAD_COUNT_FIVETALK;
                isOnlyCon = false;
                break;
            case R.id.myCatFav:
                mNextLoadPosition = NEXT_LOAD_POSITION_FAVORITE;
                mOnceLoadCount = ONCE_LOAD_COUNT_FAVORITE;
                gname = fav;
                break;
            case R.id.myCatCon:
                mNextLoadPosition = NEXT_LOAD_POSITION_DEVICE_CONTACT;
                mOnceLoadCount = ONCE_LOAD_COUNT_DEVICE_CONTACT;
                isOnlyCon = true;
                break;
        }
        Bundle args = new Bundle();
        args.putLong("aid", mApp.getAID());
        args.putString("gname", gname);
        args.putBoolean("biz", "office".equals(mApp.getAppMode()));
        args.putBoolean("con", isOnlyCon);
        args.putBoolean("next_block", nextBlock);
        args.putSerializable("last_section_data", nextBlock ? mLastSectionData : ContactItemInfo.Type.DATA_INVITE );
        args.putInt("offset", nextBlock ? getOffset() : 0);
        args.putInt("current_disp_count", getListCount());
        args.putInt("once_load_countt", mOnceLoadCount);

        try {
            // restartLoader is needed once the loader exists, because initLoader would reuse it
            // with its old arguments. Failures are printed, and the parent refresh still runs.
            LoaderManager loaderManager = mParent.getSupportLoaderManager();
            Loader<java.util.Map<String, Object>> loader = loaderManager.getLoader(LOADER_ID);
            if (loader != null) {
                loaderManager.restartLoader(LOADER_ID, args, MainContactsGroupFragment.this);
            } else {
                loaderManager.initLoader(LOADER_ID, args, MainContactsGroupFragment.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mParent.doRefresh();
    }

    /**
     * Counts rows whose type equals mLastSectionData, giving the offset of the next block within
     * that section. A list ending in a friend section with 3 rows gives 3. Newcomer rows are typed
     * DATA_FRIEND, so they also count when the last section is the friend section.
     */
    private int getOffset() {
        int offset = 0;
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            if (mListAdapter.getItem(i).type == mLastSectionData) {
                offset++;
            }
        }
        return offset;
    }

    /**
     * Counts data rows, skipping section rows and DATA_NEWCOMER rows. Since onLoadFinished types
     * newcomer rows as DATA_FRIEND, they are counted: a section, two friends, a section and one
     * group give 3.
     */
    private int getListCount() {
        int count = 0;
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            ContactItemInfo.Type type = mListAdapter.getItem(i).type;
            if (type != ContactItemInfo.Type.SECTION && type != ContactItemInfo.Type.DATA_NEWCOMER) {
                count++;
            }
        }
        return count;
    }

    /**
     * Hides or blocks the checked users. Checked rows and a checked partner supply the names, and
     * with none selected a toast is shown. The removal is only sent with network and a
     * communicable CoreService, and only on the All tab: office mode takes each user out of
     * ":biz", the other mode calls delContact2. Users whose removal returned true go on to the
     * block or hide step.
     */
    private void doDelete(boolean isBlock) {
        List<String> users = new ArrayList<String>();
        // No header view is added to the list, so checked positions line up with adapter
        // positions, and the footer, which is not checkable, is passed over.
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                Logger.dbg("isItemChecked", "checked:" + i);
                ContactItemInfo item = (ContactItemInfo) myListView.getItemAtPosition(i);
                if (!TextUtils.isEmpty(item.user)) users.add(item.user);
            }
        }

        String lookup = null;
        boolean isCheckFavorite = false;
        // The partner sits in a separate header rather than in the list, so its checkbox and tag
        // are read here, and it is also taken out of ":par" below.
        if (partnerCheck.isChecked() && partnerCheck.getTag() instanceof String) {
            lookup = partnerCheck.getTag().toString();
            if (lookup != null) {
                users.add(lookup);
                isCheckFavorite = true;
            }
        }

        List<String> delUsers = new ArrayList<String>();
        if (users.size() < 1) {
            Toast.makeText(getApplicationContext(), R.string.msg_err_noSelection, Toast.LENGTH_SHORT).show();

        } else {
            CoreService service = getCoreService();
            if (!mApp.isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();

            } else if (!CoreService.isCommunicable(service)) {
                Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();

            } else {
                if (myCatView.getId() == myCatAll.getId()) {
                    if ("office".equals(mApp.getAppMode())) {
                        for (String user : users) {
                            if (service.delContactGroup(":biz", user)) {
                                delUsers.add(user);
                            }
                        }
                    } else {
                        for (String user : users) {
                            if (service.delContact2(user)) {
                                delUsers.add(user);
                            }
                        }
                    }
                }

                // Reloading and leaving edit mode happen only after a send; with no selection or
                // no connection the fragment stays in edit mode.
                doRefresh(myCatView.getId(), false);
                doChangeMode(MODE_VIEW);
            }
        }


        // Blocking adds each removed user's parsed name to the BlockManager editor, then sends the
        // editor's entries as form fields. User u1 with status s becomes
        // data[block][u1][status]=s, and an empty editor sends data[block] with an empty value.
        // The editor is committed only in onSuccess, and only a null failure reply shows the
        // disconnected toast.
        if (isBlock && delUsers.size() > 0) {
            BlockManager mgr = BlockManager.getInstance(getApplicationContext());
            final BlockManager.BlockEditor editor = mgr.edit();

            // A checked partner is hidden from the header and removed from the ":par" group, with
            // the connection checked again first.
            if (isCheckFavorite) {
                listViewHeader.setVisibility(View.GONE);
                if (!mApp.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();

                } else if (!CoreService.isCommunicable(getCoreService())) {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();

                } else {
                    if (lookup != null) {
                        getCoreService().delContactGroup(":par", lookup);
                    }
                }
            }

            // ブロックへ移動
            for (String user : delUsers) {
                String u = UserUtil.parseUsername(user);
                editor.add(u);
            }

            Bundle params = new Bundle();
            params.putAll(CtxUtil.getCommonApiParam(getActivity()));
            params.putString("username", mApp.getUsername());
            params.putString("password", mApp.getPassword());
            Iterator<Map.Entry<String, String>> iter = editor.iterator();
            if (iter.hasNext()) {
                do {
                    Map.Entry<String, String> entry = iter.next();
                    String key = entry.getKey();
                    String val = entry.getValue();
                    params.putString(String.format("%s[%s][status]", "data[block]", key), val);
                } while (iter.hasNext());
            } else {
                params.putString("data[block]", "");
            }

            ApiHelper.call(getActivity(), "https://service.example/api/001/update.php", params,
                    new ApiHelper.CallAdapter(getActivity()) {

                        @Override
                        public boolean onSuccess(JSONObject json) {
                            editor.commit();
                            return true;
                        }

                        @Override
                        public void onFailure(JSONObject json) {
                            if (json == null) {
                                Toast.makeText(MainContactsGroupFragment.this.mApp,
                                        MainContactsGroupFragment.this.getString(R.string.msg_networkDisconnected),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            );

        } else if (!isBlock && delUsers.size() > 0) {
            // Hiding takes the same partner step as blocking, then gives the removed users to
            // HiddenManager; no server request is made here.
            if (isCheckFavorite) {
                listViewHeader.setVisibility(View.GONE);
                if (!mApp.isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();

                } else if (!CoreService.isCommunicable(getCoreService())) {
                    Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();

                } else {
                    if (lookup != null) {
                        getCoreService().delContactGroup(":par", lookup);
                    }
                }
            }

            HiddenManager hm = HiddenManager.getInstance(getApplicationContext());
            // 非表示へ移動
            hm.add(getActivity(), delUsers, null);
        }
    }

    /**
     * Opens ContactControlActivity and does nothing else.
     */
    private void doConfig() {
        Intent intent = new Intent(getApplicationContext(), ContactControlActivity.class);
        startActivity(intent);
    }

    /**
     * ButterKnife routes the edit buttons, the tabs and the refresh icon here. The mySyncContact
     * case mirrors onClick, where that button is wired.
     */
    @OnClick({R.id.myHideButton, R.id.myBlockButton, R.id.myCancelButton, R.id.btnRefresh,
            R.id.myCatAll, R.id.myCatFav, R.id.myCatCon})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btnRefresh:
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
                runSyncAllRosterAsync(false);
                break;
            case R.id.myCatAll:
                setCategorySelected(myCatAll);
                break;
            case R.id.myCatFav:
                setCategorySelected(myCatFav);
                break;
            case R.id.myCatCon:
                setCategorySelected(myCatCon);
                break;
            case R.id.myCancelButton:
                doCancel();
                break;
            case R.id.myHideButton:
                doDelete(false);
                break;
            case R.id.myBlockButton:
                doDelete(true);
                break;
            case R.id.mySyncContact:
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
                runSyncAllRosterAsync(false);
                break;
        }
    }

    /**
     * Normalises a number to E.164 with libphonenumber, using the region code upper-cased; with an
     * empty region only numbers starting with "+" parse. For region "jp" and "03-1234-5678" the
     * result is "+81312345678". A parse failure is printed and gives "", so all unparseable
     * numbers share that key.
     */
    public static String getE164formatedNumber(String userCountry, String rawNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String ret = "";
        try {
            if (TextUtils.isEmpty(userCountry)) {
                userCountry = "";
            }
            ret = phoneUtil.format(phoneUtil.parse(rawNumber, userCountry.toUpperCase()), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Maps each imported number, normalised to E.164 with its own stored country, to its account
     * name for the current account id. Rows are read in country then number order, and the first
     * row for a normalised number wins, so two rows that normalise alike keep the earlier account.
     */
    public final Map<String, String> getImportMap() {
        Map<String, String> map = new HashMap<String, String>();

        long aid = mApp.getAID();
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM import WHERE aid = ? ORDER BY country ASC, number ASC", new String[] { String.valueOf(aid) });
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int userIndex = cursor.getColumnIndex("user");
                int userCountryIndex = cursor.getColumnIndex("country");
                int importNumberIndex = cursor.getColumnIndex("number");
                do {
                    String user = cursor.getString(userIndex);

                    String importCountry = cursor.getString(userCountryIndex);
                    String importNumber = cursor.getString(importNumberIndex);
                    importNumber = getE164formatedNumber(importCountry, importNumber);

                    if (!map.containsKey(importNumber)) {
                        map.put(importNumber, user);
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * For one device contact, maps each raw phone number to the account that number belongs to, or
     * to "" when none matches. Device numbers are normalised with the user's own country before
     * matching, but the keys stay raw so the picker shows them as stored. A raw number listed
     * twice keeps an account match over an empty entry.
     */
    private Map<String, String> getImportMapByLookup(String lookup) {
        Map<String, String> ret = new HashMap<String, String>();
        if (TextUtils.isEmpty(lookup)) {
            return ret;
        }

        Map<String, String> importMap = getImportMap();
        Cursor cursor = getApplicationContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                String.format("%s = ?", ContactsContract.Contacts.LOOKUP_KEY),
                new String[] { lookup },
                String.format("%s ASC", ContactsContract.CommonDataKinds.Phone.NUMBER)
        );
        try {
            String userCountry = mApp.getUserCountry();
            if (cursor.moveToFirst()) {
                int columnNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                do {
                    String number = cursor.getString(columnNumber);
                    String importNumber = getE164formatedNumber(userCountry, number);
                    if (importMap.containsKey(importNumber)) {
                        ret.put(number, importMap.get(importNumber));
                    } else if ( ! ret.containsKey(number)) {
                        ret.put(number, "");
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * True as soon as one of the contact's numbers, normalised with the user's country, is an
     * imported number. getView calls it for each contact row with a phone number, so each such
     * bind runs the import query and a contacts query.
     */
    private boolean isFivetalkContact(String lookup) {
        if (TextUtils.isEmpty(lookup)) {
            return false;
        }

        Map<String, String> importMap = getImportMap();
        Cursor cursor = getApplicationContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
                String.format("%s = ?", ContactsContract.Contacts.LOOKUP_KEY),
                new String[] { lookup },
                String.format("%s ASC", ContactsContract.CommonDataKinds.Phone.NUMBER)
        );
        try {
            String userCountry = mApp.getUserCountry();
            if (cursor.moveToFirst()) {
                int columnNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                do {
                    String number = cursor.getString(columnNumber);
                    String importNumber = getE164formatedNumber(userCountry, number);
                    if (importMap.containsKey(importNumber)) {
                        return true;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
        }
        return false;
    }


    /**
     * Starts a roster sync through CoreService. Without network a toast shows and the spinner
     * stops; without a bound service the spinner stops silently. Otherwise the flag is stored for
     * SyncRosterFinieshedReceiver, the sync starts, the team list is fetched if no team is stored,
     * and the pending and member lists of the stored team are requested.
     */
    private void runSyncAllRosterAsync(boolean isFromOfficeSettingNotificatoin) {

        CoreService service = getCoreService();
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        } else if (service == null) {
            // Serviceがbindされていないときはコアサービスへアクセスしない
            // とりあえずエラーは表示しない
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        } else {
            // Set before the sync starts because SyncRosterFinieshedReceiver reads it when the
            // finished broadcast arrives; true makes that receiver follow up with runSyncContact.
            mIsRunSyncContact = isFromOfficeSettingNotificatoin;
            service.syncAllRosterAsync();
            try {
                TeamSharePreferences teamSharePreferences = TeamSharePreferences.getInstance(getActivity());
                if (null != teamSharePreferences) {
                    if (null == teamSharePreferences.getTeam()) {
                        Log.d(TAG, "TeamInfo is null, get list team start ===== ");
                        // getListTeam answers asynchronously, so on this pass the check below
                        // still finds no team and the pending and member lists are not requested;
                        // the team's arrival restarts MainActivity instead.
                        getListTeam();
                    }


                    if (null != teamSharePreferences) {
                        if (null != teamSharePreferences.getTeam()) {
                            Log.d(TAG, "pass TeamID from TeamInfo object " + teamSharePreferences.getTeam().getTeamId());
                            service.getPendingListRetrofit(teamSharePreferences.getTeam().getTeamId(), mCompositeDisposable);
                            service.getMemberListRetrofit(teamSharePreferences.getTeam().getTeamId(), mCompositeDisposable);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Exception when get team list");
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the account's team list. Only the first team in the reply is stored, with its id and
     * administrator set on the converted TeamInfo.
     */
    private void getListTeam(){
        BaseCallbackTask<SwitchTeamResponse> task = new GetAppliedTeamListTask(getActivity());
        mCompositeDisposable.add(task
                .observable(new BaseCallback.OnFinishCallbackListener() {
                    @Override
                    public void onSuccess(Object object, Headers headers) {
                        SwitchTeamResponse switchTeamResponse = (SwitchTeamResponse) object;
                        if (null != switchTeamResponse ) {
                            if(switchTeamResponse.getTeams().size()>0){
                                String teamId = switchTeamResponse.getTeams().get(0).getTeamId();
                                Team team = switchTeamResponse.getTeams().get(0);
                                // The reply's team fields go over by the server's names, which TeamInfo reads.
                                TeamInfo teamInfo = new Gson().fromJson(new Gson().toJson(team), TeamInfo.class);
                                teamInfo.setTeamId(teamId);
                                teamInfo.setTeamAdministrator(team.getTeamAdministrator());

                                mApp.setTeamInfo(teamInfo, getCoreService());
                                // The main screen restarts on this tab, whose first roster sync found no team kept; a
                                // first launch's checks go on there, as the first screen closes with its dialogs.
                                Intent first = getActivity().getIntent();
                                startActivity(new Intent(getActivity(), MainActivity.class).putExtra(App.EXTRA_TAB, MainActivity.TAB_TAG_CONTACTS_GROUP)
                                        .putExtra(App.EXTRA_FIRST, first.getBooleanExtra(App.EXTRA_FIRST, false))
                                        .putExtra(App.EXTRA_FROM, first.getStringExtra(App.EXTRA_FROM))
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            } else {
                                // An account in no team picks or makes one first, as BaseCallback.resetTeam sends it there.
                                startActivity(new Intent(getActivity(), SwitchTeamActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }

                        }
                    }

                    @Override
                    public void onError(Object object, Headers headers) {
                        Log.e(TAG, "getListTeam onError ====== ");
                    }

                    @Override
                    public void onFailed(Integer errorCode) {
                        Log.e(TAG, "getListTeam onFailed ====== ");
                    }
                }));
    }

    /**
     * Runs BaseContactSyncTask in parallel once network and a communicable service are present. A
     * null result counts as failure and shows the disconnected toast only when called with the
     * flag; any other result queues a reload. When the service cannot communicate, the stored sync
     * flag is cleared as well.
     */
    private void runSyncContact(final boolean isFromOfficeSettingNotificatoin) {

        CoreService service = getCoreService();
        if (!mApp.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
            return;

        } else if( ! CoreService.isCommunicable(service) ) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
            mIsRunSyncContact = false;
            return;
        }



        Bundle arg = new Bundle();
        AsyncTaskExecutionHelper.executeParallel(
                new BaseContactSyncTask(getActivity(), service, mApp) {
                    @Override
                    protected void onPostExecute(Boolean res) {
                        super.onPostExecute(res);
                        if(res == null){
                            if(isFromOfficeSettingNotificatoin){
                                Toast.makeText(MainContactsGroupFragment.this.mApp,
                                        MainContactsGroupFragment.this.getString(R.string.msg_networkDisconnected),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            doQueueRefresh();
                        }
                    }
                },
                arg
        );
    }

    /**
     * Shows the spinner and starts a roster sync. onResume calls it, so each return to the screen
     * resyncs.
     */
    public void onRefresh(){
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        runSyncAllRosterAsync(false);
    }

    /**
     * Lets a caller that holds a service reload members without the spinner or network checks. The
     * service must be non-null, as it is used directly.
     */
    public void onReloadMember(CoreService service){
        runSyncAllRosterAsyncMember(service);
    }

    private void runSyncAllRosterAsyncMember(CoreService service) {

        service.syncAllRosterAsync();
        try {
            TeamSharePreferences teamSharePreferences = TeamSharePreferences.getInstance(getActivity());
            if (null != teamSharePreferences ) {
                if (null == teamSharePreferences.getTeam()) {
                    Log.d(TAG, "TeamInfo is null, get list team start ===== ");
                    getListTeam();
                }

                if (null != teamSharePreferences ) {
                    if (null != teamSharePreferences.getTeam()) {
                        Log.d(TAG, "pass TeamID from TeamInfo object " + teamSharePreferences.getTeam().getTeamId());
                        service.getPendingListRetrofit(teamSharePreferences.getTeam().getTeamId(), mCompositeDisposable);
                        service.getMemberListRetrofit(teamSharePreferences.getTeam().getTeamId(), mCompositeDisposable);

                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception when get team list");
            e.printStackTrace();
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Switches tab: stores the choice, shows progress, attaches a fresh empty adapter so the old
     * tab's rows and checked positions vanish at once, loads the first block and marks only the
     * chosen tab as selected.
     */
    private void setCategorySelected(ThemeTextView selectedView) {

        myCatView = selectedView;
        myProgressBar.setVisibility(View.VISIBLE);
        myListView.setVisibility(View.INVISIBLE);
        myEmpty.setVisibility(View.INVISIBLE);

        if (mApp.getLargeFontMode()) {
            mListAdapter = new ContactAdapter(getActivity(), R.layout.listitem_contact_section, R.layout.listitem_contact);
        } else {
            mListAdapter = new ContactAdapter(getActivity(), R.layout.listitem_contact_section, R.layout.listitem_contact);
        }
        myListView.setAdapter(mListAdapter);
        doRefresh(selectedView.getId(), false);

        switch (selectedView.getId()) {
            case R.id.myCatAll:
                myCatAll.setSelected(true);
                myCatFav.setSelected(false);
                myCatCon.setSelected(false);
                break;
            case R.id.myCatFav:
                myCatAll.setSelected(false);
                myCatFav.setSelected(true);
                myCatCon.setSelected(false);
                break;
            case R.id.myCatCon:
                myCatAll.setSelected(false);
                myCatFav.setSelected(false);
                myCatCon.setSelected(true);
                break;
        }
    }

    /**
     * Ends a roster sync: stops the spinner and clears the app's sync-offer flag. If the sync was
     * started with the flag, the flag is cleared first so a repeated broadcast does not run a
     * second contact sync, and runSyncContact queues the reload when it succeeds; otherwise the
     * reload is queued directly.
     */
    private class SyncRosterFinieshedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.dbg("SyncRosterFinieshedReceiver", "onReceive: " + intent);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });

            mApp.setSyncContactMessageShow(false);

            if (mIsRunSyncContact) {
                mIsRunSyncContact = false;
                runSyncContact(false);
            } else {
                doQueueRefresh();
            }
        }
    }


    /**
     * Reloads the list after a message arrives, except on the Contacts tab.
     */
    private class MessageReceivedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.dbg("MessageReceivedReceiver", "onReceive: " + intent);

            if (myCatView.getId() != myCatCon.getId()) {
                Logger.dbg("task", "MessageReceived#onReceive");
                doQueueRefresh();
            }
        }
    }

    /**
     * Reloads after contact changes, except on the Contacts tab; two registrations of this type
     * feed the same debounce.
     */
    private class ContactUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.dbg("ContactUpdatedReceiver", "onReceive: " + intent);

            if (myCatView.getId() != myCatCon.getId()) {
                Logger.dbg("task", "ContactUpdated#onReceive");
                doQueueRefresh();
            }
        }
    }


    /**
     * Restarts the one-second wait on each call, so only the last of a burst triggers the reload.
     */
    private synchronized void doQueueRefresh() {
        mMainHandler.removeCallbacks(mTaskForRefresh);
        mMainHandler.postDelayed(mTaskForRefresh, TASK_FOR_REFRESH_DELAY_MILLIS);
    }

    /**
     * Reloads the first block of whichever tab is shown when it runs.
     */
    private final Runnable mTaskForRefresh = new Runnable() {
        @Override
        public void run() {
            Logger.dbg("task", "mTaskForRefresh#run");
            doRefresh(false);
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
    }

    /**
     * True when the running roster sync should be followed by a device contact sync.
     * runSyncAllRosterAsync sets it; the finished receiver clears it, and so does runSyncContact
     * when it finds no connection.
     */
    private boolean mIsRunSyncContact;
    /**
     * Read and set in onLoadFinished; only a load that has rows clears it.
     */
    private boolean mIsEmptySyncRun;

    /**
     * Approves a pending member. The server id comes from Realm by the parsed chat key, and
     * nothing is sent when the helper reports teamId empty. A non-null reply deletes the local
     * pending record and resyncs, so the member list is fetched again. onFailed with code 0 shows
     * the disconnected toast; other failures and errors only log or do nothing.
     */
    private void postApprovedPendingRetrofit(final String teamId, final String chatKey){
        RealmController mRealmController = RealmController.getInstance();
        String id = mRealmController.getIdByChatkey(UserUtil.parseUsername(chatKey));
        if (!CtxUtil.checkStringEmptyBoolean(teamId)){
            BaseCallbackTask<List<Object>> task = new PostApprovedPendingListTask(getActivity(), teamId, id);
            mCompositeDisposable.add(task
                    .observable(new BaseCallback.OnFinishCallbackListener() {
                        @Override
                        public void onSuccess(Object object, Headers headers) {
                            List<Object> team = (List<Object>) object;
                            if (null != team) {
                                RealmController.getInstance().deleteUserByChatkey(UserUtil.parseUsername(chatKey));
                                runSyncAllRosterAsync(false);
                                Toast.makeText(mApp, "メンバーが追加されました", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Object object, Headers headers) {
                            Log.d("Error....", "...........");
                        }

                        @Override
                        public void onFailed(Integer errorCode) {
                            if (errorCode == 0) {
                                Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }));

        }
    }

    /**
     * Rejects a pending member with the same lookup, guard and follow-up as approval, differing
     * only in the task and the message shown.
     */
    private void postRejectPendingRetrofit(final String teamId, final String chatKey){
        RealmController mRealmController = RealmController.getInstance();
        String id = mRealmController.getIdByChatkey(UserUtil.parseUsername(chatKey));
        if (!CtxUtil.checkStringEmptyBoolean(teamId)){
            BaseCallbackTask<List<Object>> task = new PostRejectPendingListTask(getActivity(), teamId, id);
            mCompositeDisposable.add(task
                    .observable(new BaseCallback.OnFinishCallbackListener() {
                        @Override
                        public void onSuccess(Object object, Headers headers) {
                            List<Object> team = (List<Object>) object;
                            if (null != team) {
                                RealmController.getInstance().deleteUserByChatkey(UserUtil.parseUsername(chatKey));
                                runSyncAllRosterAsync(false);
                                Toast.makeText(mApp, "メンバー申請を拒否しました", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(Object object, Headers headers) {
                            Log.d("Error....", "...........");
                        }

                        @Override
                        public void onFailed(Integer errorCode) {
                            if (errorCode == 0) {
                                Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }));
        }
    }

    /**
     * Removes a member from the team using the user id of the local Realm record; with a null team
     * id or no record, nothing is sent. On a non-null reply the local record is deleted and the
     * roster resynced.
     */
    private void deleteTeamMember(final String teamId, final String chatKey){
        RealmController mRealmController = RealmController.getInstance();
        UserDB usersToDeleted = mRealmController.getUserByKeyChat(UserUtil.parseUsername(chatKey));
        if (teamId != null && usersToDeleted != null){
            BaseCallbackTask<List<Object>> task = new DeleteTeamMemberTask(getActivity(), teamId, usersToDeleted.getUserId());
            mCompositeDisposable.add(task
                    .observable(new BaseCallback.OnFinishCallbackListener() {
                        @Override
                        public void onSuccess(Object object, Headers headers) {
                            List<Object> team = (List<Object>) object;
                            if (null != team) {
                                Toast.makeText(mApp, "メンバーが退団しました", Toast.LENGTH_SHORT).show();

                                RealmController.getInstance().deleteUserByChatkey(UserUtil.parseUsername(chatKey));
                                runSyncAllRosterAsync(false);
                            }
                        }

                        @Override
                        public void onError(Object object, Headers headers) {
                            Log.d("Error....", "...........");
                        }

                        @Override
                        public void onFailed(Integer errorCode) {
                            if (errorCode == 0) {
                                Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }));
        }

    }

    /**
     * Two view types: section rows use groupResId and data rows use childResId. getItemViewType
     * must agree with what getView inflated, because ListView hands back a recycled view only of
     * the same type.
     */
    private class ContactAdapter extends ArrayAdapter<ContactItemInfo> {

        private final int ITEM_VIEW_TYPE_ID_SECTION = 0;
        private final int ITEM_VIEW_TYPE_ID_DATA = 1;

        private final int ITEM_VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_ID_DATA + 1;

        private int groupResId;
        private int childResId;

        private LayoutInflater inflater;

        /**
         * super(context, 0) passes no layout, since getView inflates rows itself.
         */
        public ContactAdapter(Context context, int groupResId, int childResId) {
            super(context, 0);
            inflater = LayoutInflater.from(context);

            this.groupResId = groupResId;
            this.childResId = childResId;
        }

        @Override
        public int getViewTypeCount() {
            return  ITEM_VIEW_TYPE_COUNT;
        }

        /**
         * A missing item or type falls back to the section view.
         */
        @Override
        public int getItemViewType(int position) {
            final ContactItemInfo item = this.getItem(position);
            final ContactItemInfo.Type type = item != null ? item.type : null;
            if (type != null) {
                switch (type) {
                    case SECTION:
                        return ITEM_VIEW_TYPE_ID_SECTION;
                    default:
                        return ITEM_VIEW_TYPE_ID_DATA;
                }
            }
            return ITEM_VIEW_TYPE_ID_SECTION;
        }

        /**
         * Section rows and unlisted types are disabled. Account rows stay enabled in both modes so
         * they can be checked; invites, groups and device contacts are disabled in edit mode and
         * cannot be selected. DATA_NEWCOMER is not listed, but onLoadFinished types newcomer rows
         * as DATA_FRIEND, so they are enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            final ContactItemInfo item = this.getItem(position);
            final ContactItemInfo.Type type = item != null ? item.type : null;
            if (type != null) {
                switch (type) {
                    case SECTION:
                        break;
                    case DATA_PUBLIC:
                    case DATA_FRIEND_NEW:
                    case DATA_FRIEND_PENDING:
                    case DATA_FRIEND:
                        return true;
                    case DATA_INVITE:
                    case DATA_GROUP:
                    case DATA_CONTACT:
                        return mMode != MODE_EDIT;
                }
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            int itemViewType = getItemViewType(position);
            ContactItemInfo info = getItem(position);
            // Layouts are inflated only for a new view. A recycled view already matches its type,
            // and the office background is set at inflation, so it stays with the view.
            if(convertView == null) {
                if(itemViewType == ITEM_VIEW_TYPE_ID_SECTION) {
                    view = inflater.inflate(groupResId, parent, false);
                } else if(itemViewType == ITEM_VIEW_TYPE_ID_DATA) {
                    view = inflater.inflate(childResId, parent, false);
                    if (mApp.getAppMode().equals("office")) {
                        view.setBackgroundResource(R.drawable.selector_listitem_background_office);
                    }
                }
            }

            ImageView myOfficial;
            if (info != null && view != null) {
                switch (itemViewType) {
                    case ITEM_VIEW_TYPE_ID_SECTION:
                        TextView myTitle = getViewById(view, R.id.myTitle);
                        myTitle.setText(info.name);
                        break;

                    case ITEM_VIEW_TYPE_ID_DATA:
                        CheckBox myCheck = getViewById(view, R.id.myCheck);
                        SmartImageView myAvatar = getViewById(view, R.id.myAvatar);
                        myOfficial = getViewById(view, R.id.myOfficial);

                        final TextView edtFirstNameJP = getViewById(view, R.id.edtFirstNameJP);
                        final TextView tvComment = getViewById(view, R.id.tvComment);
                        final TextView tvApply = getViewById(view, R.id.tvApply);
                        final TextView myEpcnt = getViewById(view, R.id.myEpcnt);
                        final ImageView myIcon = getViewById(view, R.id.myIcon);
                        final TextView myIntroduction = getViewById(view, R.id.myIntroduction);

                        // A new listener is attached on every bind, so it writes to this row's
                        // position rather than a recycled view's old one. Because it is attached
                        // before setChecked below, a checkbox that flips while rebinding reports
                        // the list's own checked value back, leaving the list unchanged.
                        myCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                             ((ListView) parent).setItemChecked(position, isChecked);
                            }
                        });

                        // the checkbox is only offered for users, and for groups in the favorite tab
                        if (itemViewType == ITEM_VIEW_TYPE_ID_DATA &&
                                null != info.user &&
                                (info.user.startsWith("user.") || info.user.startsWith("public."))
                                ) {
                            // In edit mode a checkbox shows for user and public accounts on any
                            // tab, and for groups only on Favorites.
                            myCheck.setVisibility(mMode == MODE_EDIT ? View.VISIBLE : View.GONE);
                        }
                        else if (itemViewType == ITEM_VIEW_TYPE_ID_DATA &&
                                null != info.user &&
                                (info.user.startsWith("group.") && myCatView.getId() == myCatFav.getId())
                                ) {
                            myCheck.setVisibility(mMode == MODE_EDIT ? View.VISIBLE : View.GONE);
                        }
                        else if (itemViewType == ITEM_VIEW_TYPE_ID_DATA &&
                                null != info.user &&
                                (info.user.startsWith("group.") && myCatView.getId() == myCatAll.getId())
                                ) {
                            myCheck.setVisibility(View.GONE);
                        }
                        else {
                            myCheck.setVisibility(View.GONE);
                        }
                        myCheck.setChecked(((ListView) parent).isItemChecked(position));

                        tvApply.setVisibility(View.VISIBLE);

                        String tvApplyText = "";
                        String commentText = "";
                        int iconId = 0;
                        // Rows without an account name show their stored name. The contact id is
                        // kept as the avatar's tag, so rebinding the same contact does not load
                        // its photo again.
                        if (TextUtils.isEmpty(info.user)) {
                            edtFirstNameJP.setText(info.name);
                            if (ContactItemInfo.Type.DATA_CONTACT.equals(info.type)) {
                                Object imgTag = myAvatar.getTag();
                                if (imgTag == null || !imgTag.equals(info.contactId)) {
                                    myAvatar.setTag(info.contactId);
                                    myAvatar.setImageContact(info.contactId, R.drawable.ic_contact_picture);
                                }
                                iconId = R.drawable.right_arrow;
                            } else {
                                myAvatar.setTag(null);
                                myAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), info.user));
                            }
                        } else {
                            String lbl_name = info.name;
                            UserDB userDB = null;

                            // User accounts are looked up in Realm by parsed chat key to add role,
                            // comment and player details. For role "4" with relationship text R,
                            // the name gains the family label followed by " (R)", all inside
                            // parentheses.
                            if (info.user.startsWith("user.")) {
                                userDB = RealmController.getInstance().getUserByKeyChat(UserUtil.parseUsername(info.user));
                                if (userDB != null && TeamSharePreferences.getInstance(mApp).getTeam() != null) {
                                    String teamId = "." + TeamSharePreferences.getInstance(mApp).getTeam().getTeamId();
                                    // members of other teams are shown with their role
                                    if (!userDB.getChatKey().endsWith(teamId) && !TextUtils.isEmpty(userDB.getMemberRole())) {
                                        switch (userDB.getMemberRole()) {
                                            case "1": //選手
                                                lbl_name += " (" + mApp.getResources().getString(R.string.player) + ")";
                                                break;
                                            case "2": //OB/OG
                                                lbl_name += " (" + mApp.getResources().getString(R.string.ob_og) + ")";
                                                break;
                                            case "3": //コーチ
                                                lbl_name += " (" + mApp.getResources().getString(R.string.coach) + ")";
                                                break;
                                            case "4": //選手家族
                                                if (!TextUtils.isEmpty(userDB.getMemberRoleRelationship())) {
                                                    lbl_name += " (" + mApp.getResources().getString(R.string.player_family) + " (" + userDB.getMemberRoleRelationship() + "))";
                                                } else {
                                                    lbl_name += " (" + mApp.getResources().getString(R.string.player_family) + ")";
                                                }
                                                break;
                                        }
                                    }
                                    if (!TextUtils.isEmpty(userDB.getIsAdmin())) {
                                        if (userDB.getFlag().equals("member")) {
                                            if (!TextUtils.isEmpty(userDB.getIsAdmin())) {
                                                if (userDB.getIsAdmin().equals("1")) myIcon.setVisibility(View.VISIBLE);
                                                else myIcon.setVisibility(View.INVISIBLE);
                                            } else myIcon.setVisibility(View.INVISIBLE);
                                        } else myIcon.setVisibility(View.INVISIBLE);
                                    }

                                    // The comment line and the player line (player name, then its
                                    // grade through CtxUtil.setGrade) are collected here and shown
                                    // at the end of the bind. A grade that is not an integer
                                    // throws from parseInt.
                                    if (!TextUtils.isEmpty(userDB.getComment()))
                                        commentText += userDB.getComment();
                                    String playerText = "";
                                    if (!TextUtils.isEmpty(userDB.getPlayerName()))
                                        playerText += userDB.getPlayerName();
                                    if (!TextUtils.isEmpty(userDB.getGrade()))
                                        playerText += " (" + CtxUtil.setGrade(Integer.parseInt(userDB.getGrade())) + ")";
                                    tvApplyText += playerText;
                                }
                            }

                            long aid = mApp.getAID();
                            Bitmap bm = null;
                            // Favorites get the favorite icon, and the photo comes from the local
                            // database, only when the account id is 0 or more.
                            if (aid > -1) {
                                SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getReadableDatabase();
                                bm = DbPerson.findPhoto1ByUser(db, aid, info.user);
                                DbContactGroup contactGroup = DbContactGroup.findByGnameAndUser(db, aid, ":fav", info.user);
                                if (contactGroup != null) {
                                    iconId = R.drawable.kanriicon_fill;
                                }
                            }
                            // A recycled bitmap is not shown; groups fall back to the theme's
                            // group image and others to the per-user default.
                            if (bm != null && !bm.isRecycled()) {
                                myAvatar.setImageBitmap(bm);
                            } else {
                                if (info.user.startsWith("group.")) {
                                    myAvatar.setImageResource(ThemeUtil.getResourceId(mApp.getThemeId(), "GROUP_DEFAULT"));
                                } else {
                                    myAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), info.user));
                                }
                            }

                            edtFirstNameJP.setText(lbl_name);
                        }

                        if (info.user != null && info.user.startsWith("official.")) {
                            myOfficial.setVisibility(View.VISIBLE);
                        } else {
                            myOfficial.setVisibility(View.GONE);
                        }

                        // A device contact whose number matches an imported account replaces the
                        // arrow icon with the app's mark.
                        if (ContactItemInfo.Type.DATA_CONTACT.equals(info.type)
                                && info.hasTelNum
                                && isFivetalkContact(info.lookup)) {
                            iconId = R.drawable.icon_mark_fivetalk;
                        }

                        // group member count
                        myEpcnt.setVisibility(View.GONE);
                        myEpcnt.setText("");
                        // Group rows show the member count when GroupManager can load the group;
                        // otherwise the count stays hidden and empty from the reset above.
                        if (!ContactItemInfo.Type.DATA_CONTACT.equals(info.type)) {
                            String user = info.user;
                            if (user != null && user.startsWith("group.")) {
                                String groupName = UserUtil.parseUsername(user);
                                GroupManager mngGroup = GroupManager.getInstance(getApplicationContext());
                                GroupManager.GroupData g = mngGroup.obtain(groupName);
                                if (mngGroup.load(g)) {
                                    myEpcnt.setVisibility(View.VISIBLE);
                                    myEpcnt.setText(getApplicationContext().getResources().getString(R.string.title_group_member, "", String.valueOf(g.getMemberSet().size())));
                                }
                            }
                        }
                        if (info.introduction != null && !TextUtils.isEmpty(info.introduction)) {
                            myIntroduction.setText(info.introduction);
                            myIntroduction.setVisibility(View.VISIBLE);
                        } else {
                            myIntroduction.setVisibility(View.GONE);
                        }
                        // The icon is hidden first and shown only when iconId was set above
                        // (arrow, app mark or favorite), so visibility set earlier in this bind
                        // does not carry over.
                        myIcon.setVisibility(View.GONE);
                        if (iconId > 0) {
                            myIcon.setVisibility(View.VISIBLE);
                            myIcon.setImageResource(iconId);
                        }
                        // The player line is hidden when there is nothing to show. The comment
                        // text is set even when empty, so a recycled row loses its previous text.
                        if (TextUtils.isEmpty(tvApplyText)) {
                            tvApply.setVisibility(View.GONE);
                        } else {
                            tvApply.setText(tvApplyText);
                        }
                        tvComment.setText(commentText);

                        break;
                }
            }
            return view;
        }
    }

    /**
     * Shows the invitation dialog. Only BUTTON_NEUTRAL records an Adjust event and opens the share
     * sheet; any other button just dismisses.
     */
    private void showInvitationDialog() {
        DialogUtils.AppDialogCallBack callBack = new DialogUtils.AppDialogCallBack() {
            @Override
            public void onClickDialog(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));
                        shareText();
                        break;
                    default:
                        dialog.dismiss();
                        break;
                }
            }
        };
        DialogUtils.getAlertDialog(getActivity(),
                R.string.msg_invitation_title,
                getString(R.string.msg_invitation_body),
                -1,
                R.string.cancel,
                R.string.com_invitation,
                callBack
        ).show();
    }

    /**
     * Shares the stored team's name and team hash as plain text through the system chooser, then
     * keeps the soft keyboard hidden when the activity returns. A stored team is required.
     */
    public void shareText() {

        TeamSharePreferences teamSharePreferences = TeamSharePreferences.getInstance(getActivity());
        TeamInfo teamInfo = teamSharePreferences.getTeam();
        String teamName = teamInfo.getTeamName();
        String shareText = teamInfo.getTeamHash();
        String mChooserTitle = "";
        String share = getString(R.string.msg_invitation_share, teamName, shareText);
        String subject = getString(R.string.msg_subject, teamName);

        Intent intent = Intent.createChooser(
                ShareCompat.IntentBuilder.from(getActivity())
                        .setChooserTitle(mChooserTitle)
                        .setType("text/plain")
                        .setText(share)
                        .setSubject(subject)
                        .getIntent(),
                mChooserTitle);

        startActivity(intent);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Copies text as plain clip data, and does nothing when the clipboard service is unavailable.
     */
    private void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        ClipData data = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(data);
    }
}
