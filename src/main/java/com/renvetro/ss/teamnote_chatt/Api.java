/*
 * Holds the app's server endpoint URLs as string constants, nearly all built by putting a path
 * after HOST, plus a few fixed request and response values such as the status strings. The URLs
 * are fixed when the class loads, and toServer is the only code here that can redirect one: it
 * swaps the scheme, host and port for a base read from a system property at call time. Constants
 * that do not use HOST, such as PATH_BIZ_ENTRY and PATH_PAYMENT_TOP, still have hosts that
 * PLACEHOLDER_HOST matches, so toServer rewrites them too. The constants themselves never change,
 * so the override only reaches URLs that are passed through toServer.
 */
package com.renvetro.ss.teamnote_chatt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * API に関する定数を集めたクラス
 *
 */
public class Api {

    /**
     * API のホスト
     */
    private static final String HOST = "https://app.example";

    /**
     * Scheme, host and port of a URL whose host is one of the code's placeholders: *.example,
     * teamnote.renvetro.com or a fixed address 203.0.113.*.
     */
    private static final Pattern PLACEHOLDER_HOST = Pattern.compile(
            "^[a-z]+://([^/?#:]*\\.example|teamnote\\.renvetro\\.com|203\\.0\\.113\\.\\d+)(:\\d+)?");

    /**
     * Points a URL of the code at the server the app runs against: scheme, placeholder host and
     * port are replaced by the system property teamnote.server (teamnote.mqtt for tcp:// URLs),
     * e.g. http://127.0.0.1:8080, which the start command and the tests set. When it is unset, or
     * the host is no placeholder, the URL stays as it is.
     */
    public static String toServer(String url) {
        Matcher matcher = url == null ? null : PLACEHOLDER_HOST.matcher(url);
        if (matcher == null || !matcher.find()) {
            return url;
        }
        // URLs starting with tcp: read teamnote.mqtt, and every other scheme, such as http or
        // https, reads teamnote.server. The property is read on each call, so setting it after
        // class loading still takes effect.
        String base = System.getProperty(url.startsWith("tcp:") ? "teamnote.mqtt" : "teamnote.server");
        return base == null || base.isEmpty() ? url : base + url.substring(matcher.end());
    }

    /**
     * 起動時 API
     */
    public static final String PATH_BEGIN = HOST + "/api/001/begin.php";

    /**
     * バージョン API
     */
    public static final String PATH_VERSION = HOST + "/api/001/version2.php";

    /**
     * アップデート API
     */
    public static final String PATH_UPDATE = HOST + "/api/001/update.php";

    /**
     * インポート API
     */
    public static final String PATH_SYNC = HOST + "/api/001/sync.php";

    /**
     * トランスファー API
     */
    public static final String PATH_TRNSFER = HOST + "/api/001/transfer.php";

    /**
     * スワイプ API
     */
    public static final String PATH_SWIPE = HOST + "/api/001/swipe.php";

    /**
     * ロスター API
     */
    public static final String PATH_ROSTER = HOST + "/api/001/roster.php";

    /**
     * パーティ API
     */
    public static final String PATH_PARTY = HOST + "/api/001/party.php";

    /**
     * グループ API
     */
    public static final String PATH_GROUP = HOST + "/api/001/group.php";

    /**
     * スタンプ API
     */
    public static final String PATH_STAMP = HOST + "/api/001/stamp.php";

    /**
     * おすすめIDリスト API
     */
    public static final String PATH_PTSI = HOST + "/api/001/ptsi.php";

    /**
     * IDサーチ API
     */
    public static final String PATH_ID_SEARCH = HOST + "/api/001/id_search.php";

    /**
     * IDエントリ API
     */
    public static final String PATH_ID_ENTRY = HOST + "/api/001/id_entry.php";

    /**
     * IDチェック API
     */
    public static final String PATH_ID_CHECK = HOST + "/api/001/id_check.php";

    /**
     * Eメールエントリ API
     */
    public static final String PATH_EMAIL_ENTRY = HOST + "/api/001/email_entry.php";

