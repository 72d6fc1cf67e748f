package library.draw;

/**
 * Values the drawing screen hands to the draw room API: the act that opens a room, and the text
 * sent as draw_room_no when a session is started by its initiator or by a member who joined.
 */
public class DrawApi {

    public static final String ACT_INIT_ROOM = DrawExtras.ACT_INIT_ROOM;

    public static final String INITIATE_ROOM_TEXT = "initiate";
    public static final String JOIN_ROOM_TEXT = "join";
}
