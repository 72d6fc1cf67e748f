/*
 * Central factory for explicit Intents to the app's activities and CoreService, plus the extra-key
 * strings those screens read, and helpers that post or cancel status-bar notifications. The key
 * constants are built once from App's package name when the class loads. The getters only create
 * an Intent and at most fill its extras, leaving the caller to start or bind it. sendNotification
 * builds a NotificationCompat notification whose tap target, dismissal behaviour and PendingIntent
 * request code all follow from the PENDING_TYPE argument, then posts it under the given id, which
 * cancelNotification later uses to remove it.
 */
package com.renvetro.ss.teamnote_chatt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.renvetro.ss.draw.DrawActivity;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.service.PhoneService;
import com.renvetro.ss.teamnote_chatt.ui.activity.BeginActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.BlocklistActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ChatActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.CoinPurchaseActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ContactCategoryControlActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.EmailActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.FindFriendActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.HiddenlistActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ImageViewActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.InputIntroductionActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.LoginActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ProfileActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SearchActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SwipeActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.UserReportActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.UserReportSelectMemberActivity;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import java.util.ArrayList;

import library.draw.MemberListDialogFragment;

/**
 * Holds only static members and keeps no state of its own between calls; each helper works from
 * its arguments and the Context passed in.
 */
public final class Intents {

    /** インテントキーの接頭辞となるパッケージ名 */
    public static final String PACKAGE_NAME = App.class.getPackage().getName();

    /**
     * All keys are prefixed with App's package, for example
     * "com.renvetro.ss.teamnote_chatt.INTENT_KEY_CODE". Moving App to another package changes
     * every key, and receivers still reading the old strings would find nothing.
     */
    public static final String INTENT_KEY_CODE = PACKAGE_NAME + ".INTENT_KEY_CODE";
    public static final String INTENT_KEY_KEY = PACKAGE_NAME + ".INTENT_KEY_KEY";

    public static final String INTENT_KEY_UUID = PACKAGE_NAME + ".INTENT_KEY_UUID";
    /** FROMUSERNAME KEY */
    public static final String INTENT_KEY_FROMUSERNAME = PACKAGE_NAME + ".INTENT_KEY_FROMUSERNAME";

    /** FROMUSER KEY */
    public static final String INTENT_KEY_FROMUSER = PACKAGE_NAME + ".INTENT_KEY_FROMUSER";
    /** ISROOTUSER KEY */
    public static final String INTENT_KEY_ISROOTUSER = PACKAGE_NAME + ".INTENT_KEY_ISROOTUSER";
    /** FROM の JID */
    public static final String INTENT_KEY_FROMUSERID = PACKAGE_NAME + ".INTENT_KEY_FROMUSERID";
    /** FROMPARTY KEY */
    public static final String INTENT_KEY_FROMPARTY = PACKAGE_NAME + ".INTENT_KEY_FROMPARTY";
    /** FROM のチーム ID */
    public static final String INTENT_KEY_TEAMID = PACKAGE_NAME + ".INTENT_KEY_TEAMID";
    /** BODY KEY */
    public static final String INTENT_KEY_BODY = PACKAGE_NAME + ".INTENT_KEY_BODY";

    /** FROM_CHAT KEY */
    public static final String INTENT_KEY_FROM_CHAT = PACKAGE_NAME + ".INTENT_KEY_FROM_CHAT";
    /** お絵描きチャットがフォアグラウンドかどうかのキー */
    public static final String INTENT_KEY_DRAW_CHAT_IS_FOREGROUND
            = PACKAGE_NAME + ".INTENT_KEY_DRAW_CHAT_IS_FOREGROUND";

    /** JID key */
    public static final String INTENT_KEY_JID = PACKAGE_NAME + ".INTENT_KEY_JID";

    /** FragmentID key */
    public static final String INTENT_KEY_TARGET_FRAGMENT_ID = PACKAGE_NAME + ".INTENT_KEY_TARGET_FRAGMENT_ID";

    /** Density key　*/
    public static final String INTENT_KEY_DENSITY = PACKAGE_NAME + ".INTENT_KEY_DENSITY";