    /**
     * ユーザ API
     */
    public static final String PATH_USER = HOST + "/api/001/user.php";

    /**
     * ウィズドロウ API
     */
    public static final String PATH_WITHDRAW = HOST + "/api/001/withdraw.php";

    /**
     * Vcard API
     */
    public static final String PATH_VCARD = HOST + "/api/001/vcard.php";

    /**
     * Greeting API
     */
    public static final String PATH_GREETING = HOST + "/api/001/greeting.php";

    /**
     * offcial API
     */
    public static final String PATH_OFFICIAL = HOST + "/api/001/official.php";

    /**
     * contact API
     */
    public static final String PATH_CONTACT =HOST +  "/api/001/contact.php";

    /**
     * facebook API
     */
    public static final String PATH_FACEBOOK = HOST + "/api/001/facebook.php";

    /**
     * movie API
     */
    public static final String PAHT_MOVIE = HOST + "/api/001/movie.php";

    /**
     * coop API
     */
    public static final String PATH_COOP_API = HOST + "/api/001/coop.php";

    /**
     * coop (inapp)
     */
    public static final String PATH_COOP_INAPP = HOST + "/inapp/coop.php";

    /**
     * releaseAPI
     */
    public static final String PATH_COOP_RELEASE = HOST + "/api/001/release.php";

    /**
     * appsAPI
     */
    public static final String PATH_COOP_APPS = HOST + "/api/001/apps.php";

    /**
     * 追加連携API
     */
    public static final String PATH_EXTRA = HOST + "/inapp/extra.php";

    /**
     * 自己紹介 API
     */
    public static final String PATH_INTRODUCTION = HOST + "/service/v1/users/profile/introduction";

    /**
     * おすすめ
     */
    public static final String PATH_RECOMMEND = HOST + "/inapp/recommend.php";

    /**
     * クーリングアプリstart API
     */
    public static final String PATH_START = HOST + "/inapp/start.php";

    /**
     * 購入特商法の表示 API
     */
    public static final String PATH_PURCHASE_TOKUSHOHO = HOST + "/inapp/coin_tokushoho.php";

    /**
     * 購入特商法の表示(aupass用) API
     */
    public static final String PATH_PURCHASE_TOKUSHOHO_AUPASS = HOST + "/inapp/aupass/coin_tokushoho.php";

    /**
     * 購入決済法の表示 API
     */
    public static final String PATH_PURCHASE_KESSAIHO = HOST + "/inapp/coin_kessaiho.php";

    /**
     * 利用規約
     */
    public static final String PATH_USE_POLICY = HOST + "/inapp/use_policy.php";
    /**
     * Privacy policy page, in the same /inapp/ folder as the terms page above.
     */
    public static final String PATH_PRIVACY_POLICY = HOST + "/inapp/privacy_policy.php";

    /**
     * aupass 利用規約
     */
    public static final String PATH_USE_POLICY_AUPASS = HOST + "/inapp/aupass/use_policy.php";
    public static final String PATH_USE_APPLY_POLICY_AUPASS =HOST + "/service/copyright/chat/android_index.php";

    /**
     * 本人確認の利用できるIDの取得
     */
    public static final String PATH_PERMIT_ID_SEARCH = HOST + "/service/v1/users/id_search";

    /**
     * A /service/v1/users endpoint, built from HOST like the others, so toServer can redirect it.
     */
    public static final String PATH_DOWNLOAD_FFMPEG = HOST + "/service/v1/users/andffmpeg";

