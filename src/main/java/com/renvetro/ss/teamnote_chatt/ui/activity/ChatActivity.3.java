package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.renvetro.ss.common.EditTextMessage;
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
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chat screen for one target, which is one user, a party or a group as chosen by mChatParam; it
 * also keeps the unsent draft and the chat background.
 */
public class ChatActivity extends BaseBoundActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Map<String, Object>>, MessageReceivable {

    /**
     * Marker base type; updateTitle picks the title and member count by the concrete subclass.
     */
    public static abstract class ChatParam {
    }

    public static class UserChatParam extends ChatParam {
        public final String targetUser;
        final Long targetUserId;

        /**
         * Leaves targetUserId null.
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
     * Party whose members are looked up in DbExchangeParty when the title is built.
     */
    public static class NewPartyChatParam extends PartyChatParam {
        public NewPartyChatParam(String targetParty) {
            super(targetParty);
        }
    }

    /**
     * Party whose members are given by the caller in targetUserList, with no database lookup.
     */
    public static class OldPartyChatParam extends PartyChatParam {
        final List<String> targetUserList;

        public OldPartyChatParam(String targetParty, List<String> targetUserList) {
            super(targetParty);
            this.targetUserList = targetUserList;
        }
    }

    public static class GroupChatParam extends ChatParam {
        public final String targetGroup;

        public GroupChatParam(String targetGroup) {
            this.targetGroup = targetGroup;
        }
    }

    private String restoreTarget;

    private ViewGroup myMain;

    private EditTextMessage myMessage;

    private TextView mTvSubTitle;

    // extra pad
    private LinearLayout mySwitchExtraPad;

    private ArrayAdapter<ChatInfo> mAdapterChat;
    private String mTitle;
    private List<String> mUsers;
    private List<GroupContactInfo> mGroupContactInfoList;

    private Intent mIntent;
    private boolean mDenyCloseBottom;
    private String mExtraFrom;
    private FriendPlazaUser mFriendPlazaUser;
    private GroupWithDrawReceiver mGroupWithDrawReceiver;

    private Uri sendUri;
    private NameManager mNameManager;

    private ChatParam mChatParam;

    private BroadcastReceiver mMqttConnectedReceiver;

    private final BroadcastReceiver mMessageReceivedReceiver = new MessageReceivedReceiver(this);

    /**
     * Receivers that may never have been created are null-checked before unregistering.
     */
    @Override
    protected void doFinalize() {
        mApp.clearActiveChat();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mContactUpdatedReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceivedReceiver);

        if (mGroupWithDrawReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGroupWithDrawReceiver);
        }

