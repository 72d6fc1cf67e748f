/*
 * Maps a UI element key and a numeric theme id to an Android resource id, either a drawable or a
 * color, so screens can pick themed assets through one lookup. initialize builds a static HashMap
 * once. Its outer key is a string constant for a UI element, its inner key is a theme index from 1
 * to 10, and its value is the resource id. getResourceId triggers that build on first use and then
 * does the two-level lookup. getUserDefault picks a placeholder user image: it uses the
 * USER_DEFAULT table for the three character themes and otherwise the last hex digit of a parsed
 * username. The static map is the only shared state, and every lookup assumes both the key and the
 * theme id have an entry.
 */
package com.renvetro.ss.teamnote_chatt.theme;

import android.text.TextUtils;

import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members: the constants that name the themes and UI keys, one shared lookup
 * table, and three static methods that build and read it.
 */
public final class ThemeUtil {

    /**
     * Theme ids used as keys of the inner tables. The ten themes take the values 1 to 10 with no
     * theme at 0, so a lookup with 0 or any value outside 1..10 finds no entry. PINK is the lowest
     * index and has a resource of its own in each table that varies by theme.
     */
    public static final int THEME_INDEX_PINK = 1;
    /**
     * Same value as THEME_INDEX_BLUE, 2, so passing this default to getResourceId returns the blue
     * theme's resource. For OTHER_PROFILE, whose table holds only that theme, 2 is the one theme
     * value that resolves.
     */
    public static final int THEME_DEFAULT_INDEX = 2;
    /**
     * In several OTHER_* tables blue gets a differently named drawable, such as ic_notice,
     * ic_setting, ic_stamp_corner, ic_recommend or ic_official_account, where the other themes get
     * selector_image_others_* entries. It is also the only theme stored in OTHER_PROFILE.
     */
    public static final int THEME_INDEX_BLUE = 2;
    /**
     * Brown's resources are reused under CHAR1 in many tables. For example, header_bg_brown is
     * stored under both 3 and 4, and phone_ready_brown under both themes in the two ready-state
     * phone tables.
     */
    public static final int THEME_INDEX_BROWN = 3;
    /**
     * CHAR1 borrows brown resources for colors, header pieces, segmented buttons and navigation.
     * It has its own char1 art for the footer tabs and footer background, the chat attachment
     * icons, the quick-action icons, the placeholder images, the add-friend items and the
     * other-grid tiles.
     */
    public static final int THEME_INDEX_CHAR1 = 4;
    /**
     * CHAR2 mirrors CHAR1 but borrows light_blue instead of brown. It has its own char2 art in the
     * same icon families, plus its own OTHER_GRID_PANEL background, which CHAR1 lacks.
     */
    public static final int THEME_INDEX_CHAR2 = 5;
    /**
     * LIGHT_BLUE is the only theme given icon_contact_refresh_gray in CONTACT_HEAD_REFRESH; the
     * other themes get the white icon or character art there.
     */
    public static final int THEME_INDEX_LIGHT_BLUE = 6;
    /**
     * NAVY_BLUE resources double as PURPLE's and RED's in the footer, chat attachment,
     * quick-action, navigation-icon and other-grid tables. A change to a navy_blue drawable
     * therefore shows up under themes 7, 8 and 9 in those places.
     */
    public static final int THEME_INDEX_NAVY_BLUE = 7;
    /**
     * PURPLE has its own resources in the header, background, text-color, header-menu, contact and
     * stamp segment, down-arrow, chat-text and check-in tables. In the footer, chat-menu,
     * navigation and other-grid tables it maps to navy_blue.
     */
    public static final int THEME_INDEX_PURPLE = 8;
    /**
     * RED has its own header, background, text, navigation-color and check-in resources, and it is
     * the only theme whose CHAT_SYSTEM_BG is system_round_red. In the footer, chat-menu, icon and
     * other-grid tables it uses navy_blue.
     */
    public static final int THEME_INDEX_RED = 9;
    /**
     * CHAR3 has the highest index and its own char3 art in most tables. It shares RED's bg_red in
     * BACKGROUND_COLOR, takes navy_blue in ID_SEARCH_POINT, PHONE_BUTTON_READY and the first three
     * navigation icons, takes light_blue in the later navigation icons, and takes
     * phone_ready_white in PHONE_BUTTON_READY_DRAW_CHAT.
     */
    public static final int THEME_INDEX_CHAR3 = 10;

    /**
     * Charge ids are a separate numbering from the theme indices. THEME_CHARGE_ID_CHAR3 is 1 while
     * THEME_INDEX_CHAR3 is 10, and 1 passed as a theme id would select PINK, so the two sets of
     * constants must not be mixed in getResourceId.
     */
    public static final int THEME_CHARGE_ID_FREE = 0;
    public static final int THEME_CHARGE_ID_CHAR3 = 1;

    /**
     * Keys of the outer table. Each string names one UI element, and initialize stores one
     * theme-to-resource table under it. Lookup goes by string equality, so the value matters, not
     * the constant's name. Two constants sharing a value would let the later table replace the
     * earlier one, because HashMap.put overwrites.
     */
    public static final String HEADER_BG = "HEADER_BG";
    public static final String HEADER_TEXT = "HEADER_TEXT";
    public static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";
    public static final String TEXT_SELECTOR = "TEXT_SELECTOR";
    public static final String TEXT_DT = "TEXT_DT";
    public static final String TEXT_SELECTOR_BG_WHITE = "TEXT_SELECTOR_BG_WHITE";
    public static final String HEADER_MENU_ICON = "HEADER_MENU_ICON";
    /**
     * CONTACT_HEAD_TEXT_SELECTOR and the three CONTACT_HEAD_BG_* keys form a set: left, center and
     * right segment backgrounds plus their text selector, all built with the same per-theme
     * layout.
     */
    public static final String CONTACT_HEAD_TEXT_SELECTOR = "CONTACT_HEAD_TEXT_SELECTOR";
    public static final String CONTACT_HEAD_BG_LEFT = "CONTACT_HEAD_BG_LEFT";
    public static final String CONTACT_HEAD_BG_CENTER = "CONTACT_HEAD_BG_CENTER";
    public static final String CONTACT_HEAD_BG_RIGHT = "CONTACT_HEAD_BG_RIGHT";
    public static final String CONTACT_HEAD_REFRESH = "CONTACT_HEAD_REFRESH";
    public static final String MAIN_FOOTER_CONTACT = "MAIN_FOOTER_CONTACT";
    public static final String MAIN_FOOTER_MESSAGE = "MAIN_FOOTER_MESSAGE";
    public static final String MAIN_FOOTER_FRIEND = "MAIN_FOOTER_FRIEND";
    public static final String MAIN_FOOTER_OTHER = "MAIN_FOOTER_OTHER";
    public static final String MAIN_FOOTER_TEXT_SELECTOR = "MAIN_FOOTER_TEXT_SELECTOR";
    /**
     * MAIN_FOOTER_BG_COLOR and MAIN_FOOTER_BG_DRAWABLE are the two keys whose tables store -1
     * instead of a resource id for some themes. A value read through them must be tested before it
     * is used as an id.
     */
    public static final String MAIN_FOOTER_BG_COLOR = "MAIN_FOOTER_BG_COLOR";
    public static final String MAIN_FOOTER_BG_DRAWABLE = "MAIN_FOOTER_BG_DRAWABLE";
    /**
     * getUserDefault reads this key, and only for the three character themes. PARTY_DEFAULT and
     * GROUP_DEFAULT are read only through getResourceId.
     */
    public static final String USER_DEFAULT = "USER_DEFAULT";
    public static final String PARTY_DEFAULT = "PARTY_DEFAULT";
    public static final String GROUP_DEFAULT = "GROUP_DEFAULT";
    /**
     * The blue, red and gray button keys and their text selectors resolve to one drawable under
     * all ten themes. The theme id passed with them only has to be one of the stored values 1..10.
     */
    public static final String COMMON_BUTTON_BLUE = "COMMON_BUTTON_BLUE";
    public static final String COMMON_BUTTON_BLUE_TEXT_SELECTOR = "COMMON_BUTTON_BLUE_TEXT_SELECTOR";
    public static final String COMMON_BUTTON_RED = "COMMON_BUTTON_RED";
    public static final String COMMON_BUTTON_RED_TEXT_SELECTOR = "COMMON_BUTTON_RED_TEXT_SELECTOR";
    public static final String COMMON_BUTTON_GRAY = "COMMON_BUTTON_GRAY";
    public static final String COMMON_BUTTON_GRAY_TEXT_SELECTOR = "COMMON_BUTTON_GRAY_TEXT_SELECTOR";
    public static final String COMMON_BUTTON_WHITE = "COMMON_BUTTON_WHITE";
    public static final String STAMP_BUTTON_BLUE = "STAMP_BUTTON_BLUE";
    /**
     * Both SELF keys resolve to balloon_self_blue and both ANOTHER keys to balloon2_another_white,
     * whichever theme is given, so each pair currently returns one drawable.
     */
    public static final String CHAT_BALLOON_SELF = "CHAT_BALLOON_SELF";
    public static final String CHAT_BALLOON2_SELF = "CHAT_BALLOON2_SELF";
    public static final String CHAT_BALLOON_ANOTHER = "CHAT_BALLOON_ANOTHER";
    public static final String CHAT_BALLOON2_ANOTHER = "CHAT_BALLOON2_ANOTHER";
    public static final String HEADER_DOWN_ARROW = "HEADER_DOWN_ARROW";
    /**
     * Attachment-menu icon keys. Each has a table where PURPLE and RED take navy_blue, the other
     * plain themes have their own selector, and each character theme has its own art.
     */
    public static final String CHAT_BOTTOMMENU_PICTURE = "CHAT_BOTTOMMENU_PICTURE";
    public static final String CHAT_BOTTOMMENU_MOVIE = "CHAT_BOTTOMMENU_MOVIE";
    public static final String CHAT_BOTTOMMENU_CAMERA = "CHAT_BOTTOMMENU_CAMERA";
    public static final String CHAT_BOTTOMMENU_DRAWMAIL = "CHAT_BOTTOMMENU_DRAWMAIL";
    public static final String CHAT_BOTTOMMENU_DRAWCHAT = "CHAT_BOTTOMMENU_DRAWCHAT";
    public static final String CHAT_BOTTOMMENU_CONTACT = "CHAT_BOTTOMMENU_CONTACT";
    public static final String CHAT_BOTTOMMENU_TEMPLATE = "CHAT_BOTTOMMENU_TEMPLATE";
    public static final String CHAT_BOTTOMMENU_CARDMAIL = "CHAT_BOTTOMMENU_CARDMAIL";
    public static final String CHAT_BOTTOMMENU_SNAPDECO = "CHAT_BOTTOMMENU_SNAPDECO";
    public static final String CHAT_BOTTOMMENU_PHONE = "CHAT_BOTTOMMENU_PHONE";
    public static final String CHAT_BOTTOMMENU_SCRAPBOOK = "CHAT_BOTTOMMENU_SCRAPBOOK";
    public static final String CHAT_BOTTOMMENU_MAP = "CHAT_BOTTOMMENU_MAP";
    public static final String CHAT_BOTTOMMENU_REPORT = "CHAT_BOTTOMMENU_REPORT";
    public static final String CHAT_BOTTOMMENU_TEXT_SELECTOR = "CHAT_BOTTOMMENU_TEXT_SELECTOR";
    public static final String CHAT_BOTTOMMENU_PANEL = "CHAT_BOTTOMMENU_PANEL";
    /**
     * Quick-action bar keys for the chat screen. The icon keys share one theme layout, while
     * EDITNAME is theme-independent.
     */
    public static final String CHAT_TOPMENU_INVITE = "CHAT_TOPMENU_INVITE";
    public static final String CHAT_TOPMENU_BLOCK = "CHAT_TOPMENU_BLOCK";
    public static final String CHAT_TOPMENU_EDIT = "CHAT_TOPMENU_EDIT";
    public static final String CHAT_TOPMENU_LEAVE = "CHAT_TOPMENU_LEAVE";
    public static final String CHAT_TOPMENU_BGSETTING = "CHAT_TOPMENU_BGSETTING";
    public static final String CHAT_TOPMENU_EDITNAME = "CHAT_TOPMENU_EDITNAME";
    public static final String CHAT_TOPMENU_BG = "CHAT_TOPMENU_BG";
    /**
     * Its string value drops the _SELECTOR suffix, so the table is stored and found under
     * "CHAT_TOPMENU_TEXT". Code that builds the key string by hand from the constant's name would
     * miss it.
     */
    public static final String CHAT_TOPMENU_TEXT_SELECTOR = "CHAT_TOPMENU_TEXT";
    public static final String COMMON_BUTTON_WHITE_TEXT_SELECTOR = "COMMON_BUTTON_WHITE_TEXT_SELECTOR";
    public static final String CHAT_BOTTOM_SEND_TEXT_SELECTOR = "CHAT_BOTTOM_SEND_TEXT_SELECTOR";
    public static final String CHAT_TEXT = "CHAT_TEXT";
    public static final String CHAT_SYSTEM_BG = "CHAT_SYSTEM_BG";
    public static final String ID_SEARCH_POINT = "ID_SEARCH_POINT";
    public static final String STAMP_HEAD_TEXT_SELECTOR = "STAMP_HEAD_TEXT_SELECTOR";
    /**
     * Stamp header keys, structured like the contact header set: a text selector plus left, center
     * and right segment backgrounds.
     */
    public static final String STAMP_HEAD_BG_LEFT = "STAMP_HEAD_BG_LEFT";
    public static final String STAMP_HEAD_BG_CENTER = "STAMP_HEAD_BG_CENTER";

    public static final String STAMP_HEAD_BG_RIGHT = "STAMP_HEAD_BG_RIGHT";
    /**
     * Key strings spelled FRIEDN, as in the constant names. The spelling is part of the stored
     * key, so a literal spelled differently would not find these tables.
     */
    public static final String ADD_FRIEDN_MENU_TEXT = "ADD_FRIEDN_MENU_TEXT";
    public static final String ADD_FRIEDN_MENU_QR = "ADD_FRIEDN_MENU_QR";
    public static final String ADD_FRIEDN_MENU_IDSEARCH = "ADD_FRIEDN_MENU_IDSEARCH";
    public static final String ADD_FRIEDN_MENU_SWIPE = "ADD_FRIEDN_MENU_SWIPE";
    public static final String ADD_FRIEDN_MENU_NEARFRIEND = "ADD_FRIEDN_MENU_NEARFRIEND";
    public static final String ADD_FRIEDN_MENU_INVITE = "ADD_FRIEDN_MENU_INVITE";
    public static final String NEARFRIEND_CHECKIN_OUT = "NEARFRIEND_CHECKIN_OUT";
    public static final String NEARFRIEND_DISTANCE_BUTTON = "NEARFRIEND_DISTANCE_BUTTON";
    public static final String NEARFRIEND_DISTANCE_TEXT = "NEARFRIEND_DISTANCE_TEXT";
    public static final String DRAW_HEAD_TRASH = "DRAW_HEAD_TRASH";
    public static final String DRAW_HEAD_CAMERA = "DRAW_HEAD_CAMERA";
    public static final String DRAW_HEAD_BGSELECT = "DRAW_HEAD_BGSELECT";
    public static final String DRAW_CHAT_HEAD_TRASH = "DRAW_CHAT_HEAD_TRASH";
    /**
     * Phone button state keys. Only the two ready-state tables vary with the theme; the calling,
     * receiving, disable, hang-up and wait-room tables hold one drawable for all themes.
     */
    public static final String PHONE_BUTTON_READY_DRAW_CHAT = "PHONE_BUTTON_READY_DRAW_CHAT";
    public static final String PHONE_BUTTON_READY = "PHONE_BUTTON_READY";
    public static final String PHONE_BUTTON_CALLING = "PHONE_BUTTON_CALLING";
    /**
     * Spelled RECEVING in both the constant name and its value; lookups match that exact string.
     */
    public static final String PHONE_BUTTON_RECEVING = "PHONE_BUTTON_RECEVING";
    public static final String PHONE_BUTTON_DISABLE = "PHONE_BUTTON_DISABLE";
    public static final String PHONE_BUTTON_HANGUP = "PHONE_BUTTON_HANGUP";
    public static final String PHONE_BUTTON_WAITROOMIN = "PHONE_BUTTON_WAITROOMIN";
    public static final String USER_DIALOG_ICON_ADDCONTACT = "USER_DIALOG_ICON_ADDCONTACT";
    public static final String USER_DIALOG_ICON_FAVORITE = "USER_DIALOG_ICON_FAVORITE";
    public static final String USER_DIALOG_ICON_MESSAGE = "USER_DIALOG_ICON_MESSAGE";
    public static final String USER_DIALOG_ICON_DRAWCHAT = "USER_DIALOG_ICON_DRAWCHAT";
    public static final String USER_DIALOG_ICON_FREECALL = "USER_DIALOG_ICON_FREECALL";
    /**
     * Navigation drawer keys. The color keys let RED keep its own resources, while the icon keys
     * send RED to navy_blue.
     */
    public static final String NAVIGATION_BG = "NAVIGATION_BG";
    public static final String NAVIGATION_TEXT = "NAVIGATION_TEXT";
    public static final String NAVIGATION_MENU_DIVIDER = "NAVIGATION_MENU_DIVIDER";
    public static final String NAVIGATION_MENU_DIVIDER_TEXT = "NAVIGATION_MENU_DIVIDER_TEXT";
    public static final String NAVIGATION_ITEM_DIVIDER = "NAVIGATION_ITEM_DIVIDER";
    /**
     * The table under this key is built from R.color.navigation_right_side_* resources, so the
     * side color it returns is edited through those resources.
     */
    public static final String NAVIGATION_LEFT_SIDE = "NAVIGATION_LEFT_SIDE";
    public static final String NAVIGATION_ITEM_BG = "NAVIGATION_ITEM_BG";
    public static final String NAVIGATION_GROUP = "NAVIGATION_GROUP";
    public static final String NAVIGATION_EDIT_CONTACT = "NAVIGATION_EDIT_CONTACT";
    public static final String NAVIGATION_CREATE_MESSAGE = "NAVIGATION_CREATE_MESSAGE";
    public static final String NAVIGATION_EDIT_MESSAGE = "NAVIGATION_EDIT_MESSAGE";
    public static final String NAVIGATION_DRAW_MAIL = "NAVIGATION_DRAW_MAIL";
    public static final String NAVIGATION_DRAW_CHAT = "NAVIGATION_DRAW_CHAT";
    public static final String NAVIGATION_CIRCLE_LAND = "NAVIGATION_CIRCLE_LAND";
    public static final String NAVIGATION_FRIEND_PLAZA = "NAVIGATION_FRIEND_PLAZA";
    public static final String NAVIGATION_PUBLIC_ACCOUNT = "NAVIGATION_PUBLIC_ACCOUNT";
    public static final String NAVIGATION_SETTING = "NAVIGATION_SETTING";
    public static final String NAVIGATION_ID_SEARCH = "NAVIGATION_ID_SEARCH";
    public static final String NAVIGATION_NEWS = "NAVIGATION_NEWS";
    public static final String NAVIGATION_INVITE = "NAVIGATION_INVITE";
    public static final String NAVIGATION_OMIKUJI = "NAVIGATION_OMIKUJI";
    /**
     * OTHER_PROFILE's table holds a single theme, 2. Looking it up with any other theme id throws
     * instead of returning a value.
     */
    public static final String OTHER_PROFILE = "OTHER_PROFILE";
    public static final String OTHER_NEWS = "OTHER_NEWS";
    public static final String OTHER_SETTING = "OTHER_SETTING";
    public static final String OTHER_STAMP = "OTHER_STAMP";
    public static final String OTHER_IDSEARCH = "OTHER_IDSEARCH";
    public static final String OTHER_INVITE = "OTHER_INVITE";
    public static final String OTHER_ABOUT_FIVETALK = "OTHER_ABOUT_FIVETALK";
    public static final String OTHER_FORTUNE = "OTHER_FORTUNE";
    public static final String OTHER_RECOMMEND = "OTHER_RECOMMEND";
    /**
     * INVITE_FRIENDS and OTHER_CAMPAIGN reuse the recommend tile's selectors for every theme
     * except BLUE.
     */
    public static final String INVITE_FRIENDS = "INVITE_FRIENDS";
    public static final String OTHER_CAMPAIGN = "OTHER_CAMPAIGN";
    public static final String OTHER_DRAWING_MAIL = "OTHER_DRAWING_MAIL";
    public static final String OTHER_DRAWING_CHAT = "OTHER_DRAWING_CHAT";
    public static final String OTHER_CIRCLELAND = "OTHER_CIRCLELAND";
    public static final String OTHER_FRIENDPLAZA = "OTHER_FRIENDPLAZA";
    public static final String OTHER_THEME_SETTING = "OTHER_THEME_SETTING";
    public static final String OTHER_PUBLIC_ACCOUNT = "OTHER_PUBLIC_ACCOUNT";
    public static final String OTHER_PURCHASE_SUBSCRIPTION = "OTHER_PURCHASE_SUBSCRIPTION";
    public static final String OTHER_GRID_PANEL = "OTHER_GRID_PANEL";
    /**
     * Resolves to the same ten ids as USER_DIALOG_ICON_FAVORITE.
     */
    public static final String ICON_FAVORITE_THREAD = "ICON_FAVORITE_THREAD";


    /**
     * Resolved at class load. An empty anonymous subclass is created and asked for its enclosing
     * class, which gives the simple name "ThemeUtil" without writing it as a literal, so the tag
     * follows the class if it is renamed.
     */
    private static final String TAG =
            new Object() {
            }.getClass().getEnclosingClass().getSimpleName();

    /**
     * Outer key is one of the string constants, inner key a theme index, value a drawable or color
     * id, or -1 in the two footer background tables. The field is null until initialize runs, and
     * it is never reset afterwards in this class.
     */
    private static HashMap<String, Map<Integer, Integer>> map;

    /**
     * Builds all tables in one pass. Calling it again is harmless because of the null check, which
     * makes later calls log and return. HashMap does not keep insertion order and nothing reads
     * the map during the build, so the order of the blocks below has no effect on lookups.
     */
    public static void initialize() {
        // The top frame of a freshly created Throwable is this method, so the log line reads
        // "#initialize". It is written on every call, including calls that return early.
        Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());
        // Makes the build happen once: once map is set, getResourceId's retry path for an unknown
        // key lands here and returns without adding anything.
        if (map != null) return;
        
        // Assigned before any table is added, so the field is non-null while the tables below are
        // still being put in.
        map = new HashMap<String, Map<Integer, Integer>>();
        // Header background drawables. The seven plain themes each have a header_bg_ image in
        // their own color; CHAR1 reuses brown, CHAR2 reuses light_blue, and CHAR3 has
        // header_bg_char3. So getResourceId(THEME_INDEX_CHAR1, HEADER_BG) and
        // getResourceId(THEME_INDEX_BROWN, HEADER_BG) return the same id, header_bg_brown.
        Map<Integer, Integer> headerBg = new HashMap<Integer, Integer>();
        headerBg.put(THEME_INDEX_PURPLE, R.drawable.header_bg_purple);
        headerBg.put(THEME_INDEX_NAVY_BLUE, R.drawable.header_bg_navy_blue);
        headerBg.put(THEME_INDEX_LIGHT_BLUE, R.drawable.header_bg_light_blue);
        headerBg.put(THEME_INDEX_PINK, R.drawable.header_bg_pink);
        headerBg.put(THEME_INDEX_BLUE, R.drawable.header_bg_blue);
        headerBg.put(THEME_INDEX_BROWN, R.drawable.header_bg_brown);
        headerBg.put(THEME_INDEX_CHAR1, R.drawable.header_bg_brown);
        headerBg.put(THEME_INDEX_CHAR2, R.drawable.header_bg_light_blue);
        headerBg.put(THEME_INDEX_RED, R.drawable.header_bg_red);
        headerBg.put(THEME_INDEX_CHAR3, R.drawable.header_bg_char3);
        // Each inner table is registered under its key right after it is filled. Putting a second
        // table under a key already used would silently replace the first one.
        map.put(HEADER_BG, headerBg);
        