    /**
     * メッセージ復元、バックアップ
     */
    public static final String PATH_MESSAGE_BACKUP = HOST + "/service/v1/backup/upload";
    /**
     * Counterpart of PATH_MESSAGE_BACKUP under the same /service/v1/backup prefix.
     */
    public static final String PATH_MESSAGE_DOWNLOAD = HOST + "/service/v1/backup/download";
    /**
    ＊ プレミアムメッセージバックアップ
     */
    public static final String PATH_PREMIUM_MESSAGE_BACKUP_REQUEST = HOST + "/service/v1/backup/chat";
    /**
     * Lives under /backup/fileinfo, beside the premium backup request URL above.
     */
    public static final String PATH_PREMIUM_MESSAGE_RESTORE_LIST = HOST + "/service/v1/backup/fileinfo";
    /**
     * A split_download path, separate from the plain /backup/download URL of
     * PATH_MESSAGE_DOWNLOAD.
     */
    public static final String PATH_PREMIUM_MESSAGE_DOWNLOAD = HOST + "/service/v1/backup/split_download";


    /**
     * Uses its own host instead of HOST and ends with '/'. That host still ends in .example, so
     * toServer turns this URL into the teamnote.server base followed by /biz/api/entry/.
     */
    public static final String PATH_BIZ_ENTRY="https://dev.biz.example/biz/api/entry/";

    /**
     * メールアドレス登録　再発行
     */
    public static final String PATH_ACCOUNT_MANAGEMENT_LOCK = HOST + "/service/admin/user_account/lock";

    /**
     * 組織申請
     */
    public static final String PATH_APPLY_TEAM = HOST + "/service/v1/team_application";

    /**
     * ロック時間
     */
    public static final String PATH_CHECK_LOCKOUT = HOST + "/service/v1/users/lock";

    /**
     * アカウント復旧
     */
    public static final String PATH_ACCOUNT_RESTORE = HOST + "/service/v1/users/relief";

    /**
     * ポップアップ告知
     */
    public static final String PATH_POPUP = HOST + "/service/v1/news/popup";

    /**
     * マスク
     */
    public static final String PATH_MASK_DOWNLOAD = HOST + "/service/v1/ulsee/mask_download";

    /**
     * コインを使う
     */
    public static final String PATH_COIN_USE_HISTORY = HOST + "/service/v1/users/use_history";

    /**
     * 購入状況
     */
    public static final String PATH_PURCHASED = HOST + "/service/v1/users/purchased";

    /**
     * 所属チーム選択
     */
    public static final String PATH_SELECT_TEAM = HOST + "/service/v1/team";

    /**
     * マスクリスト
     */
    public static final String PATH_MASK_LIST = HOST + "/service/v1/ulsee/mask";

    /**
     * 選択画面用ポップアップ
     */
    public static final String PATH_NEWS = HOST + "/service/v1/news";

    /**
     * TALKEXアプリからの認証コード
     */
    public static final String PATH_AUTH = HOST + "/service/v1/auth";

    /**
     * スタンプ有効化
     */
    public static final String PATH_STAMP_VALID = HOST + "/service/v1/users/stamp_valid";

    /**
     * コイン・購入ポイントの充当順を設定
     */
    public static final String PATH_USER_CASH = HOST + "/service/v1/user_cash";

    /**
     * 秘密メール
     */
    public static final String PATH_SECRET_LIST = HOST + "/service/v1/secret/list";
    /**
     * The upload, download and delete URLs share the /service/v1/secret prefix with
     * PATH_SECRET_LIST.
     */
    public static final String PATH_SECRET_UPLOAD = HOST + "/service/v1/secret/upload";
    public static final String PATH_SECRET_DOWNLOAD = HOST + "/service/v1/secret/download";
    public static final String PATH_SECRET_DELETE = HOST + "/service/v1/secret/delete";

    // JTalk
    public static final String PATH_AUTH_TCONNECT = HOST + "/tcon/localapi/v1/auto_vehicle_id"; //  自動車IDのチェック
    /**
     * Like PATH_AUTH_TCONNECT, this sits under /tcon/localapi/v1 rather than /service/v1.
     */
    public static final String PATH_AUTH_TCONNECT_DISCONNECT = HOST + "/tcon/localapi/v1/car_coop"; //  保有車情報を連携 解除

