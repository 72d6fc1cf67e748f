/*
 * Shows one chat group's screen: a header with the group's name, photo and member count, and a
 * list of members and pending invitees loaded through a Loader keyed by the account id and the
 * group's local name. Which controls appear depends on whether the local database stores the group
 * under the ":inv" group name, meaning the user holds an invitation and must join or refuse. Each
 * membership change (invite, cancel, remove, join, refuse, leave, rename, photo) is one call to
 * the group API. Most successful calls clear the GroupManager cache and then either reload the
 * list or close the screen. Local broadcasts about contacts and messages trigger reloads, and
 * contact updates pass through a one-second debounce.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvetro.ss.common.CheckableLinearLayout;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbContactGroup;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.database.DbPerson;
import com.renvetro.ss.teamnote_chatt.manager.GroupManager;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.loader.GroupContactLoader;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.PhotoHelper;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity for group.
 */
public class GroupActivity extends BaseBoundActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<List<GroupContactInfo>> {

    /** Tag for log.*/
    private static final String TAG = GroupActivity.class.getSimpleName();

    /** API parameter key for mode.*/
    private final String MODE = "mode";
    /** API parameter key for group name.*/
    private final String GROUP_NAME = "groupname";
    /** API mode value for removing a member.*/
    private final String REMOVE = "remove";
    /** API parameter key for target user name.*/
    private final String TARGET_USERNAME = "targetUsername";

    /** delay ms for loading contact list.*/
    private static final int TASK_FOR_REFRESH_DELAY_MILLIS = 1000;

    /** Request code for request image capture.*/
    private static final int REQUEST_IMAGE_CAPTURE = 10;

    /** Request code for request get content.*/
    private static final int REQUEST_GET_CONTENT = 20;

    /** Request code for contact select of group.*/
    private static final int REQUEST_CONTACT_SELECT = 50;

    /** Request code for group edit.*/
    private static final int REQUEST_EDIT_GROUP = 60;

    /** Request code for private chat.*/
    private static final int REQUEST_PRIVATE_CHAT = 1999;

    /** ID of Loader.*/
    private static final int LOADER_ID = 0;




    /** Mode view.*/
    private static final int MODE_VIEW = 0;




    /** team name on the header.*/
    private TextView tvTeamName;
    /** group member count on the header.*/
    private TextView tvGroupmember;
    /** photo edit on the header.*/
    private TextView photoEdit;
    /** Root panel.*/
    private ViewGroup myMain;
    /** Group photo.*/
    private ImageView myPhoto;
    /** Chat button for group on the header.*/
    private ImageView myChat;
    /** Chat button layout for group on the header.*/
    private ViewGroup myChatLayout;
    /** Buttons for member.*/
    private ViewGroup myButtonsForMember;
    /** Consent button for group on the header.*/
    private ViewGroup myButtonsForConsent;
    /** Join group button for consent.*/
    private Button myJoinGroup;
    /** Refuse group button for consent.*/
    private Button myRefuseGroup;
    /** List view.*/
    private ListView myListView;
    /** When data acquisition(always show).*/
    private ProgressBar myProgressBar;
    /** When data nothing(always show).*/
    private ViewGroup myEmpty;
    /** Edit group.*/
    private Button myEditGroup;
    /** Leave group.*/
    private Button myLeaveGroup;
    /** Contact Select.*/
    private View myContactSelect;
    /** Footer of menu.*/
    private LinearLayout myFooter;

    /** Header manager.*/
    private HeaderManager mHeaderManager;
    /** Header on click listener.*/
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();
    /** name manager.*/
    private NameManager mNameManager;
    /** Manager of user's photo.*/
    private PhotoManager mPhotoManager;

    /** Target group jid.*/
    private String mTargetGroup;
    /** Adapter of contact info.*/
    private ArrayAdapter<GroupContactInfo> mAdapter;
    /** Group contact info.*/
    private List<GroupContactInfo> mGroupContactInfoList;

    /** Receiver for leave group.*/
    private GroupWithDrawReceiver groupWithDrawReceiver;
    /** Mode:office or home.*/
    private boolean mIsBusiness = false;
    /** Mode: edit or view.*/
    private int mMode = MODE_VIEW;
    /** Helper of group photo.*/
    private PhotoHelper mPhotoHelper;

    /** This store list user to invite.*/
    private ArrayList<String> mTargetInviteList;
    /** This store list user of invited.*/
    private ArrayList<String> mTargetInvitedList;
    /** This store list user of member.*/
    private ArrayList<String> mTargetMemberList;
    /** This store list user of member to remove.*/
    private ArrayList<String> mDeleteMemberList;


    /** Message Receiver.*/
    private BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver();
    /** Contact Updated Receiver.*/
    private BroadcastReceiver mContactUpdatedReceiver = new ContactUpdatedReceiver();

