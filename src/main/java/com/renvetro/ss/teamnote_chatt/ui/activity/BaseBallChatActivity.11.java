package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;
import com.renvetro.ss.common.AnimationAdapter;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.Res;
import com.renvetro.ss.teamnote_chatt.database.DbExchange;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaMessage;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbLatestMessage;
import com.renvetro.ss.teamnote_chatt.manager.GreetingManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.TalkChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.adapter.EmojiPagerAdapter;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.dialog.DeleteAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.model.TeamInfo;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetQRCodeTask;
import com.renvetro.ss.teamnote_chatt.ui.response.GetQRCodeResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.TeamSharePreferences;

import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

public class BaseBallChatActivity extends ChatActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    /** チャットパラメータ */
    public abstract static class ChatParam {
    }

    /** 宛先ユーザ指定パラメータ */
    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        /**
         * May be null, see the one-argument constructor.
         */
        final Long targetUserId;

        public UserChatParam(String targetUser) {
            // targetUserId is left null when only the user string is known.
            this(targetUser, null);
        }

        /**
         * コンストラクタ
         * @param targetUser ユーザID
         */
        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }

    /** 宛先グループ指定パラメータ */
    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }

    /** 宛先パーティ指定パラメータ */
    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;

        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }

    private BaseBallChatActivity.ChatParam mChatParam;
    private ViewGroup myGroupOverlay;
    private ViewGroup myInputOverlay;
    private Button myDeleteButton;
    private Button myTransferButton;
    private ViewGroup myEmojiTabLayout;
    private ViewPager myEmojiViewPager;

    private EmojiPagerAdapter mEmojiPagerAdapter;
    private SparseArray<List<Res.Emo>> mEmojiSparseArray = new SparseArray<>();
    private HorizontalScrollView myEmojiTabScroll;

    private ListView myListView;

    private View mSelectedEmojiTab;
    private String targetGroup;

    private Animation mAnimMoveOutTop;
    private CompositeDisposable mCompositeDisposable;
    private GreetingManager mGreetingManager;
    private ProgressDialog mProgressDialog;
    private Game mGame;

    /**
     * GroupContactInfos#state が指定値の数をカウントします。
     *
     * @param contactInfos 調査対象
     * @return カウント
     */
    private Integer getCountGroupMember(List<GroupContactInfo> contactInfos) {
        // Counts only entries whose state is exactly "member". A null list gives 0, and a null
        // state is never counted.
        Integer count = 0;
        if (contactInfos != null) {
            for (GroupContactInfo contactInfo : contactInfos) {
                if ("member".equals(contactInfo.state)) {
                    count += 1;
                }
            }
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeGroupOverlay(Animation.AnimationListener listener) {
        // Does nothing unless the overlay is visible. The exit animation is loaded once and then
        // reused.
        if (myGroupOverlay.getVisibility() == View.VISIBLE) {
            if (mAnimMoveOutTop == null) {
                mAnimMoveOutTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_out_top_self);
            }
            // A caller-supplied listener replaces the default one, so that caller has to hide the
            // overlay itself. Without a listener, the overlay is set to GONE when the animation
            // ends.
            if (listener != null) {
                mAnimMoveOutTop.setAnimationListener(listener);
            } else {
                mAnimMoveOutTop.setAnimationListener(new AnimationAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        myGroupOverlay.setVisibility(View.GONE);
                    }
                });
            }
            myGroupOverlay.startAnimation(mAnimMoveOutTop);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void showInAvailableGreetingDialog(final ChatInfo.GreetingBody greetingBody) {
        new CustomAlertDialog.Builder(this)
                .setMessage(getString(R.string.msg_confirm_greeting_download))
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mProgressDialog = new ProgressDialog(BaseBallChatActivity.this);
                        mProgressDialog.setMessage(getString(R.string.com_downloading_update));
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        // The bar runs from 0 to 100. The dialog cannot be cancelled, so it closes
                        // only when the app itself dismisses it.
                        mProgressDialog.setMax(100);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        mGreetingManager.download();

                        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The download status is read when the progress dialog closes.
                                // Status 2 goes on to show the greeting, status 1 cancels the
                                // download, and any other status only clears the dialog field.
                                switch (mApp.getGreetingDownloadStatus()) {
                                    case 2:
                                        // With no greeting body this starts the greeting directly.
                                        // Otherwise it previews using the body's background,
                                        // character, other items and caligraphy position.
                                        if (greetingBody == null) {
                                            doStartGreeting(false);
                                        } else {
                                            doStartPreview(greetingBody.getGreetingBg(), greetingBody.getGreetingChara(),
                                                    greetingBody.getGreetingOthers(), greetingBody.getGreetingCaligra(),
                                                    greetingBody.getGreetingCaligraX(), greetingBody.getGreetingCaligraY());
                                        }
                                        break;

                                    case 1:
                                        mGreetingManager.cancelDownload();
                                        break;
                                }

                                // Cleared on every dismiss, so a non-null mProgressDialog only
                                // means a download dialog is still open.
                                mProgressDialog = null;
                            }
                        });
                    }
                })
                .create()
                .show();
    }

    private void getDataQRCode() {

        // No QR code can be requested without a game. A team with a non-empty team id is also
        // required.
        if (mGame == null) return;

        TeamInfo teaminfo = TeamSharePreferences.getInstance(this).getTeam();

        if (teaminfo != null && !CtxUtil.checkStringEmptyBoolean(teaminfo.getTeamId())) {

            // The game id is sent as its decimal string.
            BaseCallbackTask<GetQRCodeResponse> requestGetQRCodeTask = new GetQRCodeTask(getActivity(), teaminfo.getTeamId(),String.valueOf(mGame.getGameId()));
            // The request is added to mCompositeDisposable, so disposing that container also
            // disposes this request. A null response is ignored.
            mCompositeDisposable.add(requestGetQRCodeTask.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object result, Headers headers) {

                    GetQRCodeResponse response = (GetQRCodeResponse) result;

                    if ( response != null) {
                        CreateQRCodeActivity.start(BaseBallChatActivity.this, response);
                    }

                }

                @Override
                public void onError(Object error, Headers headers) {

                    Log.d("Error....", "...........");
                }

                @Override
                public void onFailed(Integer errorCode) {

                }
            }));

        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeDisplayTransferMessage(final int position) {
        // Posted to the main handler, so this can be called from any thread and the view changes
        // still run on the UI thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                myInputOverlay.setVisibility(View.INVISIBLE);
                myDeleteButton.setVisibility(View.GONE);
                myTransferButton.setVisibility(View.VISIBLE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // sViewMode is a static field shared by every ChatAdapter. It is set before
                // invalidateViews so the rows redraw in the new mode.
                ChatAdapter.sViewMode = "VIEW_MODE_TRANSFER";
                // Clearing first leaves only the given position checked.
                myListView.clearChoices();
                myListView.setItemChecked(position, true);
                myListView.invalidateViews();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changeDisplayDeleteMessage(final int position) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                myInputOverlay.setVisibility(View.INVISIBLE);
                myDeleteButton.setVisibility(View.VISIBLE);
                myTransferButton.setVisibility(View.GONE);
                myListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                ChatAdapter.sViewMode = "VIEW_MODE_DELETE";
                myListView.clearChoices();
                myListView.setItemChecked(position, true);
                myListView.invalidateViews();
            }
        });
    }

    /**
     * 広送モード解除
     */
    @Override
    public void changeDisplayNormalMessage() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                myInputOverlay.setVisibility(View.VISIBLE);
                myDeleteButton.setVisibility(View.GONE);
                myTransferButton.setVisibility(View.GONE);
                // CHOICE_MODE_NONE together with clearChoices drops every earlier selection.
                myListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                ChatAdapter.sViewMode = "VIEW_MODE_DEFAULT";
                myListView.clearChoices();
                myListView.invalidateViews();
            }
        });
    }

    /**
     * リスト内の選択項目の有無確認
     *
     * @return 選択項目あり: true
     */
    private boolean isCheckedAnyMessage() {
        boolean isChecked = false;
        // Stops at the first checked row. An empty list gives false.
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                isChecked = true;
                break;
            }
        }

        return isChecked;
    }

    /**
     * 広送の実行処理
     *
     * @param firstSelectedCheckboxPos 最初に選択したメッセージ
     */
    private void doTransferMessage(int firstSelectedCheckboxPos) {
        ArrayList<Integer> exchageList = new ArrayList<Integer>();
        // A position of 0 means the rows already checked in the list are used. Any other position
        // forwards only that single message.
        if (firstSelectedCheckboxPos == 0) {
            if (isCheckedAnyMessage() == false) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
                return;
            }
            for (int i = 0; i < myListView.getCount(); i++) {
                if (myListView.isItemChecked(i)) {
                    ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                    // Only TalkChatInfo rows carry an exchange id. Other rows are skipped, so the
                    // list can still end up empty.
                    if (info instanceof TalkChatInfo) {
                        exchageList.add(((TalkChatInfo) info).getExchangeId());
                    }
                }
            }
        } else {
            ChatInfo info = (ChatInfo) myListView.getItemAtPosition(firstSelectedCheckboxPos);
            if (info instanceof TalkChatInfo) {
                exchageList.add(((TalkChatInfo) info).getExchangeId());
            }
        }
        //宛先リストの選択
        Intent intent = new Intent(getApplicationContext(), ContactSelectActivity.class);
        intent.putIntegerArrayListExtra(App.EXTRA_EXCHANGE_ID_LIST, exchageList);
        startActivity(intent);
        // Selection mode is cleared after the contact picker is started, so returning to this
        // screen shows the normal input area.
        changeDisplayNormalMessage();
    }

    /**
     * 自分のみ削除の確認ダイアログ表示
     */
    private void confirmDeleteLocalMessage() {
        // With nothing selected, a toast is shown and no dialog opens.
        if (isCheckedAnyMessage() == false) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }
        new CustomAlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.msg_confirm_message_local_delete))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.com_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doDeleteLocalMessage();
                    }
                })
                .create()
                .show();
    }

    /**
     * 全員削除の確認ダイアログ表示
     */
    private void confirmDeleteSyncMessage() {
        if (isCheckedAnyMessage() == false) {
            Toast.makeText(getApplicationContext(), getString(R.string.msg_err_noSelection), Toast.LENGTH_LONG).show();
            return;
        }
        String message = getString(R.string.msg_confirm_message_sync_delete);

        // Three choices: the positive button deletes locally, the sub button deletes for everyone,
        // and cancel does nothing.
        new DeleteAlertDialog.Builder(getActivity())
                .setMessage(message)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.com_delete_myself, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDeleteLocalMessage();
                        dialog.dismiss();
                    }
                })
                .setSubButton(R.string.com_delete_sync, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDeleteSyncMessage();
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .create()
                .show();
    }

    /**
     * 自分のみ削除の実行
     */
    private void doDeleteLocalMessage() {
        List<Integer> list = new ArrayList<>();
        List<Long> friendPlazaUserIdList = new ArrayList<>();
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                if (info instanceof TalkChatInfo) {
                    TalkChatInfo chatInfo = (TalkChatInfo) info;
                    if (isFriendPlazaChat()) {
                        list.add(chatInfo.getFriendPlazaMessageId());
                        friendPlazaUserIdList.add(chatInfo.getFriendPlazaUserId());
                    } else {
                        list.add(chatInfo.getExchangeId());
                    }
                }
            }
        }
        SQLiteDatabase db = DbHelper.getInstance(getApplicationContext()).getWritableDatabase();
        // A friend plaza chat keeps its messages in a separate table, and the ids collected above
        // are friend plaza message ids. This path returns early and never touches latest_message.
        if (isFriendPlazaChat()) {
            DbFriendplazaMessage.deleteByIdList(db, list);
            doRefresh(false, false, false);
            changeDisplayNormalMessage();
            return;
        }

        // Local delete only. Nothing is sent, and the rows are removed from this device alone.
        DbExchange.deleteByIdList(db, list);

        // 宛先の種別ごとに対象を取得
        String typeValue;
        String party = "";
        String guser = "";
        if (mChatParam instanceof UserChatParam) {
            typeValue = ((UserChatParam) mChatParam).targetUser;
        } else if (mChatParam instanceof GroupChatParam) {
            typeValue = ((GroupChatParam) mChatParam).targetGroup;
            guser = ((GroupChatParam) mChatParam).targetGroup;
        } else if (mChatParam instanceof PartyChatParam) {
            typeValue = ((PartyChatParam) mChatParam).targetParty;
            party = ((PartyChatParam) mChatParam).targetParty;
        } else {
            typeValue = null;
            party = null;
        }

        DbExchange dbExchange = null;
        if(mChatParam instanceof UserChatParam){
            dbExchange = DbExchange.getLatestExchangeByUser(db, typeValue);
        }else if(mChatParam instanceof GroupChatParam){
            dbExchange = DbExchange.getLatestExchangeByGroup(db, typeValue);
        }else if(mChatParam instanceof PartyChatParam){
            dbExchange = DbExchange.getLatestExchangeByParty(db, typeValue);
        }

        // Rebuild the conversation's latest_message row from the newest exchange that is left
        // after the delete, so the conversation list never shows a deleted message as the latest
        // one.
        if(dbExchange != null) {
            DbLatestMessage dbLatestMessage = new DbLatestMessage();
            String sql = "SELECT latest_message._id FROM latest_message WHERE 1=1 ";
            sql += "AND latest_message.aid = ? ";
            String targetValue;
            // party is set only for a party chat and guser only for a group chat, so these checks
            // pick the WHERE clause that matches mChatParam.
            if (!TextUtils.isEmpty(party)) { // try party
                sql += "AND latest_message.party = ?";
                targetValue = party;
            } else if(!TextUtils.isEmpty(guser)) {
                sql += "AND latest_message.guser = ?";
                targetValue = guser;
            }else {
                // Without a party or group, the row must belong to the user and have an empty or
                // null party and guser, so a one-to-one row is never mixed up with a group or
                // party row that has the same user.
                sql += "AND latest_message.user = ? AND COALESCE(LENGTH(latest_message.party),0) < 1 AND COALESCE(LENGTH(latest_message.guser),0) < 1";
                targetValue = String.valueOf(typeValue);
            }

            // The aid is bound as its decimal string, for example 42 becomes "42".
            Cursor cursor = db.rawQuery(sql, new String[] {
                    Long.toString(mApp.getAID()), targetValue
            });
            // If a latest_message row already exists, its _id is copied in before save; if none is
            // found, the id keeps its default value.
            if(cursor != null && cursor.moveToFirst()) {
                dbLatestMessage.id = cursor.getLong(0);
            }

            dbLatestMessage.aid = dbExchange.aid;
            dbLatestMessage.party = dbExchange.party;
            dbLatestMessage.user = dbExchange.user;
            dbLatestMessage.type = dbExchange.type;
            dbLatestMessage.body = dbExchange.body;
            dbLatestMessage.extra = dbExchange.extra;
            dbLatestMessage.datetime = dbExchange.datetime;
            dbLatestMessage.uuid = dbExchange.uuid;
            dbLatestMessage.guser = dbExchange.guser;
            dbLatestMessage.biz = dbExchange.biz;
            dbLatestMessage.save(db);
        }else{
            // latest message が存在しない場合は、削除
            if (mChatParam instanceof UserChatParam) {
                DbLatestMessage.deleteByUser(db, mApp.getAID(), ((UserChatParam) mChatParam).targetUser, "office".equals(mApp.getAppMode()));
            } else if (mChatParam instanceof GroupChatParam) {
                DbLatestMessage.deleteByGroup(db, mApp.getAID(), ((GroupChatParam) mChatParam).targetGroup, "office".equals(mApp.getAppMode()));
            } else if (mChatParam instanceof PartyChatParam) {
                DbLatestMessage.deleteByParty(db, mApp.getAID(), ((PartyChatParam) mChatParam).targetParty, "office".equals(mApp.getAppMode()));
            }
        }

        doRefresh(false, false, false);
        changeDisplayNormalMessage();
    }

    /**
     * 全員削除の実行
     */
    private void doDeleteSyncMessage() {
        List<TalkChatInfo> list = new ArrayList<>();
        for (int i = 0; i < myListView.getCount(); i++) {
            if (myListView.isItemChecked(i)) {
                ChatInfo info = (ChatInfo) myListView.getItemAtPosition(i);
                if (info instanceof TalkChatInfo) {
                    TalkChatInfo chatInfo = (TalkChatInfo) info;
                    list.add(chatInfo);
                }
            }
        }
        // Whole TalkChatInfo objects are passed rather than ids, and only checked talk rows are
        // included.
        doSendSyncDelete(list);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setItemChecked(int position, boolean value) {
        myListView.setItemChecked(position, value);
    }

    private void initialEmojiViewPager() {
        mEmojiPagerAdapter = new EmojiPagerAdapter(getApplicationContext(), mEmojiSparseArray, new EmojiPagerAdapter.IEmojiPagerAdapterListener() {
            @Override
            public void onGridItemClicked(Res.Emo emo) {
                // The emoji is inserted first, and then the emoji history is updated with it.
                doEmojiGridItemClicked(emo);
                refreshEmojiHistory(emo);
            }
        });
        myEmojiViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int pixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (mSelectedEmojiTab != null) {
                    mSelectedEmojiTab.setSelected(false);
                }
                // The tab is taken by the same index as the page, so the children of
                // myEmojiTabLayout must be in page order.
                mSelectedEmojiTab = myEmojiTabLayout.getChildAt(position);
                mSelectedEmojiTab.setSelected(true);

                // The tab tag must be a String, because it is cast here and stored as the last
                // selected emoji category.
                mApp.setChatEmojiLastSelectCategory((String) mSelectedEmojiTab.getTag());
                scrollToSelectedTabPrompt(position, myEmojiTabScroll, mSelectedEmojiTab);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The page listener is attached before the adapter is set, and refreshEmoji runs only once
        // the adapter is in place.
        myEmojiViewPager.setAdapter(mEmojiPagerAdapter);
        refreshEmoji();
    }

}