    // 利用解說
    public static final String PATH_EXPLAIN_SIMPLE = HOST + "/inapp/explain_simple.php";
    /**
     * Explanation pages are .php pages under /inapp/ on HOST, not /service/v1 endpoints.
     */
    public static final String PATH_EXPLAIN_ID = HOST + "/inapp/explain_id.php";
    public static final String PATH_EXPLAIN_FRIEND_PLAZA = HOST + "/inapp/explain_friendsquare.php";

    public static final String PATH_INQUIRY_FORGET_TERMINAL_CHANGE = HOST + "/inapp/inquiry_forget_terminal_change.php"; // 端末変更忘れのお問い合わせ

    // フレンドプラザ
    public static final String PATH_FRIEND_PLAZA_REGIST = HOST + "/service/v1/friend_circle/regist"; // ユーザー登録
    /**
     * The Java names say FRIEND_PLAZA while the paths use friend_circle; all the profile endpoints
     * in this group share the /service/v1/friend_circle prefix.
     */
    public static final String PATH_FRIEND_PLAZA_SETTING = HOST + "/service/v1/friend_circle/setting"; // ユーザープロフィール設定
    public static final String PATH_FRIEND_PLAZA_FRIEND_BLOCK = HOST + "/service/v1/friend_circle/friend_block"; // フレンドをブロックする
    public static final String PATH_FRIEND_PLAZA_FRIEND_DELETE = HOST + "/service/v1/friend_circle/friend_delete"; // フレンドを削除する
    public static final String PATH_FRIEND_PLAZA_CATEGORY = HOST + "/service/v1/friend_circle/category"; // プロフィールのカテゴリ項目

    public static final String PATH_FRIEND_PLAZA_SEND_CONFIRM = HOST + "/service/v1/friend_circle/send_confirm"; // ユーザーid認証のメールを送る
    public static final String PATH_FRIEND_PLAZA_RESET = HOST + "/service/v1/friend_circle/reset"; // プロフィールを削除する
    public static final String PATH_FRIEND_PLAZA_SEARCH = HOST + "/service/v1/friend_circle/search"; // プロフィールを検索する
    public static final String PATH_FRIEND_PLAZA_NEWUSERS = HOST + "/service/v1/friend_circle/new_users"; // 新着ユーザーを検索する
    public static final String PATH_FRIEND_PLAZA_CONTACT = HOST + "/service/v1/friend_circle/contact"; // 自分がコンタクトを登録してるユーザーを取得する
    /**
     * Not under friend_circle: map search for friends uses /service/v1/locations, the same prefix
     * as PATH_USER_LOCATION below.
     */
    public static final String PATH_FIND_FRIEND = HOST + "/service/v1/locations/friends";// 地図上にフレンドを検索する

    // 現在地送信
    public static final String PATH_USER_LOCATION = HOST + "/service/v1/locations";
    /**
     * A separate gps_statuses resource, not a child path of /locations.
     */
    public static final String PATH_GPS_STATUS = HOST + "/service/v1/gps_statuses";// gpsの設定の有無をを送信

    /**
     * Friend requests use /service/v1/friends, apart from the friend_circle group.
     */
    public static final String PATH_FRIENDS_APPLY = HOST + "/service/v1/friends/apply"; // ユーザを指定してフレンド申請

    // フレンドプラザー　提示板
    public static final String PATH_FRIEND_PLAZA_THREAD_CREATE = HOST + "/service/v1/friend_circle_board/create"; // 掲示板新規投稿
    /**
     * Board endpoints use the friend_circle_board prefix, a sibling of the friend_circle profile
     * paths, not a child of them.
     */
    public static final String PATH_FRIEND_PLAZA_THREAD = HOST + "/service/v1/friend_circle_board/comments"; // 一つのスレッド内の返信一覧
    public static final String PATH_FRIEND_PLAZA_THREAD_DELETE = HOST + "/service/v1/friend_circle_board/delete"; // スレッドを削除
    public static final String PATH_FRIEND_PLAZA_THREAD_FAVORITE_DELETE = HOST + "/service/v1/friend_circle_board/favorite_delete"; // お気に入り登録を解除