    /** StampID key */
    public static final String INTENT_KEY_STAMP_CODE = PACKAGE_NAME + ".INTENT_KEY_STAMP_CODE";
    /** StampName key */
    public static final String INTENT_KEY_STAMP_NAME = PACKAGE_NAME + ".INTENT_KEY_STAMP_NAME";
    /** OwnStampList key */
    public static final String INTENT_KEY_OWN_STAMP_LIST = PACKAGE_NAME + ".INTENT_KEY_OWN_STAMP_LIST";
    /** Progress key */
    public static final String INTENT_KEY_PROGRESS = PACKAGE_NAME + ".INTENT_KEY_PROGRESS";
    /** DownloadStatus key */
    public static final String INTENT_KEY_DOWNLOAD_STATUS = PACKAGE_NAME + ".INTENT_KEY_DOWNLOAD_STATUS";
    /** IsDeployUpdate key */
    public static final String INTENT_KEY_IS_DEPLOY_UPDATE = PACKAGE_NAME + ".INTENT_KEY_IS_DEPLOY_UPDATE";

    /** 画像Binaryを渡すためのKEY */
    public static final String INTENT_KEY_IMAGE_BIN = PACKAGE_NAME + ".INTENT_KEY_IMAGE_BIN";

    /** ImageViewActivityに渡すリソースID */
    public static final String INTENT_KEY_IMAGE_RESID = PACKAGE_NAME + ".INTENT_KEY_IMAGE_RESID";
    /** ImageViewActivityに渡すImageのURL */
    public static final String INTENT_KEY_IMAGE_URL = PACKAGE_NAME + ".INTENT_KEY_IMAGE_URL";
    /** 表示イメージファイル名 */
    public static final String INTENT_KEY_IMAGE_FILE_NAME = PACKAGE_NAME + ".INTENT_KEY_IMAGE_FILE_NAME";

    /** フレンドプラザ用KEY */
    public static final String INTENT_KEY_FRIEND_PLAZA_CATEGORY_LIST = PACKAGE_NAME + ".INTENT_KEY_FRIEND_PLAZA_CATEGORY_LIST";
    /** フレンドプラザ用KEY */
    public static final String INTENT_KEY_FRIEND_PLAZA_CATEGORY = PACKAGE_NAME + ".INTENT_KEY_FRIEND_PLAZA_CATEGORY";
    /** フレンドプラザ用KEY */
    public static final String INTENT_KEY_FRIEND_PLAZA_THREAD_SEARCH = PACKAGE_NAME + ".INTENT_KEY_FRIEND_PLAZA_THREAD_SEARCH";
    /** フレンドプラザ用KEY */
    public static final String INTENT_KEY_FRIEND_PLAZA_USER_SEARCH = PACKAGE_NAME + ".INTENT_KEY_FRIEND_PLAZA_USER_SEARCH";
    /** フレンドプラザ用KEY */
    public static final String INTENT_KEY_FRIEND_PLAZA_THREAD = PACKAGE_NAME + ".INTENT_KEY_FRIEND_PLAZA_THREAD";
    /** フレンドプラザ用KEY */
    public static final String INTENT_KEY_FRIEND_PLAZA_FEELING_ID_LIST = PACKAGE_NAME + ".INTENT_KEY_FRIEND_PLAZA_FEELING_ID_LIST";
    /** 通報画面アクションKEY */
    public static final String INTENT_KEY_REPORT_ACTION = PACKAGE_NAME + ".INTENT_KEY_REPORT_ACTION";
    /** 採番ID KEY */
    public static final String INTENT_KEY_REPORT_ACTION_ID = PACKAGE_NAME + ".INTENT_KEY_REPORT_ACTION_ID";

    /** ユーザー報告グループメンバーリスト */
    public static final String INTENT_KEY_DRAWROOM_MEMBER_LIST
            = PACKAGE_NAME + ".INTENT_KEY_DRAWROOM_MEMBER_LIST";
    /** 秘密アルバムから削除されたfids */
    public static final String INTENT_KEY_SECRET_ALBUM_REMOVED_FID
            = PACKAGE_NAME + ".INTENT_KEY_SECRET_ALBUM_REMOVED_FID";
    /** 秘密アルバムに追加されたfidsカウント数 */
    public static final String INTENT_KEY_SECRET_ALBUM_ADDED_FID_COUNT
            = PACKAGE_NAME + ".INTENT_KEY_SECRET_ALBUM_ADDED_FID_COUNT";

    /** マスクID */
    public static final String INTENT_KEY_MASKID
            = PACKAGE_NAME + ".INTENT_KEY_MASKID";

    /** TOKEN値 */
    public static final String INTENT_KEY_TOKEN
            = PACKAGE_NAME + ".INTENT_KEY_TOKEN";