        if (mFriendPlazaDeletedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mFriendPlazaDeletedReceiver);
        }

        if (mMqttConnectedReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMqttConnectedReceiver);
        }

        if (mGreetingDownloadReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGreetingDownloadReceiver);
        }

        // extra pad
        if (!mDenyCloseBottom) {
            doCloseBottom();
        }
        mDenyCloseBottom = false;

        mExtraFrom = null;

        // save message
        mApp.setChatRestoreMessage(restoreTarget, myMessage.getText().toString());
        // release memory
        System.gc();
    }

    /**
     * Returns false so the touch is not consumed and the view still handles the press; the open
     * extra pad closes on the first ACTION_DOWN.
     */
    private View.OnTouchListener getSendTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mySwitchExtraPad.isSelected()) {
                        doCloseExtraPad(false);
                    }
                }

                return false;
            }
        };
    }

    /**
     * If the computed title is empty, the subtitle and mTitle keep their previous values.
     */
    private void updateTitle(final SQLiteDatabase db, final long groupId) {
        String title = null;
        Integer countMember = null;
        if (isFriendPlazaChat()) {
            title = mFriendPlazaUser.nickname;
        } else if (mChatParam instanceof UserChatParam) {
            final UserChatParam param = (UserChatParam) mChatParam;

            title = mNameManager.getPriorityName(param.targetUser);

            ((ChatAdapter) mAdapterChat).setTargetUser(param.targetUser);
        } else if (mChatParam instanceof PartyChatParam) {
            ((ChatAdapter) mAdapterChat).setTargetUser(null);

            if (mChatParam instanceof OldPartyChatParam) {
                mUsers = ((OldPartyChatParam) mChatParam).targetUserList;
            } else if (mChatParam instanceof NewPartyChatParam) {
                final NewPartyChatParam param = (NewPartyChatParam) mChatParam;
                final List<DbExchangeParty> list = DbExchangeParty.findByParty(
                        db, groupId, param.targetParty);
                mUsers = new ArrayList<String>(list.size());
                for (final DbExchangeParty party : list) {
                    mUsers.add(party.user);
                }
            }

            // Unresolvable names still come from getPriorityName; a null or empty member list
            // gives the no-member title with no count.
            final List<String> joinUsers = new ArrayList<String>();
            if (mUsers != null) {
                for (final String user : mUsers) {
                    joinUsers.add(mNameManager.getPriorityName(user));
                }
            }
            if (joinUsers.size() > 0) {
                title = TextUtils.join(",", joinUsers);
                // The +1 counts the local user, e.g. two other members give "A,B (3)".
                countMember = joinUsers.size() + 1;
            } else {
                title = getString(R.string.name_noMember);
            }
        } else if (mChatParam instanceof GroupChatParam) {
            ((ChatAdapter) mAdapterChat).setTargetUser(restoreTarget);

            final GroupChatParam param = (GroupChatParam) mChatParam;
            title = DbHelper.getNameByUser(db,
                    groupId,
                    UserUtil.parseJid(param.targetGroup),
                    "NO NAME GROUP");
            countMember = getCountGroupMember(mGroupContactInfoList);
        }

        if (!TextUtils.isEmpty(title)) {
            mTvSubTitle.setText((countMember != null) ? title + " (" + countMember + ")" : title);
            mTitle = title;
        }
    }


    /**
     * Needs myMain to be laid out, since its measured size sets the crop shape and limit.
     */
    private void beginCrop(final Uri source) {
        final Uri output = Uri.fromFile(new File(getCacheDir(), "cropped"));
        int mainW = myMain.getMeasuredWidth();
        int mainH = myMain.getMeasuredHeight();
        // Height per 100 width units, rounded to nearest: 1080x1920 gives 1920*100/1080 = 177.78,
        // so the aspect is 100:178.
        int mainHW = (int) ((mainH * 100.0 / mainW) + 0.5);

        new Crop(source)
                .output(output)
                .withAspect(100, mainHW)
                .withMaxSize(mainW, mainH)
                .start(ChatActivity.this);
    }

    /**
     * Keeps the picked URI in sendUri; sendImage later sends that URI rather than the cropped
     * output.
     */
    private void preImageView(final Uri source) {
        sendUri = source;
        final Uri output = Uri.fromFile(new File(getCacheDir(), "cropped"));
        int mainW = myMain.getMeasuredWidth();
        int mainH = myMain.getMeasuredHeight();
        int mainHW = (int) ((mainH * 100.0 / mainW) + 0.5);

        new Crop(source, true, sendUri)
                .output(output)
                .withAspect(100, mainHW)
                .withMaxSize(mainW, mainH)
                .start(ChatActivity.this);
    }

    private void sendImage(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            final Uri source = Crop.getOutput(result);
            getImageThumbnail(source);
            final String croppedPath = source.getPath();

            try {
                new ExifInterface(croppedPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Sends the URI saved by preImageView, not the cropped file at source.
            final List<Uri> uris = new ArrayList<Uri>();
            uris.add(sendUri);

            // Friend plaza chats check the partner's status first and send only from the callback.
            if (isFriendPlazaChat()) {
                executeCheckUserStatus(true, false, new Runnable() {
                    @Override
                    public void run() {
                        doCallTransferPutMultiple(uris, null);
                    }
                });
            } else {
                doCallTransferPutMultiple(uris, null);
            }
        }
    }

    /**
     * Turns the cropped file into the chat background: EXIF correction, scaling to myMain's size,
     * JPEG at quality 90, then Base64.
     */
    private void handleCrop(final int resultCode, final Intent result) {
        if (resultCode == RESULT_OK) {
            final Uri source = Crop.getOutput(result);
            final String croppedPath = source.getPath();

            ExifInterface exif = null;
            try {
                exif = new ExifInterface(croppedPath);
            } catch (final IOException e) {
                e.printStackTrace();
            }

            Bitmap bitmap;
            Bitmap cropingBitmap;

            // Without readable EXIF the matrix stays identity and the image is used as decoded.
            final Matrix matrix = new Matrix();

            if (exif != null) {
                final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        matrix.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        matrix.postScale(1, -1);
                        break;
                    // postScale runs after postRotate, so the flip applies to the rotated image;
                    // swapping the calls gives a different result.
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        matrix.postRotate(90);
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        matrix.postRotate(-90);
                        matrix.postScale(1, -1);
                        break;
                    case ExifInterface.ORIENTATION_UNDEFINED:
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeFile(croppedPath, options);
            // Applies the EXIF matrix with filtering; identity leaves the pixels unchanged.
            cropingBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // Stretched to the view's exact size, so a different aspect ratio distorts the image.
            Bitmap resizebitmap = Bitmap.createScaledBitmap(cropingBitmap, myMain.getMeasuredWidth(), myMain.getMeasuredHeight(), true);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            boolean compressed = resizebitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);

            String background = null;

            // If compression fails, null is stored as the background.
            if (compressed) {
                background = Base64.encodeToString(os.toByteArray(), Base64.DEFAULT);
            }

            mApp.setChatBackground(background);

            // Only the scaled copy is recycled here.
            if (resizebitmap != null) {
                resizebitmap.recycle();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Crop errors are only shown as a toast; the background stays unchanged.
            Toast.makeText(this.getApplicationContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Kept in mIntent and in setIntent, so later getIntent calls see the new intent rather
        // than the launching one.
        mIntent = intent;
        setIntent(intent);
    }
}