    public static final String PATH_FRIEND_PLAZA_THREAD_FAVORITE_REGISTER = HOST + "/service/v1/friend_circle_board/favorite_regist"; // お気に入りに登録
    public static final String PATH_FRIEND_PLAZA_THREAD_POST = HOST + "/service/v1/friend_circle_board/post"; // スレッドに返信を投稿
    public static final String PATH_FRIEND_PLAZA_THREAD_LIST = HOST + "/service/v1/friend_circle_board/list";    //掲示板一覧
    public static final String PATH_FRIEND_PLAZA_THREAD_CATEGORIES = HOST + "/service/v1/friend_circle_board/categories";    //掲示板カテゴリー


    // フリープラン
    public static final String PATH_PAYMENT_TOP = "https://203.0.113.1/service/v1/payment/top";    //利用可能なサービス一覧
    /**
     * From here on the payment URLs use HOST. PATH_PAYMENT_TOP above has a fixed numeric host
     * instead, which toServer still matches through its 203.0.113.* alternative.
     */
    public static final String PATH_PAYMENT_START = HOST + "/service/v1/payment/start";     //プラン開始
    public static final String PATH_PAYMENT_CANCEL = HOST + "/service/v1/payment/cancel";     //プラン解約
    public static final String PATH_PAYMENT_BUY = HOST + "/service/v1/payment/buy";       //新たな課金登録
    public static final String PATH_ITEMS_BUY = HOST + "/service/v1/items/buy";    //アイテム購入
    public static final String PATH_PAYMENT_HISTORY = HOST + "/service/v1/users/payment_history";    //購入履歴
    public static final String PATH_PREMIUM_STATUS = HOST + "/service/v1/users/premium_status";
    public static final String PATH_PREMIUM_ITEM_LIST = HOST + "/service/v1/items/premium_item_list";
    public static final String PATH_THEME_PAYMENT_LIST = HOST + "/service/v1/items/kisekae_list";   // テーマ購入リストを取得する
    /**
     * Ends with '/', so appending a segment gives HOST + "/service/v1/game_score/" + segment.
     * PATH_GAME_TALK and PATH_GAME_TALK_FUTURE end the same way.
     */
    public static final String PATH_GAME_SCORE = HOST + "/service/v1/game_score/";   // ゲームスコア記録、応答
    public static final String PATH_GAME_LIST = HOST + "/service/v1/game_list";                   //ゲームリスト
    public static final String PATH_GAME_TALK = HOST + "/service/v1/score/";
    public static final String PATH_GAME_TALK_FUTURE = HOST + "/service/v1/game/";

    // 描きトーク
    public static final String PATH_DRAWROOM = HOST + "/service/v1/draw_rooms"; //描きトークルーム

    /**
     * PATH_DRAWROOM_OPEN_SESSION, PATH_DRAWROOM_GET_SESSION and PATH_DRAWROOM_CLOSE_SESSION are
     * equal strings. Only their names tell them apart, and comparing the values cannot distinguish
     * the three.
     */
    public static final String PATH_DRAWROOM_OPEN_SESSION = HOST + "/service/v1/draw_room_sessions"; //セッション作成
    public static final String PATH_DRAWROOM_GET_SESSION = HOST + "/service/v1/draw_room_sessions"; //セッション取得
    public static final String PATH_DRAWROOM_CLOSE_SESSION = HOST + "/service/v1/draw_room_sessions"; //セッション終了
    public static final String PATH_DRAWROOM_START_SESSION = HOST + "/service/v1/draw_room_sessions/start"; //セッション開始

    /**
     * PATH_DRAWROOM_RESERVE and PATH_DRAWROOM_EXIT are likewise the same URL; only join adds a
     * /join segment.
     */
    public static final String PATH_DRAWROOM_RESERVE = HOST + "/service/v1/draw_room_session_members"; //予約
    public static final String PATH_DRAWROOM_JOIN = HOST + "/service/v1/draw_room_session_members/join"; //入室
    public static final String PATH_DRAWROOM_EXIT = HOST + "/service/v1/draw_room_session_members";//退室
    /***** フリープラン ここまで ****/