    /**
     * Binds the header and all views, wires the click handlers, installs the member-list adapter
     * and its item-click rules, and then reads the target group from the intent. The list, empty
     * panel and contact-select button start hidden with the progress bar shown, and onLoadFinished
     * reveals the list once data arrives. The withdraw receiver is created only for a non-empty
     * group, and doInitialize registers it only when it exists.
     */
    @Override
    protected void doCreate() {
        if(mApp.getLargeFontMode()){
            setContentView(R.layout.activity_group);
        }else{
            setContentView(R.layout.activity_group);
        }
        // The header title starts as the team name from preferences; the group's own name goes
        // into tvTeamName later, from the database.
        TeamInfo team = TeamSharePreferences.getInstance(getActivity()).getTeam();
        mHeaderManager = new HeaderManager(this, null, team.getTeamName(), mHeaderOnClickListener);

        mPhotoManager = new PhotoManager(this);
        mNameManager = new NameManager(getApplicationContext());
        myButtonsForMember = (ViewGroup)getViewById(R.id.myButtonsForMember);
        myMain = (ViewGroup) getViewById(R.id.myMain);
        myPhoto = (ImageView) getViewById(R.id.myPhoto);

        myChatLayout = (ViewGroup) getViewById(R.id.myChatLayout);
        myChat = (ImageView) getViewById(R.id.myChat);
        tvTeamName = (TextView) getViewById(R.id.tvTeamName);
        tvGroupmember = (TextView) getViewById(R.id.groupmemberlabel);
        myButtonsForConsent = (ViewGroup)getViewById(R.id.myButtonsForConsent);
        myJoinGroup = (Button) getViewById(R.id.myJoinGroup);
        myRefuseGroup = (Button) getViewById(R.id.myRefuseGroup);
        myListView = (ListView) getViewById(R.id.myListView);
        myProgressBar = (ProgressBar) getViewById(R.id.myProgressBar);
        myEmpty = (ViewGroup) getViewById(R.id.myEmpty);
        myFooter = (LinearLayout) getViewById(R.id.myFooter);
        myEditGroup = (Button) getViewById(R.id.myEditGroup);
        myLeaveGroup = (Button) getViewById(R.id.myLeaveGroup);
        myContactSelect = getViewById(R.id.myContactSelect);
        photoEdit = (TextView)getViewById(R.id.photoEdit);

        myPhoto.setOnClickListener(this);
        // The helper shows group photos in myPhoto and uses the theme's default group image as its
        // empty state.
        mPhotoHelper = new PhotoHelper(myPhoto,
                ThemeUtil.getResourceId(mApp.getThemeId(), "GROUP_DEFAULT"));

        // short cut to chat (header)
        myChat.setOnClickListener(this);
        // Starts non-clickable. initByIntent attaches the click listener only for groups the user
        // already belongs to, and setOnClickListener makes the view clickable again, so a user who
        // is only invited cannot open the name editor.
        tvTeamName.setClickable(false);
        myJoinGroup.setOnClickListener(this);
        myRefuseGroup.setOnClickListener(this);
        myEditGroup.setOnClickListener(this);
        myLeaveGroup.setOnClickListener(this);
        myContactSelect.setOnClickListener(this);
        // The member and consent buttons and the footer start hidden; initByIntent decides which
        // of them to show from the local invitation record.
        myButtonsForMember.setVisibility(View.GONE);
        // consent
        myButtonsForConsent.setVisibility(View.GONE);
        myFooter.setVisibility(View.GONE);

        // These lists are created before initByIntent and before any load, because onLoadFinished,
        // doContactSelect and the receivers use them without null checks.
        mTargetMemberList = new ArrayList<String>();
        mTargetInviteList = new ArrayList<String>();
        mTargetInvitedList = new ArrayList<String>();
        mAdapter = new GroupContactAdapter(getActivity(), R.layout.listitem_group_contact);
        myListView.setAdapter(mAdapter);

        // Rows are not selectable, so taps reach only the item-click listener below.
        myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        myListView.setItemsCanFocus(false);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final GroupContactInfo item = mAdapter.getItem(position);
                if (item != null) {
                    // Tapping your own entry (also under a team chat name, "<username>.<teamId>")
                    // opens the contact popup without a group and not for a result. Members open
                    // it for REQUEST_PRIVATE_CHAT, whose OK result closes this screen. Pending
                    // invites can be cancelled only while the member buttons are shown.
                    if (UserUtil.isOwnUser(mApp.getUsername(), item.user)) {
                        // If a contact popup is already the top activity, a second one is not
                        // opened, so repeated taps do not stack popups.
                        if(mApp.isTopActivity(ContactPopupActivity.class.getName())){
                            return ;
                        }else{
                            Intent intent = new Intent(getApplicationContext(), ContactPopupActivity.class);
                            intent.putExtra(App.EXTRA_USER, item.user);
                            startActivity(intent);
                        }
                    } else {
                        // Only rows in the "member" state open the popup with the group extra, and
                        // only those are started for REQUEST_PRIVATE_CHAT.
                        if(("member".equals(item.state) )){
                            if(mApp.isTopActivity(ContactPopupActivity.class.getName())){
                                return ;
                            }else{
                                Intent intent = new Intent(getApplicationContext(), ContactPopupActivity.class);
                                intent.putExtra(App.EXTRA_USER, item.user);
                                intent.putExtra(App.EXTRA_GROUP, mTargetGroup);
                                startActivityForResult(intent, REQUEST_PRIVATE_CHAT);
                            }
                        }else if(("invite".equals(item.state) || "invited".equals(item.state))
                                && myButtonsForMember.getVisibility() == View.VISIBLE){
                            // Asks for confirmation first. The positive button sends a one-user
                            // list to doCancelGroup, which reloads the list on success.
                            new CustomAlertDialog.Builder(getActivity())
                                .setMessage(R.string.msg_confirm_cancel_inviteGroup)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                                    {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton(R.string.com_execute, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        ArrayList<String> listNoCheck = new ArrayList<String>();
                                        listNoCheck.add(item.user);
                                        doCancelGroup(listNoCheck);
                                    }
                                }).create().show();
                            }
                        }
                } else {
                    // A null item gets the footer view type in the adapter. Tapping that row opens
                    // the group editor in add-member mode, but only when the list holds more than
                    // one row.
                    if (mAdapter.getCount() > 1) {
                        doStartEditGroup(true);
                    }
                }
            }
        });

        // Loading state: the progress bar stays visible, and the list, empty panel and
        // contact-select button stay hidden until onLoadFinished or initByIntent changes them.
        myProgressBar.setVisibility(View.VISIBLE);
        myListView.setVisibility(View.INVISIBLE);
        myEmpty.setVisibility(View.INVISIBLE);
        myContactSelect.setVisibility(View.INVISIBLE);

        // This must run after the views are bound, because it sets the header text, the photo and
        // button visibility from the database.
        initByIntent(getIntent());

        if (!TextUtils.isEmpty(mTargetGroup)) {
            groupWithDrawReceiver = new GroupWithDrawReceiver(this, mTargetGroup);
        }
        LinearLayout rootLayout = (LinearLayout) getViewById(R.id.myMainLayout);
        // Office mode gets the drawable background; every other mode gets the theme's window
        // color.
        if(mApp.getAppMode().equals("office")){
            rootLayout.setBackgroundResource(R.drawable.bg);
        } else {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.ActBasicThemeWindowBackground));
        }
    }

    /**
     * Plays the slide-in transition and registers the local receivers. The withdraw receiver
     * listens for ACTION_GROUP_WITHDRAW, the contact receiver for ACTION_CONTACT_UPDATED, and the
     * message receiver for both message-received and roster-sync-finished. doFinalize unregisters
     * these same instances, so the two methods must stay paired.
     */
    @Override
    protected void doInitialize() {
        overridePendingTransition(R.anim.move_in_bottom, R.anim.stable);

        if (groupWithDrawReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(App.ACTION_GROUP_WITHDRAW);
            LocalBroadcastManager.getInstance(this).registerReceiver(groupWithDrawReceiver, filter);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(App.ACTION_CONTACT_UPDATED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mContactUpdatedReceiver, filter);
        // register message receiver
        IntentFilter messageRequestReceiverFilter = new IntentFilter();
        messageRequestReceiverFilter.addAction(App.ACTION_MESSAGE_RECEIVED);
        messageRequestReceiverFilter.addAction(App.ACTION_SYNC_ROSTER_FINISHED);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mMessageReceivedReceiver, messageRequestReceiverFilter);
    }

    /**
     * Mirrors doInitialize: plays the slide-out transition and unregisters the same receiver
     * instances. The withdraw receiver is unregistered only when it was created.
     */
    @Override
    protected void doFinalize() {
        overridePendingTransition(R.anim.stable, R.anim.move_out_bottom);

        if (groupWithDrawReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(groupWithDrawReceiver);
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                mMessageReceivedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                mContactUpdatedReceiver);
    }

    /**
     * Applies the header button state before starting the load. doChangeMode reads the
     * consent-button visibility that initByIntent set, so it gives the right result only after
     * that has run.
     */
    @Override
    protected void doStartup() {
        doChangeMode();
        doRefresh();
    }

    /**
     * A new intent can name a different group. This method re-reads mTargetGroup, the header and
     * the button state from that intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initByIntent(intent);
    }

    /**
     * Back first closes the footer menu if it is open; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (isFooterMenuOpened()) {
            closeFooterMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        switch (id) {
            // Opens the group chat and closes this screen, so going back from the chat does not
            // return here.
            case R.id.myChat: {
                Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                intent.putExtra(App.EXTRA_GROUP, mTargetGroup);

                startActivity(intent);
                finish();
                break;
            }
            case R.id.myFav: {
                // Disabling the view until the posted runnable runs drops extra taps that arrive
                // before the next pass of the message loop. This case only checks network and
                // service state and reports a problem as a toast.
                view.setEnabled(false);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);

                        CoreService service = getCoreService();

                        if (!(mApp.isNetworkAvailable())) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                        } else if (!(CoreService.isCommunicable(service))) {
                            Toast.makeText(getApplicationContext(),
                                    R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            }
            case R.id.myJoinGroup: {
                // Uses the same disable-then-post pattern; the join request starts on the next
                // loop pass.
                view.setEnabled(false);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                        doJoinGroup();
                    }
                });
                break;
            }
            case R.id.myRefuseGroup: {
                view.setEnabled(false);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                        doRefuseGroup();
                    }
                });
                break;
            }
            case R.id.myEditGroup: {
                // The editor builds its member lists from the loaded rows, so an empty adapter
                // means the load has not finished yet.
                if (mAdapter.getCount() > 0) {
                    doStartEditGroup(false);
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.msg_err_inLoadingGroupInfo,
                            Toast.LENGTH_SHORT).show();
                }
                closeFooterMenu();
                break;
            }
            case R.id.myLeaveGroup: {
                // Leaving happens only from the dialog's positive button. The footer closes right
                // away, whether or not the user confirms.
                new CustomAlertDialog.Builder(getActivity())
                    .setMessage(R.string.msg_confirm_leave_group)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton(R.string.com_leave_group, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                            doLeaveGroup();
                        }
                    }).create().show();
                closeFooterMenu();
                break;
            }
            case R.id.myContactSelect: {
                doContactSelect();
                break;
            }

            // The context menu is registered, opened and unregistered inside this click, so a long
            // press on the photo does not show it; only this tap path does.
            case R.id.myPhoto: {
                doHideSoftKeyboard(null);
                registerForContextMenu(view);
                openContextMenu(view);
                unregisterForContextMenu(view);
                break;
            }
            case R.id.tvTeamName:{
                // Reads the current nickname from the local person row for the group JID and
                // passes it as the editor's starting name. The "edit_group" value of 1 is the flag
                // that handleEditGroup checks in the result.
                String name = null;

                Long aid = mApp.getAID();
                if (aid > -1) {
                    DbHelper helper = DbHelper.getInstance(getApplicationContext());
                    SQLiteDatabase db = helper.getReadableDatabase();
                    DbPerson person = DbPerson.findWoPhotoByUser(db, aid, mTargetGroup);
                    if (person != null) {
                        name = person.nickname;
                    }
                }
                Intent intent = new Intent(this,EditGroupActivity.class);
                if (name != null) {
                    intent.putExtra("name",name);
                }

                intent.putExtra("edit_group",1);
                startActivityForResult(intent,REQUEST_EDIT_GROUP);

                break;
            }
        }
    }

    /**
     * The args bundle from doRefresh carries the account id under "aid" and the group's local name
     * under "group", and the loader receives it unchanged. The log line names the current method
     * by reading the top frame of a fresh stack trace.
     */
    @Override
    public Loader<List<GroupContactInfo>> onCreateLoader(final int id, final Bundle args) {
        Log.d("loader", getClass().getSimpleName() + "#"
                + new Throwable().getStackTrace()[0].getMethodName());

        return new GroupContactLoader(getActivity(), args);
    }

    /**
     * A null or empty result counts as a failed fetch: the screen shows an error and closes.
     * Otherwise it refills the adapter, rebuilds the member and invited lists from row states, and
     * takes the header name and member count from the local database. Rows in the "invite" state
     * appear in the list but join neither list. For example, states member, invited, invite give
     * one member, one invited user and a header count of 1.
     */
    @Override
    public void onLoadFinished(final Loader<List<GroupContactInfo>> loader,
            List<GroupContactInfo> list) {
        Log.d("loader", getClass().getSimpleName() + "#"
                + new Throwable().getStackTrace()[0].getMethodName());
        mGroupContactInfoList = list;
        if (list == null || list.size() < 1) {
            Toast.makeText(getApplicationContext(), R.string.msg_err_failedToGetGroupInfo, Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }
        String name = null;
        // Reset before the adapter is refilled, ahead of the row binding that calls
        // getPriorityName.
        mNameManager.reset();
        mAdapter.clear();
        mAdapter.addAll(list);
        mAdapter.notifyDataSetChanged();
        // Cleared and rebuilt on every load, so local changes made since the last load are
        // replaced by what the loader returned.
        mTargetMemberList.clear();
        mTargetInvitedList.clear();
        for (GroupContactInfo item : list) {
            if (item != null) {
                if (("member".equals(item.state))) {
                    mTargetMemberList.add(item.user);
                } else if ("invited".equals(item.state)) {
                    mTargetInvitedList.add(item.user);
                }
            }
        }

        myProgressBar.setVisibility(View.INVISIBLE);
        if (mAdapter.getCount() > 0) {
            myListView.setVisibility(View.VISIBLE);
            myListView.invalidateViews();
            myEmpty.setVisibility(View.INVISIBLE);
        } else {
            myListView.setVisibility(View.INVISIBLE);
            myEmpty.setVisibility(View.VISIBLE);
        }
        Long aid = mApp.getAID();
        if (aid > -1) {
            DbHelper helper = DbHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = helper.getReadableDatabase();
            DbPerson person = DbPerson.findWoPhotoByUser(db, aid, mTargetGroup);
            if (person != null) {
                name = person.nickname;
                DbPerson.findPhoto2ByUser(db, aid, mTargetGroup);
            }
        }
        // The count shown covers only "member" rows, through getCountGroupMember. The header keeps
        // its old text when the group has no local person row.
        if (name != null) {
            tvTeamName.setText(name);
            tvGroupmember.setText("メンバー(" + getCountGroupMember(mGroupContactInfoList) + ")");
        }
    }

    /**
     * No loader data is held outside the adapter, so this method only logs.
     */
    @Override
    public void onLoaderReset(final Loader<List<GroupContactInfo>> loader) {
        Log.d("loader", getClass().getSimpleName() + "#"
                + new Throwable().getStackTrace()[0].getMethodName());
    }

    /**
     * Do when reread.
     * @param intent intent
     */
    private void initByIntent(final Intent intent) {
        // Resets the target first, so an intent without a group leaves an empty string and not the
        // previous group.
        mTargetGroup = null;
        if (intent != null) {
            String jid = intent.getStringExtra(App.EXTRA_GROUP);
            // A null parse result falls back to an empty string below, which doSave reads as
            // create mode.
            mTargetGroup = UserUtil.parseJid(jid);
        }
        if (mTargetGroup == null) {
            mTargetGroup = "";
        }

        // Office mode later hides the header's leave button in doChangeMode.
        mIsBusiness = "office".equals(mApp.getAppMode());
        String name = null;
        Bitmap  photo = null;
        Long aid = mApp.getAID();

        if (aid > -1) {
            DbHelper helper = DbHelper.getInstance(getApplicationContext());
            SQLiteDatabase db = helper.getReadableDatabase();
            // A row under the ":inv" group name means the user holds an invitation but has not
            // joined. In that case the consent buttons show, the chat shortcut is hidden, photo
            // editing is disabled and contact selection is removed. Otherwise the team name
            // becomes tappable and contact selection is offered.
            DbContactGroup group = DbContactGroup.findByGnameAndUser(db, aid, ":inv", mTargetGroup);
            if(group == null){
                tvTeamName.setOnClickListener(this);
                myButtonsForMember.setVisibility(View.VISIBLE);
                myContactSelect.setVisibility(View.VISIBLE);
            }
            else{
                myButtonsForMember.setVisibility(View.VISIBLE);
                myButtonsForConsent.setVisibility(View.VISIBLE);
                myChatLayout.setVisibility(View.INVISIBLE);
                myContactSelect.setVisibility(View.GONE);
                photoEdit.setVisibility(View.INVISIBLE);
                myPhoto.setEnabled(false);
            }
            // The name and photo come from the person row stored under the group JID; the photo is
            // read only when that row exists.
            DbPerson person = DbPerson.findWoPhotoByUser(db, aid, mTargetGroup);
            if (person != null) {
                name = person.nickname;
                photo = DbPerson.findPhoto2ByUser(db, aid, mTargetGroup);
            }
        }
        if (name != null) {
            tvTeamName.setText(name);
            // Before the first load the list is still null, and getCountGroupMember returns 0 for
            // it.
            tvGroupmember.setText("メンバー(" + getCountGroupMember(mGroupContactInfoList) + ")");
        }
        // A recycled bitmap cannot be drawn, so it gets the theme's default group image, just like
        // a missing photo.
        if (photo == null || photo.isRecycled()) {
            myPhoto.setImageResource(ThemeUtil.getResourceId(mApp.getThemeId(), "GROUP_DEFAULT"));
        } else {
            mPhotoHelper.setPhoto(photo);
        }
    }

    /**
     * Change view mode.
     * @param mode mode
     */
    @SuppressWarnings("unused")
    private void doChangeMode(final int mode) {
        // Stores the mode before applying it, because the no-argument overload reads mMode.
        mMode = mode;
        doChangeMode();
    }

    /**
     * Change mode of view.
     */
    private void doChangeMode() {
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        Button btnRight = (Button) mHeaderManager.getBtnRight();

        // Both header buttons are set only in view mode; other mode values leave them as they
        // were.
        if (mMode == MODE_VIEW) {
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setText(R.string.com_back);
            // While an invitation is pending, the right button is hidden and its text cleared.
            // Otherwise it becomes the leave button, hidden in office mode, and the header
            // listener sends it to the same leave dialog as the footer.
            if(myButtonsForConsent.getVisibility() == View.VISIBLE){
                btnRight.setVisibility(View.GONE);
                btnRight.setText(null);
            }else{
                btnRight.setVisibility(mIsBusiness ? View.GONE : View.VISIBLE);
                btnRight.setText(R.string.com_leave_group);
            }
        }
    }

    /**
     * Reread.
     */
    private void doRefresh() {
        // Packs the account id and the group's local name, so "abc@xyz" becomes "abc", and a group
        // without "@" is sent whole. restartLoader is used once a loader exists, because
        // initLoader would keep the existing loader and ignore the new bundle.
        Bundle bundle = new Bundle();
        bundle.putLong("aid", mApp.getAID());
        bundle.putString("group", mTargetGroup.split("@")[0]);

        LoaderManager loaderManager = getActivity().getSupportLoaderManager();
        Loader<List<GroupContactInfo>> loader = loaderManager.getLoader(LOADER_ID);
        if (loader != null) {
            loaderManager.restartLoader(LOADER_ID, bundle, this);
        } else {
            loaderManager.initLoader(LOADER_ID, bundle, this);
        }
    }

    /**
     * save data.
     */
    private void doSave() {
        // query for api.
        final String gnickname = tvTeamName.getText().toString().trim();
        // The photo is serialized as JPEG from whatever PhotoHelper holds now, so a crop or a
        // clear must reach the helper before this call.
        final String gphoto_binval = mPhotoHelper.getSerializedPhoto(Bitmap.CompressFormat.JPEG);
        final String gphoto_type = PhotoHelper.getMimeType(Bitmap.CompressFormat.JPEG);
        // var check
        String msg = (TextUtils.isEmpty(gnickname)) ? getString(R.string.msg_err_empty_group_name)
                : "";
        // An empty name stops the save with a toast, and no request is sent.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            return;
        }
        // call api.
        Bundle bundle = new Bundle();
        bundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
        // An empty target means no group exists yet, so the server is asked to create one;
        // otherwise the existing group is updated, named by its local part.
        if (TextUtils.isEmpty(mTargetGroup)) {
            bundle.putString(MODE, "create");
        } else {
            bundle.putString(MODE, "update");
        }
        bundle.putString("username", mApp.getUsername());
        bundle.putString("password", mApp.getPassword());
        if (!TextUtils.isEmpty(mTargetGroup)) {
            bundle.putString(GROUP_NAME, mTargetGroup.split("@")[0]);
        }
        bundle.putString("gnickname", gnickname);
        bundle.putString("gphoto[binval]", gphoto_binval);
        bundle.putString("gphoto[type]", gphoto_type);
        // create invites list.
        ArrayList<String> invites = new ArrayList<String>();
        // Each invitee is sent as the part before "@", so "bob@xyz" becomes "bob".
        for (String invite : mTargetInviteList) {
            invites.add(invite.split("@")[0]);
        }
        bundle.putStringArray("invites[]", invites.toArray(new String[invites.size()]));
        ApiHelper.call(this, "https://chat-service.example/api/001/group.php", bundle,
                new ApiHelper.CallAdapter(this) {
            @Override
            public boolean onSuccess(final JSONObject json) {
                json.optString("mode");
                // The group name from the response keys both the cache erase and the local person
                // row below.
                String gid = json.optString("groupname");
                // delete group cache.
                GroupManager.getInstance(getApplicationContext()).erase(gid);

                DbHelper helper = DbHelper.getInstance(getApplicationContext());
                SQLiteDatabase db = helper.getWritableDatabase();

                // apply group info.
                String group = gid + "@messaging.example";
                // The local person row for the group JID, rebuilt by appending the server domain
                // to the returned name, gets the name and photo that were just sent, so the header
                // matches without waiting for a sync.
                DbPerson person = DbPerson.getByUser(db, mApp.getAID(), group);
                person.nickname = gnickname;
                person.setPhotos(gphoto_binval);
                person.save(db);
                // status change to invite.
                mTargetInvitedList.addAll(mTargetInviteList);
                mTargetInviteList.clear();

                Toast.makeText(getApplicationContext(), R.string.msg_info_done, Toast.LENGTH_SHORT).show();
                doRefresh();
                return true;
            }

            @Override
            public void onFailure(final JSONObject json) {
                // Only a null body, treated here as a lost connection, shows a toast; this handler
                // adds nothing for other failures.
                if (json == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
        });
    }

    /**
     * Remove a member from the group.
     * @param userName user name
     */
    private void withdrawGroup(String userName) {
        // Sends a "remove" request that names the group and the target by their username parts.
        // Success changes nothing locally, because the caller has already dropped the user from
        // mTargetMemberList and a later load brings the list up to date.
        if (mTargetGroup != null) {
            Bundle bundle = new Bundle();
            bundle.putAll(CtxUtil.getCommonApiParam(getActivity()));

            bundle.putString(MODE, REMOVE);
            bundle.putString(GROUP_NAME, UserUtil.parseUsername(mTargetGroup));
            bundle.putString(TARGET_USERNAME, UserUtil.parseUsername(userName));

            ApiHelper.call(this, "https://chat-service.example/api/001/group.php", bundle,
                    new ApiHelper.BaseCallAdapter() {
                        @Override
                        public boolean onSuccess(final JSONObject json) {
                            return true;
                        }

                        @Override
                        public void onFailure(final JSONObject json) {
                            if (json == null) {
                                Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),
                                        Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                        }
                    });
        }
    }

    /**
     * open footer menu.
     */
    private void openFooterMenu() {
        myFooter.setVisibility(View.VISIBLE);
    }

    /**
     * close footer menu.
     */
    private void closeFooterMenu() {
        myFooter.setVisibility(View.GONE);
    }

    /**
     * Is footer menu opened.
     * @return true, opened
     */
    private boolean isFooterMenuOpened() {
        // Visibility is the footer's only state; onBackPressed and the footer buttons read and
        // change it through these three methods.
        return myFooter.getVisibility() == View.VISIBLE;
    }

    /**
     * do cancel group.
     * @param removelist users whose invitation is cancelled.
     */
    private void doCancelGroup(List<String> removelist) {
        // Cancels pending invitations in one request with mode "cancel", carrying the users'
        // username parts in invites[], the same key doSave uses for new invites. Empty entries are
        // skipped, so ["carol@xyz", ""] sends ["carol"]. Success clears the group cache and
        // reloads the list, so cancelled rows disappear.
        Bundle bundle = new Bundle();
        bundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
        bundle.putString(MODE, "cancel");
        bundle.putString("username", mApp.getUsername());
        bundle.putString("password", mApp.getPassword());
        bundle.putString(GROUP_NAME, mTargetGroup.split("@")[0]);
        ArrayList<String> removes = new ArrayList<String>();
        for (String nocheck : removelist) {
            if (!TextUtils.isEmpty(nocheck)) {
                removes.add(nocheck.split("@")[0]);
            }
        }
        bundle.putStringArray("invites[]", removes.toArray(new String[removes.size()]));

        ApiHelper.call(this, "https://chat-service.example/api/001/group.php", bundle,
                new ApiHelper.CallAdapter(this) {
            @Override
            public boolean onSuccess(final JSONObject json) {
                String gid = json.optString("groupname");
                GroupManager.getInstance(getApplicationContext()).erase(gid);

                doRefresh();

                return true;
            }

            @Override
            public void onFailure(final JSONObject json) {
                if (json == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
        });
    }

    /**
     * start GroupEditActivity.
     * @param addMember true, start at add member
     */
    private void doStartEditGroup(final boolean addMember) {
        // Builds the member and invited lists from the adapter's rows rather than from the field
        // lists, so the editor sees the last loaded state; rows in the "invite" state go to
        // neither list. With addMember the editor opens in mode "add". The editor is not started
        // for a result.
        Intent intent = new Intent(getApplicationContext(), GroupEditActivity.class);
        intent.putExtra(App.EXTRA_GROUP, mTargetGroup);
        ArrayList<String> memberList = new ArrayList<String>();
        ArrayList<String> invitedList = new ArrayList<String>();
        for(int i=0; i < mAdapter.getCount(); i++){
            GroupContactInfo item = mAdapter.getItem(i);
            if(item != null){
                if ("member".equals(item.state)) {
                    memberList.add(item.user);
                }
                else if ("invited".equals(item.state)) {
                    invitedList.add(item.user);
                }
            }
        }
        intent.putStringArrayListExtra(App.EXTRA_MEMBER_LIST, memberList);
        intent.putStringArrayListExtra(App.EXTRA_INVITED_LIST, invitedList);
        if (addMember) {
            intent.putExtra(App.EXTRA_MODE, "add");
        }
        startActivity(intent);
    }

    /**
     * do group join.
     */
    private void doJoinGroup() {
        // Sends a "join" request for the group's local name. On success it erases the cache entry,
        // shows a toast, finishes the screen and sends a "group-join-request" local broadcast.
        // finish only schedules the close, so the broadcast still goes out after it.
        Bundle bundle = new Bundle();
        bundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
        bundle.putString(MODE, "join");
        bundle.putString("username", mApp.getUsername());
        bundle.putString("password", mApp.getPassword());
        bundle.putString(GROUP_NAME, mTargetGroup.split("@")[0]);

        ApiHelper.call(this, "https://chat-service.example/api/001/group.php", bundle,
                new ApiHelper.CallAdapter(GroupActivity.this) {
            @Override
            public boolean onSuccess(final JSONObject json) {
                String gid = json.optString("groupname");
                GroupManager.getInstance(getApplicationContext()).erase(gid);
                Toast.makeText(getApplicationContext(), R.string.msg_info_joinGroup, Toast.LENGTH_SHORT).show();

                finish();
                sendMessageGroupJoin();
                return true;
            }
            @Override
            public void onFailure(final JSONObject json) {
                if (json == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
        });
    }

    /** broadcast about group join.*/
    private void sendMessageGroupJoin() {
        // The broadcast carries no extras; listeners learn only that a join succeeded.
        Intent intent = new Intent("group-join-request");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    /**
     * do refuse group.
     */
    private void doRefuseGroup() {
        // Same request shape as join, with mode "refuse". Success erases the cache entry and
        // closes the screen without a broadcast.
        Bundle bundle = new Bundle();
        bundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
        bundle.putString(MODE, "refuse");
        bundle.putString("username", mApp.getUsername());
        bundle.putString("password", mApp.getPassword());
        bundle.putString(GROUP_NAME, mTargetGroup.split("@")[0]);

        ApiHelper.call(this, "https://chat-service.example/api/001/group.php", bundle,
                new ApiHelper.CallAdapter(this) {
            @Override
            public boolean onSuccess(final JSONObject json) {
                String gid = json.optString("groupname");
                GroupManager.getInstance(getApplicationContext()).erase(gid);

                Toast.makeText(getApplicationContext(), R.string.msg_info_refuseGroup,
                        Toast.LENGTH_SHORT).show();

                finish();
                return true;
            }

            @Override
            public void onFailure(final JSONObject json) {
                if (json == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
        });
    }

    /**
     * do leave group.
     */
    private void doLeaveGroup() {
        // Sends a "leave" request. On success, after finishing the screen, it deletes the group's
        // exchange and latest-message rows for this account and passes whether the app is in
        // office mode. These deletes still run because finish only schedules the close.
        Bundle bundle = new Bundle();
        bundle.putAll(CtxUtil.getCommonApiParam(getActivity()));
        bundle.putString(MODE, "leave");
        bundle.putString("username", mApp.getUsername());
        bundle.putString("password", mApp.getPassword());
        bundle.putString(GROUP_NAME, mTargetGroup.split("@")[0]);

        ApiHelper.call(this, "https://chat-service.example/api/001/group.php", bundle,
                new ApiHelper.CallAdapter(this) {
            @Override
            public boolean onSuccess(final JSONObject json) {
                String gid = json.optString("groupname");
                GroupManager.getInstance(getApplicationContext()).erase(gid);

                Toast.makeText(getApplicationContext(), R.string.com_leave_group, Toast.LENGTH_SHORT).show();

                finish();
                // delete panel and latest message db.
                long aid = mApp.getAID();
                if (aid > -1) {
                    DbHelper helper = DbHelper.getInstance(getApplicationContext());
                    SQLiteDatabase db = helper.getWritableDatabase();
                    boolean isOffice = "office".equals(mApp.getAppMode());
                    DbExchange.deleteByGroup(db, aid, mTargetGroup, isOffice);
                    DbLatestMessage.deleteByGroup(db, aid, mTargetGroup, isOffice);
                }

                return true;
            }

            @Override
            public void onFailure(final JSONObject json) {
                if (json == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected),
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
        });
    }

    /**
     * Begin crop.
     * @param source uri for source
     */
    private void beginCrop(final Uri source) {
        // Writes the crop to a fixed cache file, so each crop replaces the previous one. The
        // aspect is square and the size is capped at the root panel's measured size, and the
        // result comes back to onActivityResult under Crop.REQUEST_CROP.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));

        int w = myMain.getMeasuredWidth();
        int h = myMain.getMeasuredHeight();
        new Crop(source).output(outputUri).withAspect(100, 100).withMaxSize(w, h).start(this);

    }

    /**
     * Handle crop.
     * @param resultCode result code after crop
     * @param result Intent after crop
     */
    private void handleCrop(final int resultCode, final Intent result) {
        // On success, turns or mirrors the cropped file by its EXIF orientation, scales it to 200
        // by 200 pixels, shows it and saves the group. A crop error shows the library's message,
        // and a cancel does nothing.
        if (resultCode == RESULT_OK) {
            String photo = Crop.getOutput(result).getPath();
            ExifInterface exif = null;
            try {
                // If EXIF cannot be read, the stack trace is printed and the matrix stays the
                // identity, so the image is used unrotated.
                exif = new ExifInterface(photo);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Matrix matrix = new Matrix();
            if(exif != null) {
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                // Each orientation maps to the transform that undoes it: ROTATE_90 rotates by 90
                // degrees, ROTATE_270 by -90, and TRANSPOSE rotates by -90 and then flips
                // vertically. Values with no case, such as NORMAL or UNDEFINED, leave the matrix
                // unchanged.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.postRotate(-90);
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.postRotate(90);
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(-90);
                        break;
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeFile(photo, options);
            // Applies the matrix with filtering, so for ROTATE_90 a 300 by 200 decode becomes 200
            // by 300. The next line forces both sides to 200.
            Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            resized = Bitmap.createScaledBitmap(resized, 200, 200, true);
            mPhotoHelper.setPhoto(resized);

            // The save sends the new photo together with the current name from the header.
            doSave();
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(getApplicationContext(), Crop.getError(result).getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handle result of group edit.
     * @param resultCode result code after edit
     * @param result Intent after edit
     */
    private void handleEditGroup(final int resultCode, final Intent result) {
        // Any result that is not OK, or that has no intent, is ignored.
        if (!(resultCode == RESULT_OK)) {
            return;
        }

        if (result == null) {
            return;
        }
        // The new name is applied only when the result carries the edit flag of 1 and a "name"
        // extra, and doSave then reads it back from tvTeamName. doSave runs for every OK result,
        // with or without a name.
        if(result.getIntExtra("edit_group",0) == 1){
            if (result.hasExtra("name")) {
                String name = result.getStringExtra("name");
                tvTeamName.setText(CtxUtil.checkStringNull(name));
                tvGroupmember.setText("メンバー(" + getCountGroupMember(mGroupContactInfoList) + ")");
            }
        }
        doSave();
    }

    /**
     * contact selection of group category.
     */
    private void doContactSelect() {
        // Passes the current member and invited lists so the selector can mark users already in
        // the group. The result comes back under REQUEST_CONTACT_SELECT with the added users and
        // the unchecked users.
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putExtra(App.EXTRA_ALERT, getText(R.string.alert_invite_group));
        intent.putExtra(App.EXTRA_MEMBER_LIST, mTargetMemberList);
        intent.putExtra(App.EXTRA_CONTACT_EDIT, getString(R.string.com_edit_members));
        intent.putExtra(App.EXTRA_INVITED_LIST, mTargetInvitedList);
        startActivityForResult(intent, REQUEST_CONTACT_SELECT);
    }

    /**
     * Restores the camera output URI that onSaveInstanceState stored under "extra_saved_uri",
     * building a PhotoManager to hold it, so a capture result that arrives after the activity is
     * recreated can still find its file.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            Uri uri = savedInstanceState.getParcelable("extra_saved_uri");
            if (uri != null) {
                mPhotoManager = new PhotoManager(this);
                mPhotoManager.setSaveUriImageCapture(uri);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stores the capture URI under the same key that onCreate reads.
        super.onSaveInstanceState(outState);
        if (mPhotoManager != null) {
            outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
        }
    }


    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        int id = v.getId();
        // Only the group photo has a context menu. Its delete option is hidden when the helper
        // holds no photo.
        if (id == R.id.myPhoto) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_avatar, menu);
            MenuItem item = menu.findItem(R.id.actDelete);
            item.setVisible(true);
            if (item != null && mPhotoHelper.isEmptyPhoto()) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // get ids.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
        boolean handled = true;

        // Camera and gallery start an activity whose result comes back to onActivityResult. Delete
        // clears the photo and saves at once, cancel just closes the menu, and unknown ids go to
        // the superclass.
        switch (itemId) {
            case R.id.actCamera:
                mPhotoManager.doReqImageCapture(REQUEST_IMAGE_CAPTURE);
                break;
            case R.id.actSelect:
                mPhotoManager.doReqGetContent(REQUEST_GET_CONTENT);
                break;
            case R.id.actDelete:
                mPhotoHelper.clearPhoto();
                doClearPhoto();
                break;
            case R.id.actCancel:
                break;

            default: {
                handled = super.onContextItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * do clear photo.
     */
    private void doClearPhoto() {
        // Clears the helper so that doSave serializes the cleared state, and shows the theme's
        // default image in the meantime.
        myPhoto.setImageDrawable(null);
        mPhotoHelper.setPhoto(null);
        myPhoto.setImageResource(ThemeUtil.getResourceId(mApp.getThemeId(), "GROUP_DEFAULT"));

        doSave();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // The camera case has no break: after restoring the window flags it falls into the gallery
        // case, so a captured image takes the same image-result and crop path.
        switch (requestCode) {
            case REQUEST_PRIVATE_CHAT: {
                if (resultCode == RESULT_OK) {
                    // An OK result from the private chat closes this screen.
                    finish();
                }
                break;
            }
            case REQUEST_IMAGE_CAPTURE: {
                // Leaves fullscreen and requests a layout on the next loop pass, so the content
                // view lays out again with the new window flags.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                       GroupActivity.this.findViewById(android.R.id.content).requestLayout();
                    }
                });
            }
            case REQUEST_GET_CONTENT: {
                if (resultCode == RESULT_OK) {
                    // Only a single image starts a crop; a result with several images is ignored.
                    mPhotoManager.doGetImageResult(result, new PhotoManager.GetImageResultListener() {
                        @Override
                        public void onFinishedSingle(final Uri uri) {
                            beginCrop(uri);
                        }

                        @Override
                        public void onFinishedMultiple(final List<Uri> uriList) {
                        }
                    });
                }
                break;
            }
            case REQUEST_CONTACT_SELECT: { // 選択した連絡先
                // A cancelled selection changes nothing.
                if (resultCode != RESULT_OK || result == null){
                    return;
                }
                ArrayList<String> list = result.getStringArrayListExtra(App.EXTRA_ADDED_USER_LIST);
                ArrayList<String> nocheck = result.getStringArrayListExtra(App.EXTRA_NOCHECK_LIST);
                // Entries with the "added:" prefix are new picks. The prefix is stripped and the
                // user is queued for invite unless already invited or a member, so
                // "added:dave@xyz" queues "dave@xyz". Entries without the prefix are appended to
                // the invited list.
                mTargetInviteList.clear();
                for (int i = 0; i < list.size(); i++) {
                    String pop = list.get(i);
                    if (pop.startsWith("added:")) {
                        pop = pop.replace("added:", "");
                        if(!mTargetInvitedList.contains(pop) && !mTargetMemberList.contains(pop))
                            mTargetInviteList.add(pop);
                    } else {
                        mTargetInvitedList.add(pop);
                    }
                }

                // Unchecked users who are current members are removed locally, and each is sent a
                // remove request. Unchecked users who are not members are ignored.
                if (mDeleteMemberList != null) {
                    mDeleteMemberList.clear();
                }else{
                    mDeleteMemberList = new ArrayList<String>();
                }

                for (String nocheckstr : nocheck){
                    if(mTargetMemberList.contains(nocheckstr) ){
                        mTargetMemberList.remove(nocheckstr);
                        mDeleteMemberList.add(nocheckstr);
                    }
                }

                for (String user : mDeleteMemberList) {
                    withdrawGroup(user);
                }
                // The save sends any queued invites and reloads the list on success.
                doSave();
                break;
            }
            case REQUEST_EDIT_GROUP: {
                handleEditGroup(resultCode, result);
                break;
            }
            case Crop.REQUEST_CROP: {
                handleCrop(resultCode, result);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Message Receiver.
     */
    private class MessageReceivedReceiver extends BroadcastReceiver {
        /**
         * Handles message and roster-sync broadcasts. When the extra JSON reports "leave", the
         * operator is removed from the member list; "join" moves the operator from invited to
         * members. Every broadcast with a non-empty extra reloads the list, even when the JSON has
         * neither type, and one without an extra is ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String extra = intent.getStringExtra(App.EXTRA_EXTRA);
            if (!TextUtils.isEmpty(extra)) {
                Gson gson = new Gson();
                JsonObject joExtra = gson.fromJson(extra, JsonObject.class);
                if(joExtra != null){
                    // A missing "type" becomes an empty string and a missing "operator" an empty
                    // string, so such messages only trigger the reload.
                    String type = joExtra.has("type") ? joExtra.get("type").getAsString() : "";
                    String operator = joExtra.has("operator") ? UserUtil.parseJid(joExtra.get("operator").getAsString()) : "";
                    if (type.equals("leave")) {
                        mTargetMemberList.remove(operator);
                    } else if (type.equals("join")) {
                        mTargetInvitedList.remove(operator);
                        mTargetMemberList.add(operator);
                    }
                }
                doRefresh();
            }
        }
    }

    /**
     * Do queue for refresh(with delay).
     */
    private final Runnable mTaskForRefresh = new Runnable() {
        // Runs on the main handler after the debounce delay. It restarts the loader, then re-reads
        // invitation state, name and photo from the database as initByIntent does, except that it
        // does not attach the team-name click listener.
        @Override
        public void run() {
            Logger.dbg("task", "mTaskForRefresh#run");
            doRefresh();
            String memo = null;
            Bitmap photo = null;
            mIsBusiness = "office".equals(mApp.getAppMode());
            Long aid = mApp.getAID();
            if (aid > -1) {
                DbHelper helper = DbHelper.getInstance(getApplicationContext());
                SQLiteDatabase db = helper.getReadableDatabase();
                DbContactGroup group = DbContactGroup.findByGnameAndUser(db, aid, ":inv", mTargetGroup);
                if(group == null){
                    myButtonsForMember.setVisibility(View.VISIBLE);
                    myContactSelect.setVisibility(View.VISIBLE);
                }
                else{
                    myButtonsForMember.setVisibility(View.VISIBLE);
                    myButtonsForConsent.setVisibility(View.VISIBLE);
                    myChatLayout.setVisibility(View.INVISIBLE);
                    myContactSelect.setVisibility(View.GONE);
                    photoEdit.setVisibility(View.INVISIBLE);
                    myPhoto.setEnabled(false);
                }
                DbPerson person = DbPerson.findWoPhotoByUser(db, aid, mTargetGroup);
                if (person != null) {
                    memo = person.nickname;
                    photo = DbPerson.findPhoto2ByUser(db, aid, mTargetGroup);
                }
            }
            if (memo != null) {
                tvTeamName.setText(memo);
                tvGroupmember.setText("メンバー(" + getCountGroupMember(mGroupContactInfoList) + ")");
            }
            if (photo == null || photo.isRecycled()) {
                myPhoto.setImageResource(ThemeUtil.getResourceId(mApp.getThemeId(), "GROUP_DEFAULT"));
            } else {
                mPhotoHelper.setPhoto(photo);
            }
        }
    };

    /**
     * Queue a refresh; requests arriving within the delay are merged into one.
     */
    private synchronized void doQueueRefresh() {
        // Removing the pending task before posting makes a burst collapse into one run. Updates at
        // 0, 400 and 900 ms give a single refresh at 1900 ms.
        mMainHandler.removeCallbacks(mTaskForRefresh);
        mMainHandler.postDelayed(mTaskForRefresh, TASK_FOR_REFRESH_DELAY_MILLIS);
    }



    /**
     * Contact Updated Receiver.
     */
    private class ContactUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Contact updates go through the debounce, while message broadcasts reload at once.
            Logger.dbg("task", "ContactUpdated#onReceive");
            doQueueRefresh();
        }
    }




    /**
     * Adapter of office and home.
     */
    private class GroupContactAdapter extends ArrayAdapter<GroupContactInfo> {
        /**
         * There are two view types, data rows and a footer for null items. getViewTypeCount must
         * cover both so the ListView recycles views by type.
         */
        private final int ITEM_VIEW_TYPE_ID_DATA = 0;
        private final int ITEM_VIEW_TYPE_ID_FOOTER = 1;
        private final int ITEM_VIEW_TYPE_COUNT = ITEM_VIEW_TYPE_ID_FOOTER + 1;


        private int resId;

        private LayoutInflater inflater;
        /**
         * Flips on each data row that is bound, which gives alternating row colors in binding
         * order.
         */
        private boolean flagItem = true;
        public GroupContactAdapter(final Context context, final int resId) {
            super(context, resId);
            inflater = LayoutInflater.from(context);
            this.resId = resId;

        }

        /**
         * Inflates by view type only when no recycled view is passed in. The office background is
         * set only at inflate time, so recycled views keep it. Data rows are then filled by
         * prepareForData, and the footer needs no data.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            int curViewType = getItemViewType(position);
            if (convertView == null) {
                int layout = 0;
                switch (curViewType) {
                    case ITEM_VIEW_TYPE_ID_DATA: {
                        layout = resId;
                        break;
                    }
                    case ITEM_VIEW_TYPE_ID_FOOTER: {
                        layout = R.layout.listfooter_group;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                convertView = inflater.inflate(layout, parent, false);
                if(mApp.getAppMode().equals("office")){
                    convertView.setBackgroundResource(R.drawable.selector_listitem_background_office);
                }
            }

            switch (curViewType) {
                case ITEM_VIEW_TYPE_ID_DATA: {
                    prepareForData(convertView, getItem(position));
                    break;
                }
                case ITEM_VIEW_TYPE_ID_FOOTER: {
                    prepareForFooter(convertView);
                    break;
                }
                default: {
                    break;
                }
            }
            return convertView;
        }

        /**
         * Do prepare for data.
         * @param convertView convertView
         * @param item item
         */
        private void prepareForData(final View convertView, final GroupContactInfo item) {

            CheckBox checkBox = (CheckBox) BaseFragmentActivity.getViewById(convertView,
                    R.id.myCheck);
            ImageView myAvatar = (ImageView) BaseFragmentActivity.getViewById(convertView,
                    R.id.myAvatar);
            TextView userName = (TextView) BaseFragmentActivity.getViewById(convertView,
                    R.id.edtFirstNameJP);
            TextView userState = (TextView) BaseFragmentActivity.getViewById(convertView,
                    R.id.myState);
            CheckableLinearLayout layoutBackGround = (CheckableLinearLayout) BaseFragmentActivity.getViewById(
                    convertView,
                    R.id.backgroundList);

            // check box.
            checkBox.setVisibility(View.GONE);

            // avatar.
            Bitmap photo = null;
            // The avatar comes from the person row's photo1 bytes. When there is no account id, no
            // row or no bytes, the theme's default image for that user is shown.
            long aid = mApp.getAID();

            byte[] photobyte = null;
            if (aid > -1) {
                DbHelper helper = DbHelper.getInstance(getApplicationContext());
                SQLiteDatabase db = helper.getReadableDatabase();
                DbPerson person = null;
                // The same branch overwrites item.name with the NameManager's priority name, so
                // the row shows that name rather than the loader's. This happens only when an
                // account id exists.
                person = DbPerson.findByUser(db, aid, item.user);

                //  set real name
                item.name = mNameManager.getPriorityName(item.user);

                if (person != null) {
                    photobyte = person.photo1;
                    if (photobyte != null) {
                        photo = BitmapFactory.decodeByteArray(photobyte, 0, photobyte.length);
                    }
                }
            }
            if (photo != null) {
                myAvatar.setImageBitmap(photo);
            } else {
                myAvatar.setImageResource(ThemeUtil.getUserDefault(mApp.getThemeId(), item.user));
            }
            userName.setText(item.name);

            // user state.
            String state = null;
            // Both pending invite states show the same in-inviting label. Members get no label,
            // and the state view is hidden.
            if ("invite".equals(item.state) || "invited".equals(item.state)) {
                state = getString(R.string.com_inInviting);
            }
            userState.setText(state);
            userState.setVisibility(TextUtils.isEmpty(state) ? View.GONE : View.VISIBLE);

            if(flagItem){
                layoutBackGround.setBackgroundColor(getResources().getColor(R.color.color_background_list_view));
                flagItem = false;
            }else{
                layoutBackGround.setBackgroundColor(getResources().getColor(R.color.white));
                flagItem = true;
            }
        }

        /**
         * Do prepare for footer.
         * @param convertView convertView
         */
        private void prepareForFooter(final View convertView) {
        }

        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(final int position) {
            // instanceof is false only for null, so null entries get the footer type and every
            // loaded row gets the data type.
            GroupContactInfo item = getItem(position);
            if (item instanceof GroupContactInfo) {
                return ITEM_VIEW_TYPE_ID_DATA;
            } else {
                return ITEM_VIEW_TYPE_ID_FOOTER;
            }
        }
    }

    /** Inner class. */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(final View view) {
            // In view mode the left button closes the screen.
            if (mMode == MODE_VIEW) {
                finish();
            }
        }

        @Override
        public void onClickBtnRight(final View view) {
            // Passes the footer's leave button to onClick, so the header and the footer share one
            // confirmation dialog and one leave request.
            if (mMode == MODE_VIEW) {
                GroupActivity.this.onClick(myLeaveGroup);
            }
        }
    }

    /**return count of group's member*/
    private Integer getCountGroupMember(List<GroupContactInfo> infoList){
        // Counts only rows in the "member" state; a null list or null rows add nothing. For
        // example, member, invited, member gives 2.
        Integer c = 0;
        if(infoList != null) {
            for (GroupContactInfo item : infoList) {
                if (item != null && "member".equals(item.state))
                    c = c + 1;
            }
        }

        return c;
    }

}
