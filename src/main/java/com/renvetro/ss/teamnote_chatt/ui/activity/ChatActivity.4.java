package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainContactsGroupFragment;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.ImageUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import java.util.ArrayList;
import java.util.Map;

/**
 * Chat screen for one user, group, party, official account or friend plaza user. The target comes
 * from the launching intent.
 */
public class ChatActivity extends BaseBoundActivity implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    // SubClasses

    public static abstract class ChatParam {
    }

    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String _targetGroup) {
            targetGroup = _targetGroup;
        }
    }

    /**
     * This extends UserChatParam, so every "instanceof UserChatParam" check below also matches
     * official chats: they hide the group overlay and keep the phone panel. Only the input row
     * check singles them out.
     */
    public static class OfficialChatParam extends UserChatParam {
        public OfficialChatParam(String _targetUser) {
            super(_targetUser);
        }
    }

    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;

        public UserChatParam(String _targetUser) {
            this(_targetUser, null);
        }

        /**
         * The id may be null when only the name is known.
         */
        public UserChatParam(String _targetUser, Long _targetUserId) {
            targetUser = _targetUser;
            targetUserId = _targetUserId;
        }
    }

    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String _targetParty) {
            targetParty = _targetParty;
        }
    }


    // Fields

    private HeaderManager mHeaderManager;
    private HeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();
    private ChatParam mChatParam;
    private GroupWithDrawReceiver mGroupWithDrawReceiver;
    private String mTargetBuniq;
    private TextView mTvSubTitle;
    private Animation mAnimMoveOutTop;
    private ViewGroup myGreet, myPhrase, myInput, myMain, myPhonePanel, myGroupOverlay, myInputOverlay, myScrapBook, myMap, myContact;
    private LinearLayout mySwitchExtraPad, myMenuKeyboard, myMenuEmoji, myMenuStamp;
    private EditTextMessage myMessage;
    private RelativeLayout mySend, rlName;
    private boolean isPublicAccount = false;
    private boolean mRefreshAtFocusChanged = false;
    private boolean firstStartUp = true;
    private boolean canUsePhone;
    private FriendPlazaUser mFriendPlazaUser;
    private String mCurrentMode, restoreTarget, mExtraFrom, targetGroup;
    private Intent mIntent;
    /**
     * Stays -2 when there is no user list, when the contact is missing, or for the official
     * account. It is -1 for ordinary users and 0 for other public accounts.
     */
    private long public_aid = -2;

    // Methods

    @Override
    protected void doStartup() {
        // An intent set before startup takes precedence over getIntent().
        if (mIntent == null) {
            mIntent = getIntent();
        }

        String _targetParty = null, _targetUser = null, _targetBuniq = null, _extraMode = null, _extraFrom = null;
        ArrayList<String> _targetList = null;
        String _targetUserId = null;
        Uri _file = null;
        String _thumb = null;

        if (mIntent != null) {
            _targetParty = mIntent.getStringExtra(App.EXTRA_PARTY);
            _targetUser = mIntent.getStringExtra(App.EXTRA_GROUP);
            _targetList = mIntent.getStringArrayListExtra(App.EXTRA_USER_LIST);
            TeamInfo item3 = (TeamInfo) mIntent.getParcelableExtra("NOTIPUSHINFO");
            TeamInfo item4 = (TeamInfo) mIntent.getExtras().getSerializable("NOTIPUSHINFO");
            // A team from a push notification replaces the current team and reloads its members
            // before the header reads the stored team.
            if (item4 != null) {
                mApp.clearTeamInfo(getCoreService());
                mApp.setTeamInfo(item4, getCoreService());
                checkIsAdmin(item4.getTeamId());
                new MainContactsGroupFragment().onReloadMember(getCoreService());
            }

            TeamInfo item = TeamSharePreferences.getInstance(getActivity())
                    .getTeam();

            mHeaderManager = new HeaderManager(getActivity(), null, null, mHeaderOnClickListener);
            if (item != null) {
                mHeaderManager.setTitleText(item.getTeamName(), 0);
            }
            _targetBuniq = mIntent.getStringExtra(App.EXTRA_BUNIQ);
            _extraMode = mIntent.getStringExtra(App.EXTRA_MODE);
            _extraFrom = mIntent.getStringExtra(App.EXTRA_FROM);
            _file = (Uri) mIntent.getParcelableExtra("painter_uri");
            Log.d("!!!!!!ChatCall1", String.valueOf(_targetParty));
            Log.d("!!!!!!ChatCall2", String.valueOf(_targetUser));
            Log.d("!!!!!!ChatCall3", String.valueOf(_targetList));
            Log.d("!!!!!!ChatCall4", String.valueOf(_targetBuniq));
            Log.d("!!!!!!ChatCall5", String.valueOf(_extraMode));
            Log.d("!!!!!!ChatCall6", String.valueOf(_file));

            // Only the first entry is checked, so the list must not be empty. A missing contact
            // disables sending, but the chat still opens.
            if ((_targetList != null)) {
                String target = _targetList.get(0);
                CoreService coreService = getCoreService();
                boolean existUser = coreService.exiContact2(target);
                if (!existUser) { //以離退員工Check 如果找不到可能塔檔了
                    Log.d("!!!!!!ChatCallLeave","taidan");
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_err_no_user_cannot_sendmessage), Toast.LENGTH_LONG).show();
                    mHeaderManager.getBtnRight().setEnabled(false);
                    mySwitchExtraPad.setEnabled(false);
                    myMessage.setHint(R.string.com_no_send);
                    myMessage.setEnabled(false);
                    mySend.setEnabled(false);
                    myMenuKeyboard.setEnabled(false);
                    myMenuEmoji.setEnabled(false);
                    myMenuStamp.setEnabled(false);
                } else {
                    if (!target.contains("public.")) {
                        public_aid = -1;
                        existUser = coreService.exiContact2(target);
                        if (!existUser) { //以離退員工Check 如果找不到可能塔檔了
                            Log.d("!!!!!!ChatCallLeave", "taidan");
                            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_no_user_cannot_sendmessage), Toast.LENGTH_LONG).show();
                            mHeaderManager.getBtnRight().setEnabled(false);
                            mySwitchExtraPad.setEnabled(false);
                            myMessage.setHint(R.string.com_no_send);
                            myMessage.setEnabled(false);
                            mySend.setEnabled(false);
                            myMenuKeyboard.setEnabled(false);
                            myMenuEmoji.setEnabled(false);
                            myMenuStamp.setEnabled(false);
                        }
                    } else if (!target.contains("public.fivetalk_official")) {
                        public_aid = 0;
                    }
                }
            }
            mFriendPlazaUser = (FriendPlazaUser) mIntent.getParcelableExtra(App.EXTRA_FRIENDPLAZA_USER);

            // A friend plaza user replaces any user list from the intent with that user's JID, and
            // hides the contact, phone, map and phrase tools.
            if (isFriendPlazaChat()) {
                _targetList = new ArrayList<String>();
                _targetList.add(UserUtil.parseJid(mFriendPlazaUser.username));
                _targetUserId = String.valueOf(mFriendPlazaUser.id);

                // hide 連絡名片/手機...等功能
                mHeaderManager.getBtnRight().setVisibility(View.GONE);
                myScrapBook.setVisibility(View.INVISIBLE);
                myPhonePanel.setVisibility(View.INVISIBLE);
                myContact.setVisibility(View.INVISIBLE);
                myPhrase.setVisibility(View.INVISIBLE);
                myMap.setVisibility(View.INVISIBLE);

                executeCheckUserStatus(false, true, null);
            }
        }

        Long _AID = mApp.getAID();

        // 設定 ChatParam
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext())
                .getWritableDatabase();

        // Chats without a friend plaza user pass 0L as the plaza id. A null result leaves the
        // screen before anything below runs, including the reset of mIntent.
        mChatParam = ChatParamFacotry.create(db, _AID, _targetParty,
                _targetUser, _targetList, isFriendPlazaChat() ? mFriendPlazaUser.id.longValue() : 0L);
        if (mChatParam == null) {
            doBackToMain();
            return;
        }
        if (mIntent.hasExtra(App.EXTRA_USER_LIST)) {
            // The cast relies on a user-list extra always producing a UserChatParam.
            if (UserUtil.isPublicAccount(((UserChatParam) mChatParam).targetUser)) {
                myInputOverlay.setVisibility(View.GONE);
                rlName.setBackgroundColor(ContextCompat.getColor(this, R.color.background_title_official_account));
                mTvSubTitle.setTextColor(getResources().getColor(R.color.white));
            } else {
                myInputOverlay.setVisibility(View.VISIBLE);
                rlName.setBackgroundColor(ContextCompat.getColor(this, R.color.background_gray));
                mTvSubTitle.setTextColor(getResources().getColor(R.color.color_textView_black));
            }
        } else {
            rlName.setBackgroundColor(ContextCompat.getColor(this, R.color.background_gray));
            myInputOverlay.setVisibility(View.VISIBLE);
            mTvSubTitle.setTextColor(getResources().getColor(R.color.color_textView_black));
        }

        // init some variables
        String targetName = null;

        if (mChatParam instanceof UserChatParam) {
            targetName = ((UserChatParam) mChatParam).targetUser;
        } else if (mChatParam instanceof GroupChatParam) {
            targetName = ((GroupChatParam) mChatParam).targetGroup;
            targetGroup = targetName;
        }

        // Draft key: a party name comes first. For friend plaza chats the plaza id is appended,
        // for example "name" + 42 gives "name42", so each plaza user keeps a separate draft.
        if (!TextUtils.isEmpty(_targetParty)) {
            restoreTarget = _targetParty;
        } else if (isFriendPlazaChat()) {
            restoreTarget = targetName + mFriendPlazaUser.id;
        } else {
            restoreTarget = targetName;
        }

        // The field is cleared first so text from an earlier chat does not stay when there is no
        // draft to restore.
        myMessage.setText("");

        String msg = mApp.getChatRestoreMessage(restoreTarget);

        if (!TextUtils.isEmpty(msg)) {
            ChatInfo.Body body = ChatInfo.BodyFactory.create(msg);

            // Plain bodies that can hold emoticons are restored as spans. Every other body is
            // restored as plain text.
            if (body instanceof ChatInfo.PlainBody
                    && ((ChatInfo.PlainBody) body).canEmo()) {
                SpannableStringBuilder builder = new SpannableStringBuilder();
                body.outputMessage(builder, getApplicationContext(), myMessage,
                        false);
                myMessage.setText(builder);
            } else {
                StringBuilder builder = new StringBuilder();
                ChatInfo.BodyFactory.create(msg).outputPlain(builder,
                        getApplicationContext());
                myMessage.setText(builder.toString());
            }

            addMainPadding();
        }

        if (targetName != null) {
            mGroupWithDrawReceiver = new GroupWithDrawReceiver(this, targetName);
            IntentFilter filter = new IntentFilter();
            filter.addAction(App.ACTION_GROUP_WITHDRAW);
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .registerReceiver(mGroupWithDrawReceiver, filter);
        }

        // A non-empty buniq extra switches to office mode and an empty one switches to private
        // mode. Without the extra, the current mode decides: the stored buniq in office mode,
        // otherwise "".
        if (_targetBuniq != null) {
            if (_targetBuniq.length() > 0) {
                mApp.setAppMode("office");
            } else {
                mApp.setAppMode("private");
            }
        } else {
            if ("office".equals(mApp.getAppMode())) {
                _targetBuniq = mApp.getBuniq();
            } else {
                _targetBuniq = "";
            }
        }

        mTargetBuniq = _targetBuniq;
        mExtraFrom = _extraFrom;

        // The mode is taken from the intent only while mCurrentMode is still null. Later intents
        // cannot change the current mode this way.
        if (_extraMode != null) {
            if (mCurrentMode == null) {
                mCurrentMode = _extraMode;
                if ("draw".equals(_extraMode)) {
                    // Clearing the pending draw target here keeps the check below from starting a
                    // second drawing for the same intent.
                    mApp.setShowDrawChatTarget(null);
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doStartDraw(false);
                        }
                    }, 100);
                }
            }
        }

        // A pending draw request is served when its target matches this chat, either by parsed JID
        // or by party name. It is cleared first so it runs once.
        if (!TextUtils.isEmpty(mApp.getShowDrawChatTarget())) {
            if (UserUtil.parseJid(mApp.getShowDrawChatTarget()).equals(targetName)
                    || mApp.getShowDrawChatTarget().equals(_targetParty)) {
                mApp.setShowDrawChatTarget(null);
                mMainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doStartDraw(false);
                    }
                }, 100);
            }
        }

        updateTitle(db, _AID);

        // Official accounts get no input row.
        myInput.setVisibility(mChatParam instanceof OfficialChatParam ? View.GONE : View.VISIBLE);

        // The active chat must be set before the checks below compare it with the last
        // notifications.
        mApp.setActiveChat(_targetParty, targetName, _targetUserId, _targetBuniq);

        // Dismisses notification id 0, or id 1002 for the phone, when the last one belongs to this
        // chat.
        if (mApp.checkActiveChatEqLastNotify()) {
            CtxUtil.getNotificationManager(this.getApplicationContext()).cancel(0);
        }
        if (mApp.checkActiveChatEqLastPhoneNotify()) {
            CtxUtil.getNotificationManager(this.getApplicationContext()).cancel(1002);
        }


        // The overlay is shown for group and party chats only while mAnimMoveOutTop is null. Types
        // that match neither branch leave it unchanged.
        if (mAnimMoveOutTop == null && (mChatParam instanceof GroupChatParam || mChatParam instanceof PartyChatParam)) {
            myGroupOverlay.setEnabled(true);
            myGroupOverlay.setVisibility(View.VISIBLE);
        } else if (mChatParam instanceof UserChatParam) {
            myGroupOverlay.setEnabled(false);
            myGroupOverlay.setVisibility(View.GONE);
        }

        if (mChatParam instanceof GroupChatParam) {

            // The listener removes itself after the first layout. Below API 16 only the older
            // method name exists.
            myGroupOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    myGroupOverlay.getHeight();
                    if (Build.VERSION.SDK_INT < 16) {
                        myGroupOverlay.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        myGroupOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
            Bundle b = new Bundle();
            b.putLong("aid", mApp.getAID());
            // The group key is the part before "@", for example "team1@conf" gives "team1".
            b.putString("group", targetName.split("@")[0]);

            // Restarting an existing loader makes it reload with the new bundle. initLoader would
            // keep the earlier arguments.
            if (getSupportLoaderManager().getLoader(1) != null)
                getSupportLoaderManager().restartLoader(1, b, mLoaderCallbacksGroup);
            else
                getSupportLoaderManager().initLoader(1, b, mLoaderCallbacksGroup);



        }

        if (!TextUtils.isEmpty(mTargetBuniq)) {
            myGreet.setVisibility(View.INVISIBLE);
        }

        prepareQuickActionGrid();

        doChangeMode();
        myMain.setBackgroundColor(mApp.getResources().getColor(
                ThemeUtil.getResourceId(mApp.getThemeId(),
                        "BACKGROUND_COLOR")));

        // 設定聊天室 聊天室背景自訂顯示
        if (mApp.getThemeId() == 7) {
            myMain.setBackgroundResource(R.drawable.chat_background_navy_blue);
        } else if (mApp.getThemeId() == 9) {
            myMain.setBackgroundResource(R.drawable.chat_background_red);
        }
        doRefreshChatBackground();

        // While the keyguard restricts input, the refresh is put off until the window focus
        // changes.
        if (!inKeyguardRestrictedInputMode()) {
            doRefresh(false, false, false);
        } else {
            mRefreshAtFocusChanged = true;
        }

        // The phone panel works only for one-to-one chats. Other chats get its content replaced by
        // an empty view and lose clicks.
        canUsePhone = mChatParam instanceof UserChatParam;

        if (!canUsePhone) {
            myPhonePanel.removeAllViews();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView disableView = new TextView(getApplicationContext());
            myPhonePanel.addView(disableView, lp);
            myPhonePanel.setClickable(false);
        }
        // Only the first startup sends the "painter_uri" file, so running startup again does not
        // send it a second time.
        if (firstStartUp) {
            firstStartUp = false;
            if (_file != null) {
                Bitmap b = BitmapFactory.decodeFile(_file.getPath());
                _thumb = ImageUtil.getThumb(b, 200);
                b.recycle();

                // For friend plaza chats the transfer waits for the executeCheckUserStatus
                // callback. The file and thumbnail are copied into finals so the Runnable can
                // capture them.
                if (isFriendPlazaChat()) {
                    final Uri file = _file;
                    final String thumb = _thumb;
                    executeCheckUserStatus(true,
                            false,
                            new Runnable() {
                                @Override
                                public void run() {
                                    doCallTransferPut(file, thumb, null);
                                }
                            });
                } else {
                    doCallTransferPut(_file, _thumb, null);
                }
            }
        }

        // Clearing the intent makes the next startup read getIntent() again, unless mIntent has
        // been set before that call.
        mIntent = null;
    }

}