        // Header text colors, the R.color counterpart of HEADER_BG with the same sharing: CHAR1
        // gets header_text_brown, CHAR2 header_text_light_blue, and CHAR3 header_text_char3. When
        // a theme is added, it needs an entry here as well as in HEADER_BG, or only the lookup
        // that lacks it will fail.
        Map<Integer, Integer> headerText = new HashMap<Integer, Integer>();
        headerText.put(THEME_INDEX_PURPLE, R.color.header_text_purple);
        headerText.put(THEME_INDEX_NAVY_BLUE, R.color.header_text_navy_blue);
        headerText.put(THEME_INDEX_LIGHT_BLUE, R.color.header_text_light_blue);
        headerText.put(THEME_INDEX_PINK, R.color.header_text_pink);
        headerText.put(THEME_INDEX_BLUE, R.color.header_text_blue);
        headerText.put(THEME_INDEX_BROWN, R.color.header_text_brown);
        headerText.put(THEME_INDEX_CHAR1, R.color.header_text_brown);
        headerText.put(THEME_INDEX_CHAR2, R.color.header_text_light_blue);
        headerText.put(THEME_INDEX_RED, R.color.header_text_red);
        headerText.put(THEME_INDEX_CHAR3, R.color.header_text_char3);
        map.put(HEADER_TEXT, headerText);

        // Screen background colors. Unlike most tables, CHAR3 has no color of its own here and
        // shares RED's bg_red, while CHAR1 and CHAR2 again reuse brown and light_blue. For
        // example, getResourceId(10, BACKGROUND_COLOR) returns R.color.bg_red, the same id as
        // getResourceId(9, BACKGROUND_COLOR).
        Map<Integer, Integer> backgroundColor = new HashMap<Integer, Integer>();
        backgroundColor.put(THEME_INDEX_PURPLE, R.color.bg_purple);
        backgroundColor.put(THEME_INDEX_NAVY_BLUE, R.color.bg_navy_blue);
        backgroundColor.put(THEME_INDEX_LIGHT_BLUE, R.color.bg_light_blue);
        backgroundColor.put(THEME_INDEX_PINK, R.color.bg_pink);
        backgroundColor.put(THEME_INDEX_BLUE, R.color.bg_blue);
        backgroundColor.put(THEME_INDEX_BROWN, R.color.bg_brown);
        backgroundColor.put(THEME_INDEX_CHAR1, R.color.bg_brown);
        backgroundColor.put(THEME_INDEX_CHAR2, R.color.bg_light_blue);
        backgroundColor.put(THEME_INDEX_RED, R.color.bg_red);
        backgroundColor.put(THEME_INDEX_CHAR3, R.color.bg_red);
        map.put(BACKGROUND_COLOR, backgroundColor);

        // Text color selectors, stored as R.color ids with text_selector_bg_ names. The seven
        // plain themes each have their own entry; CHAR1 and CHAR2 borrow brown and light_blue, and
        // CHAR3 has text_selector_bg_char3.
        Map<Integer, Integer> textSelector = new HashMap<Integer, Integer>();

        textSelector.put(THEME_INDEX_PURPLE, R.color.text_selector_bg_purple);
        textSelector.put(THEME_INDEX_NAVY_BLUE, R.color.text_selector_bg_navy_blue);
        textSelector.put(THEME_INDEX_LIGHT_BLUE, R.color.text_selector_bg_light_blue);
        textSelector.put(THEME_INDEX_PINK, R.color.text_selector_bg_pink);
        textSelector.put(THEME_INDEX_BLUE, R.color.text_selector_bg_blue);
        textSelector.put(THEME_INDEX_BROWN, R.color.text_selector_bg_brown);
        textSelector.put(THEME_INDEX_CHAR1, R.color.text_selector_bg_brown);
        textSelector.put(THEME_INDEX_CHAR2, R.color.text_selector_bg_light_blue);
        textSelector.put(THEME_INDEX_RED, R.color.text_selector_bg_red);
        textSelector.put(THEME_INDEX_CHAR3, R.color.text_selector_bg_char3);
        map.put(TEXT_SELECTOR, textSelector);

        // Colors under the TEXT_DT key, built from R.color.text_dt_bg_* with the same per-theme
        // layout as TEXT_SELECTOR: seven plain themes with their own entry, CHAR1 mapped to brown,
        // CHAR2 to light_blue, CHAR3 to char3.
        Map<Integer, Integer> textDt = new HashMap<Integer, Integer>();
        textDt.put(THEME_INDEX_PURPLE, R.color.text_dt_bg_purple);
        textDt.put(THEME_INDEX_NAVY_BLUE, R.color.text_dt_bg_navy_blue);
        textDt.put(THEME_INDEX_LIGHT_BLUE, R.color.text_dt_bg_light_blue);
        textDt.put(THEME_INDEX_PINK, R.color.text_dt_bg_pink);
        textDt.put(THEME_INDEX_BLUE, R.color.text_dt_bg_blue);
        textDt.put(THEME_INDEX_BROWN, R.color.text_dt_bg_brown);
        textDt.put(THEME_INDEX_CHAR1, R.color.text_dt_bg_brown);
        textDt.put(THEME_INDEX_CHAR2, R.color.text_dt_bg_light_blue);
        textDt.put(THEME_INDEX_RED, R.color.text_dt_bg_red);
        textDt.put(THEME_INDEX_CHAR3, R.color.text_dt_bg_char3);
        map.put(TEXT_DT, textDt);

        // Color selectors from text_selector_bg_white_*. PURPLE and RED have no variant of their
        // own here and take navy_blue, so themes 7, 8 and 9 share one id. The same ten ids are
        // stored again under CHAT_BOTTOM_SEND_TEXT_SELECTOR and ADD_FRIEDN_MENU_TEXT, so a change
        // to one of these three tables is not seen through the other two keys.
        Map<Integer, Integer> textSelectorBgWhite = new HashMap<Integer, Integer>();
        textSelectorBgWhite.put(THEME_INDEX_PURPLE, R.color.text_selector_bg_white_navy_blue);
        textSelectorBgWhite.put(THEME_INDEX_NAVY_BLUE, R.color.text_selector_bg_white_navy_blue);
        textSelectorBgWhite.put(THEME_INDEX_LIGHT_BLUE, R.color.text_selector_bg_white_light_blue);
        textSelectorBgWhite.put(THEME_INDEX_PINK, R.color.text_selector_bg_white_pink);
        textSelectorBgWhite.put(THEME_INDEX_BLUE, R.color.text_selector_bg_white_blue);
        textSelectorBgWhite.put(THEME_INDEX_BROWN, R.color.text_selector_bg_white_brown);
        textSelectorBgWhite.put(THEME_INDEX_CHAR1, R.color.text_selector_bg_white_brown);
        textSelectorBgWhite.put(THEME_INDEX_CHAR2, R.color.text_selector_bg_white_light_blue);
        textSelectorBgWhite.put(THEME_INDEX_RED, R.color.text_selector_bg_white_navy_blue);
        textSelectorBgWhite.put(THEME_INDEX_CHAR3, R.color.text_selector_bg_white_char3);
        map.put(TEXT_SELECTOR_BG_WHITE, textSelectorBgWhite);