    /**
     * 公式アカウント
     */
    public static final String PATH_OFFICIAL_ACCOUNT = HOST + "/service/v1/official_accounts/list";
    /**
     * The detail URL is the parent path of the list URL, and the register and unregister URLs
     * below are identical strings.
     */
    public static final String PATH_OFFICIAL_ACCOUNT_DETAIL = HOST + "/service/v1/official_accounts";
    public static final String PATH_OFFICIAL_ACCOUNT_REGISTER =HOST + "/service/v1/official_accounts/subscription";
    public static final String PATH_OFFICIAL_ACCOUNT_UNREGISTER = HOST + "/service/v1/official_accounts/subscription";

    /**
     * Availability sits under /service/v1/users, not under /phone/v1 like the call endpoints.
     */
    public static final String PATH_PHONE_AVAILABLE =HOST + "/service/v1/users/availability";
    /**
     * オンライン状態
     */
    public static final String PATH_PHONE_SIP_STATUS = HOST + "/phone/v1/sip_status";
    /**
     * This check uses /service/v1/phone, while the status, call and member endpoints around it use
     * /phone/v1.
     */
    public static final String PATH_PHONE_CHECK = HOST + "/service/v1/phone/check";
    public static final String PATH_PHONE_CALL = HOST + "/phone/v1/call";
    public static final String PATH_PHONE_DRAW_ROOM_CALL = HOST + "/phone/v1/draw_room_call";
    public static final String PATH_PHONE_USER_PROP =HOST + "/phone/v1/call_user_prop";
    public static final String PATH_PHONE_CALL_JOIN_MEMBERS =HOST + "/phone/v1/call_join_members";
    public static final String PATH_PHONE_ITEM_LIST = HOST + "/service/v1/items/phone_list";
    public static final String PATH_HELP = HOST + "/inapp/help.php";
    public static final String PATH_HELP_AUPASS = HOST + "/inapp/aupass/help.php";
    public static final String PATH_INQUIRY = HOST + "/inapp/inquiry.php";
    public static final String PATH_PUBLIC_DRAW_RULE = HOST + "/inapp/draw_policy_anyone.php";
    public static final String PATH_PRIVATE_DRAW_RULE = HOST + "/inapp/draw_policy_friends.php";
    public static final String PATH_WAIWAI_DRAW_RULE = HOST + "/inapp/draw_policy_waiwai.php";
    public static final String PATH_DRAW_ROOM_CAUTION = HOST + "/inapp/draw_caution_waiwai.php";
    public static final String PATH_REPORT_PAGE = HOST + "/inapp/draw_violation/report.php";
    /**
     * Ends with '/', unlike PATH_REPORT_PAGE, which names a file inside this same folder.
     */
    public static final String PATH_DRAW_VIOLATION = HOST + "/inapp/draw_violation/";
    /**
     * A /ja/ path on HOST, outside the /inapp/ pages.
     */
    public static final String PATH_HOW_TO = HOST + "/ja/howto/";
    /**
     * The only /data/v1 path in this class.
     */
    public static final String HELP_API_URL = HOST + "/data/v1/oekaki_help";
    /**
     * A single slash, for joining a URL with no trailing slash, such as
     * PATH_OFFICIAL_ACCOUNT_DETAIL, to a further segment.
     */
    public static final String DETAIL_DELIM = "/";

    /**
     * Client identifying values, not URLs, so toServer never applies to them.
     */
    public static final String TYPE = "teamnote";
    public static final String AGENT = "android";
    public static final String OS = "and";
    /**
     * ApiHelper.call and callSilent count a response as successful only when its "status" string
     * equals this exactly, so "OK" or a missing status counts as failure.
     */
    public static final String STATUS_OK = "ok";
    public static final String STATUS_ERROR = "error";
}
