/*
 * Intent extra keys, each starting with the "draw." prefix, and a set of act strings.
 */
package library.draw;

public class DrawExtras {

	/**
	 * Same strings as the matching ACT_ constants in DrawEntity, so an act read from EXTRA_ACT can
	 * be used as a ControlData act unchanged.
	 */
	public static final String ACT_NEW = "new";
	public static final String ACT_JOIN = "join";
	public static final String ACT_ENTER_ROOM = "enter_room";
    public static final String ACT_TEAM = "team";
    public static final String ACT_INIT_ROOM = "init_room";
    public static final String ACT_MATCH = "match";


	/**
	 * Prefix for every key, e.g. EXTRA_ROOM is "draw.room", which keeps these keys apart from
	 * other extras in one Intent.
	 */
	private static final String BASE_EXTRA = "draw.";

	public static final String EXTRA_ACT = BASE_EXTRA + "act";
    /**
     * matching要素
     */
    public static final String EXTRA_ELEMENTS = BASE_EXTRA + "elements";

    public static final String EXTRA_TITLE = BASE_EXTRA + "title";
	public static final String EXTRA_ROOM = BASE_EXTRA + "room";
	public static final String EXTRA_NICKNAME = BASE_EXTRA + "nickname";
	public static final String EXTRA_ACCOUNT = BASE_EXTRA + "account";
	public static final String EXTRA_URL = BASE_EXTRA + "url";
	public static final String EXTRA_FEATURE_RECEIVER = BASE_EXTRA + "feature_receiver";
	public static final String EXTRA_FEATURE_IMAGE = BASE_EXTRA + "feature_image";
	/**
	 * These two keys repeat "extra_" after the prefix, e.g. "draw.extra_back_text".
	 */
	public static final String EXTRA_BACK_CONFIRM_TEXT = BASE_EXTRA + "extra_back_confirm_text";
	public static final String EXTRA_BACK_TEXT = BASE_EXTRA + "extra_back_text";
	public static final String EXTRA_DRAW_ROOM_ID = BASE_EXTRA + "draw_room_id";
	public static final String EXTRA_DRAW_ROOM_ENTER_WITHPOST = BASE_EXTRA + "draw_room_enter_withpost";
	public static final String EXTRA_DRAW_ROOM_SESSION_ID = BASE_EXTRA + "draw_room_session_id";

	public static final String EXTRA_INVITED_LIST = BASE_EXTRA + "invited_list";
}