    /** マスク種別 */
    public static final String INTENT_KEY_MASK_TYPE
            = PACKAGE_NAME + ".INTENT_KEY_MASK_TYPE";

    /** 通知タップ時の遷移先 */
    public enum PENDING_TYPE {
        /** お絵描き画面 */
        DRAW_ACTIVITY,
        /** PhoneService を起動 */
        PHONE_SERVICE,
        /** チャット画面に遷移*/
        CHAT_ACTIVITY;
    }

    /**
     * Explicit Intent naming CoreService; whether it is started or bound is left to the caller.
     */
    public static Intent getCoreServiceIntent(Context context) {
        return new Intent(context, CoreService.class);
    }

    public static Intent getLoginActivity(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    public static Intent getBeginActivity(Context context) {
        return new Intent(context, BeginActivity.class);
    }

    /**
     * Stores mode under App.EXTRA_MODE; a null mode is still put as an extra, with a null value.
     */
    public static Intent getProfileActivity(Context context, String mode) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(App.EXTRA_MODE, mode);
        return intent;
    }

    /**
     * Unlike the overload above, it sets no App.EXTRA_MODE extra, so ProfileActivity receives no
     * mode value.
     */
    public static Intent getProfileActivity(Context context) {
        return new Intent(context, ProfileActivity.class);
    }

    public static Intent getEmailActivity(Context context) {
        return new Intent(context, EmailActivity.class);
    }

    public static Intent getFindFriendActivity(Context context) {
        return new Intent(context, FindFriendActivity.class);
    }