        // Selector drawables for the header menu button. PURPLE and RED have their own
        // selector_button_header_menu_ variants; CHAR1 uses the brown one, CHAR2 the light_blue
        // one, and CHAR3 the char3 one.
        Map<Integer, Integer> headerMenuIcon = new HashMap<Integer, Integer>();
        headerMenuIcon.put(THEME_INDEX_PURPLE, R.drawable.selector_button_header_menu_purple);
        headerMenuIcon.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_header_menu_navy_blue);
        headerMenuIcon.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_header_menu_light_blue);
        headerMenuIcon.put(THEME_INDEX_PINK, R.drawable.selector_button_header_menu_pink);
        headerMenuIcon.put(THEME_INDEX_BLUE, R.drawable.selector_button_header_menu_blue);
        headerMenuIcon.put(THEME_INDEX_BROWN, R.drawable.selector_button_header_menu_brown);
        headerMenuIcon.put(THEME_INDEX_CHAR1, R.drawable.selector_button_header_menu_brown);
        headerMenuIcon.put(THEME_INDEX_CHAR2, R.drawable.selector_button_header_menu_light_blue);
        headerMenuIcon.put(THEME_INDEX_RED, R.drawable.selector_button_header_menu_red);
        headerMenuIcon.put(THEME_INDEX_CHAR3, R.drawable.selector_button_header_menu_char3);
        map.put(HEADER_MENU_ICON, headerMenuIcon);

        // Text selectors for the contact header's segmented buttons. The ids come from R.drawable
        // although the resource names contain "color". getResourceId returns a plain int either
        // way and does not tell the caller which resource type it found.
        Map<Integer, Integer> contactHeadTextSelector = new HashMap<Integer, Integer>();
        contactHeadTextSelector.put(THEME_INDEX_PURPLE, R.drawable.selector_color_button_common2_text_purple);
        contactHeadTextSelector.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_color_button_common2_text_navy_blue);
        contactHeadTextSelector.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_color_button_common2_text_light_blue);
        contactHeadTextSelector.put(THEME_INDEX_PINK, R.drawable.selector_color_button_common2_text_pink);
        contactHeadTextSelector.put(THEME_INDEX_BLUE, R.drawable.selector_color_button_common2_text_blue);
        contactHeadTextSelector.put(THEME_INDEX_BROWN, R.drawable.selector_color_button_common2_text_brown);
        contactHeadTextSelector.put(THEME_INDEX_CHAR1, R.drawable.selector_color_button_common2_text_brown);
        contactHeadTextSelector.put(THEME_INDEX_CHAR2, R.drawable.selector_color_button_common2_text_light_blue);
        contactHeadTextSelector.put(THEME_INDEX_RED, R.drawable.selector_color_button_common2_text_red);
        contactHeadTextSelector.put(THEME_INDEX_CHAR3, R.drawable.selector_color_button_common2_text_char3);
        map.put(CONTACT_HEAD_TEXT_SELECTOR, contactHeadTextSelector);

        // Left segment background of the contact header's three-part button row; the center and
        // right tables follow. All three share one theme layout: their own variant for the seven
        // plain themes, brown for CHAR1, light_blue for CHAR2 and char3 for CHAR3.
        Map<Integer, Integer> contactHeadBgLeft = new HashMap<Integer, Integer>();
        contactHeadBgLeft.put(THEME_INDEX_PURPLE, R.drawable.selector_button_common2_left_purple);
        contactHeadBgLeft.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_common2_left_navy_blue);
        contactHeadBgLeft.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_common2_left_light_blue);
        contactHeadBgLeft.put(THEME_INDEX_PINK, R.drawable.selector_button_common2_left_pink);
        contactHeadBgLeft.put(THEME_INDEX_BLUE, R.drawable.selector_button_common2_left_blue);
        contactHeadBgLeft.put(THEME_INDEX_BROWN, R.drawable.selector_button_common2_left_brown);
        contactHeadBgLeft.put(THEME_INDEX_CHAR1, R.drawable.selector_button_common2_left_brown);
        contactHeadBgLeft.put(THEME_INDEX_CHAR2, R.drawable.selector_button_common2_left_light_blue);
        contactHeadBgLeft.put(THEME_INDEX_RED, R.drawable.selector_button_common2_left_red);
        contactHeadBgLeft.put(THEME_INDEX_CHAR3, R.drawable.selector_button_common2_left_char3);
        map.put(CONTACT_HEAD_BG_LEFT, contactHeadBgLeft);

        // Center segment, keyed exactly like the left and right tables. For example,
        // getResourceId(THEME_INDEX_PINK, CONTACT_HEAD_BG_CENTER) returns
        // selector_button_common2_center_pink.
        Map<Integer, Integer> contactHeadBgCenter = new HashMap<Integer, Integer>();
        contactHeadBgCenter.put(THEME_INDEX_PURPLE, R.drawable.selector_button_common2_center_purple);
        contactHeadBgCenter.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_common2_center_navy_blue);
        contactHeadBgCenter.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_common2_center_light_blue);
        contactHeadBgCenter.put(THEME_INDEX_PINK, R.drawable.selector_button_common2_center_pink);
        contactHeadBgCenter.put(THEME_INDEX_BLUE, R.drawable.selector_button_common2_center_blue);
        contactHeadBgCenter.put(THEME_INDEX_BROWN, R.drawable.selector_button_common2_center_brown);
        contactHeadBgCenter.put(THEME_INDEX_CHAR1, R.drawable.selector_button_common2_center_brown);
        contactHeadBgCenter.put(THEME_INDEX_CHAR2, R.drawable.selector_button_common2_center_light_blue);
        contactHeadBgCenter.put(THEME_INDEX_RED, R.drawable.selector_button_common2_center_red);
        contactHeadBgCenter.put(THEME_INDEX_CHAR3, R.drawable.selector_button_common2_center_char3);
        map.put(CONTACT_HEAD_BG_CENTER, contactHeadBgCenter);

        // Right segment. A theme entry changed in one of the three segment tables needs the same
        // change in the other two to keep the three lookups in step.
        Map<Integer, Integer> contactHeadBgRight = new HashMap<Integer, Integer>();
        contactHeadBgRight.put(THEME_INDEX_PURPLE, R.drawable.selector_button_common2_right_purple);
        contactHeadBgRight.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_common2_right_navy_blue);
        contactHeadBgRight.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_common2_right_light_blue);
        contactHeadBgRight.put(THEME_INDEX_PINK, R.drawable.selector_button_common2_right_pink);
        contactHeadBgRight.put(THEME_INDEX_BLUE, R.drawable.selector_button_common2_right_blue);
        contactHeadBgRight.put(THEME_INDEX_BROWN, R.drawable.selector_button_common2_right_brown);
        contactHeadBgRight.put(THEME_INDEX_CHAR1, R.drawable.selector_button_common2_right_brown);
        contactHeadBgRight.put(THEME_INDEX_CHAR2, R.drawable.selector_button_common2_right_light_blue);
        contactHeadBgRight.put(THEME_INDEX_RED, R.drawable.selector_button_common2_right_red);
        contactHeadBgRight.put(THEME_INDEX_CHAR3, R.drawable.selector_button_common2_right_char3);
        map.put(CONTACT_HEAD_BG_RIGHT, contactHeadBgRight);

        // Refresh icon in the contact header. Six plain themes (purple, navy_blue, pink, blue,
        // brown, red) share icon_contact_refresh_white; LIGHT_BLUE alone takes the gray icon; the
        // three character themes have their own icons. For example, theme 6 gives
        // icon_contact_refresh_gray and theme 2 gives icon_contact_refresh_white.
        Map<Integer, Integer> contactHeadRefresh = new HashMap<Integer, Integer>();
        contactHeadRefresh.put(THEME_INDEX_PURPLE, R.drawable.icon_contact_refresh_white);
        contactHeadRefresh.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_contact_refresh_white);
        contactHeadRefresh.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_contact_refresh_gray);
        contactHeadRefresh.put(THEME_INDEX_PINK, R.drawable.icon_contact_refresh_white);
        contactHeadRefresh.put(THEME_INDEX_BLUE, R.drawable.icon_contact_refresh_white);
        contactHeadRefresh.put(THEME_INDEX_BROWN, R.drawable.icon_contact_refresh_white);
        contactHeadRefresh.put(THEME_INDEX_CHAR1, R.drawable.icon_contact_refresh_char1);
        contactHeadRefresh.put(THEME_INDEX_CHAR2, R.drawable.icon_contact_refresh_char2);
        contactHeadRefresh.put(THEME_INDEX_RED, R.drawable.icon_contact_refresh_white);
        contactHeadRefresh.put(THEME_INDEX_CHAR3, R.drawable.icon_contact_refresh_char3);
        map.put(CONTACT_HEAD_REFRESH, contactHeadRefresh);

        // Positive-button background. All ten themes map to the same
        // selector_button_common_positivie, so the theme id does not change the result, but it
        // must still be one of the ten stored ids for the lookup to succeed.
        Map<Integer, Integer> commonButtonBlue = new HashMap<Integer, Integer>();
        commonButtonBlue.put(THEME_INDEX_PURPLE, R.drawable.selector_button_common_positivie);
        commonButtonBlue.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_common_positivie);
        commonButtonBlue.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_common_positivie);
        commonButtonBlue.put(THEME_INDEX_PINK, R.drawable.selector_button_common_positivie);
        commonButtonBlue.put(THEME_INDEX_BLUE, R.drawable.selector_button_common_positivie);
        commonButtonBlue.put(THEME_INDEX_BROWN, R.drawable.selector_button_common_positivie);
        commonButtonBlue.put(THEME_INDEX_CHAR1, R.drawable.selector_button_common_positivie);
        commonButtonBlue.put(THEME_INDEX_CHAR2, R.drawable.selector_button_common_positivie);
        commonButtonBlue.put(THEME_INDEX_RED, R.drawable.selector_button_common_positivie);
        commonButtonBlue.put(THEME_INDEX_CHAR3, R.drawable.selector_button_common_positivie);
        map.put(COMMON_BUTTON_BLUE, commonButtonBlue);

        // Text selector for that positive button: again one drawable,
        // selector_text_common_positive, under each theme id from 1 to 10.
        Map<Integer, Integer> commonButtonBlueTextSelector = new HashMap<Integer, Integer>();
        commonButtonBlueTextSelector.put(THEME_INDEX_PURPLE, R.drawable.selector_text_common_positive);
        commonButtonBlueTextSelector.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_text_common_positive);
        commonButtonBlueTextSelector.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_text_common_positive);
        commonButtonBlueTextSelector.put(THEME_INDEX_PINK, R.drawable.selector_text_common_positive);
        commonButtonBlueTextSelector.put(THEME_INDEX_BLUE, R.drawable.selector_text_common_positive);
        commonButtonBlueTextSelector.put(THEME_INDEX_BROWN, R.drawable.selector_text_common_positive);
        commonButtonBlueTextSelector.put(THEME_INDEX_CHAR1, R.drawable.selector_text_common_positive);
        commonButtonBlueTextSelector.put(THEME_INDEX_CHAR2, R.drawable.selector_text_common_positive);
        commonButtonBlueTextSelector.put(THEME_INDEX_RED, R.drawable.selector_text_common_positive);
        commonButtonBlueTextSelector.put(THEME_INDEX_CHAR3, R.drawable.selector_text_common_positive);
        map.put(COMMON_BUTTON_BLUE_TEXT_SELECTOR, commonButtonBlueTextSelector);


        // Red button background, independent of theme: selector_button_common_red for each of the
        // ten themes, RED included.
        Map<Integer, Integer> commonButtonRed = new HashMap<Integer, Integer>();
        commonButtonRed.put(THEME_INDEX_PURPLE, R.drawable.selector_button_common_red);
        commonButtonRed.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_common_red);
        commonButtonRed.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_common_red);
        commonButtonRed.put(THEME_INDEX_PINK, R.drawable.selector_button_common_red);
        commonButtonRed.put(THEME_INDEX_BLUE, R.drawable.selector_button_common_red);
        commonButtonRed.put(THEME_INDEX_BROWN, R.drawable.selector_button_common_red);
        commonButtonRed.put(THEME_INDEX_CHAR1, R.drawable.selector_button_common_red);
        commonButtonRed.put(THEME_INDEX_CHAR2, R.drawable.selector_button_common_red);
        commonButtonRed.put(THEME_INDEX_RED, R.drawable.selector_button_common_red);
        commonButtonRed.put(THEME_INDEX_CHAR3, R.drawable.selector_button_common_red);
        map.put(COMMON_BUTTON_RED, commonButtonRed);

        // Matching red text selector, selector_text_common_red, identical across all ten themes.
        Map<Integer, Integer> commonButtonRedTextSelector = new HashMap<Integer, Integer>();
        commonButtonRedTextSelector.put(THEME_INDEX_PURPLE, R.drawable.selector_text_common_red);
        commonButtonRedTextSelector.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_text_common_red);
        commonButtonRedTextSelector.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_text_common_red);
        commonButtonRedTextSelector.put(THEME_INDEX_PINK, R.drawable.selector_text_common_red);
        commonButtonRedTextSelector.put(THEME_INDEX_BLUE, R.drawable.selector_text_common_red);
        commonButtonRedTextSelector.put(THEME_INDEX_BROWN, R.drawable.selector_text_common_red);
        commonButtonRedTextSelector.put(THEME_INDEX_CHAR1, R.drawable.selector_text_common_red);
        commonButtonRedTextSelector.put(THEME_INDEX_CHAR2, R.drawable.selector_text_common_red);
        commonButtonRedTextSelector.put(THEME_INDEX_RED, R.drawable.selector_text_common_red);
        commonButtonRedTextSelector.put(THEME_INDEX_CHAR3, R.drawable.selector_text_common_red);
        map.put(COMMON_BUTTON_RED_TEXT_SELECTOR, commonButtonRedTextSelector);

        // Gray (negative) button background: selector_button_common_negative for all ten theme
        // ids.
        Map<Integer, Integer> commonButtonGray = new HashMap<Integer, Integer>();
        commonButtonGray.put(THEME_INDEX_PURPLE, R.drawable.selector_button_common_negative);
        commonButtonGray.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_common_negative);
        commonButtonGray.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_common_negative);
        commonButtonGray.put(THEME_INDEX_PINK, R.drawable.selector_button_common_negative);
        commonButtonGray.put(THEME_INDEX_BLUE, R.drawable.selector_button_common_negative);
        commonButtonGray.put(THEME_INDEX_BROWN, R.drawable.selector_button_common_negative);
        commonButtonGray.put(THEME_INDEX_CHAR1, R.drawable.selector_button_common_negative);
        commonButtonGray.put(THEME_INDEX_CHAR2, R.drawable.selector_button_common_negative);
        commonButtonGray.put(THEME_INDEX_RED, R.drawable.selector_button_common_negative);
        commonButtonGray.put(THEME_INDEX_CHAR3, R.drawable.selector_button_common_negative);
        map.put(COMMON_BUTTON_GRAY, commonButtonGray);

        // Negative text selector, selector_text_common_negative, the same for each theme. It pairs
        // with COMMON_BUTTON_GRAY.
        Map<Integer, Integer> commonButtonGrayTextSelector = new HashMap<Integer, Integer>();
        commonButtonGrayTextSelector.put(THEME_INDEX_PURPLE, R.drawable.selector_text_common_negative);
        commonButtonGrayTextSelector.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_text_common_negative);
        commonButtonGrayTextSelector.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_text_common_negative);
        commonButtonGrayTextSelector.put(THEME_INDEX_PINK, R.drawable.selector_text_common_negative);
        commonButtonGrayTextSelector.put(THEME_INDEX_BLUE, R.drawable.selector_text_common_negative);
        commonButtonGrayTextSelector.put(THEME_INDEX_BROWN, R.drawable.selector_text_common_negative);
        commonButtonGrayTextSelector.put(THEME_INDEX_CHAR1, R.drawable.selector_text_common_negative);
        commonButtonGrayTextSelector.put(THEME_INDEX_CHAR2, R.drawable.selector_text_common_negative);
        commonButtonGrayTextSelector.put(THEME_INDEX_RED, R.drawable.selector_text_common_negative);
        commonButtonGrayTextSelector.put(THEME_INDEX_CHAR3, R.drawable.selector_text_common_negative);
        map.put(COMMON_BUTTON_GRAY_TEXT_SELECTOR, commonButtonGrayTextSelector);

        // Stamp download button: one drawable, selector_common_button_stamp_download, stored under
        // each of the ten theme ids.
        Map<Integer, Integer> stampButtonBlue = new HashMap<Integer, Integer>();

        stampButtonBlue.put(THEME_INDEX_PURPLE, R.drawable.selector_common_button_stamp_download);
        stampButtonBlue.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_common_button_stamp_download);
        stampButtonBlue.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_common_button_stamp_download);
        stampButtonBlue.put(THEME_INDEX_PINK, R.drawable.selector_common_button_stamp_download);
        stampButtonBlue.put(THEME_INDEX_BLUE, R.drawable.selector_common_button_stamp_download);
        stampButtonBlue.put(THEME_INDEX_BROWN, R.drawable.selector_common_button_stamp_download);
        stampButtonBlue.put(THEME_INDEX_CHAR1, R.drawable.selector_common_button_stamp_download);
        stampButtonBlue.put(THEME_INDEX_CHAR2, R.drawable.selector_common_button_stamp_download);
        stampButtonBlue.put(THEME_INDEX_RED, R.drawable.selector_common_button_stamp_download);
        stampButtonBlue.put(THEME_INDEX_CHAR3, R.drawable.selector_common_button_stamp_download);
        map.put(STAMP_BUTTON_BLUE, stampButtonBlue);

        // Contact tab icon of the main footer. PURPLE and RED reuse the navy_blue selector;
        // LIGHT_BLUE, PINK, BLUE, BROWN and NAVY_BLUE have their own; each character theme has a
        // dedicated selector_tab_contact_charN. The message, friend and others tabs that follow
        // use the same layout.
        Map<Integer, Integer> mainFooterContact = new HashMap<Integer, Integer>();
        mainFooterContact.put(THEME_INDEX_PURPLE, R.drawable.selector_tab_contact_navy_blue);
        mainFooterContact.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_tab_contact_navy_blue);
        mainFooterContact.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_tab_contact_light_blue);
        mainFooterContact.put(THEME_INDEX_PINK, R.drawable.selector_tab_contact_pink);
        mainFooterContact.put(THEME_INDEX_BLUE, R.drawable.selector_tab_contact_blue);
        mainFooterContact.put(THEME_INDEX_BROWN, R.drawable.selector_tab_contact_brown);
        mainFooterContact.put(THEME_INDEX_CHAR1, R.drawable.selector_tab_contact_char1);
        mainFooterContact.put(THEME_INDEX_CHAR2, R.drawable.selector_tab_contact_char2);
        mainFooterContact.put(THEME_INDEX_RED, R.drawable.selector_tab_contact_navy_blue);
        mainFooterContact.put(THEME_INDEX_CHAR3, R.drawable.selector_tab_contact_char3);
        map.put(MAIN_FOOTER_CONTACT, mainFooterContact);

        // Message tab icon with the same theme layout as the contact tab: navy_blue for themes 7,
        // 8 and 9, their own variants for 1, 2, 3 and 6, and character art for 4, 5 and 10.
        Map<Integer, Integer> mainFooterMessage = new HashMap<Integer, Integer>();
        mainFooterMessage.put(THEME_INDEX_PURPLE, R.drawable.selector_tab_message_navy_blue);
        mainFooterMessage.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_tab_message_navy_blue);
        mainFooterMessage.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_tab_message_light_blue);
        mainFooterMessage.put(THEME_INDEX_PINK, R.drawable.selector_tab_message_pink);
        mainFooterMessage.put(THEME_INDEX_BLUE, R.drawable.selector_tab_message_blue);
        mainFooterMessage.put(THEME_INDEX_BROWN, R.drawable.selector_tab_message_brown);
        mainFooterMessage.put(THEME_INDEX_CHAR1, R.drawable.selector_tab_message_char1);
        mainFooterMessage.put(THEME_INDEX_CHAR2, R.drawable.selector_tab_message_char2);
        mainFooterMessage.put(THEME_INDEX_RED, R.drawable.selector_tab_message_navy_blue);
        mainFooterMessage.put(THEME_INDEX_CHAR3, R.drawable.selector_tab_message_char3);
        map.put(MAIN_FOOTER_MESSAGE, mainFooterMessage);

        // Friend tab icon. For example, getResourceId(THEME_INDEX_RED, MAIN_FOOTER_FRIEND) returns
        // selector_tab_friend_navy_blue, the same id as for NAVY_BLUE.
        Map<Integer, Integer> mainFooterFriend = new HashMap<Integer, Integer>();
        mainFooterFriend.put(THEME_INDEX_PURPLE, R.drawable.selector_tab_friend_navy_blue);
        mainFooterFriend.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_tab_friend_navy_blue);
        mainFooterFriend.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_tab_friend_light_blue);
        mainFooterFriend.put(THEME_INDEX_PINK, R.drawable.selector_tab_friend_pink);
        mainFooterFriend.put(THEME_INDEX_BLUE, R.drawable.selector_tab_friend_blue);
        mainFooterFriend.put(THEME_INDEX_BROWN, R.drawable.selector_tab_friend_brown);
        mainFooterFriend.put(THEME_INDEX_CHAR1, R.drawable.selector_tab_friend_char1);
        mainFooterFriend.put(THEME_INDEX_CHAR2, R.drawable.selector_tab_friend_char2);
        mainFooterFriend.put(THEME_INDEX_RED, R.drawable.selector_tab_friend_navy_blue);
        mainFooterFriend.put(THEME_INDEX_CHAR3, R.drawable.selector_tab_friend_char3);
        map.put(MAIN_FOOTER_FRIEND, mainFooterFriend);


        // Others tab icon, using selector_tab_others_* resources. The four footer tab tables
        // differ only in the resource name stem.
        Map<Integer, Integer> mainFooterOther = new HashMap<Integer, Integer>();
        mainFooterOther.put(THEME_INDEX_PURPLE, R.drawable.selector_tab_others_navy_blue);
        mainFooterOther.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_tab_others_navy_blue);
        mainFooterOther.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_tab_others_light_blue);
        mainFooterOther.put(THEME_INDEX_PINK, R.drawable.selector_tab_others_pink);
        mainFooterOther.put(THEME_INDEX_BLUE, R.drawable.selector_tab_others_blue);
        mainFooterOther.put(THEME_INDEX_BROWN, R.drawable.selector_tab_others_brown);
        mainFooterOther.put(THEME_INDEX_CHAR1, R.drawable.selector_tab_others_char1);
        mainFooterOther.put(THEME_INDEX_CHAR2, R.drawable.selector_tab_others_char2);
        mainFooterOther.put(THEME_INDEX_RED, R.drawable.selector_tab_others_navy_blue);
        mainFooterOther.put(THEME_INDEX_CHAR3, R.drawable.selector_tab_others_char3);
        map.put(MAIN_FOOTER_OTHER, mainFooterOther);

        // Footer tab label colors from R.color.selector_tab_bottom_*. Unlike the color tables near
        // the top, each character theme has its own label color here (char1, char2, char3),
        // matching its own tab icons; PURPLE and RED use navy_blue.
        Map<Integer, Integer> mainFooterTextSelector = new HashMap<Integer, Integer>();
        mainFooterTextSelector.put(THEME_INDEX_PURPLE, R.color.selector_tab_bottom_navy_blue);
        mainFooterTextSelector.put(THEME_INDEX_NAVY_BLUE, R.color.selector_tab_bottom_navy_blue);
        mainFooterTextSelector.put(THEME_INDEX_LIGHT_BLUE, R.color.selector_tab_bottom_light_blue);
        mainFooterTextSelector.put(THEME_INDEX_PINK, R.color.selector_tab_bottom_pink);
        mainFooterTextSelector.put(THEME_INDEX_BLUE, R.color.selector_tab_bottom_blue);
        mainFooterTextSelector.put(THEME_INDEX_BROWN, R.color.selector_tab_bottom_brown);
        mainFooterTextSelector.put(THEME_INDEX_CHAR1, R.color.selector_tab_bottom_char1);
        mainFooterTextSelector.put(THEME_INDEX_CHAR2, R.color.selector_tab_bottom_char2);
        mainFooterTextSelector.put(THEME_INDEX_RED, R.color.selector_tab_bottom_navy_blue);
        mainFooterTextSelector.put(THEME_INDEX_CHAR3, R.color.selector_tab_bottom_char3);
        map.put(MAIN_FOOTER_TEXT_SELECTOR, mainFooterTextSelector);

        // Footer background image. Only the character themes have one (tabbg_char1, tabbg_char2,
        // tabbg_char3); the other seven store -1. Combined with MAIN_FOOTER_BG_COLOR, every theme
        // has at least one entry that is a real resource id: seven through the color, CHAR1 and
        // CHAR2 through the drawable, CHAR3 through both.
        Map<Integer, Integer> mainFooterBgDrawable = new HashMap<Integer, Integer>();
        // -1 is never assigned by the resource compiler, so it cannot be confused with a real id,
        // but getResourceId returns it unchanged.
        mainFooterBgDrawable.put(THEME_INDEX_PURPLE, -1);
        mainFooterBgDrawable.put(THEME_INDEX_NAVY_BLUE, -1);
        mainFooterBgDrawable.put(THEME_INDEX_LIGHT_BLUE, -1);
        mainFooterBgDrawable.put(THEME_INDEX_PINK, -1);
        mainFooterBgDrawable.put(THEME_INDEX_BLUE, -1);
        mainFooterBgDrawable.put(THEME_INDEX_BROWN, -1);
        mainFooterBgDrawable.put(THEME_INDEX_CHAR1, R.drawable.tabbg_char1);
        mainFooterBgDrawable.put(THEME_INDEX_CHAR2, R.drawable.tabbg_char2);
        mainFooterBgDrawable.put(THEME_INDEX_RED, -1);
        mainFooterBgDrawable.put(THEME_INDEX_CHAR3, R.drawable.tabbg_char3);
        map.put(MAIN_FOOTER_BG_DRAWABLE, mainFooterBgDrawable);

        // Footer background color, the complement of the drawable table: footer_bg for eight
        // themes, -1 for CHAR1 and CHAR2. CHAR3 is the one theme with both tabbg_char3 and
        // footer_bg, so for theme 10 code that tries the drawable first and code that tries the
        // color first reach different backgrounds.
        Map<Integer, Integer> mainFooterBgColor = new HashMap<Integer, Integer>();
        mainFooterBgColor.put(THEME_INDEX_PURPLE, R.color.footer_bg);
        mainFooterBgColor.put(THEME_INDEX_NAVY_BLUE, R.color.footer_bg);
        mainFooterBgColor.put(THEME_INDEX_LIGHT_BLUE, R.color.footer_bg);
        mainFooterBgColor.put(THEME_INDEX_PINK, R.color.footer_bg);
        mainFooterBgColor.put(THEME_INDEX_BLUE, R.color.footer_bg);
        mainFooterBgColor.put(THEME_INDEX_BROWN, R.color.footer_bg);
        // CHAR1 and CHAR2 store -1 here because their footer look comes from the drawable table.
        mainFooterBgColor.put(THEME_INDEX_CHAR1, -1);
        mainFooterBgColor.put(THEME_INDEX_CHAR2, -1);
        mainFooterBgColor.put(THEME_INDEX_RED, R.color.footer_bg);
        mainFooterBgColor.put(THEME_INDEX_CHAR3, R.color.footer_bg);
        map.put(MAIN_FOOTER_BG_COLOR, mainFooterBgColor);

        // Placeholder user image per theme. getUserDefault reads this table only for CHAR1, CHAR2
        // and CHAR3, giving image_nophoto_user_char1, _char2 and _char3. The other entries, such
        // as image_nophoto_user_pink or image_nophoto_user_1_navy_blue for PURPLE, NAVY_BLUE and
        // RED, are reached only by calling getResourceId with USER_DEFAULT directly.
        Map<Integer, Integer> userDefault = new HashMap<Integer, Integer>();
        userDefault.put(THEME_INDEX_PURPLE, R.drawable.image_nophoto_user_1_navy_blue);
        userDefault.put(THEME_INDEX_NAVY_BLUE, R.drawable.image_nophoto_user_1_navy_blue);
        userDefault.put(THEME_INDEX_LIGHT_BLUE, R.drawable.image_nophoto_user_light_blue);
        userDefault.put(THEME_INDEX_PINK, R.drawable.image_nophoto_user_pink);
        userDefault.put(THEME_INDEX_BLUE, R.drawable.image_nophoto_user_blue);
        userDefault.put(THEME_INDEX_BROWN, R.drawable.image_nophoto_user_brown);
        userDefault.put(THEME_INDEX_CHAR1, R.drawable.image_nophoto_user_char1);
        userDefault.put(THEME_INDEX_CHAR2, R.drawable.image_nophoto_user_char2);
        userDefault.put(THEME_INDEX_RED, R.drawable.image_nophoto_user_1_navy_blue);
        userDefault.put(THEME_INDEX_CHAR3, R.drawable.image_nophoto_user_char3);
        map.put(USER_DEFAULT, userDefault);

        // Placeholder group image: navy_blue for PURPLE, NAVY_BLUE and RED, a color-named image
        // for LIGHT_BLUE, PINK, BLUE and BROWN, and image_nophoto_group_charN for the character
        // themes. Groups have no name-based variation in this class.
        Map<Integer, Integer> groupDefault = new HashMap<Integer, Integer>();
        groupDefault.put(THEME_INDEX_PURPLE, R.drawable.image_nophoto_group_navy_blue);
        groupDefault.put(THEME_INDEX_NAVY_BLUE, R.drawable.image_nophoto_group_navy_blue);
        groupDefault.put(THEME_INDEX_LIGHT_BLUE, R.drawable.image_nophoto_group_light_blue);
        groupDefault.put(THEME_INDEX_PINK, R.drawable.image_nophoto_group_pink);
        groupDefault.put(THEME_INDEX_BLUE, R.drawable.image_nophoto_group_blue);
        groupDefault.put(THEME_INDEX_BROWN, R.drawable.image_nophoto_group_brown);
        groupDefault.put(THEME_INDEX_CHAR1, R.drawable.image_nophoto_group_char1);
        groupDefault.put(THEME_INDEX_CHAR2, R.drawable.image_nophoto_group_char2);
        groupDefault.put(THEME_INDEX_RED, R.drawable.image_nophoto_group_navy_blue);
        groupDefault.put(THEME_INDEX_CHAR3, R.drawable.image_nophoto_group_char3);
        map.put(GROUP_DEFAULT, groupDefault);

        // Placeholder party image with the same theme layout as GROUP_DEFAULT. PARTY_DEFAULT is
        // declared before GROUP_DEFAULT among the constants but built after it, which has no
        // effect because the outer map is looked up by string.
        Map<Integer, Integer> partyDefault = new HashMap<Integer, Integer>();
        partyDefault.put(THEME_INDEX_PURPLE, R.drawable.image_nophoto_party_navy_blue);
        partyDefault.put(THEME_INDEX_NAVY_BLUE, R.drawable.image_nophoto_party_navy_blue);
        partyDefault.put(THEME_INDEX_LIGHT_BLUE, R.drawable.image_nophoto_party_light_blue);
        partyDefault.put(THEME_INDEX_PINK, R.drawable.image_nophoto_party_pink);
        partyDefault.put(THEME_INDEX_BLUE, R.drawable.image_nophoto_party_blue);
        partyDefault.put(THEME_INDEX_BROWN, R.drawable.image_nophoto_party_brown);
        partyDefault.put(THEME_INDEX_CHAR1, R.drawable.image_nophoto_party_char1);
        partyDefault.put(THEME_INDEX_CHAR2, R.drawable.image_nophoto_party_char2);
        partyDefault.put(THEME_INDEX_RED, R.drawable.image_nophoto_party_navy_blue);
        partyDefault.put(THEME_INDEX_CHAR3, R.drawable.image_nophoto_party_char3);
        map.put(PARTY_DEFAULT, partyDefault);

        // Own-message balloon: balloon_self_blue for all ten themes.
        Map<Integer, Integer> chatBalloonSelf = new HashMap<Integer, Integer>();
        chatBalloonSelf.put(THEME_INDEX_PURPLE, R.drawable.balloon_self_blue);
        chatBalloonSelf.put(THEME_INDEX_NAVY_BLUE, R.drawable.balloon_self_blue);
        chatBalloonSelf.put(THEME_INDEX_LIGHT_BLUE, R.drawable.balloon_self_blue);
        chatBalloonSelf.put(THEME_INDEX_PINK, R.drawable.balloon_self_blue);
        chatBalloonSelf.put(THEME_INDEX_BLUE, R.drawable.balloon_self_blue);
        chatBalloonSelf.put(THEME_INDEX_BROWN, R.drawable.balloon_self_blue);
        chatBalloonSelf.put(THEME_INDEX_CHAR1, R.drawable.balloon_self_blue);
        chatBalloonSelf.put(THEME_INDEX_CHAR2, R.drawable.balloon_self_blue);
        chatBalloonSelf.put(THEME_INDEX_RED, R.drawable.balloon_self_blue);
        chatBalloonSelf.put(THEME_INDEX_CHAR3, R.drawable.balloon_self_blue);
        map.put(CHAT_BALLOON_SELF, chatBalloonSelf);


        // Second own-message balloon key. It also stores balloon_self_blue under every theme, so
        // the two SELF keys return identical ids, though either table can be changed without
        // touching the other.
        Map<Integer, Integer> chatBalloon2Self = new HashMap<Integer, Integer>();
        chatBalloon2Self.put(THEME_INDEX_PURPLE, R.drawable.balloon_self_blue);
        chatBalloon2Self.put(THEME_INDEX_NAVY_BLUE, R.drawable.balloon_self_blue);
        chatBalloon2Self.put(THEME_INDEX_LIGHT_BLUE, R.drawable.balloon_self_blue);
        chatBalloon2Self.put(THEME_INDEX_PINK, R.drawable.balloon_self_blue);
        chatBalloon2Self.put(THEME_INDEX_BLUE, R.drawable.balloon_self_blue);
        chatBalloon2Self.put(THEME_INDEX_BROWN, R.drawable.balloon_self_blue);
        chatBalloon2Self.put(THEME_INDEX_CHAR1, R.drawable.balloon_self_blue);
        chatBalloon2Self.put(THEME_INDEX_CHAR2, R.drawable.balloon_self_blue);
        chatBalloon2Self.put(THEME_INDEX_RED, R.drawable.balloon_self_blue);
        chatBalloon2Self.put(THEME_INDEX_CHAR3, R.drawable.balloon_self_blue);
        map.put(CHAT_BALLOON2_SELF, chatBalloon2Self);

        // Other-party balloon: balloon2_another_white under each theme id.
        Map<Integer, Integer> chatBalloonAnother = new HashMap<Integer, Integer>();
        chatBalloonAnother.put(THEME_INDEX_PURPLE, R.drawable.balloon2_another_white);
        chatBalloonAnother.put(THEME_INDEX_NAVY_BLUE, R.drawable.balloon2_another_white);
        chatBalloonAnother.put(THEME_INDEX_LIGHT_BLUE, R.drawable.balloon2_another_white);
        chatBalloonAnother.put(THEME_INDEX_PINK, R.drawable.balloon2_another_white);
        chatBalloonAnother.put(THEME_INDEX_BLUE, R.drawable.balloon2_another_white);
        chatBalloonAnother.put(THEME_INDEX_BROWN, R.drawable.balloon2_another_white);
        chatBalloonAnother.put(THEME_INDEX_CHAR1, R.drawable.balloon2_another_white);
        chatBalloonAnother.put(THEME_INDEX_CHAR2, R.drawable.balloon2_another_white);
        chatBalloonAnother.put(THEME_INDEX_RED, R.drawable.balloon2_another_white);
        chatBalloonAnother.put(THEME_INDEX_CHAR3, R.drawable.balloon2_another_white);
        map.put(CHAT_BALLOON_ANOTHER, chatBalloonAnother);

        // The second ANOTHER key also holds balloon2_another_white in all ten slots, so
        // CHAT_BALLOON_ANOTHER and CHAT_BALLOON2_ANOTHER resolve to the same drawable.
        Map<Integer, Integer> chatBalloon2Another = new HashMap<Integer, Integer>();
        chatBalloon2Another.put(THEME_INDEX_PURPLE, R.drawable.balloon2_another_white);
        chatBalloon2Another.put(THEME_INDEX_NAVY_BLUE, R.drawable.balloon2_another_white);
        chatBalloon2Another.put(THEME_INDEX_LIGHT_BLUE, R.drawable.balloon2_another_white);
        chatBalloon2Another.put(THEME_INDEX_PINK, R.drawable.balloon2_another_white);
        chatBalloon2Another.put(THEME_INDEX_BLUE, R.drawable.balloon2_another_white);
        chatBalloon2Another.put(THEME_INDEX_BROWN, R.drawable.balloon2_another_white);
        chatBalloon2Another.put(THEME_INDEX_CHAR1, R.drawable.balloon2_another_white);
        chatBalloon2Another.put(THEME_INDEX_CHAR2, R.drawable.balloon2_another_white);
        chatBalloon2Another.put(THEME_INDEX_RED, R.drawable.balloon2_another_white);
        chatBalloon2Another.put(THEME_INDEX_CHAR3, R.drawable.balloon2_another_white);
        map.put(CHAT_BALLOON2_ANOTHER, chatBalloon2Another);

        // Down-arrow button in the header. The seven plain themes get a selector_button_phrase_
        // drawable in their own color, purple and red included. The character themes get
        // button_phrase_pressed_charN instead, names without the selector_ prefix.
        Map<Integer, Integer> headerDownArrow = new HashMap<Integer, Integer>();
        headerDownArrow.put(THEME_INDEX_PURPLE, R.drawable.selector_button_phrase_purple);
        headerDownArrow.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_phrase_navy_blue);
        headerDownArrow.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_phrase_light_blue);
        headerDownArrow.put(THEME_INDEX_PINK, R.drawable.selector_button_phrase_pink);
        headerDownArrow.put(THEME_INDEX_BLUE, R.drawable.selector_button_phrase_blue);
        headerDownArrow.put(THEME_INDEX_BROWN, R.drawable.selector_button_phrase_brown);
        headerDownArrow.put(THEME_INDEX_CHAR1, R.drawable.button_phrase_pressed_char1);
        headerDownArrow.put(THEME_INDEX_CHAR2, R.drawable.button_phrase_pressed_char2);
        headerDownArrow.put(THEME_INDEX_RED, R.drawable.selector_button_phrase_red);
        headerDownArrow.put(THEME_INDEX_CHAR3, R.drawable.button_phrase_pressed_char3);
        map.put(HEADER_DOWN_ARROW, headerDownArrow);

        // Gallery icon in the chat attachment menu. As in the other attachment icon tables, PURPLE
        // and RED use navy_blue, the other plain themes have their own, and each character theme
        // has selector_image_chat_extra_gallery_charN. For example, theme 8 gives
        // selector_image_chat_extra_gallery_navy_blue.
        Map<Integer, Integer> chatBottommenuPicture = new HashMap<Integer, Integer>();
        chatBottommenuPicture.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_gallery_navy_blue);
        chatBottommenuPicture.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_gallery_navy_blue);
        chatBottommenuPicture.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_gallery_light_blue);
        chatBottommenuPicture.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_gallery_pink);
        chatBottommenuPicture.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_gallery_blue);
        chatBottommenuPicture.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_gallery_brown);
        chatBottommenuPicture.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_gallery_char1);
        chatBottommenuPicture.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_gallery_char2);
        chatBottommenuPicture.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_gallery_navy_blue);
        chatBottommenuPicture.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_gallery_char3);
        map.put(CHAT_BOTTOMMENU_PICTURE, chatBottommenuPicture);

        // Video icon from selector_image_chat_extra_video_*, laid out exactly like the gallery
        // table.
        Map<Integer, Integer> chatBottommenuMovie = new HashMap<Integer, Integer>();
        chatBottommenuMovie.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_video_navy_blue);
        chatBottommenuMovie.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_video_navy_blue);
        chatBottommenuMovie.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_video_light_blue);
        chatBottommenuMovie.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_video_pink);
        chatBottommenuMovie.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_video_blue);
        chatBottommenuMovie.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_video_brown);
        chatBottommenuMovie.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_video_char1);
        chatBottommenuMovie.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_video_char2);
        chatBottommenuMovie.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_video_navy_blue);
        chatBottommenuMovie.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_video_char3);
        map.put(CHAT_BOTTOMMENU_MOVIE, chatBottommenuMovie);

        // The CAMERA key stores the *_photo_* drawables, not *_camera_*, so searching the
        // resources by the key's wording will not find them.
        Map<Integer, Integer> chatBottommenuCamera = new HashMap<Integer, Integer>();
        chatBottommenuCamera.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_photo_navy_blue);
        chatBottommenuCamera.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_photo_navy_blue);
        chatBottommenuCamera.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_photo_light_blue);
        chatBottommenuCamera.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_photo_pink);
        chatBottommenuCamera.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_photo_blue);
        chatBottommenuCamera.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_photo_brown);
        chatBottommenuCamera.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_photo_char1);
        chatBottommenuCamera.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_photo_char2);
        chatBottommenuCamera.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_photo_navy_blue);
        chatBottommenuCamera.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_photo_char3);
        map.put(CHAT_BOTTOMMENU_CAMERA, chatBottommenuCamera);

        // The DRAWMAIL key stores selector_image_chat_extra_illust_*, with the same theme layout
        // and char1, char2 and char3 art of its own.
        Map<Integer, Integer> chatBottommenuDrawmail = new HashMap<Integer, Integer>();
        chatBottommenuDrawmail.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_illust_navy_blue);
        chatBottommenuDrawmail.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_illust_navy_blue);
        chatBottommenuDrawmail.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_illust_light_blue);
        chatBottommenuDrawmail.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_illust_pink);
        chatBottommenuDrawmail.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_illust_blue);
        chatBottommenuDrawmail.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_illust_brown);
        chatBottommenuDrawmail.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_illust_char1);
        chatBottommenuDrawmail.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_illust_char2);
        chatBottommenuDrawmail.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_illust_navy_blue);
        chatBottommenuDrawmail.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_illust_char3);
        map.put(CHAT_BOTTOMMENU_DRAWMAIL, chatBottommenuDrawmail);

        // The DRAWCHAT key stores the *_draw_* selectors: navy_blue for PURPLE and RED, character
        // art for 4, 5 and 10.
        Map<Integer, Integer> chatBottommenuDrawchat = new HashMap<Integer, Integer>();
        chatBottommenuDrawchat.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_draw_navy_blue);
        chatBottommenuDrawchat.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_draw_navy_blue);
        chatBottommenuDrawchat.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_draw_light_blue);
        chatBottommenuDrawchat.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_draw_pink);
        chatBottommenuDrawchat.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_draw_blue);
        chatBottommenuDrawchat.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_draw_brown);
        chatBottommenuDrawchat.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_draw_char1);
        chatBottommenuDrawchat.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_draw_char2);
        chatBottommenuDrawchat.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_draw_navy_blue);
        chatBottommenuDrawchat.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_draw_char3);
        map.put(CHAT_BOTTOMMENU_DRAWCHAT, chatBottommenuDrawchat);

        // Contact-sharing icon, selector_image_chat_extra_contact_*, in the attachment-menu
        // layout.
        Map<Integer, Integer> chatBottommenuContact = new HashMap<Integer, Integer>();
        chatBottommenuContact.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_contact_navy_blue);
        chatBottommenuContact.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_contact_navy_blue);
        chatBottommenuContact.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_contact_light_blue);
        chatBottommenuContact.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_contact_pink);
        chatBottommenuContact.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_contact_blue);
        chatBottommenuContact.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_contact_brown);
        chatBottommenuContact.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_contact_char1);
        chatBottommenuContact.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_contact_char2);
        chatBottommenuContact.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_contact_navy_blue);
        chatBottommenuContact.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_contact_char3);
        map.put(CHAT_BOTTOMMENU_CONTACT, chatBottommenuContact);

        // The TEMPLATE key stores the *_phrase_* selectors.
        Map<Integer, Integer> chatBottommenuTemplate = new HashMap<Integer, Integer>();
        chatBottommenuTemplate.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_phrase_navy_blue);
        chatBottommenuTemplate.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_phrase_navy_blue);
        chatBottommenuTemplate.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_phrase_light_blue);
        chatBottommenuTemplate.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_phrase_pink);
        chatBottommenuTemplate.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_phrase_blue);
        chatBottommenuTemplate.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_phrase_brown);
        chatBottommenuTemplate.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_phrase_char1);
        chatBottommenuTemplate.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_phrase_char2);
        chatBottommenuTemplate.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_phrase_navy_blue);
        chatBottommenuTemplate.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_phrase_char3);
        map.put(CHAT_BOTTOMMENU_TEMPLATE, chatBottommenuTemplate);

        // The CARDMAIL key stores the *_greet_* selectors.
        Map<Integer, Integer> chatBottommenuCardmail = new HashMap<Integer, Integer>();
        chatBottommenuCardmail.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_greet_navy_blue);
        chatBottommenuCardmail.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_greet_navy_blue);
        chatBottommenuCardmail.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_greet_light_blue);
        chatBottommenuCardmail.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_greet_pink);
        chatBottommenuCardmail.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_greet_blue);
        chatBottommenuCardmail.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_greet_brown);
        chatBottommenuCardmail.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_greet_char1);
        chatBottommenuCardmail.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_greet_char2);
        chatBottommenuCardmail.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_greet_navy_blue);
        chatBottommenuCardmail.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_greet_char3);
        map.put(CHAT_BOTTOMMENU_CARDMAIL, chatBottommenuCardmail);

        // SNAPDECO icon from the *_snapdeco_* selectors, in the same layout.
        Map<Integer, Integer> chatBottommenuSnapdeco = new HashMap<Integer, Integer>();
        chatBottommenuSnapdeco.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_snapdeco_navy_blue);
        chatBottommenuSnapdeco.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_snapdeco_navy_blue);
        chatBottommenuSnapdeco.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_snapdeco_light_blue);
        chatBottommenuSnapdeco.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_snapdeco_pink);
        chatBottommenuSnapdeco.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_snapdeco_blue);
        chatBottommenuSnapdeco.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_snapdeco_brown);
        chatBottommenuSnapdeco.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_snapdeco_char1);
        chatBottommenuSnapdeco.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_snapdeco_char2);
        chatBottommenuSnapdeco.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_snapdeco_navy_blue);
        chatBottommenuSnapdeco.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_snapdeco_char3);
        map.put(CHAT_BOTTOMMENU_SNAPDECO, chatBottommenuSnapdeco);

        // Phone icon. The CHAR1 and CHAR2 entries use drawables ending in _chat1 and _chat2, while
        // CHAR3 uses _char3. The R field names follow the file names, so keep that spelling when
        // touching these resources.
        Map<Integer, Integer> chatBottommenuPhone = new HashMap<Integer, Integer>();
        chatBottommenuPhone.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_phone_navy_blue);
        chatBottommenuPhone.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_phone_navy_blue);
        chatBottommenuPhone.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_phone_light_blue);
        chatBottommenuPhone.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_phone_pink);
        chatBottommenuPhone.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_phone_blue);
        chatBottommenuPhone.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_phone_brown);
        chatBottommenuPhone.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_phone_chat1);
        chatBottommenuPhone.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_phone_chat2);
        chatBottommenuPhone.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_phone_navy_blue);
        chatBottommenuPhone.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_phone_char3);
        map.put(CHAT_BOTTOMMENU_PHONE, chatBottommenuPhone);

        // The SCRAPBOOK key stores the *_scrap_* selectors.
        Map<Integer, Integer> chatBottommenuScrapbook = new HashMap<Integer, Integer>();
        chatBottommenuScrapbook.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_scrap_navy_blue);
        chatBottommenuScrapbook.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_scrap_navy_blue);
        chatBottommenuScrapbook.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_scrap_light_blue);
        chatBottommenuScrapbook.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_scrap_pink);
        chatBottommenuScrapbook.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_scrap_blue);
        chatBottommenuScrapbook.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_scrap_brown);
        chatBottommenuScrapbook.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_scrap_char1);
        chatBottommenuScrapbook.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_scrap_char2);
        chatBottommenuScrapbook.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_scrap_navy_blue);
        chatBottommenuScrapbook.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_scrap_char3);
        map.put(CHAT_BOTTOMMENU_SCRAPBOOK, chatBottommenuScrapbook);

        // Map icon from the *_map_* selectors.
        Map<Integer, Integer> chatBottommenuMap = new HashMap<Integer, Integer>();
        chatBottommenuMap.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_map_navy_blue);
        chatBottommenuMap.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_map_navy_blue);
        chatBottommenuMap.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_map_light_blue);
        chatBottommenuMap.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_map_pink);
        chatBottommenuMap.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_map_blue);
        chatBottommenuMap.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_map_brown);
        chatBottommenuMap.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_map_char1);
        chatBottommenuMap.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_map_char2);
        chatBottommenuMap.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_map_navy_blue);
        chatBottommenuMap.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_map_char3);
        map.put(CHAT_BOTTOMMENU_MAP, chatBottommenuMap);

        // Report icon from the *_report_* selectors, the last icon table of the attachment menu.
        Map<Integer, Integer> chatBottommenuReport = new HashMap<Integer, Integer>();
        chatBottommenuReport.put(THEME_INDEX_PURPLE, R.drawable.selector_image_chat_extra_report_navy_blue);
        chatBottommenuReport.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_chat_extra_report_navy_blue);
        chatBottommenuReport.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_chat_extra_report_light_blue);
        chatBottommenuReport.put(THEME_INDEX_PINK, R.drawable.selector_image_chat_extra_report_pink);
        chatBottommenuReport.put(THEME_INDEX_BLUE, R.drawable.selector_image_chat_extra_report_blue);
        chatBottommenuReport.put(THEME_INDEX_BROWN, R.drawable.selector_image_chat_extra_report_brown);
        chatBottommenuReport.put(THEME_INDEX_CHAR1, R.drawable.selector_image_chat_extra_report_char1);
        chatBottommenuReport.put(THEME_INDEX_CHAR2, R.drawable.selector_image_chat_extra_report_char2);
        chatBottommenuReport.put(THEME_INDEX_RED, R.drawable.selector_image_chat_extra_report_navy_blue);
        chatBottommenuReport.put(THEME_INDEX_CHAR3, R.drawable.selector_image_chat_extra_report_char3);
        map.put(CHAT_BOTTOMMENU_REPORT, chatBottommenuReport);

        // Label color for the attachment menu items, R.color.selector_others_panel_text_*. Unlike
        // the icon tables, CHAR1 and CHAR2 have no label color of their own and take brown and
        // light_blue; CHAR3 has its own.
        Map<Integer, Integer> chatBottommenuTextSelector = new HashMap<Integer, Integer>();
        chatBottommenuTextSelector.put(THEME_INDEX_PURPLE, R.color.selector_others_panel_text_navy_blue);
        chatBottommenuTextSelector.put(THEME_INDEX_NAVY_BLUE, R.color.selector_others_panel_text_navy_blue);
        chatBottommenuTextSelector.put(THEME_INDEX_LIGHT_BLUE, R.color.selector_others_panel_text_light_blue);
        chatBottommenuTextSelector.put(THEME_INDEX_PINK, R.color.selector_others_panel_text_pink);
        chatBottommenuTextSelector.put(THEME_INDEX_BLUE, R.color.selector_others_panel_text_blue);
        chatBottommenuTextSelector.put(THEME_INDEX_BROWN, R.color.selector_others_panel_text_brown);
        chatBottommenuTextSelector.put(THEME_INDEX_CHAR1, R.color.selector_others_panel_text_brown);
        chatBottommenuTextSelector.put(THEME_INDEX_CHAR2, R.color.selector_others_panel_text_light_blue);
        chatBottommenuTextSelector.put(THEME_INDEX_RED, R.color.selector_others_panel_text_navy_blue);
        chatBottommenuTextSelector.put(THEME_INDEX_CHAR3, R.color.selector_others_panel_text_char3);
        map.put(CHAT_BOTTOMMENU_TEXT_SELECTOR, chatBottommenuTextSelector);

        // Panel background behind those items, selector_others_panel_background_*. It uses the
        // same theme layout as the label colors, so a theme switch changes text and panel
        // together.
        Map<Integer, Integer> chatBottommenuPanel = new HashMap<Integer, Integer>();
        chatBottommenuPanel.put(THEME_INDEX_PURPLE, R.drawable.selector_others_panel_background_navy_blue);
        chatBottommenuPanel.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_others_panel_background_navy_blue);
        chatBottommenuPanel.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_others_panel_background_light_blue);
        chatBottommenuPanel.put(THEME_INDEX_PINK, R.drawable.selector_others_panel_background_pink);
        chatBottommenuPanel.put(THEME_INDEX_BLUE, R.drawable.selector_others_panel_background_blue);
        chatBottommenuPanel.put(THEME_INDEX_BROWN, R.drawable.selector_others_panel_background_brown);
        chatBottommenuPanel.put(THEME_INDEX_CHAR1, R.drawable.selector_others_panel_background_brown);
        chatBottommenuPanel.put(THEME_INDEX_CHAR2, R.drawable.selector_others_panel_background_light_blue);
        chatBottommenuPanel.put(THEME_INDEX_RED, R.drawable.selector_others_panel_background_navy_blue);
        chatBottommenuPanel.put(THEME_INDEX_CHAR3, R.drawable.selector_others_panel_background_char3);
        map.put(CHAT_BOTTOMMENU_PANEL, chatBottommenuPanel);

        // Invite action in the chat's quick-action bar, from quick_invite_*. PURPLE and RED use
        // navy_blue and the character themes have their own. The block, edit, leave and
        // background-setting tables below use the same layout.
        Map<Integer, Integer> chatTopmenuInvite = new HashMap<Integer, Integer>();
        chatTopmenuInvite.put(THEME_INDEX_PURPLE, R.drawable.quick_invite_navy_blue);
        chatTopmenuInvite.put(THEME_INDEX_NAVY_BLUE, R.drawable.quick_invite_navy_blue);
        chatTopmenuInvite.put(THEME_INDEX_LIGHT_BLUE, R.drawable.quick_invite_light_blue);
        chatTopmenuInvite.put(THEME_INDEX_PINK, R.drawable.quick_invite_pink);
        chatTopmenuInvite.put(THEME_INDEX_BLUE, R.drawable.quick_invite_blue);
        chatTopmenuInvite.put(THEME_INDEX_BROWN, R.drawable.quick_invite_brown);
        chatTopmenuInvite.put(THEME_INDEX_CHAR1, R.drawable.quick_invite_char1);
        chatTopmenuInvite.put(THEME_INDEX_CHAR2, R.drawable.quick_invite_char2);
        chatTopmenuInvite.put(THEME_INDEX_RED, R.drawable.quick_invite_navy_blue);
        chatTopmenuInvite.put(THEME_INDEX_CHAR3, R.drawable.quick_invite_char3);
        map.put(CHAT_TOPMENU_INVITE, chatTopmenuInvite);

        // Block action from quick_block_*, in the quick-action layout.
        Map<Integer, Integer> chatTopmenuBlock = new HashMap<Integer, Integer>();
        chatTopmenuBlock.put(THEME_INDEX_PURPLE, R.drawable.quick_block_navy_blue);
        chatTopmenuBlock.put(THEME_INDEX_NAVY_BLUE, R.drawable.quick_block_navy_blue);
        chatTopmenuBlock.put(THEME_INDEX_LIGHT_BLUE, R.drawable.quick_block_light_blue);
        chatTopmenuBlock.put(THEME_INDEX_PINK, R.drawable.quick_block_pink);
        chatTopmenuBlock.put(THEME_INDEX_BLUE, R.drawable.quick_block_blue);
        chatTopmenuBlock.put(THEME_INDEX_BROWN, R.drawable.quick_block_brown);
        chatTopmenuBlock.put(THEME_INDEX_CHAR1, R.drawable.quick_block_char1);
        chatTopmenuBlock.put(THEME_INDEX_CHAR2, R.drawable.quick_block_char2);
        chatTopmenuBlock.put(THEME_INDEX_RED, R.drawable.quick_block_navy_blue);
        chatTopmenuBlock.put(THEME_INDEX_CHAR3, R.drawable.quick_block_char3);
        map.put(CHAT_TOPMENU_BLOCK, chatTopmenuBlock);

        // Edit action from quick_edit_*.
        Map<Integer, Integer> chatTopmenuEdit = new HashMap<Integer, Integer>();
        chatTopmenuEdit.put(THEME_INDEX_PURPLE, R.drawable.quick_edit_navy_blue);
        chatTopmenuEdit.put(THEME_INDEX_NAVY_BLUE, R.drawable.quick_edit_navy_blue);
        chatTopmenuEdit.put(THEME_INDEX_LIGHT_BLUE, R.drawable.quick_edit_light_blue);
        chatTopmenuEdit.put(THEME_INDEX_PINK, R.drawable.quick_edit_pink);
        chatTopmenuEdit.put(THEME_INDEX_BLUE, R.drawable.quick_edit_blue);
        chatTopmenuEdit.put(THEME_INDEX_BROWN, R.drawable.quick_edit_brown);
        chatTopmenuEdit.put(THEME_INDEX_CHAR1, R.drawable.quick_edit_char1);
        chatTopmenuEdit.put(THEME_INDEX_CHAR2, R.drawable.quick_edit_char2);
        chatTopmenuEdit.put(THEME_INDEX_RED, R.drawable.quick_edit_navy_blue);
        chatTopmenuEdit.put(THEME_INDEX_CHAR3, R.drawable.quick_edit_char3);
        map.put(CHAT_TOPMENU_EDIT, chatTopmenuEdit);

        // Leave action from quick_leave_*.
        Map<Integer, Integer> chatTopmenuLeave = new HashMap<Integer, Integer>();
        chatTopmenuLeave.put(THEME_INDEX_PURPLE, R.drawable.quick_leave_navy_blue);
        chatTopmenuLeave.put(THEME_INDEX_NAVY_BLUE, R.drawable.quick_leave_navy_blue);
        chatTopmenuLeave.put(THEME_INDEX_LIGHT_BLUE, R.drawable.quick_leave_light_blue);
        chatTopmenuLeave.put(THEME_INDEX_PINK, R.drawable.quick_leave_pink);
        chatTopmenuLeave.put(THEME_INDEX_BLUE, R.drawable.quick_leave_blue);
        chatTopmenuLeave.put(THEME_INDEX_BROWN, R.drawable.quick_leave_brown);
        chatTopmenuLeave.put(THEME_INDEX_CHAR1, R.drawable.quick_leave_char1);
        chatTopmenuLeave.put(THEME_INDEX_CHAR2, R.drawable.quick_leave_char2);
        chatTopmenuLeave.put(THEME_INDEX_RED, R.drawable.quick_leave_navy_blue);
        chatTopmenuLeave.put(THEME_INDEX_CHAR3, R.drawable.quick_leave_char3);
        map.put(CHAT_TOPMENU_LEAVE, chatTopmenuLeave);

        // The BGSETTING key stores quick_chat_background_*.
        Map<Integer, Integer> chatTopmenuBgsetting = new HashMap<Integer, Integer>();
        chatTopmenuBgsetting.put(THEME_INDEX_PURPLE, R.drawable.quick_chat_background_navy_blue);
        chatTopmenuBgsetting.put(THEME_INDEX_NAVY_BLUE, R.drawable.quick_chat_background_navy_blue);
        chatTopmenuBgsetting.put(THEME_INDEX_LIGHT_BLUE, R.drawable.quick_chat_background_light_blue);
        chatTopmenuBgsetting.put(THEME_INDEX_PINK, R.drawable.quick_chat_background_pink);
        chatTopmenuBgsetting.put(THEME_INDEX_BLUE, R.drawable.quick_chat_background_blue);
        chatTopmenuBgsetting.put(THEME_INDEX_BROWN, R.drawable.quick_chat_background_brown);
        chatTopmenuBgsetting.put(THEME_INDEX_CHAR1, R.drawable.quick_chat_background_char1);
        chatTopmenuBgsetting.put(THEME_INDEX_CHAR2, R.drawable.quick_chat_background_char2);
        chatTopmenuBgsetting.put(THEME_INDEX_RED, R.drawable.quick_chat_background_navy_blue);
        chatTopmenuBgsetting.put(THEME_INDEX_CHAR3, R.drawable.quick_chat_background_char3);
        map.put(CHAT_TOPMENU_BGSETTING, chatTopmenuBgsetting);

        // Edit-name action. Each theme stores icon_chat_tab_draw_mail_off, so this key does not
        // vary with the theme.
        Map<Integer, Integer> chatTopmenuEditname = new HashMap<Integer, Integer>();
        chatTopmenuEditname.put(THEME_INDEX_PURPLE, R.drawable.icon_chat_tab_draw_mail_off);
        chatTopmenuEditname.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_chat_tab_draw_mail_off);
        chatTopmenuEditname.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_chat_tab_draw_mail_off);
        chatTopmenuEditname.put(THEME_INDEX_PINK, R.drawable.icon_chat_tab_draw_mail_off);
        chatTopmenuEditname.put(THEME_INDEX_BLUE, R.drawable.icon_chat_tab_draw_mail_off);
        chatTopmenuEditname.put(THEME_INDEX_BROWN, R.drawable.icon_chat_tab_draw_mail_off);
        chatTopmenuEditname.put(THEME_INDEX_CHAR1, R.drawable.icon_chat_tab_draw_mail_off);
        chatTopmenuEditname.put(THEME_INDEX_CHAR2, R.drawable.icon_chat_tab_draw_mail_off);
        chatTopmenuEditname.put(THEME_INDEX_RED, R.drawable.icon_chat_tab_draw_mail_off);
        chatTopmenuEditname.put(THEME_INDEX_CHAR3, R.drawable.icon_chat_tab_draw_mail_off);
        map.put(CHAT_TOPMENU_EDITNAME, chatTopmenuEditname);

        // Background of a quick-action bar item, gd_quick_action_bar_item_*. CHAR1 maps to brown,
        // CHAR2 to light_blue, CHAR3 to char3, and PURPLE and RED to navy_blue.
        Map<Integer, Integer> chatTopmenuBg = new HashMap<Integer, Integer>();
        chatTopmenuBg.put(THEME_INDEX_PURPLE, R.drawable.gd_quick_action_bar_item_navy_blue);
        chatTopmenuBg.put(THEME_INDEX_NAVY_BLUE, R.drawable.gd_quick_action_bar_item_navy_blue);
        chatTopmenuBg.put(THEME_INDEX_LIGHT_BLUE, R.drawable.gd_quick_action_bar_item_light_blue);
        chatTopmenuBg.put(THEME_INDEX_PINK, R.drawable.gd_quick_action_bar_item_pink);
        chatTopmenuBg.put(THEME_INDEX_BLUE, R.drawable.gd_quick_action_bar_item_blue);
        chatTopmenuBg.put(THEME_INDEX_BROWN, R.drawable.gd_quick_action_bar_item_brown);
        chatTopmenuBg.put(THEME_INDEX_CHAR1, R.drawable.gd_quick_action_bar_item_brown);
        chatTopmenuBg.put(THEME_INDEX_CHAR2, R.drawable.gd_quick_action_bar_item_light_blue);
        chatTopmenuBg.put(THEME_INDEX_RED, R.drawable.gd_quick_action_bar_item_navy_blue);
        chatTopmenuBg.put(THEME_INDEX_CHAR3, R.drawable.gd_quick_action_bar_item_char3);
        map.put(CHAT_TOPMENU_BG, chatTopmenuBg);

        // Quick-action bar text color selectors, stored under the value of
        // CHAT_TOPMENU_TEXT_SELECTOR, which is "CHAT_TOPMENU_TEXT". Lookups have to use that
        // constant or that exact string.
        Map<Integer, Integer> chatTopmenuText = new HashMap<Integer, Integer>();
        chatTopmenuText.put(THEME_INDEX_PURPLE, R.color.gd_quick_action_bar_text_selector_navy_blue);
        chatTopmenuText.put(THEME_INDEX_NAVY_BLUE, R.color.gd_quick_action_bar_text_selector_navy_blue);
        chatTopmenuText.put(THEME_INDEX_LIGHT_BLUE, R.color.gd_quick_action_bar_text_selector_light_blue);
        chatTopmenuText.put(THEME_INDEX_PINK, R.color.gd_quick_action_bar_text_selector_pink);
        chatTopmenuText.put(THEME_INDEX_BLUE, R.color.gd_quick_action_bar_text_selector_blue);
        chatTopmenuText.put(THEME_INDEX_BROWN, R.color.gd_quick_action_bar_text_selector_brown);
        chatTopmenuText.put(THEME_INDEX_CHAR1, R.color.gd_quick_action_bar_text_selector_brown);
        chatTopmenuText.put(THEME_INDEX_CHAR2, R.color.gd_quick_action_bar_text_selector_light_blue);
        chatTopmenuText.put(THEME_INDEX_RED, R.color.gd_quick_action_bar_text_selector_navy_blue);
        chatTopmenuText.put(THEME_INDEX_CHAR3, R.color.gd_quick_action_bar_text_selector_char3);
        map.put(CHAT_TOPMENU_TEXT_SELECTOR, chatTopmenuText);

        // Send-button text color, reusing the text_selector_bg_white_* colors. The ten ids match
        // TEXT_SELECTOR_BG_WHITE entry for entry, for example navy_blue for themes 7, 8 and 9.
        Map<Integer, Integer> chatBottomSendTextSelector = new HashMap<Integer, Integer>();
        chatBottomSendTextSelector.put(THEME_INDEX_PURPLE, R.color.text_selector_bg_white_navy_blue);
        chatBottomSendTextSelector.put(THEME_INDEX_NAVY_BLUE, R.color.text_selector_bg_white_navy_blue);
        chatBottomSendTextSelector.put(THEME_INDEX_LIGHT_BLUE, R.color.text_selector_bg_white_light_blue);
        chatBottomSendTextSelector.put(THEME_INDEX_PINK, R.color.text_selector_bg_white_pink);
        chatBottomSendTextSelector.put(THEME_INDEX_BLUE, R.color.text_selector_bg_white_blue);
        chatBottomSendTextSelector.put(THEME_INDEX_BROWN, R.color.text_selector_bg_white_brown);
        chatBottomSendTextSelector.put(THEME_INDEX_CHAR1, R.color.text_selector_bg_white_brown);
        chatBottomSendTextSelector.put(THEME_INDEX_CHAR2, R.color.text_selector_bg_white_light_blue);
        chatBottomSendTextSelector.put(THEME_INDEX_RED, R.color.text_selector_bg_white_navy_blue);
        chatBottomSendTextSelector.put(THEME_INDEX_CHAR3, R.color.text_selector_bg_white_char3);
        map.put(CHAT_BOTTOM_SEND_TEXT_SELECTOR, chatBottomSendTextSelector);


        // Chat text colors from chat_text_*. PURPLE and RED have their own here; CHAR1 maps to
        // brown, CHAR2 to light_blue, CHAR3 to char3.
        Map<Integer, Integer> chatText = new HashMap<Integer, Integer>();
        chatText.put(THEME_INDEX_PURPLE, R.color.chat_text_purple);
        chatText.put(THEME_INDEX_NAVY_BLUE, R.color.chat_text_navy_blue);
        chatText.put(THEME_INDEX_LIGHT_BLUE, R.color.chat_text_light_blue);
        chatText.put(THEME_INDEX_PINK, R.color.chat_text_pink);
        chatText.put(THEME_INDEX_BLUE, R.color.chat_text_blue);
        chatText.put(THEME_INDEX_BROWN, R.color.chat_text_brown);
        chatText.put(THEME_INDEX_CHAR1, R.color.chat_text_brown);
        chatText.put(THEME_INDEX_CHAR2, R.color.chat_text_light_blue);
        chatText.put(THEME_INDEX_RED, R.color.chat_text_red);
        chatText.put(THEME_INDEX_CHAR3, R.color.chat_text_char3);
        map.put(CHAT_TEXT, chatText);

        // Background for system lines in chat. Nine themes share system_round_gray and RED alone
        // gets system_round_red. For example, theme 9 gives system_round_red and theme 10 gives
        // system_round_gray.
        Map<Integer, Integer> chatSystemBg = new HashMap<Integer, Integer>();
        chatSystemBg.put(THEME_INDEX_PURPLE, R.drawable.system_round_gray);
        chatSystemBg.put(THEME_INDEX_NAVY_BLUE, R.drawable.system_round_gray);
        chatSystemBg.put(THEME_INDEX_LIGHT_BLUE, R.drawable.system_round_gray);
        chatSystemBg.put(THEME_INDEX_PINK, R.drawable.system_round_gray);
        chatSystemBg.put(THEME_INDEX_BLUE, R.drawable.system_round_gray);
        chatSystemBg.put(THEME_INDEX_BROWN, R.drawable.system_round_gray);
        chatSystemBg.put(THEME_INDEX_CHAR1, R.drawable.system_round_gray);
        chatSystemBg.put(THEME_INDEX_CHAR2, R.drawable.system_round_gray);
        chatSystemBg.put(THEME_INDEX_RED, R.drawable.system_round_red);
        chatSystemBg.put(THEME_INDEX_CHAR3, R.drawable.system_round_gray);
        map.put(CHAT_SYSTEM_BG, chatSystemBg);

        // ic_item_* marker per theme. CHAR3 has no item image of its own and uses navy_blue, as
        // PURPLE and RED do; CHAR1 maps to brown and CHAR2 to light_blue.
        Map<Integer, Integer> idSearchPoint = new HashMap<Integer, Integer>();
        idSearchPoint.put(THEME_INDEX_PURPLE, R.drawable.ic_item_navy_blue);
        idSearchPoint.put(THEME_INDEX_NAVY_BLUE, R.drawable.ic_item_navy_blue);
        idSearchPoint.put(THEME_INDEX_LIGHT_BLUE, R.drawable.ic_item_light_blue);
        idSearchPoint.put(THEME_INDEX_PINK, R.drawable.ic_item_pink);
        idSearchPoint.put(THEME_INDEX_BLUE, R.drawable.ic_item_blue);
        idSearchPoint.put(THEME_INDEX_BROWN, R.drawable.ic_item_brown);
        idSearchPoint.put(THEME_INDEX_CHAR1, R.drawable.ic_item_brown);
        idSearchPoint.put(THEME_INDEX_CHAR2, R.drawable.ic_item_light_blue);
        idSearchPoint.put(THEME_INDEX_RED, R.drawable.ic_item_navy_blue);
        idSearchPoint.put(THEME_INDEX_CHAR3, R.drawable.ic_item_navy_blue);
        map.put(ID_SEARCH_POINT, idSearchPoint);

        // Stamp header text selectors, taken from R.drawable like the contact header's. PURPLE and
        // RED have their own variants; CHAR1 maps to brown, CHAR2 to light_blue, CHAR3 to char3.
        Map<Integer, Integer> stampHeadTextSelector = new HashMap<Integer, Integer>();
        stampHeadTextSelector.put(THEME_INDEX_PURPLE, R.drawable.selector_color_button_stamp_text_purple);
        stampHeadTextSelector.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_color_button_stamp_text_navy_blue);
        stampHeadTextSelector.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_color_button_stamp_text_light_blue);
        stampHeadTextSelector.put(THEME_INDEX_PINK, R.drawable.selector_color_button_stamp_text_pink);
        stampHeadTextSelector.put(THEME_INDEX_BLUE, R.drawable.selector_color_button_stamp_text_blue);
        stampHeadTextSelector.put(THEME_INDEX_BROWN, R.drawable.selector_color_button_stamp_text_brown);
        stampHeadTextSelector.put(THEME_INDEX_CHAR1, R.drawable.selector_color_button_stamp_text_brown);
        stampHeadTextSelector.put(THEME_INDEX_CHAR2, R.drawable.selector_color_button_stamp_text_light_blue);
        stampHeadTextSelector.put(THEME_INDEX_RED, R.drawable.selector_color_button_stamp_text_red);
        stampHeadTextSelector.put(THEME_INDEX_CHAR3, R.drawable.selector_color_button_stamp_text_char3);
        map.put(STAMP_HEAD_TEXT_SELECTOR, stampHeadTextSelector);

        // Left segment of the stamp header's three-part row, selector_button_stamp_left_*. It is
        // laid out like the contact header segments, with an entry of its own for each of the
        // seven plain themes.
        Map<Integer, Integer> stampHeadBgLeft = new HashMap<Integer, Integer>();
        stampHeadBgLeft.put(THEME_INDEX_PURPLE, R.drawable.selector_button_stamp_left_purple);
        stampHeadBgLeft.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_stamp_left_navy_blue);
        stampHeadBgLeft.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_stamp_left_light_blue);
        stampHeadBgLeft.put(THEME_INDEX_PINK, R.drawable.selector_button_stamp_left_pink);
        stampHeadBgLeft.put(THEME_INDEX_BLUE, R.drawable.selector_button_stamp_left_blue);
        stampHeadBgLeft.put(THEME_INDEX_BROWN, R.drawable.selector_button_stamp_left_brown);
        stampHeadBgLeft.put(THEME_INDEX_CHAR1, R.drawable.selector_button_stamp_left_brown);
        stampHeadBgLeft.put(THEME_INDEX_CHAR2, R.drawable.selector_button_stamp_left_light_blue);
        stampHeadBgLeft.put(THEME_INDEX_RED, R.drawable.selector_button_stamp_left_red);
        stampHeadBgLeft.put(THEME_INDEX_CHAR3, R.drawable.selector_button_stamp_left_char3);
        map.put(STAMP_HEAD_BG_LEFT, stampHeadBgLeft);

        // Center segment with the same layout. For example, CHAR2 gives
        // selector_button_stamp_center_light_blue.
        Map<Integer, Integer> stampHeadBgCenter = new HashMap<Integer, Integer>();
        stampHeadBgCenter.put(THEME_INDEX_PURPLE, R.drawable.selector_button_stamp_center_purple);
        stampHeadBgCenter.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_stamp_center_navy_blue);
        stampHeadBgCenter.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_stamp_center_light_blue);
        stampHeadBgCenter.put(THEME_INDEX_PINK, R.drawable.selector_button_stamp_center_pink);
        stampHeadBgCenter.put(THEME_INDEX_BLUE, R.drawable.selector_button_stamp_center_blue);
        stampHeadBgCenter.put(THEME_INDEX_BROWN, R.drawable.selector_button_stamp_center_brown);
        stampHeadBgCenter.put(THEME_INDEX_CHAR1, R.drawable.selector_button_stamp_center_brown);
        stampHeadBgCenter.put(THEME_INDEX_CHAR2, R.drawable.selector_button_stamp_center_light_blue);
        stampHeadBgCenter.put(THEME_INDEX_RED, R.drawable.selector_button_stamp_center_red);
        stampHeadBgCenter.put(THEME_INDEX_CHAR3, R.drawable.selector_button_stamp_center_char3);
        map.put(STAMP_HEAD_BG_CENTER, stampHeadBgCenter);

        // Right segment. Keep it in step with the left and center tables when a theme entry
        // changes.
        Map<Integer, Integer> stampHeadBgRight = new HashMap<Integer, Integer>();
        stampHeadBgRight.put(THEME_INDEX_PURPLE, R.drawable.selector_button_stamp_right_purple);
        stampHeadBgRight.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_stamp_right_navy_blue);
        stampHeadBgRight.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_stamp_right_light_blue);
        stampHeadBgRight.put(THEME_INDEX_PINK, R.drawable.selector_button_stamp_right_pink);
        stampHeadBgRight.put(THEME_INDEX_BLUE, R.drawable.selector_button_stamp_right_blue);
        stampHeadBgRight.put(THEME_INDEX_BROWN, R.drawable.selector_button_stamp_right_brown);
        stampHeadBgRight.put(THEME_INDEX_CHAR1, R.drawable.selector_button_stamp_right_brown);
        stampHeadBgRight.put(THEME_INDEX_CHAR2, R.drawable.selector_button_stamp_right_light_blue);
        stampHeadBgRight.put(THEME_INDEX_RED, R.drawable.selector_button_stamp_right_red);
        stampHeadBgRight.put(THEME_INDEX_CHAR3, R.drawable.selector_button_stamp_right_char3);
        map.put(STAMP_HEAD_BG_RIGHT, stampHeadBgRight);

        // Text colors for the add-friend menu, the third table holding exactly the
        // text_selector_bg_white_* ids of TEXT_SELECTOR_BG_WHITE.
        Map<Integer, Integer> addFriednMenuText = new HashMap<Integer, Integer>();
        addFriednMenuText.put(THEME_INDEX_PURPLE, R.color.text_selector_bg_white_navy_blue);
        addFriednMenuText.put(THEME_INDEX_NAVY_BLUE, R.color.text_selector_bg_white_navy_blue);
        addFriednMenuText.put(THEME_INDEX_LIGHT_BLUE, R.color.text_selector_bg_white_light_blue);
        addFriednMenuText.put(THEME_INDEX_PINK, R.color.text_selector_bg_white_pink);
        addFriednMenuText.put(THEME_INDEX_BLUE, R.color.text_selector_bg_white_blue);
        addFriednMenuText.put(THEME_INDEX_BROWN, R.color.text_selector_bg_white_brown);
        addFriednMenuText.put(THEME_INDEX_CHAR1, R.color.text_selector_bg_white_brown);
        addFriednMenuText.put(THEME_INDEX_CHAR2, R.color.text_selector_bg_white_light_blue);
        addFriednMenuText.put(THEME_INDEX_RED, R.color.text_selector_bg_white_navy_blue);
        addFriednMenuText.put(THEME_INDEX_CHAR3, R.color.text_selector_bg_white_char3);
        map.put(ADD_FRIEDN_MENU_TEXT, addFriednMenuText);

        // QR item icon, selector_supplement_qr_*. It uses navy_blue for PURPLE and RED and
        // character art for each of the three character themes. The search, swipe, nearby and
        // invite items follow the same layout.
        Map<Integer, Integer> addFriednMenuQr = new HashMap<Integer, Integer>();
        addFriednMenuQr.put(THEME_INDEX_PURPLE, R.drawable.selector_supplement_qr_navy_blue);
        addFriednMenuQr.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_supplement_qr_navy_blue);
        addFriednMenuQr.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_supplement_qr_light_blue);
        addFriednMenuQr.put(THEME_INDEX_PINK, R.drawable.selector_supplement_qr_pink);
        addFriednMenuQr.put(THEME_INDEX_BLUE, R.drawable.selector_supplement_qr_blue);
        addFriednMenuQr.put(THEME_INDEX_BROWN, R.drawable.selector_supplement_qr_brown);
        addFriednMenuQr.put(THEME_INDEX_CHAR1, R.drawable.selector_supplement_qr_char1);
        addFriednMenuQr.put(THEME_INDEX_CHAR2, R.drawable.selector_supplement_qr_char2);
        addFriednMenuQr.put(THEME_INDEX_RED, R.drawable.selector_supplement_qr_navy_blue);
        addFriednMenuQr.put(THEME_INDEX_CHAR3, R.drawable.selector_supplement_qr_char3);
        map.put(ADD_FRIEDN_MENU_QR, addFriednMenuQr);

        // ID-search item from selector_supplement_search_*.
        Map<Integer, Integer> addFriednMenuIdsearch = new HashMap<Integer, Integer>();
        addFriednMenuIdsearch.put(THEME_INDEX_PURPLE, R.drawable.selector_supplement_search_navy_blue);
        addFriednMenuIdsearch.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_supplement_search_navy_blue);
        addFriednMenuIdsearch.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_supplement_search_light_blue);
        addFriednMenuIdsearch.put(THEME_INDEX_PINK, R.drawable.selector_supplement_search_pink);
        addFriednMenuIdsearch.put(THEME_INDEX_BLUE, R.drawable.selector_supplement_search_blue);
        addFriednMenuIdsearch.put(THEME_INDEX_BROWN, R.drawable.selector_supplement_search_brown);
        addFriednMenuIdsearch.put(THEME_INDEX_CHAR1, R.drawable.selector_supplement_search_char1);
        addFriednMenuIdsearch.put(THEME_INDEX_CHAR2, R.drawable.selector_supplement_search_char2);
        addFriednMenuIdsearch.put(THEME_INDEX_RED, R.drawable.selector_supplement_search_navy_blue);
        addFriednMenuIdsearch.put(THEME_INDEX_CHAR3, R.drawable.selector_supplement_search_char3);
        map.put(ADD_FRIEDN_MENU_IDSEARCH, addFriednMenuIdsearch);

        // Swipe item from selector_supplement_swipe_*.
        Map<Integer, Integer> addFriednMenuSwipe = new HashMap<Integer, Integer>();
        addFriednMenuSwipe.put(THEME_INDEX_PURPLE, R.drawable.selector_supplement_swipe_navy_blue);
        addFriednMenuSwipe.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_supplement_swipe_navy_blue);
        addFriednMenuSwipe.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_supplement_swipe_light_blue);
        addFriednMenuSwipe.put(THEME_INDEX_PINK, R.drawable.selector_supplement_swipe_pink);
        addFriednMenuSwipe.put(THEME_INDEX_BLUE, R.drawable.selector_supplement_swipe_blue);
        addFriednMenuSwipe.put(THEME_INDEX_BROWN, R.drawable.selector_supplement_swipe_brown);
        addFriednMenuSwipe.put(THEME_INDEX_CHAR1, R.drawable.selector_supplement_swipe_char1);
        addFriednMenuSwipe.put(THEME_INDEX_CHAR2, R.drawable.selector_supplement_swipe_char2);
        addFriednMenuSwipe.put(THEME_INDEX_RED, R.drawable.selector_supplement_swipe_navy_blue);
        addFriednMenuSwipe.put(THEME_INDEX_CHAR3, R.drawable.selector_supplement_swipe_char3);
        map.put(ADD_FRIEDN_MENU_SWIPE, addFriednMenuSwipe);

        // The NEARFRIEND item is drawn from selector_image_near_friend_search_*, not the
        // selector_supplement_ family of the neighboring items.
        Map<Integer, Integer> addFriednMenuNearfriend = new HashMap<Integer, Integer>();
        addFriednMenuNearfriend.put(THEME_INDEX_PURPLE, R.drawable.selector_image_near_friend_search_navy_blue);
        addFriednMenuNearfriend.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_near_friend_search_navy_blue);
        addFriednMenuNearfriend.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_near_friend_search_light_blue);
        addFriednMenuNearfriend.put(THEME_INDEX_PINK, R.drawable.selector_image_near_friend_search_pink);
        addFriednMenuNearfriend.put(THEME_INDEX_BLUE, R.drawable.selector_image_near_friend_search_blue);
        addFriednMenuNearfriend.put(THEME_INDEX_BROWN, R.drawable.selector_image_near_friend_search_brown);
        addFriednMenuNearfriend.put(THEME_INDEX_CHAR1, R.drawable.selector_image_near_friend_search_char1);
        addFriednMenuNearfriend.put(THEME_INDEX_CHAR2, R.drawable.selector_image_near_friend_search_char2);
        addFriednMenuNearfriend.put(THEME_INDEX_RED, R.drawable.selector_image_near_friend_search_navy_blue);
        addFriednMenuNearfriend.put(THEME_INDEX_CHAR3, R.drawable.selector_image_near_friend_search_char3);
        map.put(ADD_FRIEDN_MENU_NEARFRIEND, addFriednMenuNearfriend);

        // Invite item from selector_supplement_invite_*.
        Map<Integer, Integer> addFriednMenuInvite = new HashMap<Integer, Integer>();
        addFriednMenuInvite.put(THEME_INDEX_PURPLE, R.drawable.selector_supplement_invite_navy_blue);
        addFriednMenuInvite.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_supplement_invite_navy_blue);
        addFriednMenuInvite.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_supplement_invite_light_blue);
        addFriednMenuInvite.put(THEME_INDEX_PINK, R.drawable.selector_supplement_invite_pink);
        addFriednMenuInvite.put(THEME_INDEX_BLUE, R.drawable.selector_supplement_invite_blue);
        addFriednMenuInvite.put(THEME_INDEX_BROWN, R.drawable.selector_supplement_invite_brown);
        addFriednMenuInvite.put(THEME_INDEX_CHAR1, R.drawable.selector_supplement_invite_char1);
        addFriednMenuInvite.put(THEME_INDEX_CHAR2, R.drawable.selector_supplement_invite_char2);
        addFriednMenuInvite.put(THEME_INDEX_RED, R.drawable.selector_supplement_invite_navy_blue);
        addFriednMenuInvite.put(THEME_INDEX_CHAR3, R.drawable.selector_supplement_invite_char3);
        map.put(ADD_FRIEDN_MENU_INVITE, addFriednMenuInvite);

        // Check-in icon selectors. PURPLE and RED have dedicated variants here; CHAR1 uses brown,
        // CHAR2 light_blue, CHAR3 char3.
        Map<Integer, Integer> nearfriendCheckinOut = new HashMap<Integer, Integer>();
        nearfriendCheckinOut.put(THEME_INDEX_PURPLE, R.drawable.selector_icon_checkin_purple);
        nearfriendCheckinOut.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_icon_checkin_navy_blue);
        nearfriendCheckinOut.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_icon_checkin_light_blue);
        nearfriendCheckinOut.put(THEME_INDEX_PINK, R.drawable.selector_icon_checkin_pink);
        nearfriendCheckinOut.put(THEME_INDEX_BLUE, R.drawable.selector_icon_checkin_blue);
        nearfriendCheckinOut.put(THEME_INDEX_BROWN, R.drawable.selector_icon_checkin_brown);
        nearfriendCheckinOut.put(THEME_INDEX_CHAR1, R.drawable.selector_icon_checkin_brown);
        nearfriendCheckinOut.put(THEME_INDEX_CHAR2, R.drawable.selector_icon_checkin_light_blue);
        nearfriendCheckinOut.put(THEME_INDEX_RED, R.drawable.selector_icon_checkin_red);
        nearfriendCheckinOut.put(THEME_INDEX_CHAR3, R.drawable.selector_icon_checkin_char3);
        map.put(NEARFRIEND_CHECKIN_OUT, nearfriendCheckinOut);

        // Distance button background, selector_near_friend_km_button_*. PURPLE and RED use
        // navy_blue, CHAR1 brown, CHAR2 light_blue, CHAR3 char3.
        Map<Integer, Integer> nearfriendDistanceButton = new HashMap<Integer, Integer>();
        nearfriendDistanceButton.put(THEME_INDEX_PURPLE, R.drawable.selector_near_friend_km_button_navy_blue);
        nearfriendDistanceButton.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_near_friend_km_button_navy_blue);
        nearfriendDistanceButton.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_near_friend_km_button_light_blue);
        nearfriendDistanceButton.put(THEME_INDEX_PINK, R.drawable.selector_near_friend_km_button_pink);
        nearfriendDistanceButton.put(THEME_INDEX_BLUE, R.drawable.selector_near_friend_km_button_blue);
        nearfriendDistanceButton.put(THEME_INDEX_BROWN, R.drawable.selector_near_friend_km_button_brown);
        nearfriendDistanceButton.put(THEME_INDEX_CHAR1, R.drawable.selector_near_friend_km_button_brown);
        nearfriendDistanceButton.put(THEME_INDEX_CHAR2, R.drawable.selector_near_friend_km_button_light_blue);
        nearfriendDistanceButton.put(THEME_INDEX_RED, R.drawable.selector_near_friend_km_button_navy_blue);
        nearfriendDistanceButton.put(THEME_INDEX_CHAR3, R.drawable.selector_near_friend_km_button_char3);
        map.put(NEARFRIEND_DISTANCE_BUTTON, nearfriendDistanceButton);

        // Distance button label color, the R.color partner of the button table with the identical
        // theme layout.
        Map<Integer, Integer> nearfriendDistanceText = new HashMap<Integer, Integer>();
        nearfriendDistanceText.put(THEME_INDEX_PURPLE, R.color.selector_near_friend_km_button_text_navy_blue);
        nearfriendDistanceText.put(THEME_INDEX_NAVY_BLUE, R.color.selector_near_friend_km_button_text_navy_blue);
        nearfriendDistanceText.put(THEME_INDEX_LIGHT_BLUE, R.color.selector_near_friend_km_button_text_light_blue);
        nearfriendDistanceText.put(THEME_INDEX_PINK, R.color.selector_near_friend_km_button_text_pink);
        nearfriendDistanceText.put(THEME_INDEX_BLUE, R.color.selector_near_friend_km_button_text_blue);
        nearfriendDistanceText.put(THEME_INDEX_BROWN, R.color.selector_near_friend_km_button_text_brown);
        nearfriendDistanceText.put(THEME_INDEX_CHAR1, R.color.selector_near_friend_km_button_text_brown);
        nearfriendDistanceText.put(THEME_INDEX_CHAR2, R.color.selector_near_friend_km_button_text_light_blue);
        nearfriendDistanceText.put(THEME_INDEX_RED, R.color.selector_near_friend_km_button_text_navy_blue);
        nearfriendDistanceText.put(THEME_INDEX_CHAR3, R.color.selector_near_friend_km_button_text_char3);
        map.put(NEARFRIEND_DISTANCE_TEXT, nearfriendDistanceText);

        // Discard icon in the drawing screen header, selector_painter_ic_discard_*: navy_blue for
        // PURPLE and RED, brown for CHAR1, light_blue for CHAR2, char3 for CHAR3.
        Map<Integer, Integer> drawHeadTrash = new HashMap<Integer, Integer>();
        drawHeadTrash.put(THEME_INDEX_PURPLE, R.drawable.selector_painter_ic_discard_navy_blue);
        drawHeadTrash.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_painter_ic_discard_navy_blue);
        drawHeadTrash.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_painter_ic_discard_light_blue);
        drawHeadTrash.put(THEME_INDEX_PINK, R.drawable.selector_painter_ic_discard_pink);
        drawHeadTrash.put(THEME_INDEX_BLUE, R.drawable.selector_painter_ic_discard_blue);
        drawHeadTrash.put(THEME_INDEX_BROWN, R.drawable.selector_painter_ic_discard_brown);
        drawHeadTrash.put(THEME_INDEX_CHAR1, R.drawable.selector_painter_ic_discard_brown);
        drawHeadTrash.put(THEME_INDEX_CHAR2, R.drawable.selector_painter_ic_discard_light_blue);
        drawHeadTrash.put(THEME_INDEX_RED, R.drawable.selector_painter_ic_discard_navy_blue);
        drawHeadTrash.put(THEME_INDEX_CHAR3, R.drawable.selector_painter_ic_discard_char3);
        map.put(DRAW_HEAD_TRASH, drawHeadTrash);

        // Camera icon in the same header, with the same layout.
        Map<Integer, Integer> drawHeadCamera = new HashMap<Integer, Integer>();
        drawHeadCamera.put(THEME_INDEX_PURPLE, R.drawable.selector_painter_ic_camera_navy_blue);
        drawHeadCamera.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_painter_ic_camera_navy_blue);
        drawHeadCamera.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_painter_ic_camera_light_blue);
        drawHeadCamera.put(THEME_INDEX_PINK, R.drawable.selector_painter_ic_camera_pink);
        drawHeadCamera.put(THEME_INDEX_BLUE, R.drawable.selector_painter_ic_camera_blue);
        drawHeadCamera.put(THEME_INDEX_BROWN, R.drawable.selector_painter_ic_camera_brown);
        drawHeadCamera.put(THEME_INDEX_CHAR1, R.drawable.selector_painter_ic_camera_brown);
        drawHeadCamera.put(THEME_INDEX_CHAR2, R.drawable.selector_painter_ic_camera_light_blue);
        drawHeadCamera.put(THEME_INDEX_RED, R.drawable.selector_painter_ic_camera_navy_blue);
        drawHeadCamera.put(THEME_INDEX_CHAR3, R.drawable.selector_painter_ic_camera_char3);
        map.put(DRAW_HEAD_CAMERA, drawHeadCamera);


        // The BGSELECT key stores selector_painter_ic_gallery_*.
        Map<Integer, Integer> drawHeadBgselect = new HashMap<Integer, Integer>();
        drawHeadBgselect.put(THEME_INDEX_PURPLE, R.drawable.selector_painter_ic_gallery_navy_blue);
        drawHeadBgselect.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_painter_ic_gallery_navy_blue);
        drawHeadBgselect.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_painter_ic_gallery_light_blue);
        drawHeadBgselect.put(THEME_INDEX_PINK, R.drawable.selector_painter_ic_gallery_pink);
        drawHeadBgselect.put(THEME_INDEX_BLUE, R.drawable.selector_painter_ic_gallery_blue);
        drawHeadBgselect.put(THEME_INDEX_BROWN, R.drawable.selector_painter_ic_gallery_brown);
        drawHeadBgselect.put(THEME_INDEX_CHAR1, R.drawable.selector_painter_ic_gallery_brown);
        drawHeadBgselect.put(THEME_INDEX_CHAR2, R.drawable.selector_painter_ic_gallery_light_blue);
        drawHeadBgselect.put(THEME_INDEX_RED, R.drawable.selector_painter_ic_gallery_navy_blue);
        drawHeadBgselect.put(THEME_INDEX_CHAR3, R.drawable.selector_painter_ic_gallery_char3);
        map.put(DRAW_HEAD_BGSELECT, drawHeadBgselect);

        // Trash icon in the drawing-chat header. It comes from a separate drawable family,
        // selector_drawchat_ic_trash_*, not the one used by DRAW_HEAD_TRASH, but has the same
        // theme layout.
        Map<Integer, Integer> drawChatHeadTrash = new HashMap<Integer, Integer>();
        drawChatHeadTrash.put(THEME_INDEX_PURPLE, R.drawable.selector_drawchat_ic_trash_navy_blue);
        drawChatHeadTrash.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_drawchat_ic_trash_navy_blue);
        drawChatHeadTrash.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_drawchat_ic_trash_light_blue);
        drawChatHeadTrash.put(THEME_INDEX_PINK, R.drawable.selector_drawchat_ic_trash_pink);
        drawChatHeadTrash.put(THEME_INDEX_BLUE, R.drawable.selector_drawchat_ic_trash_blue);
        drawChatHeadTrash.put(THEME_INDEX_BROWN, R.drawable.selector_drawchat_ic_trash_brown);
        drawChatHeadTrash.put(THEME_INDEX_CHAR1, R.drawable.selector_drawchat_ic_trash_brown);
        drawChatHeadTrash.put(THEME_INDEX_CHAR2, R.drawable.selector_drawchat_ic_trash_light_blue);
        drawChatHeadTrash.put(THEME_INDEX_RED, R.drawable.selector_drawchat_ic_trash_navy_blue);
        drawChatHeadTrash.put(THEME_INDEX_CHAR3, R.drawable.selector_drawchat_ic_trash_char3);
        map.put(DRAW_CHAT_HEAD_TRASH, drawChatHeadTrash);


        // Ready-state phone button variant. phone_ready_white serves PURPLE, NAVY_BLUE, PINK,
        // BLUE, RED and CHAR3; phone_ready_light_blue serves LIGHT_BLUE and CHAR2;
        // phone_ready_brown serves BROWN and CHAR1. So only the light-blue and brown families get
        // a colored icon here.
        Map<Integer, Integer> phoneButtonReadyDrawChat = new HashMap<Integer, Integer>();
        phoneButtonReadyDrawChat.put(THEME_INDEX_PURPLE, R.drawable.phone_ready_white);
        phoneButtonReadyDrawChat.put(THEME_INDEX_NAVY_BLUE, R.drawable.phone_ready_white);
        phoneButtonReadyDrawChat.put(THEME_INDEX_LIGHT_BLUE, R.drawable.phone_ready_light_blue);
        phoneButtonReadyDrawChat.put(THEME_INDEX_PINK, R.drawable.phone_ready_white);
        phoneButtonReadyDrawChat.put(THEME_INDEX_BLUE, R.drawable.phone_ready_white);
        phoneButtonReadyDrawChat.put(THEME_INDEX_BROWN, R.drawable.phone_ready_brown);
        phoneButtonReadyDrawChat.put(THEME_INDEX_CHAR1, R.drawable.phone_ready_brown);
        phoneButtonReadyDrawChat.put(THEME_INDEX_CHAR2, R.drawable.phone_ready_light_blue);
        phoneButtonReadyDrawChat.put(THEME_INDEX_RED, R.drawable.phone_ready_white);
        phoneButtonReadyDrawChat.put(THEME_INDEX_CHAR3, R.drawable.phone_ready_white);
        map.put(PHONE_BUTTON_READY_DRAW_CHAT, phoneButtonReadyDrawChat);

        // Ready-state phone button. PINK and BLUE have their own; PURPLE, NAVY_BLUE, RED and CHAR3
        // use navy_blue; LIGHT_BLUE and CHAR2 use light_blue; BROWN and CHAR1 use brown. For
        // example, theme 10 gives phone_ready_navy_blue here but phone_ready_white under
        // PHONE_BUTTON_READY_DRAW_CHAT.
        Map<Integer, Integer> phoneButtonReady = new HashMap<Integer, Integer>();
        phoneButtonReady.put(THEME_INDEX_PURPLE, R.drawable.phone_ready_navy_blue);
        phoneButtonReady.put(THEME_INDEX_NAVY_BLUE, R.drawable.phone_ready_navy_blue);
        phoneButtonReady.put(THEME_INDEX_LIGHT_BLUE, R.drawable.phone_ready_light_blue);
        phoneButtonReady.put(THEME_INDEX_PINK, R.drawable.phone_ready_pink);
        phoneButtonReady.put(THEME_INDEX_BLUE, R.drawable.phone_ready_blue);
        phoneButtonReady.put(THEME_INDEX_BROWN, R.drawable.phone_ready_brown);
        phoneButtonReady.put(THEME_INDEX_CHAR1, R.drawable.phone_ready_brown);
        phoneButtonReady.put(THEME_INDEX_CHAR2, R.drawable.phone_ready_light_blue);
        phoneButtonReady.put(THEME_INDEX_RED, R.drawable.phone_ready_navy_blue);
        phoneButtonReady.put(THEME_INDEX_CHAR3, R.drawable.phone_ready_navy_blue);
        map.put(PHONE_BUTTON_READY, phoneButtonReady);

        // Calling state: the hassin drawable under each theme.
        Map<Integer, Integer> phoneButtonCalling = new HashMap<Integer, Integer>();
        phoneButtonCalling.put(THEME_INDEX_PURPLE, R.drawable.hassin);
        phoneButtonCalling.put(THEME_INDEX_NAVY_BLUE, R.drawable.hassin);
        phoneButtonCalling.put(THEME_INDEX_LIGHT_BLUE, R.drawable.hassin);
        phoneButtonCalling.put(THEME_INDEX_PINK, R.drawable.hassin);
        phoneButtonCalling.put(THEME_INDEX_BLUE, R.drawable.hassin);
        phoneButtonCalling.put(THEME_INDEX_BROWN, R.drawable.hassin);
        phoneButtonCalling.put(THEME_INDEX_CHAR1, R.drawable.hassin);
        phoneButtonCalling.put(THEME_INDEX_CHAR2, R.drawable.hassin);
        phoneButtonCalling.put(THEME_INDEX_RED, R.drawable.hassin);
        phoneButtonCalling.put(THEME_INDEX_CHAR3, R.drawable.hassin);
        map.put(PHONE_BUTTON_CALLING, phoneButtonCalling);

        // Receiving state: tyakusin under each theme. The local variable's name differs from the
        // key constant's; only the constant's string value matters for the lookup.
        Map<Integer, Integer> phoneButtonRecevin = new HashMap<Integer, Integer>();
        phoneButtonRecevin.put(THEME_INDEX_PURPLE, R.drawable.tyakusin);
        phoneButtonRecevin.put(THEME_INDEX_NAVY_BLUE, R.drawable.tyakusin);
        phoneButtonRecevin.put(THEME_INDEX_LIGHT_BLUE, R.drawable.tyakusin);
        phoneButtonRecevin.put(THEME_INDEX_PINK, R.drawable.tyakusin);
        phoneButtonRecevin.put(THEME_INDEX_BLUE, R.drawable.tyakusin);
        phoneButtonRecevin.put(THEME_INDEX_BROWN, R.drawable.tyakusin);
        phoneButtonRecevin.put(THEME_INDEX_CHAR1, R.drawable.tyakusin);
        phoneButtonRecevin.put(THEME_INDEX_CHAR2, R.drawable.tyakusin);
        phoneButtonRecevin.put(THEME_INDEX_RED, R.drawable.tyakusin);
        phoneButtonRecevin.put(THEME_INDEX_CHAR3, R.drawable.tyakusin);
        map.put(PHONE_BUTTON_RECEVING, phoneButtonRecevin);

        // Disabled state: phone_disable, the same for all ten themes.
        Map<Integer, Integer> phoneButtonDisable = new HashMap<Integer, Integer>();
        phoneButtonDisable.put(THEME_INDEX_PURPLE, R.drawable.phone_disable);
        phoneButtonDisable.put(THEME_INDEX_NAVY_BLUE, R.drawable.phone_disable);
        phoneButtonDisable.put(THEME_INDEX_LIGHT_BLUE, R.drawable.phone_disable);
        phoneButtonDisable.put(THEME_INDEX_PINK, R.drawable.phone_disable);
        phoneButtonDisable.put(THEME_INDEX_BLUE, R.drawable.phone_disable);
        phoneButtonDisable.put(THEME_INDEX_BROWN, R.drawable.phone_disable);
        phoneButtonDisable.put(THEME_INDEX_CHAR1, R.drawable.phone_disable);
        phoneButtonDisable.put(THEME_INDEX_CHAR2, R.drawable.phone_disable);
        phoneButtonDisable.put(THEME_INDEX_RED, R.drawable.phone_disable);
        phoneButtonDisable.put(THEME_INDEX_CHAR3, R.drawable.phone_disable);
        map.put(PHONE_BUTTON_DISABLE, phoneButtonDisable);

        // Hang-up: phone_hangup for all ten themes.
        Map<Integer, Integer> phoneButtonHangup = new HashMap<Integer, Integer>();
        phoneButtonHangup.put(THEME_INDEX_PURPLE, R.drawable.phone_hangup);
        phoneButtonHangup.put(THEME_INDEX_NAVY_BLUE, R.drawable.phone_hangup);
        phoneButtonHangup.put(THEME_INDEX_LIGHT_BLUE, R.drawable.phone_hangup);
        phoneButtonHangup.put(THEME_INDEX_PINK, R.drawable.phone_hangup);
        phoneButtonHangup.put(THEME_INDEX_BLUE, R.drawable.phone_hangup);
        phoneButtonHangup.put(THEME_INDEX_BROWN, R.drawable.phone_hangup);
        phoneButtonHangup.put(THEME_INDEX_CHAR1, R.drawable.phone_hangup);
        phoneButtonHangup.put(THEME_INDEX_CHAR2, R.drawable.phone_hangup);
        phoneButtonHangup.put(THEME_INDEX_RED, R.drawable.phone_hangup);
        phoneButtonHangup.put(THEME_INDEX_CHAR3, R.drawable.phone_hangup);
        map.put(PHONE_BUTTON_HANGUP, phoneButtonHangup);

        // The WAITROOMIN state stores phone_wait_room_in for all ten themes. This table and the
        // calling, receiving, disable and hang-up tables return the same drawable whichever theme
        // is active.
        Map<Integer, Integer> phoneButtonWaitroomin = new HashMap<Integer, Integer>();
        phoneButtonWaitroomin.put(THEME_INDEX_PURPLE, R.drawable.phone_wait_room_in);
        phoneButtonWaitroomin.put(THEME_INDEX_NAVY_BLUE, R.drawable.phone_wait_room_in);
        phoneButtonWaitroomin.put(THEME_INDEX_LIGHT_BLUE, R.drawable.phone_wait_room_in);
        phoneButtonWaitroomin.put(THEME_INDEX_PINK, R.drawable.phone_wait_room_in);
        phoneButtonWaitroomin.put(THEME_INDEX_BLUE, R.drawable.phone_wait_room_in);
        phoneButtonWaitroomin.put(THEME_INDEX_BROWN, R.drawable.phone_wait_room_in);
        phoneButtonWaitroomin.put(THEME_INDEX_CHAR1, R.drawable.phone_wait_room_in);
        phoneButtonWaitroomin.put(THEME_INDEX_CHAR2, R.drawable.phone_wait_room_in);
        phoneButtonWaitroomin.put(THEME_INDEX_RED, R.drawable.phone_wait_room_in);
        phoneButtonWaitroomin.put(THEME_INDEX_CHAR3, R.drawable.phone_wait_room_in);
        map.put(PHONE_BUTTON_WAITROOMIN, phoneButtonWaitroomin);

        // Add-contact icon in the user dialog, selector_button_add_*: navy_blue for PURPLE and
        // RED, brown for CHAR1, light_blue for CHAR2, char3 for CHAR3. The favorite, message, draw
        // and phone icons below share this layout.
        Map<Integer, Integer> userDialogIconAddcontact = new HashMap<Integer, Integer>();

        userDialogIconAddcontact.put(THEME_INDEX_PURPLE, R.drawable.selector_button_add_navy_blue);
        userDialogIconAddcontact.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_add_navy_blue);
        userDialogIconAddcontact.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_add_light_blue);
        userDialogIconAddcontact.put(THEME_INDEX_PINK, R.drawable.selector_button_add_pink);
        userDialogIconAddcontact.put(THEME_INDEX_BLUE, R.drawable.selector_button_add_blue);
        userDialogIconAddcontact.put(THEME_INDEX_BROWN, R.drawable.selector_button_add_brown);
        userDialogIconAddcontact.put(THEME_INDEX_CHAR1, R.drawable.selector_button_add_brown);
        userDialogIconAddcontact.put(THEME_INDEX_CHAR2, R.drawable.selector_button_add_light_blue);
        userDialogIconAddcontact.put(THEME_INDEX_RED, R.drawable.selector_button_add_navy_blue);
        userDialogIconAddcontact.put(THEME_INDEX_CHAR3, R.drawable.selector_button_add_char3);
        map.put(USER_DIALOG_ICON_ADDCONTACT, userDialogIconAddcontact);

        // Favorite icon from selector_button_favorite_*. ICON_FAVORITE_THREAD near the end stores
        // the same ten ids.
        Map<Integer, Integer> userDialogIconFavorite = new HashMap<Integer, Integer>();

        userDialogIconFavorite.put(THEME_INDEX_PURPLE, R.drawable.selector_button_favorite_navy_blue);
        userDialogIconFavorite.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_favorite_navy_blue);
        userDialogIconFavorite.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_favorite_light_blue);
        userDialogIconFavorite.put(THEME_INDEX_PINK, R.drawable.selector_button_favorite_pink);
        userDialogIconFavorite.put(THEME_INDEX_BLUE, R.drawable.selector_button_favorite_blue);
        userDialogIconFavorite.put(THEME_INDEX_BROWN, R.drawable.selector_button_favorite_brown);
        userDialogIconFavorite.put(THEME_INDEX_CHAR1, R.drawable.selector_button_favorite_brown);
        userDialogIconFavorite.put(THEME_INDEX_CHAR2, R.drawable.selector_button_favorite_light_blue);
        userDialogIconFavorite.put(THEME_INDEX_RED, R.drawable.selector_button_favorite_navy_blue);
        userDialogIconFavorite.put(THEME_INDEX_CHAR3, R.drawable.selector_button_favorite_char3);
        map.put(USER_DIALOG_ICON_FAVORITE, userDialogIconFavorite);

        // Message icon from selector_button_message_*.
        Map<Integer, Integer> userDialogIconMessage = new HashMap<Integer, Integer>();

        userDialogIconMessage.put(THEME_INDEX_PURPLE, R.drawable.selector_button_message_navy_blue);
        userDialogIconMessage.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_message_navy_blue);
        userDialogIconMessage.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_message_light_blue);
        userDialogIconMessage.put(THEME_INDEX_PINK, R.drawable.selector_button_message_pink);
        userDialogIconMessage.put(THEME_INDEX_BLUE, R.drawable.selector_button_message_blue);
        userDialogIconMessage.put(THEME_INDEX_BROWN, R.drawable.selector_button_message_brown);
        userDialogIconMessage.put(THEME_INDEX_CHAR1, R.drawable.selector_button_message_brown);
        userDialogIconMessage.put(THEME_INDEX_CHAR2, R.drawable.selector_button_message_light_blue);
        userDialogIconMessage.put(THEME_INDEX_RED, R.drawable.selector_button_message_navy_blue);
        userDialogIconMessage.put(THEME_INDEX_CHAR3, R.drawable.selector_button_message_char3);
        map.put(USER_DIALOG_ICON_MESSAGE, userDialogIconMessage);

        // The DRAWCHAT key stores selector_button_draw_*.
        Map<Integer, Integer> userDialogIconDrawchat = new HashMap<Integer, Integer>();

        userDialogIconDrawchat.put(THEME_INDEX_PURPLE, R.drawable.selector_button_draw_navy_blue);
        userDialogIconDrawchat.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_draw_navy_blue);
        userDialogIconDrawchat.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_draw_light_blue);
        userDialogIconDrawchat.put(THEME_INDEX_PINK, R.drawable.selector_button_draw_pink);
        userDialogIconDrawchat.put(THEME_INDEX_BLUE, R.drawable.selector_button_draw_blue);
        userDialogIconDrawchat.put(THEME_INDEX_BROWN, R.drawable.selector_button_draw_brown);
        userDialogIconDrawchat.put(THEME_INDEX_CHAR1, R.drawable.selector_button_draw_brown);
        userDialogIconDrawchat.put(THEME_INDEX_CHAR2, R.drawable.selector_button_draw_light_blue);
        userDialogIconDrawchat.put(THEME_INDEX_RED, R.drawable.selector_button_draw_navy_blue);
        userDialogIconDrawchat.put(THEME_INDEX_CHAR3, R.drawable.selector_button_draw_char3);
        map.put(USER_DIALOG_ICON_DRAWCHAT, userDialogIconDrawchat);

        // The FREECALL key stores selector_button_phone_*.
        Map<Integer, Integer> userDialogIconFreecall = new HashMap<Integer, Integer>();

        userDialogIconFreecall.put(THEME_INDEX_PURPLE, R.drawable.selector_button_phone_navy_blue);
        userDialogIconFreecall.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_phone_navy_blue);
        userDialogIconFreecall.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_phone_light_blue);
        userDialogIconFreecall.put(THEME_INDEX_PINK, R.drawable.selector_button_phone_pink);
        userDialogIconFreecall.put(THEME_INDEX_BLUE, R.drawable.selector_button_phone_blue);
        userDialogIconFreecall.put(THEME_INDEX_BROWN, R.drawable.selector_button_phone_brown);
        userDialogIconFreecall.put(THEME_INDEX_CHAR1, R.drawable.selector_button_phone_brown);
        userDialogIconFreecall.put(THEME_INDEX_CHAR2, R.drawable.selector_button_phone_light_blue);
        userDialogIconFreecall.put(THEME_INDEX_RED, R.drawable.selector_button_phone_navy_blue);
        userDialogIconFreecall.put(THEME_INDEX_CHAR3, R.drawable.selector_button_phone_char3);
        map.put(USER_DIALOG_ICON_FREECALL, userDialogIconFreecall);


        // Navigation drawer background colors. RED has its own navigation_bg_red while PURPLE
        // takes navy_blue; CHAR1 maps to brown, CHAR2 to light_blue, CHAR3 to char3. The
        // navigation color tables up to NAVIGATION_LEFT_SIDE keep this layout.
        Map<Integer, Integer> navigationBg = new HashMap<Integer, Integer>();
        navigationBg.put(THEME_INDEX_PURPLE, R.color.navigation_bg_navy_blue);
        navigationBg.put(THEME_INDEX_NAVY_BLUE, R.color.navigation_bg_navy_blue);
        navigationBg.put(THEME_INDEX_LIGHT_BLUE, R.color.navigation_bg_light_blue);
        navigationBg.put(THEME_INDEX_PINK, R.color.navigation_bg_pink);
        navigationBg.put(THEME_INDEX_BLUE, R.color.navigation_bg_blue);
        navigationBg.put(THEME_INDEX_BROWN, R.color.navigation_bg_brown);
        navigationBg.put(THEME_INDEX_CHAR1, R.color.navigation_bg_brown);
        navigationBg.put(THEME_INDEX_CHAR2, R.color.navigation_bg_light_blue);
        navigationBg.put(THEME_INDEX_RED, R.color.navigation_bg_red);
        navigationBg.put(THEME_INDEX_CHAR3, R.color.navigation_bg_char3);
        map.put(NAVIGATION_BG, navigationBg);

        // Navigation text colors from navigation_text_*, RED with its own entry.
        Map<Integer, Integer> navigationText = new HashMap<Integer, Integer>();

        navigationText.put(THEME_INDEX_PURPLE, R.color.navigation_text_navy_blue);
        navigationText.put(THEME_INDEX_NAVY_BLUE, R.color.navigation_text_navy_blue);
        navigationText.put(THEME_INDEX_LIGHT_BLUE, R.color.navigation_text_light_blue);
        navigationText.put(THEME_INDEX_PINK, R.color.navigation_text_pink);
        navigationText.put(THEME_INDEX_BLUE, R.color.navigation_text_blue);
        navigationText.put(THEME_INDEX_BROWN, R.color.navigation_text_brown);
        navigationText.put(THEME_INDEX_CHAR1, R.color.navigation_text_brown);
        navigationText.put(THEME_INDEX_CHAR2, R.color.navigation_text_light_blue);
        navigationText.put(THEME_INDEX_RED, R.color.navigation_text_red);
        navigationText.put(THEME_INDEX_CHAR3, R.color.navigation_text_char3);
        map.put(NAVIGATION_TEXT, navigationText);

        // Divider color between navigation menu sections, in the navigation color layout.
        Map<Integer, Integer> navigationMenuDivider = new HashMap<Integer, Integer>();

        navigationMenuDivider.put(THEME_INDEX_PURPLE, R.color.navigation_menu_divider_navy_blue);
        navigationMenuDivider.put(THEME_INDEX_NAVY_BLUE, R.color.navigation_menu_divider_navy_blue);
        navigationMenuDivider.put(THEME_INDEX_LIGHT_BLUE, R.color.navigation_menu_divider_light_blue);
        navigationMenuDivider.put(THEME_INDEX_PINK, R.color.navigation_menu_divider_pink);
        navigationMenuDivider.put(THEME_INDEX_BLUE, R.color.navigation_menu_divider_blue);
        navigationMenuDivider.put(THEME_INDEX_BROWN, R.color.navigation_menu_divider_brown);
        navigationMenuDivider.put(THEME_INDEX_CHAR1, R.color.navigation_menu_divider_brown);
        navigationMenuDivider.put(THEME_INDEX_CHAR2, R.color.navigation_menu_divider_light_blue);
        navigationMenuDivider.put(THEME_INDEX_RED, R.color.navigation_menu_divider_red);
        navigationMenuDivider.put(THEME_INDEX_CHAR3, R.color.navigation_menu_divider_char3);
        map.put(NAVIGATION_MENU_DIVIDER, navigationMenuDivider);

        // Text on those dividers reuses the navigation_text_* colors, so it returns the same ten
        // ids as NAVIGATION_TEXT.
        Map<Integer, Integer> navigationMenuDividerText = new HashMap<Integer, Integer>();

        navigationMenuDividerText.put(THEME_INDEX_PURPLE, R.color.navigation_text_navy_blue);
        navigationMenuDividerText.put(THEME_INDEX_NAVY_BLUE, R.color.navigation_text_navy_blue);
        navigationMenuDividerText.put(THEME_INDEX_LIGHT_BLUE, R.color.navigation_text_light_blue);
        navigationMenuDividerText.put(THEME_INDEX_PINK, R.color.navigation_text_pink);
        navigationMenuDividerText.put(THEME_INDEX_BLUE, R.color.navigation_text_blue);
        navigationMenuDividerText.put(THEME_INDEX_BROWN, R.color.navigation_text_brown);
        navigationMenuDividerText.put(THEME_INDEX_CHAR1, R.color.navigation_text_brown);
        navigationMenuDividerText.put(THEME_INDEX_CHAR2, R.color.navigation_text_light_blue);
        navigationMenuDividerText.put(THEME_INDEX_RED, R.color.navigation_text_red);
        navigationMenuDividerText.put(THEME_INDEX_CHAR3, R.color.navigation_text_char3);
        map.put(NAVIGATION_MENU_DIVIDER_TEXT, navigationMenuDividerText);

        // Divider color between navigation items, navigation_item_divider_*.
        Map<Integer, Integer> navigationItemDivider = new HashMap<Integer, Integer>();
        navigationItemDivider.put(THEME_INDEX_PURPLE, R.color.navigation_item_divider_navy_blue);
        navigationItemDivider.put(THEME_INDEX_NAVY_BLUE, R.color.navigation_item_divider_navy_blue);
        navigationItemDivider.put(THEME_INDEX_LIGHT_BLUE, R.color.navigation_item_divider_light_blue);
        navigationItemDivider.put(THEME_INDEX_PINK, R.color.navigation_item_divider_pink);
        navigationItemDivider.put(THEME_INDEX_BLUE, R.color.navigation_item_divider_blue);
        navigationItemDivider.put(THEME_INDEX_BROWN, R.color.navigation_item_divider_brown);
        navigationItemDivider.put(THEME_INDEX_CHAR1, R.color.navigation_item_divider_brown);
        navigationItemDivider.put(THEME_INDEX_CHAR2, R.color.navigation_item_divider_light_blue);
        navigationItemDivider.put(THEME_INDEX_RED, R.color.navigation_item_divider_red);
        navigationItemDivider.put(THEME_INDEX_CHAR3, R.color.navigation_item_divider_char3);
        map.put(NAVIGATION_ITEM_DIVIDER, navigationItemDivider);

        // Built from R.color.navigation_right_side_* resources although the key says left side.
        // The lookup returns whatever id is stored, so the resources to edit are the
        // navigation_right_side_ ones.
        Map<Integer, Integer> navigationLeftSide = new HashMap<Integer, Integer>();

        navigationLeftSide.put(THEME_INDEX_PURPLE, R.color.navigation_right_side_navy_blue);
        navigationLeftSide.put(THEME_INDEX_NAVY_BLUE, R.color.navigation_right_side_navy_blue);
        navigationLeftSide.put(THEME_INDEX_LIGHT_BLUE, R.color.navigation_right_side_light_blue);
        navigationLeftSide.put(THEME_INDEX_PINK, R.color.navigation_right_side_pink);
        navigationLeftSide.put(THEME_INDEX_BLUE, R.color.navigation_right_side_blue);
        navigationLeftSide.put(THEME_INDEX_BROWN, R.color.navigation_right_side_brown);
        navigationLeftSide.put(THEME_INDEX_CHAR1, R.color.navigation_right_side_brown);
        navigationLeftSide.put(THEME_INDEX_CHAR2, R.color.navigation_right_side_light_blue);
        navigationLeftSide.put(THEME_INDEX_RED, R.color.navigation_right_side_red);
        navigationLeftSide.put(THEME_INDEX_CHAR3, R.color.navigation_right_side_char3);
        map.put(NAVIGATION_LEFT_SIDE, navigationLeftSide);

        // Navigation row background selectors, selector_button_list_*. Here RED uses navy_blue,
        // unlike the navigation color tables above, where it has its own entry.
        Map<Integer, Integer> navigationItemBg = new HashMap<Integer, Integer>();
        navigationItemBg.put(THEME_INDEX_PURPLE, R.drawable.selector_button_list_navy_blue);
        navigationItemBg.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_list_navy_blue);
        navigationItemBg.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_list_light_blue);
        navigationItemBg.put(THEME_INDEX_PINK, R.drawable.selector_button_list_pink);
        navigationItemBg.put(THEME_INDEX_BLUE, R.drawable.selector_button_list_blue);
        navigationItemBg.put(THEME_INDEX_BROWN, R.drawable.selector_button_list_brown);
        navigationItemBg.put(THEME_INDEX_CHAR1, R.drawable.selector_button_list_brown);
        navigationItemBg.put(THEME_INDEX_CHAR2, R.drawable.selector_button_list_light_blue);
        navigationItemBg.put(THEME_INDEX_RED, R.drawable.selector_button_list_navy_blue);
        navigationItemBg.put(THEME_INDEX_CHAR3, R.drawable.selector_button_list_char3);
        map.put(NAVIGATION_ITEM_BG, navigationItemBg);

        // Create-group icon in the side menu. PURPLE, RED and CHAR3 all use the navy_blue icon;
        // CHAR1 maps to brown and CHAR2 to light_blue.
        Map<Integer, Integer> navigationGroup = new HashMap<Integer, Integer>();

        navigationGroup.put(THEME_INDEX_PURPLE, R.drawable.icon_side_create_group_navy_blue);
        navigationGroup.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_create_group_navy_blue);
        navigationGroup.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_create_group_light_blue);
        navigationGroup.put(THEME_INDEX_PINK, R.drawable.icon_side_create_group_pink);
        navigationGroup.put(THEME_INDEX_BLUE, R.drawable.icon_side_create_group_blue);
        navigationGroup.put(THEME_INDEX_BROWN, R.drawable.icon_side_create_group_brown);
        navigationGroup.put(THEME_INDEX_CHAR1, R.drawable.icon_side_create_group_brown);
        navigationGroup.put(THEME_INDEX_CHAR2, R.drawable.icon_side_create_group_light_blue);
        navigationGroup.put(THEME_INDEX_RED, R.drawable.icon_side_create_group_navy_blue);
        navigationGroup.put(THEME_INDEX_CHAR3, R.drawable.icon_side_create_group_navy_blue);
        map.put(NAVIGATION_GROUP, navigationGroup);

        // Edit-contact icon; CHAR3 again takes navy_blue.
        Map<Integer, Integer> navigationEditContact = new HashMap<Integer, Integer>();

        navigationEditContact.put(THEME_INDEX_PURPLE, R.drawable.icon_side_edit_contact_navy_blue);
        navigationEditContact.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_edit_contact_navy_blue);
        navigationEditContact.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_edit_contact_light_blue);
        navigationEditContact.put(THEME_INDEX_PINK, R.drawable.icon_side_edit_contact_pink);
        navigationEditContact.put(THEME_INDEX_BLUE, R.drawable.icon_side_edit_contact_blue);
        navigationEditContact.put(THEME_INDEX_BROWN, R.drawable.icon_side_edit_contact_brown);
        navigationEditContact.put(THEME_INDEX_CHAR1, R.drawable.icon_side_edit_contact_brown);
        navigationEditContact.put(THEME_INDEX_CHAR2, R.drawable.icon_side_edit_contact_light_blue);
        navigationEditContact.put(THEME_INDEX_RED, R.drawable.icon_side_edit_contact_navy_blue);
        navigationEditContact.put(THEME_INDEX_CHAR3, R.drawable.icon_side_edit_contact_navy_blue);
        map.put(NAVIGATION_EDIT_CONTACT, navigationEditContact);

        // Create-message icon; CHAR3 maps to navy_blue, the last side icon to do so.
        Map<Integer, Integer> navigationCreateMessage = new HashMap<Integer, Integer>();

        navigationCreateMessage.put(THEME_INDEX_PURPLE, R.drawable.icon_side_create_message_navy_blue);
        navigationCreateMessage.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_create_message_navy_blue);
        navigationCreateMessage.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_create_message_light_blue);
        navigationCreateMessage.put(THEME_INDEX_PINK, R.drawable.icon_side_create_message_pink);
        navigationCreateMessage.put(THEME_INDEX_BLUE, R.drawable.icon_side_create_message_blue);
        navigationCreateMessage.put(THEME_INDEX_BROWN, R.drawable.icon_side_create_message_brown);
        navigationCreateMessage.put(THEME_INDEX_CHAR1, R.drawable.icon_side_create_message_brown);
        navigationCreateMessage.put(THEME_INDEX_CHAR2, R.drawable.icon_side_create_message_light_blue);
        navigationCreateMessage.put(THEME_INDEX_RED, R.drawable.icon_side_create_message_navy_blue);
        navigationCreateMessage.put(THEME_INDEX_CHAR3, R.drawable.icon_side_create_message_navy_blue);
        map.put(NAVIGATION_CREATE_MESSAGE, navigationCreateMessage);

        // Edit-message icon. From this table on, CHAR3 takes the light_blue icon instead of
        // navy_blue, while PURPLE and RED stay on navy_blue. For example, theme 10 gives
        // icon_side_edit_message_light_blue.
        Map<Integer, Integer> navigationEditMessage = new HashMap<Integer, Integer>();

        navigationEditMessage.put(THEME_INDEX_PURPLE, R.drawable.icon_side_edit_message_navy_blue);
        navigationEditMessage.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_edit_message_navy_blue);
        navigationEditMessage.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_edit_message_light_blue);
        navigationEditMessage.put(THEME_INDEX_PINK, R.drawable.icon_side_edit_message_pink);
        navigationEditMessage.put(THEME_INDEX_BLUE, R.drawable.icon_side_edit_message_blue);
        navigationEditMessage.put(THEME_INDEX_BROWN, R.drawable.icon_side_edit_message_brown);
        navigationEditMessage.put(THEME_INDEX_CHAR1, R.drawable.icon_side_edit_message_brown);
        navigationEditMessage.put(THEME_INDEX_CHAR2, R.drawable.icon_side_edit_message_light_blue);
        navigationEditMessage.put(THEME_INDEX_RED, R.drawable.icon_side_edit_message_navy_blue);
        navigationEditMessage.put(THEME_INDEX_CHAR3, R.drawable.icon_side_edit_message_light_blue);
        map.put(NAVIGATION_EDIT_MESSAGE, navigationEditMessage);

        // The DRAW_MAIL key stores icon_side_painter_*; CHAR3 maps to light_blue.
        Map<Integer, Integer> navigationDrawMail = new HashMap<Integer, Integer>();
        navigationDrawMail.put(THEME_INDEX_PURPLE, R.drawable.icon_side_painter_navy_blue);
        navigationDrawMail.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_painter_navy_blue);
        navigationDrawMail.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_painter_light_blue);
        navigationDrawMail.put(THEME_INDEX_PINK, R.drawable.icon_side_painter_pink);
        navigationDrawMail.put(THEME_INDEX_BLUE, R.drawable.icon_side_painter_blue);
        navigationDrawMail.put(THEME_INDEX_BROWN, R.drawable.icon_side_painter_brown);
        navigationDrawMail.put(THEME_INDEX_CHAR1, R.drawable.icon_side_painter_brown);
        navigationDrawMail.put(THEME_INDEX_CHAR2, R.drawable.icon_side_painter_light_blue);
        navigationDrawMail.put(THEME_INDEX_RED, R.drawable.icon_side_painter_navy_blue);
        navigationDrawMail.put(THEME_INDEX_CHAR3, R.drawable.icon_side_painter_light_blue);
        map.put(NAVIGATION_DRAW_MAIL, navigationDrawMail);

        // The DRAW_CHAT key stores icon_side_draw_select_off_*; CHAR3 maps to light_blue.
        Map<Integer, Integer> navigationDrawChat = new HashMap<Integer, Integer>();

        navigationDrawChat.put(THEME_INDEX_PURPLE, R.drawable.icon_side_draw_select_off_navy_blue);
        navigationDrawChat.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_draw_select_off_navy_blue);
        navigationDrawChat.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_draw_select_off_light_blue);
        navigationDrawChat.put(THEME_INDEX_PINK, R.drawable.icon_side_draw_select_off_pink);
        navigationDrawChat.put(THEME_INDEX_BLUE, R.drawable.icon_side_draw_select_off_blue);
        navigationDrawChat.put(THEME_INDEX_BROWN, R.drawable.icon_side_draw_select_off_brown);
        navigationDrawChat.put(THEME_INDEX_CHAR1, R.drawable.icon_side_draw_select_off_brown);
        navigationDrawChat.put(THEME_INDEX_CHAR2, R.drawable.icon_side_draw_select_off_light_blue);
        navigationDrawChat.put(THEME_INDEX_RED, R.drawable.icon_side_draw_select_off_navy_blue);
        navigationDrawChat.put(THEME_INDEX_CHAR3, R.drawable.icon_side_draw_select_off_light_blue);
        map.put(NAVIGATION_DRAW_CHAT, navigationDrawChat);

        // The CIRCLE_LAND key stores icon_side_edit_circleland_*, with CHAR3 on light_blue.
        Map<Integer, Integer> navigationCircleLand = new HashMap<Integer, Integer>();

        navigationCircleLand.put(THEME_INDEX_PURPLE, R.drawable.icon_side_edit_circleland_navy_blue);
        navigationCircleLand.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_edit_circleland_navy_blue);
        navigationCircleLand.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_edit_circleland_light_blue);
        navigationCircleLand.put(THEME_INDEX_PINK, R.drawable.icon_side_edit_circleland_pink);
        navigationCircleLand.put(THEME_INDEX_BLUE, R.drawable.icon_side_edit_circleland_blue);
        navigationCircleLand.put(THEME_INDEX_BROWN, R.drawable.icon_side_edit_circleland_brown);
        navigationCircleLand.put(THEME_INDEX_CHAR1, R.drawable.icon_side_edit_circleland_brown);
        navigationCircleLand.put(THEME_INDEX_CHAR2, R.drawable.icon_side_edit_circleland_light_blue);
        navigationCircleLand.put(THEME_INDEX_RED, R.drawable.icon_side_edit_circleland_navy_blue);
        navigationCircleLand.put(THEME_INDEX_CHAR3, R.drawable.icon_side_edit_circleland_light_blue);
        map.put(NAVIGATION_CIRCLE_LAND, navigationCircleLand);

        // The FRIEND_PLAZA key stores icon_side_edit_friendplaza_*, with CHAR3 on light_blue.
        Map<Integer, Integer> navigationFriendPlaza = new HashMap<Integer, Integer>();

        navigationFriendPlaza.put(THEME_INDEX_PURPLE, R.drawable.icon_side_edit_friendplaza_navy_blue);
        navigationFriendPlaza.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_edit_friendplaza_navy_blue);
        navigationFriendPlaza.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_edit_friendplaza_light_blue);
        navigationFriendPlaza.put(THEME_INDEX_PINK, R.drawable.icon_side_edit_friendplaza_pink);
        navigationFriendPlaza.put(THEME_INDEX_BLUE, R.drawable.icon_side_edit_friendplaza_blue);
        navigationFriendPlaza.put(THEME_INDEX_BROWN, R.drawable.icon_side_edit_friendplaza_brown);
        navigationFriendPlaza.put(THEME_INDEX_CHAR1, R.drawable.icon_side_edit_friendplaza_brown);
        navigationFriendPlaza.put(THEME_INDEX_CHAR2, R.drawable.icon_side_edit_friendplaza_light_blue);
        navigationFriendPlaza.put(THEME_INDEX_RED, R.drawable.icon_side_edit_friendplaza_navy_blue);
        navigationFriendPlaza.put(THEME_INDEX_CHAR3, R.drawable.icon_side_edit_friendplaza_light_blue);
        map.put(NAVIGATION_FRIEND_PLAZA, navigationFriendPlaza);

        // Public-account icon from icon_side_publicaccount_*.
        Map<Integer, Integer> navigationPublicAccount = new HashMap<Integer, Integer>();

        navigationPublicAccount.put(THEME_INDEX_PURPLE, R.drawable.icon_side_publicaccount_navy_blue);
        navigationPublicAccount.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_publicaccount_navy_blue);
        navigationPublicAccount.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_publicaccount_light_blue);
        navigationPublicAccount.put(THEME_INDEX_PINK, R.drawable.icon_side_publicaccount_pink);
        navigationPublicAccount.put(THEME_INDEX_BLUE, R.drawable.icon_side_publicaccount_blue);
        navigationPublicAccount.put(THEME_INDEX_BROWN, R.drawable.icon_side_publicaccount_brown);
        navigationPublicAccount.put(THEME_INDEX_CHAR1, R.drawable.icon_side_publicaccount_brown);
        navigationPublicAccount.put(THEME_INDEX_CHAR2, R.drawable.icon_side_publicaccount_light_blue);
        navigationPublicAccount.put(THEME_INDEX_RED, R.drawable.icon_side_publicaccount_navy_blue);
        navigationPublicAccount.put(THEME_INDEX_CHAR3, R.drawable.icon_side_publicaccount_light_blue);
        map.put(NAVIGATION_PUBLIC_ACCOUNT, navigationPublicAccount);

        // Settings icon from icon_side_settings_*.
        Map<Integer, Integer> navigationSetting = new HashMap<Integer, Integer>();

        navigationSetting.put(THEME_INDEX_PURPLE, R.drawable.icon_side_settings_navy_blue);
        navigationSetting.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_settings_navy_blue);
        navigationSetting.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_settings_light_blue);
        navigationSetting.put(THEME_INDEX_PINK, R.drawable.icon_side_settings_pink);
        navigationSetting.put(THEME_INDEX_BLUE, R.drawable.icon_side_settings_blue);
        navigationSetting.put(THEME_INDEX_BROWN, R.drawable.icon_side_settings_brown);
        navigationSetting.put(THEME_INDEX_CHAR1, R.drawable.icon_side_settings_brown);
        navigationSetting.put(THEME_INDEX_CHAR2, R.drawable.icon_side_settings_light_blue);
        navigationSetting.put(THEME_INDEX_RED, R.drawable.icon_side_settings_navy_blue);
        navigationSetting.put(THEME_INDEX_CHAR3, R.drawable.icon_side_settings_light_blue);
        map.put(NAVIGATION_SETTING, navigationSetting);

        // ID-search icon from icon_side_search_*.
        Map<Integer, Integer> navigationIdSearch = new HashMap<Integer, Integer>();

        navigationIdSearch.put(THEME_INDEX_PURPLE, R.drawable.icon_side_search_navy_blue);
        navigationIdSearch.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_search_navy_blue);
        navigationIdSearch.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_search_light_blue);
        navigationIdSearch.put(THEME_INDEX_PINK, R.drawable.icon_side_search_pink);
        navigationIdSearch.put(THEME_INDEX_BLUE, R.drawable.icon_side_search_blue);
        navigationIdSearch.put(THEME_INDEX_BROWN, R.drawable.icon_side_search_brown);
        navigationIdSearch.put(THEME_INDEX_CHAR1, R.drawable.icon_side_search_brown);
        navigationIdSearch.put(THEME_INDEX_CHAR2, R.drawable.icon_side_search_light_blue);
        navigationIdSearch.put(THEME_INDEX_RED, R.drawable.icon_side_search_navy_blue);
        navigationIdSearch.put(THEME_INDEX_CHAR3, R.drawable.icon_side_search_light_blue);
        map.put(NAVIGATION_ID_SEARCH, navigationIdSearch);

        // News icon from icon_side_news_*.
        Map<Integer, Integer> navigationNews = new HashMap<Integer, Integer>();

        navigationNews.put(THEME_INDEX_PURPLE, R.drawable.icon_side_news_navy_blue);
        navigationNews.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_news_navy_blue);
        navigationNews.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_news_light_blue);
        navigationNews.put(THEME_INDEX_PINK, R.drawable.icon_side_news_pink);
        navigationNews.put(THEME_INDEX_BLUE, R.drawable.icon_side_news_blue);
        navigationNews.put(THEME_INDEX_BROWN, R.drawable.icon_side_news_brown);
        navigationNews.put(THEME_INDEX_CHAR1, R.drawable.icon_side_news_brown);
        navigationNews.put(THEME_INDEX_CHAR2, R.drawable.icon_side_news_light_blue);
        navigationNews.put(THEME_INDEX_RED, R.drawable.icon_side_news_navy_blue);
        navigationNews.put(THEME_INDEX_CHAR3, R.drawable.icon_side_news_light_blue);
        map.put(NAVIGATION_NEWS, navigationNews);

        // Invite icon from icon_side_invite_*.
        Map<Integer, Integer> navigationInvite = new HashMap<Integer, Integer>();

        navigationInvite.put(THEME_INDEX_PURPLE, R.drawable.icon_side_invite_navy_blue);
        navigationInvite.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_invite_navy_blue);
        navigationInvite.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_invite_light_blue);
        navigationInvite.put(THEME_INDEX_PINK, R.drawable.icon_side_invite_pink);
        navigationInvite.put(THEME_INDEX_BLUE, R.drawable.icon_side_invite_blue);
        navigationInvite.put(THEME_INDEX_BROWN, R.drawable.icon_side_invite_brown);
        navigationInvite.put(THEME_INDEX_CHAR1, R.drawable.icon_side_invite_brown);
        navigationInvite.put(THEME_INDEX_CHAR2, R.drawable.icon_side_invite_light_blue);
        navigationInvite.put(THEME_INDEX_RED, R.drawable.icon_side_invite_navy_blue);
        navigationInvite.put(THEME_INDEX_CHAR3, R.drawable.icon_side_invite_light_blue);
        map.put(NAVIGATION_INVITE, navigationInvite);

        // The OMIKUJI key stores icon_side_fortune_*. It closes the navigation section with the
        // same layout as the icons from edit-message onward.
        Map<Integer, Integer> navigationOmikuji = new HashMap<Integer, Integer>();

        navigationOmikuji.put(THEME_INDEX_PURPLE, R.drawable.icon_side_fortune_navy_blue);
        navigationOmikuji.put(THEME_INDEX_NAVY_BLUE, R.drawable.icon_side_fortune_navy_blue);
        navigationOmikuji.put(THEME_INDEX_LIGHT_BLUE, R.drawable.icon_side_fortune_light_blue);
        navigationOmikuji.put(THEME_INDEX_PINK, R.drawable.icon_side_fortune_pink);
        navigationOmikuji.put(THEME_INDEX_BLUE, R.drawable.icon_side_fortune_blue);
        navigationOmikuji.put(THEME_INDEX_BROWN, R.drawable.icon_side_fortune_brown);
        navigationOmikuji.put(THEME_INDEX_CHAR1, R.drawable.icon_side_fortune_brown);
        navigationOmikuji.put(THEME_INDEX_CHAR2, R.drawable.icon_side_fortune_light_blue);
        navigationOmikuji.put(THEME_INDEX_RED, R.drawable.icon_side_fortune_navy_blue);
        navigationOmikuji.put(THEME_INDEX_CHAR3, R.drawable.icon_side_fortune_light_blue);
        map.put(NAVIGATION_OMIKUJI, navigationOmikuji);


        // The one partial table: only THEME_INDEX_BLUE (2) is stored, mapped to ic_profile.
        // getResourceId(2, OTHER_PROFILE) returns ic_profile. Any other theme id finds no entry,
        // and the resulting null is unboxed into an int, which throws NullPointerException.
        Map<Integer, Integer> otherProfile = new HashMap<Integer, Integer>();
        // To give another theme a profile icon, add a put for that theme here; getResourceId has
        // no fallback to a default theme.
        otherProfile.put(THEME_INDEX_BLUE, R.drawable.ic_profile);
        map.put(OTHER_PROFILE, otherProfile);

        // News tile in the other-features grid. BLUE gets the plain ic_notice drawable instead of
        // a selector_image_others_news_* entry; PURPLE and RED use navy_blue; the character themes
        // have their own. For example, theme 2 gives ic_notice and theme 1 gives
        // selector_image_others_news_pink.
        Map<Integer, Integer> otherNews = new HashMap<Integer, Integer>();

        otherNews.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_news_navy_blue);
        otherNews.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_news_navy_blue);
        otherNews.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_news_light_blue);
        otherNews.put(THEME_INDEX_PINK, R.drawable.selector_image_others_news_pink);
        otherNews.put(THEME_INDEX_BLUE, R.drawable.ic_notice);
        otherNews.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_news_brown);
        otherNews.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_news_char1);
        otherNews.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_news_char2);
        otherNews.put(THEME_INDEX_RED, R.drawable.selector_image_others_news_navy_blue);
        otherNews.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_news_char3);
        map.put(OTHER_NEWS, otherNews);

        // Settings tile. BLUE maps to ic_setting, and the rest follow the news tile's layout.
        Map<Integer, Integer> otherSetting = new HashMap<Integer, Integer>();

        otherSetting.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_settings_navy_blue);
        otherSetting.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_settings_navy_blue);
        otherSetting.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_settings_light_blue);
        otherSetting.put(THEME_INDEX_PINK, R.drawable.selector_image_others_settings_pink);
        otherSetting.put(THEME_INDEX_BLUE, R.drawable.ic_setting);
        otherSetting.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_settings_brown);
        otherSetting.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_settings_char1);
        otherSetting.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_settings_char2);
        otherSetting.put(THEME_INDEX_RED, R.drawable.selector_image_others_settings_navy_blue);
        otherSetting.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_settings_char3);
        map.put(OTHER_SETTING, otherSetting);

        // Stamp tile. BLUE maps to ic_stamp_corner.
        Map<Integer, Integer> otherStamp = new HashMap<Integer, Integer>();

        otherStamp.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_stamp_navy_blue);
        otherStamp.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_stamp_navy_blue);
        otherStamp.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_stamp_light_blue);
        otherStamp.put(THEME_INDEX_PINK, R.drawable.selector_image_others_stamp_pink);
        otherStamp.put(THEME_INDEX_BLUE, R.drawable.ic_stamp_corner);
        otherStamp.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_stamp_brown);
        otherStamp.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_stamp_char1);
        otherStamp.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_stamp_char2);
        otherStamp.put(THEME_INDEX_RED, R.drawable.selector_image_others_stamp_navy_blue);
        otherStamp.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_stamp_char3);
        map.put(OTHER_STAMP, otherStamp);

        // ID-search tile. Here BLUE has a selector_image_others_search_blue entry like the other
        // themes.
        Map<Integer, Integer> otherIdsearch = new HashMap<Integer, Integer>();

        otherIdsearch.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_search_navy_blue);
        otherIdsearch.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_search_navy_blue);
        otherIdsearch.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_search_light_blue);
        otherIdsearch.put(THEME_INDEX_PINK, R.drawable.selector_image_others_search_pink);
        otherIdsearch.put(THEME_INDEX_BLUE, R.drawable.selector_image_others_search_blue);
        otherIdsearch.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_search_brown);
        otherIdsearch.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_search_char1);
        otherIdsearch.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_search_char2);
        otherIdsearch.put(THEME_INDEX_RED, R.drawable.selector_image_others_search_navy_blue);
        otherIdsearch.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_search_char3);
        map.put(OTHER_IDSEARCH, otherIdsearch);

        // Invite tile, with BLUE inside the selector_image_others_invite_ family.
        Map<Integer, Integer> otherInvite = new HashMap<Integer, Integer>();

        otherInvite.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_invite_navy_blue);
        otherInvite.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_invite_navy_blue);
        otherInvite.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_invite_light_blue);
        otherInvite.put(THEME_INDEX_PINK, R.drawable.selector_image_others_invite_pink);
        otherInvite.put(THEME_INDEX_BLUE, R.drawable.selector_image_others_invite_blue);
        otherInvite.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_invite_brown);
        otherInvite.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_invite_char1);
        otherInvite.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_invite_char2);
        otherInvite.put(THEME_INDEX_RED, R.drawable.selector_image_others_invite_navy_blue);
        otherInvite.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_invite_char3);
        map.put(OTHER_INVITE, otherInvite);

        // Tile built from selector_image_others_aboutfivetalk_*, with BLUE inside the same family.
        Map<Integer, Integer> otherAboutFivetalk = new HashMap<Integer, Integer>();

        otherAboutFivetalk.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_aboutfivetalk_navy_blue);
        otherAboutFivetalk.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_aboutfivetalk_navy_blue);
        otherAboutFivetalk.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_aboutfivetalk_light_blue);
        otherAboutFivetalk.put(THEME_INDEX_PINK, R.drawable.selector_image_others_aboutfivetalk_pink);
        otherAboutFivetalk.put(THEME_INDEX_BLUE, R.drawable.selector_image_others_aboutfivetalk_blue);
        otherAboutFivetalk.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_aboutfivetalk_brown);
        otherAboutFivetalk.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_aboutfivetalk_char1);
        otherAboutFivetalk.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_aboutfivetalk_char2);
        otherAboutFivetalk.put(THEME_INDEX_RED, R.drawable.selector_image_others_aboutfivetalk_navy_blue);
        otherAboutFivetalk.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_aboutfivetalk_char3);
        map.put(OTHER_ABOUT_FIVETALK, otherAboutFivetalk);

        // Fortune tile from selector_image_others_fortune_*.
        Map<Integer, Integer> otherFortune = new HashMap<Integer, Integer>();

        otherFortune.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_fortune_navy_blue);
        otherFortune.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_fortune_navy_blue);
        otherFortune.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_fortune_light_blue);
        otherFortune.put(THEME_INDEX_PINK, R.drawable.selector_image_others_fortune_pink);
        otherFortune.put(THEME_INDEX_BLUE, R.drawable.selector_image_others_fortune_blue);
        otherFortune.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_fortune_brown);
        otherFortune.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_fortune_char1);
        otherFortune.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_fortune_char2);
        otherFortune.put(THEME_INDEX_RED, R.drawable.selector_image_others_fortune_navy_blue);
        otherFortune.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_fortune_char3);
        map.put(OTHER_FORTUNE, otherFortune);

        // Recommend tile. BLUE maps to ic_recommend.
        Map<Integer, Integer> otherRecommend = new HashMap<Integer, Integer>();

        otherRecommend.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_recommend_navy_blue);
        otherRecommend.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_recommend_navy_blue);
        otherRecommend.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_recommend_light_blue);
        otherRecommend.put(THEME_INDEX_PINK, R.drawable.selector_image_others_recommend_pink);
        otherRecommend.put(THEME_INDEX_BLUE, R.drawable.ic_recommend);
        otherRecommend.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_recommend_brown);
        otherRecommend.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_recommend_char1);
        otherRecommend.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_recommend_char2);
        otherRecommend.put(THEME_INDEX_RED, R.drawable.selector_image_others_recommend_navy_blue);
        otherRecommend.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_recommend_char3);
        map.put(OTHER_RECOMMEND, otherRecommend);


        // Reuses the recommend tile's selectors for nine themes; only BLUE differs, with sonota.
        // For any theme but 2, this key returns the same id as OTHER_RECOMMEND.
        Map<Integer, Integer> inviteFriends = new HashMap<Integer, Integer>();

        inviteFriends.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_recommend_navy_blue);
        inviteFriends.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_recommend_navy_blue);
        inviteFriends.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_recommend_light_blue);
        inviteFriends.put(THEME_INDEX_PINK, R.drawable.selector_image_others_recommend_pink);
        inviteFriends.put(THEME_INDEX_BLUE, R.drawable.sonota);
        inviteFriends.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_recommend_brown);
        inviteFriends.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_recommend_char1);
        inviteFriends.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_recommend_char2);
        inviteFriends.put(THEME_INDEX_RED, R.drawable.selector_image_others_recommend_navy_blue);
        inviteFriends.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_recommend_char3);
        map.put(INVITE_FRIENDS, inviteFriends);


        // Also built from the recommend selectors, with BLUE mapped to sonota_campaign.
        // OTHER_RECOMMEND, INVITE_FRIENDS and OTHER_CAMPAIGN therefore differ only in their BLUE
        // entry.
        Map<Integer, Integer> otherCampaign = new HashMap<Integer, Integer>();

        otherCampaign.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_recommend_navy_blue);
        otherCampaign.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_recommend_navy_blue);
        otherCampaign.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_recommend_light_blue);
        otherCampaign.put(THEME_INDEX_PINK, R.drawable.selector_image_others_recommend_pink);
        otherCampaign.put(THEME_INDEX_BLUE, R.drawable.sonota_campaign);
        otherCampaign.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_recommend_brown);
        otherCampaign.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_recommend_char1);
        otherCampaign.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_recommend_char2);
        otherCampaign.put(THEME_INDEX_RED, R.drawable.selector_image_others_recommend_navy_blue);
        otherCampaign.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_recommend_char3);
        map.put(OTHER_CAMPAIGN, otherCampaign);


        // Drawing-mail tile from selector_image_others_drawmail_*, with BLUE in the family.
        Map<Integer, Integer> otherDrawingMail = new HashMap<Integer, Integer>();

        otherDrawingMail.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_drawmail_navy_blue);
        otherDrawingMail.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_drawmail_navy_blue);
        otherDrawingMail.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_drawmail_light_blue);
        otherDrawingMail.put(THEME_INDEX_PINK, R.drawable.selector_image_others_drawmail_pink);
        otherDrawingMail.put(THEME_INDEX_BLUE, R.drawable.selector_image_others_drawmail_blue);
        otherDrawingMail.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_drawmail_brown);
        otherDrawingMail.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_drawmail_char1);
        otherDrawingMail.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_drawmail_char2);
        otherDrawingMail.put(THEME_INDEX_RED, R.drawable.selector_image_others_drawmail_navy_blue);
        otherDrawingMail.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_drawmail_char3);
        map.put(OTHER_DRAWING_MAIL, otherDrawingMail);


        // Drawing-chat tile from selector_image_others_drawchat_*.
        Map<Integer, Integer> otherDrawingChat = new HashMap<Integer, Integer>();

        otherDrawingChat.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_drawchat_navy_blue);
        otherDrawingChat.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_drawchat_navy_blue);
        otherDrawingChat.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_drawchat_light_blue);
        otherDrawingChat.put(THEME_INDEX_PINK, R.drawable.selector_image_others_drawchat_pink);
        otherDrawingChat.put(THEME_INDEX_BLUE, R.drawable.selector_image_others_drawchat_blue);
        otherDrawingChat.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_drawchat_brown);
        otherDrawingChat.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_drawchat_char1);
        otherDrawingChat.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_drawchat_char2);
        otherDrawingChat.put(THEME_INDEX_RED, R.drawable.selector_image_others_drawchat_navy_blue);
        otherDrawingChat.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_drawchat_char3);
        map.put(OTHER_DRAWING_CHAT, otherDrawingChat);

        // CIRCLELAND tile from selector_image_others_circleland_*.
        Map<Integer, Integer> otherCircleland = new HashMap<Integer, Integer>();

        otherCircleland.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_circleland_navy_blue);
        otherCircleland.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_circleland_navy_blue);
        otherCircleland.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_circleland_light_blue);
        otherCircleland.put(THEME_INDEX_PINK, R.drawable.selector_image_others_circleland_pink);
        otherCircleland.put(THEME_INDEX_BLUE, R.drawable.selector_image_others_circleland_blue);
        otherCircleland.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_circleland_brown);
        otherCircleland.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_circleland_char1);
        otherCircleland.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_circleland_char2);
        otherCircleland.put(THEME_INDEX_RED, R.drawable.selector_image_others_circleland_navy_blue);
        otherCircleland.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_circleland_char3);
        map.put(OTHER_CIRCLELAND, otherCircleland);


        // FRIENDPLAZA tile from selector_image_others_friendplaza_*.
        Map<Integer, Integer> otherFriendplaza = new HashMap<Integer, Integer>();

        otherFriendplaza.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_friendplaza_navy_blue);
        otherFriendplaza.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_friendplaza_navy_blue);
        otherFriendplaza.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_friendplaza_light_blue);
        otherFriendplaza.put(THEME_INDEX_PINK, R.drawable.selector_image_others_friendplaza_pink);
        otherFriendplaza.put(THEME_INDEX_BLUE, R.drawable.selector_image_others_friendplaza_blue);
        otherFriendplaza.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_friendplaza_brown);
        otherFriendplaza.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_friendplaza_char1);
        otherFriendplaza.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_friendplaza_char2);
        otherFriendplaza.put(THEME_INDEX_RED, R.drawable.selector_image_others_friendplaza_navy_blue);
        otherFriendplaza.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_friendplaza_char3);
        map.put(OTHER_FRIENDPLAZA, otherFriendplaza);

        // Theme-setting tile from selector_image_others_theme_*.
        Map<Integer, Integer> otherThemeSetting = new HashMap<Integer, Integer>();

        otherThemeSetting.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_theme_navy_blue);
        otherThemeSetting.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_theme_navy_blue);
        otherThemeSetting.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_theme_light_blue);
        otherThemeSetting.put(THEME_INDEX_PINK, R.drawable.selector_image_others_theme_pink);
        otherThemeSetting.put(THEME_INDEX_BLUE, R.drawable.selector_image_others_theme_blue);
        otherThemeSetting.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_theme_brown);
        otherThemeSetting.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_theme_char1);
        otherThemeSetting.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_theme_char2);
        otherThemeSetting.put(THEME_INDEX_RED, R.drawable.selector_image_others_theme_navy_blue);
        otherThemeSetting.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_theme_char3);
        map.put(OTHER_THEME_SETTING, otherThemeSetting);

        // Public-account tile. BLUE maps to ic_official_account, the last tile with a blue-only
        // drawable.
        Map<Integer, Integer> otherPublicAccount = new HashMap<Integer, Integer>();
        otherPublicAccount.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_publicaccount_navy_blue);
        otherPublicAccount.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_publicaccount_navy_blue);
        otherPublicAccount.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_publicaccount_light_blue);
        otherPublicAccount.put(THEME_INDEX_PINK, R.drawable.selector_image_others_publicaccount_pink);
        otherPublicAccount.put(THEME_INDEX_BLUE, R.drawable.ic_official_account);
        otherPublicAccount.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_publicaccount_brown);
        otherPublicAccount.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_publicaccount_char1);
        otherPublicAccount.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_publicaccount_char2);
        otherPublicAccount.put(THEME_INDEX_RED, R.drawable.selector_image_others_publicaccount_navy_blue);
        otherPublicAccount.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_publicaccount_char3);
        map.put(OTHER_PUBLIC_ACCOUNT, otherPublicAccount);

        // Purchase-subscription tile from selector_image_others_purchase_subscription_*, with BLUE
        // in the family.
        Map<Integer, Integer> otherPurchaseSubscription = new HashMap<Integer, Integer>();

        otherPurchaseSubscription.put(THEME_INDEX_PURPLE, R.drawable.selector_image_others_purchase_subscription_navy_blue);
        otherPurchaseSubscription.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_image_others_purchase_subscription_navy_blue);
        otherPurchaseSubscription.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_image_others_purchase_subscription_light_blue);
        otherPurchaseSubscription.put(THEME_INDEX_PINK, R.drawable.selector_image_others_purchase_subscription_pink);
        otherPurchaseSubscription.put(THEME_INDEX_BLUE, R.drawable.selector_image_others_purchase_subscription_blue);
        otherPurchaseSubscription.put(THEME_INDEX_BROWN, R.drawable.selector_image_others_purchase_subscription_brown);
        otherPurchaseSubscription.put(THEME_INDEX_CHAR1, R.drawable.selector_image_others_purchase_subscription_char1);
        otherPurchaseSubscription.put(THEME_INDEX_CHAR2, R.drawable.selector_image_others_purchase_subscription_char2);
        otherPurchaseSubscription.put(THEME_INDEX_RED, R.drawable.selector_image_others_purchase_subscription_navy_blue);
        otherPurchaseSubscription.put(THEME_INDEX_CHAR3, R.drawable.selector_image_others_purchase_subscription_char3);
        map.put(OTHER_PURCHASE_SUBSCRIPTION, otherPurchaseSubscription);

        // Grid item background. CHAR1 uses brown, but CHAR2 has its own
        // selector_griditem_other_background_char2, unlike most color-style tables where CHAR2
        // borrows light_blue. PURPLE and RED use navy_blue.
        Map<Integer, Integer> otherGridPanel = new HashMap<Integer, Integer>();
        otherGridPanel.put(THEME_INDEX_PURPLE, R.drawable.selector_griditem_other_background_navy_blue);
        otherGridPanel.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_griditem_other_background_navy_blue);
        otherGridPanel.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_griditem_other_background_light_blue);
        otherGridPanel.put(THEME_INDEX_PINK, R.drawable.selector_griditem_other_background_pink);
        otherGridPanel.put(THEME_INDEX_BLUE, R.drawable.selector_griditem_other_background_blue);
        otherGridPanel.put(THEME_INDEX_BROWN, R.drawable.selector_griditem_other_background_brown);
        otherGridPanel.put(THEME_INDEX_CHAR1, R.drawable.selector_griditem_other_background_brown);
        otherGridPanel.put(THEME_INDEX_CHAR2, R.drawable.selector_griditem_other_background_char2);
        otherGridPanel.put(THEME_INDEX_RED, R.drawable.selector_griditem_other_background_navy_blue);
        otherGridPanel.put(THEME_INDEX_CHAR3, R.drawable.selector_griditem_other_background_char3);
        map.put(OTHER_GRID_PANEL, otherGridPanel);

        // Favorite marker for threads, built from the selector_button_favorite_* ids exactly as
        // USER_DIALOG_ICON_FAVORITE is.
        Map<Integer, Integer> iconFavoriteThread = new HashMap<Integer, Integer>();
        iconFavoriteThread.put(THEME_INDEX_PURPLE, R.drawable.selector_button_favorite_navy_blue);
        iconFavoriteThread.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_button_favorite_navy_blue);
        iconFavoriteThread.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_button_favorite_light_blue);
        iconFavoriteThread.put(THEME_INDEX_PINK, R.drawable.selector_button_favorite_pink);
        iconFavoriteThread.put(THEME_INDEX_BLUE, R.drawable.selector_button_favorite_blue);
        iconFavoriteThread.put(THEME_INDEX_BROWN, R.drawable.selector_button_favorite_brown);
        iconFavoriteThread.put(THEME_INDEX_CHAR1, R.drawable.selector_button_favorite_brown);
        iconFavoriteThread.put(THEME_INDEX_CHAR2, R.drawable.selector_button_favorite_light_blue);
        iconFavoriteThread.put(THEME_INDEX_RED, R.drawable.selector_button_favorite_navy_blue);
        iconFavoriteThread.put(THEME_INDEX_CHAR3, R.drawable.selector_button_favorite_char3);
        map.put(ICON_FAVORITE_THREAD, iconFavoriteThread);

        // Last table: selector_text_common_white for all ten themes. It is added after the others,
        // but since nothing reads the map during initialize, the order of these blocks does not
        // change any lookup.
        Map<Integer, Integer> commonButtonWhiteTextSelector = new HashMap<Integer, Integer>();
        commonButtonWhiteTextSelector.put(THEME_INDEX_PURPLE, R.drawable.selector_text_common_white);
        commonButtonWhiteTextSelector.put(THEME_INDEX_NAVY_BLUE, R.drawable.selector_text_common_white);
        commonButtonWhiteTextSelector.put(THEME_INDEX_LIGHT_BLUE, R.drawable.selector_text_common_white);
        commonButtonWhiteTextSelector.put(THEME_INDEX_PINK, R.drawable.selector_text_common_white);
        commonButtonWhiteTextSelector.put(THEME_INDEX_BLUE, R.drawable.selector_text_common_white);
        commonButtonWhiteTextSelector.put(THEME_INDEX_BROWN, R.drawable.selector_text_common_white);
        commonButtonWhiteTextSelector.put(THEME_INDEX_CHAR1, R.drawable.selector_text_common_white);
        commonButtonWhiteTextSelector.put(THEME_INDEX_CHAR2, R.drawable.selector_text_common_white);
        commonButtonWhiteTextSelector.put(THEME_INDEX_RED, R.drawable.selector_text_common_white);
        commonButtonWhiteTextSelector.put(THEME_INDEX_CHAR3, R.drawable.selector_text_common_white);
        map.put(COMMON_BUTTON_WHITE_TEXT_SELECTOR, commonButtonWhiteTextSelector);
    }

    /**
     * Two-level lookup: first by resourceKey, then by themeId, auto-unboxed to int. For example,
     * getResourceId(THEME_INDEX_CHAR2, HEADER_BG) gives R.drawable.header_bg_light_blue. The key
     * must have a table and the table must hold themeId. Otherwise a null Integer is unboxed and
     * NullPointerException is thrown, as with OTHER_PROFILE under any theme but 2, or with a theme
     * id outside 1..10.
     */
    public static int getResourceId(int themeId, String resourceKey) {
        // Lazy initialization: the first caller builds the tables. The second condition also sends
        // a key with no table into initialize, which returns at once because map is already set,
        // so such a key still has no table afterwards.
        if (map == null || map.get(resourceKey) == null) {
            initialize();
        }
        // map.get(resourceKey) is non-null only for keys given a table. The inner get boxes
        // themeId to Integer and returns null for a missing theme, and that null fails when
        // unboxed into the int.
        int resourceId = map.get(resourceKey).get(themeId);

        // The value can be -1 for MAIN_FOOTER_BG_DRAWABLE and MAIN_FOOTER_BG_COLOR; callers of
        // those keys have to test for it before using it as a resource id.
        return resourceId;
    }

    /**
     * Chooses a placeholder user image for displayName under theme themeId. The checks run in
     * order. An empty name gives ic_contact_picture. A name matched by either UserUtil check gives
     * image_nophoto_user_3_navy_blue under any theme. A character theme gives its USER_DEFAULT
     * entry. Otherwise one of three navy_blue images is chosen from the last character of the
     * parsed username, read as a hex digit.
     */
    public static int getUserDefault(int themeId, String displayName) {

        // Makes sure the tables exist before the character-theme branch calls getResourceId.
        // getResourceId repeats the same check, so that branch would also work without this one.
        if (map == null || map.get(USER_DEFAULT) == null) {
            initialize();
        }
        // TextUtils.isEmpty is true for both null and "", so either one skips to the
        // ic_contact_picture return at the end.
        if(!TextUtils.isEmpty(displayName)) {
            // Checked before the theme test, so names matched by either UserUtil predicate get
            // image_nophoto_user_3_navy_blue under every theme, character themes included.
            if (UserUtil.isTconnectUser(displayName) || UserUtil.isFivetalkOfficialAccount(displayName)) {
                return R.drawable.image_nophoto_user_3_navy_blue;
            } else if (THEME_INDEX_CHAR1 == themeId || THEME_INDEX_CHAR2 == themeId || THEME_INDEX_CHAR3 == themeId) {
                // Character themes skip the digit rule and take their own image from USER_DEFAULT:
                // CHAR1 gives image_nophoto_user_char1, CHAR2 gives _char2 and CHAR3 gives _char3.
                // Non-character themes do not reach this table in this method.
                return ThemeUtil.getResourceId(themeId, USER_DEFAULT);
            } else {
                // The choice below is driven by the username parsed out of displayName, not by the
                // display name as given.
                String username = UserUtil.parseUsername(displayName);
                // Takes the final character as a one-character string. This needs username to have
                // at least one character, because substring(-1) would throw
                // StringIndexOutOfBoundsException.
                String digit = username.substring(username.length() - 1);
                // Starting value that stays in place when parsing fails, which puts the name in
                // the 0..4 bucket.
                int val = 0;
                try {
                    // Radix 16 accepts 0-9, a-f and A-F, so val ends up in 0..15. For example, '3'
                    // gives 3, 'b' gives 11 and 'F' gives 15. A character such as 'x', or a lone
                    // sign, throws NumberFormatException, and val stays 0.
                    val = Integer.parseInt(digit, 16);
                } catch (NumberFormatException e) {
                    // a non-hex last character counts as 0
                }
                // Three buckets cover 0..15 with no gaps: 0-4 gives user_3, 5-9 gives user_2, and
                // 10-15 (a-f) gives user_1. For example, a username ending in '7' gives
                // image_nophoto_user_2_navy_blue, and one ending in 'z' parses as 0 and gives
                // image_nophoto_user_3_navy_blue.
                if (val >= 0 && val < 5) {
                    return R.drawable.image_nophoto_user_3_navy_blue;
                } else if (val >= 5 && val < 10) {
                    // Digits 5 through 9 land here.
                    return R.drawable.image_nophoto_user_2_navy_blue;
                } else if (val >= 10 && val < 16) {
                    // Hex letters a-f in either case, values 10 through 15, land here. For
                    // example, 'c' gives 12 and image_nophoto_user_1_navy_blue.
                    return R.drawable.image_nophoto_user_1_navy_blue;
                }
            }
        }
        // Reached only when displayName is null or empty. With a non-empty name, one of the
        // branches above has already returned, because the three ranges cover every value a single
        // hex digit can parse to, and a failed parse leaves 0.
        return R.drawable.ic_contact_picture;
    }

}
