/*
 * Describes the JSON messages of a shared drawing room and the factories that fill them.
 * ControlData requests carry an act such as join or leave and are paired with a ControlResult,
 * NotifyData carries room notices, and DrawData carries strokes, full-canvas images, stamps and
 * clears. Every conversion goes through a per-thread Gson; since Gson omits null fields by
 * default, each factory sets only the boxed fields its act needs and the others never appear in
 * the output. Image coordinates use the 320 by 400 virtual screen defined here.
 */
package library.draw;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DrawEntity {

    /**
     * Bound for fromJson and fromJSONObject, so only message types, not helpers such as Client,
     * can be parsed through them.
     */
    abstract static class Base {
    }

    /**
     * Each thread builds its own Gson on its first get and reuses it afterwards.
     */
    static final ThreadLocal<Gson> GSON = new ThreadLocal<Gson>() {
        @Override
        protected synchronized Gson initialValue() {
            return new Gson();
        }
    };

    /**
     * new, join, enter_room and init_room requests send version 1, info, team and match send 2,
     * and leave sends no version.
     */
    static final int VERSION_1 = 1;
    static final int VERSION_2 = 2;

    // Control Action
    public static final String ACT_NEW = "new";
    public static final String ACT_JOIN = "join";
    public static final String ACT_ENTER_ROOM = "enter_room";
    public static final String ACT_INIT_ROOM = "init_room";
    public static final String ACT_INFO = "info";
    public static final String ACT_TEAM = "team";
    public static final String ACT_MATCH = "match";
    public static final String ACT_LEAVE = "leave";
    public static final String ACT_CLEAR = "clear";

    public static final String ACT_START = "start";
    public static final String ACT_MOVE = "move";
    public static final String ACT_END = "end";
    public static final String ACT_TEXT = "text";
    public static final String ACT_IMAGE = "image";
    public static final String ACT_ADD = "stamp_add";
    public static final String ACT_EDIT = "stamp_edit";
    public static final String ACT_DELETE = "stamp_delete";

    /**
     * Values for globalCoOp, named after canvas compositing modes: source-over paints over
     * existing pixels, destination-out erases where the stroke lands.
     */
    public static final String COOP_SRC_OVER = "source-over";
    public static final String COOP_DST_OUT = "destination-out";

    /**
     * Values for the layer of a clear request.
     */
    public static final String LAYER_ALL = "all";
    public static final String LAYER_LINE = "line";
    public static final String LAYER_IMAGE = "image";

    // Result Status
    public static final int STATUS_OK = 200;
    public static final int STATUS_BAD_REQUEST = 400;
    public static final int STATUS_NOT_FOUND = 404;
    public static final int STATUS_CONFLICT = 409;
    public static final int STATUS_VERSION_NOT_SUPPORTED = 505;
    public static final int STATUS_SERVICE_UNAVAILABLE = 503;

    /**
     * Size of the shared virtual surface; newDrawDataAsImage stretches an image over all of it,
     * from 0,0 to 320,400.
     */
    public static final float VIRTUAL_SCREEN_WIDTH = 320f;
    public static final float VIRTUAL_SCREEN_HEIGHT = 400f;

    public static String toJson(Object src) {
        return GSON.get().toJson(src);
    }

    /**
     * Builds the object from Gson's JSON text; returns null if org.json fails to parse that text.
     */
    public static JSONObject toJSONObject(Object src) {
        JSONObject json = null;
        try {
            json = new JSONObject(GSON.get().toJson(src));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Malformed source makes Gson throw JsonSyntaxException instead of returning null.
     */
    public static <T extends Base> T fromJson(String source, Class<T> classOfT) {
        return GSON.get().fromJson(source, classOfT);
    }

    /**
     * A null object gives null; otherwise it is printed back to text and parsed by Gson.
     */
    public static <T extends Base> T fromJSONObject(JSONObject json, Class<T> classOfT) {
        if (json == null) {
            return null;
        }
        return GSON.get().fromJson(json.toString(), classOfT);
    }

    /**
     * act names the operation and decides which fields of the subclass are filled.
     */
    static class BaseData extends Base {
        public String act;
    }

    /**
     * elements is filled only by the info and team factories, and properties and title by none of
     * the factories here.
     */
    public static class ControlData extends BaseData {
        public String room;
        public Integer version;
        public String title;
        public String[] elements;
        public ClientProperties properties;
        public String nickname;
        public String account;
    }

    public static ControlData newControlDataAsNew(String nickname, String account) {
        ControlData controlData = new ControlData();
        controlData.act = ACT_NEW;
        controlData.version = VERSION_1;
        controlData.nickname = nickname;
        controlData.account = account;
        return controlData;
    }

    public static ControlData newControlDataAsJoin(String nickname, String account, String room) {
        ControlData controlData = new ControlData();
        controlData.act = ACT_JOIN;
        controlData.version = VERSION_1;
        controlData.nickname = nickname;
        controlData.account = account;
        controlData.room = room;
        return controlData;
    }

    public static ControlData newControlDataAsEnterRoom(String nickname, String account, String room) {
        ControlData controlData = new ControlData();
        controlData.act = ACT_ENTER_ROOM;
        controlData.version = VERSION_1;
        controlData.nickname = nickname;
        controlData.account = account;
        controlData.room = room;
        return controlData;
    }

    public static ControlData newControlDataAsInitRoom(String nickname, String account) {
        ControlData controlData = new ControlData();
        controlData.act = ACT_INIT_ROOM;
        controlData.version = VERSION_1;
        controlData.nickname = nickname;
        controlData.account = account;
        return controlData;
    }

    public static ControlData newControlDataAsInfo(String nickname, String account, String[] elements) {
        ControlData controlData = new ControlData();
        controlData.act = ACT_INFO;
        controlData.version = VERSION_2;
        controlData.nickname = nickname;
        controlData.account = account;
        controlData.elements = elements;
        return controlData;
    }

    public static ControlData newControlDataAsTeam(String nickname, String account, String[] elements) {
        ControlData controlData = new ControlData();
        controlData.act = ACT_TEAM;
        controlData.version = VERSION_2;
        controlData.nickname = nickname;
        controlData.account = account;
        controlData.elements = elements;
        return controlData;
    }

    public static ControlData newControlDataAsMatch(String nickname, String account) {
        ControlData controlData = new ControlData();
        controlData.act = ACT_MATCH;
        controlData.version = VERSION_2;
        controlData.nickname = nickname;
        controlData.account = account;
        return controlData;
    }

    /**
     * Leave carries only act and room; version, nickname and account stay null and are left out of
     * the JSON.
     */
    public static ControlData newControlDataAsLeave(String room) {
        ControlData controlData = new ControlData();
        controlData.act = ACT_LEAVE;
        controlData.room = room;
        return controlData;
    }

    public static class NotifyData extends BaseData {
        public String room;
        public String title;
        public Member sender;
        public Long time;
        public String text;

        /**
         * Both Member types add nothing to Client; they only give each message its own nested
         * type.
         */
        public static class Member extends Client {
        }
    }

    public static class ControlResult extends BaseResult {
        public String title;
        public Member[] members;
        public String room;
        public String sid;
        public ServerProperties properties;

        public static class Member extends Client {
        }
    }

    /**
     * status is a primitive, so it is always serialized and reads 0 when a received result omits
     * it.
     */
    static class BaseResult extends Base {
        public int status;
        public String[] errors;
        public long time;
    }

    public static class ClientProperties {
        public static class Agent {
            public String osVersion;
            public String deviceModel;
            public String appVersion;
            public String osName;
            public String appPackage;
            public String appName;
        }

        public String language;
        public Agent agent;

    }

    /**
     * Package-private, yet Gson fills them by reflection like the public fields elsewhere.
     */
    public static class ServerProperties {
        long waitTime;
        long keepTime;
        int waitCount;
    }

    public static class Client {
        public String account;
        public String nickname;
        public String sid;
    }

    /**
     * Holds the fields of every drawing act, each factory filling a subset: pointX and pointY for
     * start and move, stroke style, width, alpha and compositing only for start, pointX1 to
     * pointY2 and uri for an image, sender, uuid, pointx, pointy, scale and rotate for stamps, and
     * layer for clear. pointx and pointy are JSON keys separate from pointX and pointY.
     */
    public static class DrawData extends BaseData {
        public String room;
        public Integer index;
        public String sid;
        public Float pointX;
        public Float pointY;
        public String strokeStyle;
        public Float lineWidth;
        public Float globalAlpha;
        public String globalCoOp;

        public Float pointX1;
        public Float pointY1;
        public Float pointX2;
        public Float pointY2;
        public String uri;

        public String sender;
        public Float pointx;
        public Float pointy;
        public Float scale;
        public Float rotate;
        public String uuid;

        public String layer;

        public Long time;
    }

    public static DrawData newDrawDataAsStart(String room, int index, float x, float y, int color, float lineWidth, String globalCoOp) {
        DrawData drawData = new DrawData();
        drawData.act = ACT_START;
        drawData.room = room;
        drawData.index = index;
        drawData.pointX = x;
        drawData.pointY = y;
        // Splits the ARGB color: the low 24 bits become a six-digit hex style and the alpha byte a
        // 0 to 1 opacity, so 0x80FF0000 gives "#FF0000" and 128/255, about 0.502.
        drawData.strokeStyle = String.format("#%06X", 0xFFFFFF & color);
        drawData.lineWidth = lineWidth;
        drawData.globalAlpha = Color.alpha(color) / 255f;
        drawData.globalCoOp = globalCoOp;
        return drawData;
    }

    public static DrawData newDrawDataAsMove(String room, int index, float x, float y) {
        DrawData drawData = new DrawData();
        drawData.act = ACT_MOVE;
        drawData.room = room;
        drawData.index = index;
        drawData.pointX = x;
        drawData.pointY = y;
        return drawData;
    }

    /**
     * End carries only room and index, no point.
     */
    public static DrawData newDrawDataAEnd(String room, int index) {
        DrawData drawData = new DrawData();
        drawData.act = ACT_END;
        drawData.room = room;
        drawData.index = index;
        return drawData;
    }

    public static DrawData newDrawDataAsImage(String room, Bitmap bitmapImage) {
        DrawData drawData = new DrawData();
        drawData.act = ACT_IMAGE;
        drawData.room = room;
        // The image always spans the whole virtual screen.
        drawData.pointX1 = 0f;
        drawData.pointY1 = 0f;
        drawData.pointX2 = VIRTUAL_SCREEN_WIDTH;
        drawData.pointY2 = VIRTUAL_SCREEN_HEIGHT;

        // Encodes the bitmap as JPEG at quality 50 into a base64 data URL, which Base64.DEFAULT
        // wraps with line breaks; uri stays null if compression gave no bytes.
        byte[] data = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            bitmapImage.compress(CompressFormat.JPEG, 50, bos);
            data = bos.toByteArray();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        drawData.uri = data != null && data.length > 0 ? "data:image/jpeg;base64," + Base64.encodeToString(data, Base64.DEFAULT) : null;
        return drawData;
    }

    public static DrawData newDrawDataAddStamp(String room, String sid, String uuid, Bitmap bitmapImage, float pointx, float pointy) {
        DrawData drawData = new DrawData();
        drawData.room = room;
        drawData.act = ACT_ADD;
        // For stamp acts the session id goes in sender, not in sid.
        drawData.sender = sid;
        drawData.uuid = uuid;
        drawData.pointx = pointx;
        drawData.pointy = pointy;
        // A new stamp starts at scale 1 with no rotation.
        drawData.scale = 1f;
        drawData.rotate = 0f;

        byte[] data = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect, and the stamp's transparency is
            // kept.
            bitmapImage.compress(CompressFormat.PNG, 50, bos);
            data = bos.toByteArray();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        drawData.uri = data != null && data.length > 0 ? "data:image/png;base64," + Base64.encodeToString(data, Base64.DEFAULT) : null;
        return drawData;
    }

    /**
     * Only the uuid identifies the stamp; no image or position is sent.
     */
    public static DrawData newDrawDataDeleteStamp(String room, String sid, String uuid) {
        DrawData drawData = new DrawData();
        drawData.room = room;
        drawData.act = ACT_DELETE;
        drawData.sender = sid;
        drawData.uuid = uuid;
        return drawData;
    }

    /**
     * Sends position, scale and rotation together for the stamp named by uuid.
     */
    public static DrawData newDrawDataEditStamp(String room, String sid, String uuid, float pointx, float pointy, float scale, float rotate) {
        DrawData drawData = new DrawData();
        drawData.act = ACT_EDIT;
        drawData.room = room;
        drawData.sender = sid;
        drawData.uuid = uuid;
        drawData.pointx = pointx;
        drawData.pointy = pointy;
        drawData.scale = scale;
        drawData.rotate = rotate;
        return drawData;
    }

    public static DrawData newDrawDataAsClear(String room, String layer) {
        DrawData drawData = new DrawData();
        drawData.act = ACT_CLEAR;
        drawData.room = room;
        // Any string is passed through; the LAYER_ constants are the values defined for it.
        drawData.layer = layer;
        return drawData;
    }

}