    public static Intent getSearchActivity(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    public static Intent getSwipeActivity(Context context) {
        return new Intent(context, SwipeActivity.class);
    }

    public static Intent getBlocklistActivity(Context context) {
        return new Intent(context, BlocklistActivity.class);
    }

    public static Intent getHiddenlistActivity(Context context) {
        return new Intent(context, HiddenlistActivity.class);
    }

    public static Intent getImageViewActivity(Context context) {
        return new Intent(context, ImageViewActivity.class);
    }

    public static Intent getContactClassificationActivity(Context context) {
        return new Intent(context, ContactCategoryControlActivity.class);
    }

    public static Intent getInputIntroductionActivity(Context context) {
        return new Intent(context, InputIntroductionActivity.class);
    }

    public static Intent getCoinPurchaseActivity(Context context) {
        return new Intent(context, CoinPurchaseActivity.class);
    }


    /**
     * Same as the full overload with jid set to null; for CHAT_ACTIVITY that yields a one-element
     * user list whose only entry is null, so the JID-less form fits DRAW_ACTIVITY and
     * PHONE_SERVICE, which ignore jid.
     */
    public static void sendNotification(Context context, String ticker, String title, String text, boolean vibrate, boolean sound, int notificationId, PENDING_TYPE pendingType, int smallIcon) {
        sendNotification(context, ticker, title, text, vibrate, sound, notificationId, pendingType, smallIcon, null);
    }

    /**
     * Builds and posts one notification: ticker, title and text are shown as given, the timestamp
     * is the moment of the call, and jid is read only for CHAT_ACTIVITY, where it becomes the chat
     * partner passed to ChatActivity.
     */
    public static void sendNotification(Context context, String ticker, String title, String text, boolean vibrate, boolean sound, int notificationId, PENDING_TYPE pendingType, int smallIcon, String jid) {

        NotificationCompat.Builder _builder = new NotificationCompat.Builder(context);
        _builder.setTicker(ticker);
        _builder.setWhen(System.currentTimeMillis());
        _builder.setContentTitle(title);
        _builder.setContentText(text);
        _builder.setSmallIcon(smallIcon);
        // Only chat notifications close on tap and can be swiped away; DRAW_ACTIVITY,
        // PHONE_SERVICE or a null type give an ongoing notification the user cannot dismiss, so it
        // is removed with cancelNotification and its id.
        _builder.setAutoCancel(pendingType == PENDING_TYPE.CHAT_ACTIVITY);
        _builder.setOngoing(pendingType != PENDING_TYPE.CHAT_ACTIVITY);

        // ペンディングインテントの作成
        if (pendingType == PENDING_TYPE.DRAW_ACTIVITY) {
            Intent intentDraw = new Intent(context, DrawActivity.class);
            // Tapping opens DrawActivity; FLAG_ACTIVITY_NO_HISTORY keeps it out of the back stack
            // once the user leaves it.
            intentDraw.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Request code 0 and no flags: the system hands back a matching existing PendingIntent
            // for DrawActivity unchanged, so every draw notification shares one tap target.
            PendingIntent pendingIntentDraw = PendingIntent.getActivity(context, 0, intentDraw, 0);
            _builder.setContentIntent(pendingIntentDraw);
        } else if (pendingType == PENDING_TYPE.PHONE_SERVICE) {
            Intent intentPhone = new Intent(context, PhoneService.class);
            // Tapping starts PhoneService rather than an activity; FLAG_UPDATE_CURRENT lets a
            // matching existing PendingIntent take this Intent's extras, of which there are none
            // here.
            PendingIntent pendingIntentPhone = PendingIntent.getService(context, 0, intentPhone, PendingIntent.FLAG_UPDATE_CURRENT);
            _builder.setContentIntent(pendingIntentPhone);
        } else if (pendingType == PENDING_TYPE.CHAT_ACTIVITY) {
            Intent chatActivityIntent = new Intent(context, ChatActivity.class);
            // ChatActivity receives its partner as a list under App.EXTRA_USER_LIST, here holding
            // exactly one JID; ArrayList is Serializable, so the Serializable overload of putExtra
            // is chosen.
            ArrayList<String> jidList = new ArrayList<>(1);
            jidList.add(jid);
            chatActivityIntent.putExtra(App.EXTRA_USER_LIST, jidList);
            // An activity started from a PendingIntent runs outside any existing activity, so
            // FLAG_ACTIVITY_NEW_TASK lets ChatActivity start in a task of its own.
            chatActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // notificationId doubles as the request code, so each notification id gets its own
            // PendingIntent: notifications 5 and 7 for different JIDs each open their own chat,
            // whereas a shared code with FLAG_UPDATE_CURRENT would give both the most recent JID
            // list.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, chatActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            _builder.setContentIntent(pendingIntent);
        }
        // With a null pendingType no branch above matches, so the notification has no content
        // intent and tapping it opens nothing.
        Notification _notification = _builder.build();

        // defaults is edited on the built Notification; OR-ing adds each effect without clearing
        // the other, so vibrate and sound both true give DEFAULT_VIBRATE | DEFAULT_SOUND.
        if (vibrate) {
            _notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (sound) {
            _notification.defaults |= Notification.DEFAULT_SOUND;
        }

        NotificationManager _manager = CtxUtil.getNotificationManager(context);
        // Posting under an id that is already shown replaces that notification instead of adding a
        // second one, so repeated calls with one id update it in place.
        _manager.notify(notificationId, _notification);
    }

    /**
     * Removes the notification posted under notificationId, including ongoing ones the user cannot
     * dismiss; an id with nothing shown is ignored, and when CtxUtil returns no manager the call
     * does nothing.
     */
    public static void cancelNotification(Context context, int notificationId) {

        NotificationManager _manager = CtxUtil.getNotificationManager(context);
        if (_manager != null) {
            _manager.cancel(notificationId);
        }
    }

    /**
     * Carries the reported JID plus the report action and its numbered id, all as plain String
     * extras.
     */
    public static Intent getUserReportActivity(Context context, String jid, String reportAction, String reportActionId) {
        Intent intent = new Intent(context, UserReportActivity.class);
        intent.putExtra(INTENT_KEY_JID, jid);
        intent.putExtra(INTENT_KEY_REPORT_ACTION, reportAction);
        intent.putExtra(INTENT_KEY_REPORT_ACTION_ID, reportActionId);
        return intent;
    }

    /**
     * Sets only INTENT_KEY_JID, so UserReportActivity finds no report action or action id extras.
     */
    public static Intent getUserReportActivity(Context context, String jid) {
        Intent intent = new Intent(context, UserReportActivity.class);
        intent.putExtra(INTENT_KEY_JID, jid);
        return intent;
    }

    /**
     * The list is stored as Parcelable extras, so MemberListDialogFragment.Item must implement
     * Parcelable for this to compile, and it must be read back under
     * INTENT_KEY_DRAWROOM_MEMBER_LIST.
     */
    public static Intent getUserReportSelectMemberActivity(Context context, ArrayList<MemberListDialogFragment.Item> userReportMemberList) {
        Intent intent = new Intent(context, UserReportSelectMemberActivity.class);
        intent.putParcelableArrayListExtra(INTENT_KEY_DRAWROOM_MEMBER_LIST, userReportMemberList);
        return intent;
    }
}
