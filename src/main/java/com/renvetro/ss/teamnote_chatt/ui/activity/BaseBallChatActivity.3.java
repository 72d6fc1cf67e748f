package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.renvetro.ss.common.EditTextMessage;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbExchangeParty;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.receiver.GroupWithDrawReceiver;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.ChatAdapter;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivable;
import com.renvetro.ss.teamnote_chatt.ui.activity.chat.MessageReceivedReceiver;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaUser;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.GroupContactInfo;
import com.renvetro.ss.teamnote_chatt.ui.model.Game;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.SyncBaseballScorePanelTask;
import com.renvetro.ss.teamnote_chatt.ui.response.SyncBaseballScorePanelScorePanelResponse;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.PhotoManager;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.soundcloud.android.crop.Crop;

import io.reactivex.disposables.CompositeDisposable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;

/**
 * Chat screen that also shows a live baseball score panel (teams, score, inning, batter, bases,
 * ball/strike/out count) above the chat.
 */
public class BaseBallChatActivity extends ChatActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    /**
     * The subclass chosen decides how updateTitle builds the title and which target user the chat
     * adapter gets.
     */
    public static abstract class ChatParam {}

    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;
        /**
         * The target user id is left null with this constructor.
         */
        public UserChatParam(String targetUser) {
            this(targetUser, null);
        }
        public UserChatParam(String targetUser, Long targetUserId) {
            this.targetUser = targetUser;
            this.targetUserId = targetUserId;
        }
    }

    public static abstract class PartyChatParam extends ChatParam {
        public final String targetParty;
        public PartyChatParam(String targetParty) {
            this.targetParty = targetParty;
        }
    }

    /**
     * Members are passed in directly; updateTitle uses this list as is.
     */
    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;
        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }
    /**
     * Members are not passed in; updateTitle loads them from DbExchangeParty for the given party.
     */
    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;
        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }

    @BindView(R.id.imgBatterPostion)
    ImageView mImgBatterPostion;
    @BindView(R.id.imgBallCount)
    ImageView mImgBallCount;
    @BindView(R.id.imgStrikeCount)
    ImageView mImgStrikeCount;
    @BindView(R.id.imgOutCount)
    ImageView mImgOutCount;

    @BindView(R.id.tvTeamName)
    TextView mTvTeamName;
    @BindView(R.id.tvOppTeamName)
    TextView mTvOppTeamName;

    @BindView(R.id.tvScoreCount)
    TextView mTvScoreCount;
    @BindView(R.id.tvOppositionScoreCount)
    TextView mTvOppositionScoreCount;

    @BindView(R.id.tvBatterOrder)
    TextView mTvBatterOrder;
    @BindView(R.id.tvInning)
    TextView mTvInning;

    @BindView(R.id.myteamview)
    View mVmyteam;
    @BindView(R.id.oppteamview)
    View mVoppteam;

    @BindView(R.id.tvBatterName)
    TextView mtvBatterName;

    private ViewGroup myMain;
    private LinearLayout mySwitchExtraPad;
    private EditTextMessage myMessage;

    private String mExtraFrom;
    private boolean mDenyCloseBottom;
    private Uri sendUri;

    private PhotoManager mPhotoManager;
    private String restoreTarget;

    private Game mGame;

    private List<GroupContactInfo> mGroupContactInfoList;

    private NameManager mNameManager;

    private FriendPlazaUser mFriendPlazaUser;

    private ArrayAdapter<ChatInfo> mAdapterChat;
    private String targetGroup;
    private GroupWithDrawReceiver mGroupWithDrawReceiver;
    private Runnable mRunnable;
    private boolean isForceIncrementRunning;

    private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(this);
    private BroadcastReceiver mMqttConnectedReceiver;
    private Handler mHandler = new Handler();
    private BaseBallChatActivity.ChatParam mChatParam;
    private List<String> mUsers;
    private CompositeDisposable mCompositeDisposable;
    private String mTitle;

    /**
     * Fetches the score panel for the current game and fills the panel views; nothing is requested
     * while mGame is null.
     */
    private void getDataScorePanel() {
        if (mGame != null && !CtxUtil.checkStringEmptyBoolean(String.valueOf(mGame.getGameId()))){
            BaseCallbackTask<SyncBaseballScorePanelScorePanelResponse> syncBaseballPanel = new SyncBaseballScorePanelTask(this,
                    String.valueOf(mGame.getGameId()));
            // The subscription is held in mCompositeDisposable, so that field must be set before
            // this runs.
            mCompositeDisposable.add(syncBaseballPanel.observable(new BaseCallback.OnFinishCallbackListener() {
                @Override
                public void onSuccess(Object body, Headers headers) {
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    JsonParser jsonParser = new JsonParser();
                    String json = gson.toJson(body);
                    SyncBaseballScorePanelScorePanelResponse response = (SyncBaseballScorePanelScorePanelResponse) body;

                    Log.d("!!!!ResponseBaseball", "" + json);

                    // A null body returns early and the panel keeps the values it showed before.
                    if (response == null) {
                        return;
                    }
                    if (response != null) {
                        Log.d("!!!!ApiSuccess", "success!!!!!");

                        mTvTeamName.setText(String.valueOf(response.getTeamAbbr()));
                        mTvOppTeamName.setText(String.valueOf(response.getOppositionTeamAbbr()));

                        mTvScoreCount.setText(String.valueOf(response.getTeamScore()));
                        mTvOppositionScoreCount.setText(String.valueOf(response.getOppositionTeamScore()));

                        // Both "-" and "-1" mean no batter order and show "- 番"; any other value
                        // gets "番" appended, e.g. "3" shows "3番".
                        if(response.getBatterOrderString().equals("-") || response.getBatterOrderString().equals("-1")){
                            mTvBatterOrder.setText("- 番");
                        } else  mTvBatterOrder.setText(response.getBatterOrderString() + "番");

                        // An empty batter name falls back to the uniform number, e.g. 18 shows
                        // "背番号 18".
                        if(response.getBatterName().equals("")) mtvBatterName.setText("背番号 " + String.valueOf(response.getBatterUniformNo()));
                        else mtvBatterName.setText(String.valueOf(response.getBatterName()));


                        // Status -1 shows "終了" in place of the inning, whatever the inning and
                        // half are.
                        if(response.getStatus() == -1){
                            mTvInning.setText("終了");
                        } else {
                            // Only "T" shows the top half (表); any other value shows the bottom
                            // (ウラ).
                            if(response.getTopBottom().equals("T"))
                                mTvInning.setText(response.getInning() + " 表");
                            else mTvInning.setText(response.getInning() + " ウラ");
                        }

                        // Opposition 1 puts the red background (193,81,77) on the opposing team's
                        // panel; any other value puts it on the own team's. The other panel always
                        // gets dark gray (35,35,35).
                        if(response.getOpposition().equals(1)) {
                            mVoppteam.setBackgroundColor(Color.rgb(193,81,77));
                            mVmyteam.setBackgroundColor(Color.rgb(35,35,35));
                        }
                        else {
                            mVmyteam.setBackgroundColor(Color.rgb(193,81,77));
                            mVoppteam.setBackgroundColor(Color.rgb(35,35,35));
                        }


                        //1. bat position
                        Integer first = response.getFirstBase();
                        Integer second = response.getSecondBase();
                        Integer third = response.getThirdBase();

                        setBatterPosition(first,second,third);

                        //2. ball, strike, out
                        Integer ballCount = response.getBallCount();
                        Integer strikeCount = response.getStrikeCount();
                        Integer outCount = response.getOutCount();

                        setCount(ballCount,strikeCount,outCount);
                    }
                }

                @Override
                public void onError(Object body, Headers headers) {

                    // Error responses are only logged and the panel keeps its last values.
                    Log.d("Error....", "...........");
                }

                // Failures are ignored, so the panel is left as it was.
                @Override
                public void onFailed(Integer id) {

                }

            }));
        }

    }

    /**
     * Drawable names read third_second_first, e.g. first=1, second=0, third=1 gives
     * base_image_1_0_1. Any nonzero third counts as occupied. If first or second is anything other
     * than 0 or 1, the image is left unchanged. None of the three may be null.
     */
    private void setBatterPosition(Integer first, Integer second, Integer third) {
        if(first.equals(0) && second.equals(0)){
            if(third.equals(0) )
                mImgBatterPostion.setImageResource(R.drawable.base_image_0_0_0);
            else
                mImgBatterPostion.setImageResource(R.drawable.base_image_1_0_0);

        } else if(first.equals(0) && second.equals(1)){
            if(third.equals(0) )
                mImgBatterPostion.setImageResource(R.drawable.base_image_0_1_0);
            else
                mImgBatterPostion.setImageResource(R.drawable.base_image_1_1_0);

        } else if(first.equals(1) && second.equals(0)){
            if(third.equals(0) )
                mImgBatterPostion.setImageResource(R.drawable.base_image_0_0_1);
            else
                mImgBatterPostion.setImageResource(R.drawable.base_image_1_0_1);

        } else if(first.equals(1) && second.equals(1)){
            if(third.equals(0) )
                mImgBatterPostion.setImageResource(R.drawable.base_image_0_1_1);
            else
                mImgBatterPostion.setImageResource(R.drawable.base_image_1_1_1);
        }
    }

    /**
     * Values past the last image are clamped: a ball count of 4 or more, or any unmatched value,
     * shows ball_image_4. Strikes and outs above 2 show image 3. None of the three may be null.
     */
    private void setCount(Integer ball, Integer strike, Integer out) {
        if(ball.equals(0))
            mImgBallCount.setImageResource(R.drawable.ball_image_0);
        else if( ball.equals(1))
            mImgBallCount.setImageResource(R.drawable.ball_image_1);
        else if( ball.equals(2))
            mImgBallCount.setImageResource(R.drawable.ball_image_2);
        else if( ball.equals(3))
            mImgBallCount.setImageResource(R.drawable.ball_image_3);
        else mImgBallCount.setImageResource(R.drawable.ball_image_4);

        //strike
        if(strike.equals(0))
            mImgStrikeCount.setImageResource(R.drawable.strike_image_0);
        else if( strike.equals(1))
            mImgStrikeCount.setImageResource(R.drawable.strike_image_1);
        else if( strike.equals(2))
            mImgStrikeCount.setImageResource(R.drawable.strike_image_2);
        else mImgStrikeCount.setImageResource(R.drawable.strike_image_3);

        //out
        if(out.equals(0))
            mImgOutCount.setImageResource(R.drawable.out_image_0);
        else if( out.equals(1))
            mImgOutCount.setImageResource(R.drawable.out_image_1);
        else if( out.equals(2))
            mImgOutCount.setImageResource(R.drawable.out_image_2);
        else mImgOutCount.setImageResource(R.drawable.out_image_3);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before decrementing, so a repeated onStart undoes the forced
        // increment only once.
        if (isForceIncrementRunning) {
            isForceIncrementRunning = false;
            mApp.decrementRunningActivity();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoManager != null) {
            // Stores the camera capture URI under "extra_saved_uri" so it survives the activity
            // being recreated.
            outState.putParcelable("extra_saved_uri", mPhotoManager.getSaveUriImageCapture());
        }
    }

    @Override
    protected void doInitialize() {
                IntentFilter messageReceivedIntentFilter = new IntentFilter();
                messageReceivedIntentFilter.addAction(App.ACTION_MESSAGE_RECEIVED);
                messageReceivedIntentFilter.addAction(App.ACTION_MESSAGE_UPDATED);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceivedReceiver, messageReceivedIntentFilter);

                IntentFilter friendplazaDeletedIntentFilter = new IntentFilter();
                friendplazaDeletedIntentFilter.addAction(App.ACTION_FRIEND_PLAZA_DELETED);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFriendPlazaDeletedReceiver, friendplazaDeletedIntentFilter);

                IntentFilter groupWithDrawReceiver = new IntentFilter();
                groupWithDrawReceiver.addAction(App.ACTION_CONTACT_UPDATED);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mContactUpdatedReceiver, groupWithDrawReceiver);

                IntentFilter mGreettingDownloadFilter = new IntentFilter();
                mGreettingDownloadFilter.addAction(App.ACTION_GREETING_DOWNLOAD_UPDATED);
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGreetingDownloadReceiver, mGreettingDownloadFilter);

            // An index of 0 means nothing is pending. It is reset to 0 after the transfer, so the
            // same message is not transferred again on the next initialize.
            if (mApp.getChatTransferTouchIndex() != 0) {
                    doTransferMessage(mApp.getChatTransferTouchIndex());
                    mApp.setChatTransferTouchIndex(0);
            }

    }

    @Override
    protected void doFinalize() {

        mApp.clearActiveChat();

        // Drops any pending run of mRunnable so it cannot fire after the screen is finalized.
        mHandler.removeCallbacks(mRunnable);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactUpdatedReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceivedReceiver);

        if(mGroupWithDrawReceiver != null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGroupWithDrawReceiver);
        }

        if(mFriendPlazaDeletedReceiver != null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFriendPlazaDeletedReceiver);
        }

        if(mMqttConnectedReceiver != null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
        }

        if(mGreetingDownloadReceiver != null){
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGreetingDownloadReceiver);
        }

        // mDenyCloseBottom skips closing the bottom area one time only; it is cleared right after
        // in both cases.
        if(!mDenyCloseBottom) {
            doCloseBottom();
        }
            mDenyCloseBottom = false;

        mExtraFrom = null;

        // Keeps the unsent draft for this chat, keyed by restoreTarget.
        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());

        System.gc();
    }

    private View.OnTouchListener getSendTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch-down closes the extra pad. The listener returns false so the touch
                // still reaches the view's own handling.
                if(event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(mySwitchExtraPad.isSelected()) {
                        doCloseExtraPad(false);
                    }
                }
                return false;
            }
        };
    }

    /**
     * Builds the title from the chat type: nickname for a plaza chat, priority name for a user
     * chat, joined member names for a party, and the stored name for a group. An empty result
     * keeps the previous mTitle.
     */
    private void updateTitle(SQLiteDatabase db, long contactRowId) {
        String title = null;
        if(isFriendPlazaChat()) {
            title = mFriendPlazaUser.nickname;
        } else if(mChatParam instanceof BaseBallChatActivity.UserChatParam) {
            UserChatParam p = (UserChatParam) mChatParam;
            title = mNameManager.getPriorityName(p.targetUser);
            ((ChatAdapter)mAdapterChat).setTargetUser(p.targetUser);
        } else if (mChatParam instanceof BaseBallChatActivity.PartyChatParam) {
            ((ChatAdapter)mAdapterChat).setTargetUser(null);

            if (mChatParam instanceof OldPartyChatParam) {
                mUsers = ((OldPartyChatParam) mChatParam).targetUserList;
            } else if (mChatParam instanceof NewPartyChatParam) {
                NewPartyChatParam p = (NewPartyChatParam) mChatParam;
                // Members for a new-style party are read from the database for this contact row.
                List<DbExchangeParty> dbExchangePartyList = DbExchangeParty.findByParty(db, contactRowId, p.targetParty);
                mUsers = new ArrayList<>(dbExchangePartyList.size());
                for(DbExchangeParty partyInfo : dbExchangePartyList) {
                    mUsers.add(partyInfo.user);
                }
            }

            List<String> nameList = new ArrayList<>();
            // If neither party type set mUsers, the list stays empty and the no-member title is
            // used.
            if (mUsers != null) {
                for(String user : mUsers) {
                    nameList.add(mNameManager.getPriorityName(user));
                }
            }
            if (nameList.size() > 0) {
                // Names are joined with a bare comma, e.g. two members give "A,B".
                title = TextUtils.join(",", nameList);
                int count = nameList.size();
            } else {
                title = getString(R.string.name_noMember);
            }
        } else if (mChatParam instanceof GroupChatParam) {
            ((ChatAdapter)mAdapterChat).setTargetUser(restoreTarget);
            GroupChatParam p = (GroupChatParam) mChatParam;
            // "NO NAME GROUP" is the fallback when no name is stored for the group.
            title = DbHelper.getNameByUser(db, contactRowId, UserUtil.parseJid(p.targetGroup), "NO NAME GROUP");
            Integer count = getCountGroupMember(mGroupContactInfoList);
        }
        // タイトルチェック
        if(!TextUtils.isEmpty(title)) {
            mTitle = title;
        }
    }

    /**
     * Starts a crop sized to myMain. Call it only after myMain has been measured, because the
     * aspect ratio divides by its width.
     */
    private void beginCrop(Uri source) {
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // Viewの大きさを指定
        int width = myMain.getMeasuredWidth();
        int height = myMain.getMeasuredHeight();
        // The aspect ratio is 100 : round(height*100/width). For example, 1080x1920 gives
        // 1920*100/1080 = 177.78, plus 0.5 cut to 178, so the ratio is 100:178.
        new Crop(source).output(destination).withAspect(100, (int) (height * 100.0 / width + 0.5)).withMaxSize(width, height).start(this);
    }

    private void preImageView(Uri source) {
        // Stores the source first so it can be passed into the Crop constructor below.
        this.sendUri = source;
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        // Viewの大きさを指定
        int width = myMain.getMeasuredWidth();
        int height = myMain.getMeasuredHeight();
        // Uses the same sizing as beginCrop, e.g. 720x1280 gives 100:178, but passes sendUri to
        // the Crop constructor.
        new Crop(sendUri,true,sendUri).output(destination).withAspect(100, (int) (height * 100.0 / width + 0.5)).withMaxSize(width, height).start(this);
    }
}
