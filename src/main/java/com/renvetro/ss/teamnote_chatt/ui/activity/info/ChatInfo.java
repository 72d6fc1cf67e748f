/*
 * Models chat message bodies: a raw body string is turned into one of many Body subclasses, and
 * each can render itself as styled text for a chat bubble, as plain text, and back into a raw
 * string. A raw body that begins with a single space carries JSON whose "type" key, plus
 * "call_category" for calls, picks the subclass in BodyFactory.create; any other non-empty string
 * is plain text, and anything that cannot be resolved falls back to the shared UnsupportedBody.
 * Rendering goes through Body.outputMessage and outputPlain, which let the subclass write first
 * and then post-process the whole buffer for emoticons when canEmo() allows it. Balloonable bodies
 * map the owning entry's type id to a theme resource for the bubble background. Call bodies share
 * one static nickname field that DrawPhoneBody.setToUserNickName sets, and plain output then
 * clears it.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.google.gson.Gson;
import com.renvetro.ss.common.AnimatedGifDrawable;
import com.renvetro.ss.common.EmojiMapUtil;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.Res;
import com.renvetro.ss.teamnote_chatt.manager.NameManager;
import com.renvetro.ss.teamnote_chatt.phone.serialize.PushReceiveCallState;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.ResUtil;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete subclasses report one of the TYPE_ID_* values from getType; the Balloonable bodies and
 * DrawBody switch on that value to choose between the self and other variants of a resource.
 */
public abstract class ChatInfo {

    /**
     * Id 0 matches no case in any balloon switch, so system entries get resource id 0, and
     * DrawBody appends nothing for them.
     */
    public static final int TYPE_ID_SYSTEM = 0;
    public static final int TYPE_ID_ONESELF = 1;
    public static final int TYPE_ID_ANOTHER = 2;

    public static final int TYPE_COUNT = 5;

    /**
     * A single leading space marks a raw body as JSON. BodyFactory.create tests for it with
     * startsWith, and every toRawBody that emits JSON puts it in front, so a string that does not
     * start with a space is always read back as plain text.
     */
    private static final String SPECIAL = " ";

    public abstract int getType();

    /**
     * Holds the optional extra data of a message as a JSON object with one key, independent of the
     * Body classes.
     */
    public static class Extra {

        private static final String FIELD_THUMB = "thumb";

        private String mThumb;

        public Extra() {

        }

        /**
         * A null or empty string leaves mThumb null. Text that is not a JSON object is logged and
         * also leaves mThumb null. A valid object without the key gives "", because optString
         * returns an empty string for a missing name.
         */
        public Extra(String rawExtra) {
            if (!TextUtils.isEmpty(rawExtra)) {
                try {
                    JSONObject jsonExtra = new JSONObject(rawExtra);
                    this.mThumb = jsonExtra.optString(FIELD_THUMB);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public void setThumb(String thumb) {
            this.mThumb = thumb;
        }

        public String getThumb() {
            return this.mThumb;
        }

        /**
         * Builds a fresh object on each call. Android's JSONObject.put removes the mapping when
         * the value is null, so a null thumb serializes as {} rather than as a key with a null
         * value.
         */
        public String toRawExtra() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(FIELD_THUMB, mThumb);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject.toString();
        }
    }

    /**
     * Turns a stored or received raw body string into a Body; it never returns null.
     */
    public static class BodyFactory {

        /**
         * Examples: "hello" does not start with a space, so it becomes PlainBody("hello"). The
         * string made of a space followed by {"type":"stamp","sid":"x"} is trimmed, parsed, and
         * becomes a StampBody with sid "x". Null, "", malformed JSON and unknown types all end in
         * UnsupportedBody.
         */
        public static Body create(String rawBody) {
            Body ret = null;

            if (!TextUtils.isEmpty(rawBody)) {
                // Only the first character is checked, so text such as "{...}" without the leading
                // space stays plain text and is never parsed.
                if (!rawBody.startsWith(SPECIAL)) {
                    ret = new PlainBody(rawBody);
                } else {
                    try {
                        // trim strips the marker space and any other leading or trailing
                        // whitespace before parsing; a body of spaces alone trims to "" and fails
                        // to parse here.
                        JSONObject jsonBody = new JSONObject(rawBody.trim());
                        // A missing "type" yields "", which equals no TYPE constant, so the chain
                        // falls through and ret stays null.
                        String type = jsonBody.optString(Body.FIELD_TYPE, "");

                        if (PlainBody.TYPE.equals(type)) {
                            ret = new PlainBody(jsonBody);
                        } else if (StampBody.TYPE.equals(type)) {
                            ret = new StampBody(jsonBody);
                        } else if (TransferBody.TYPE.equals(type)) {
                            ret = new TransferBody(jsonBody);
                        } else if (GreetingBody.TYPE.equals(type)) {
                            ret = new GreetingBody(jsonBody);
                        } else if (DrawBody.TYPE.equals(type)) {
                            ret = new DrawBody(jsonBody);
                        } else if (ContactBody.TYPE.equals(type)) {
                            ret = new ContactBody(jsonBody);
                        } else if (CoopBody.TYPE.equals(type)) {
                            ret = new CoopBody(jsonBody);
                        } else if (VideoBody.TYPE.equals(type)) {
                            ret = new VideoBody(jsonBody);
                        } else if (PhoneBody.TYPE.equals(type)) {
                            // A call body with a missing or unknown call_category leaves ret null
                            // and therefore ends as UnsupportedBody.
                            String call_category = jsonBody.optString("call_category", "");
                            if (DrawPhoneBody.CALL_CATEGORY.equals(call_category)) {
                                // Call bodies get the original untrimmed rawBody, not jsonBody,
                                // because PhoneBody deserializes it with Gson into a
                                // PushReceiveCallState.
                                ret = new DrawPhoneBody(rawBody);
                            } else if (NormalPhoneBody.CALL_CATEGORY.equals(call_category)) {
                                ret = new NormalPhoneBody(rawBody);
                            } else if (DrawRoomPhoneBody.CALL_CATEGORY.equals(call_category)) {
                                ret = new DrawRoomPhoneBody(rawBody);
                            }
                        } else if (NearFriendBody.TYPE.equals(type)) {
                            ret = new NearFriendBody(jsonBody);
                        } else if (DrawRoomSessionBody.TYPE.equals(type)) {
                            ret = new DrawRoomSessionBody(jsonBody);
                        } else if (DrawRoomSessionMemberBody.TYPE.equals(type)) {
                            ret = new DrawRoomSessionMemberBody(jsonBody);
                        } else if (ContactAddBody.TYPE.equals(type)) {
                            ret = new ContactAddBody(jsonBody);
                        } else if (DeleteAccountBody.TYPE.equals(type)) {
                            ret = new DeleteAccountBody(jsonBody);
                        } else if (ClearBody.TYPE.equals(type)) {
                            ret = new ClearBody(jsonBody);
                        } else if (MessageDeleteBody.TYPE.equals(type)) {
                            ret = new MessageDeleteBody(jsonBody);
                        }
                    } catch (JSONException e) {
                        // A parse failure is only logged; ret is still null, so the method returns
                        // the unsupported body instead of throwing.
                        e.printStackTrace();
                    }
                }
            }

            // Collapses every unresolved case into the one shared UnsupportedBody instance.
            return ret == null ? UnsupportedBody.getInstance() : ret;
        }
    }

    /**
     * Subclasses supply the raw form and the two renderings; the public output methods wrap those
     * renderings with emoticon handling that only runs when canEmo() returns true.
     */
    public static abstract class Body {

        protected static final String FIELD_TYPE = "type";

        /**
         * Subclasses differ here: most JSON bodies return the marker space plus JSON, while some
         * return null or "", and UnsupportedBody throws.
         */
        public abstract String toRawBody();

        protected abstract void _outputMessage(SpannableStringBuilder out, Context context,
                View tagView);

        /**
         * Convenience form that keeps animated emoticon drawables, passing false for
         * forceStaticDrawable.
         */
        public void outputMessage(SpannableStringBuilder out, Context context, View tagView) {
            outputMessage(out, context, tagView, false);
        }

        /**
         * Appends this body's styled text to out, then scans all of out for emoticons. The scan
         * covers text that was already in the buffer before this call, not only the part just
         * appended.
         */
        public void outputMessage(SpannableStringBuilder out, Context context, View tagView, boolean forceStaticDrawable) {
            _outputMessage(out, context, tagView);
            // The drawable pass needs a Context to build spans, so it is skipped when context is
            // null; the cheat-sheet pass below checks only canEmo().
            if (canEmo() && context != null) {
                // Matching runs directly on the builder. setSpan changes no characters, so the
                // offsets from m.start() and m.end() stay valid while the loop goes on.
                Matcher m = Res.PatternEmo.matcher(out);
                Map<String, Res.Emo> map = Res.getEmoMap();
                while (m.find()) {
                    final String b64 = m.group(1);
                    // Tokens whose key is not in the emoticon map are left as plain text with no
                    // span.
                    if (map.containsKey(b64)) {
                        final Res.Emo emo = map.get(b64);
                        // Each match gets its own drawable; forceStaticDrawable is passed through
                        // so callers can ask for a non-animated image.
                        final Drawable da = emo.getDrawableForAnim(context, tagView, forceStaticDrawable);
                        out.setSpan(ResUtil.createSpan(context, da), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            // Second pass: cheat-sheet codes are replaced with their Unicode text. Unlike spans,
            // this changes the length of the text, which is why matches are collected first and
            // applied afterwards.
            if(canEmo()){
                Matcher m = EmojiMapUtil.getCheatSheetPattern().matcher(out);
                Map<String, String> map = EmojiMapUtil.getCheatSheetToUnicodeMap();
                List<MatchInfo> infoList = new ArrayList<>();

                // Specify the replacement list and remember replace position and replace string
                while (m.find()) {
                    String emoticon = m.group(0);
                    // A pattern match that is not a key in the map is skipped, so unknown codes
                    // stay as typed.
                    String emojiString = map.get(emoticon);

                    if (emojiString != null) {
                        infoList.add(new MatchInfo(m.start(), m.end(), emojiString));
                    }
                }

                // Replace emoticon
                // Replace from the end to guarantee a previous non-replaced position
                for (int i = infoList.size() - 1; i >= 0; i--) {
                    // Example: in ":) x :)" the matches are [0,2) and [5,7). If [0,2) were
                    // replaced first with a one-character emoji, the second code would move to
                    // [4,6), and the stored [5,7) would hit the wrong text. Going from the last
                    // match back leaves earlier offsets untouched.
                    MatchInfo info = infoList.get(i);
                    out.replace(info.start, info.end, info.replace);
                }
            }
        }

        /**
         * Subclasses append a plain-text form here, typically their text or a localized summary
         * from string resources.
         */
        protected abstract void _outputPlain(StringBuilder out, Context context);

        /**
         * Produces a plain-text version: the subclass appends, then, when canEmo() is true,
         * emoticon tokens become "(ICON)" and cheat-sheet codes are expanded. As in outputMessage,
         * the whole buffer is rewritten, including text that was there before the call.
         */
        public void outputPlain(StringBuilder out, Context context) {
            _outputPlain(out, context);
            if (canEmo()) {
                String str = out.toString();
                // The matcher is bound to the original string; str is reassigned inside the loop,
                // but iteration still walks the unmodified text.
                Matcher m = Res.PatternEmo.matcher(str);
                Map<String, Res.Emo> map = Res.getEmoMap();
                while (m.find()) {
                    final String b64 = m.group(1);
                    if (map.containsKey(b64)) {
                        // If group 1 is K and K is a map key, every literal "(K)" in str becomes
                        // "(ICON)" in one step. Pattern.quote stops characters in K from acting as
                        // regex syntax. A repeated K just finds nothing left to replace on later
                        // matches.
                        str = str.replaceAll(Pattern.quote(String.format("(%s)", b64)), "(ICON)");
                    }
                }
                // The buffer is cleared and refilled because StringBuilder has no regex replace;
                // anything that held a reference to out sees the rewritten content.
                out.setLength(0);
                out.append(str);
            }
            if (canEmo()) {
                String str = out.toString();
                out.setLength(0);
                // The replacement happens after the "(ICON)" substitution, so it works on the
                // already reduced text.
                out.append(EmojiMapUtil.replaceCheatSheetEmojis(str));
            }
        }

        /**
         * Off by default; in this file only PlainBody overrides it to return true, so every other
         * body skips both emoticon passes.
         */
        protected boolean canEmo() {
            return false;
        }

        /**
         * Holds one pending cheat-sheet replacement: the start and end offsets of the match in the
         * builder and the Unicode text that replaces it.
         */
        private static class MatchInfo {
            int start;
            int end;
            String replace;

            public MatchInfo(int start, int end, String replace) {
                this.start = start;
                this.end = end;
                this.replace = replace;
            }
        }
    }

    /**
     * Ordinary text message. It is the only body that the factory builds both from a bare string
     * and from JSON, and the only one here with emoticon processing enabled.
     */
    public static class PlainBody extends Body implements Balloonable {

        public static final String TYPE = "plain";

        private static final String FIELD_PTEXT = "ptext";
        private static final String FIELD_IMAGE = "image_url";
        private static final String FIELD_URL = "url";
        private static final String FIELD_BODY = "body";
        private static final String FIELD_SENDER_ID = "sender_id";

        private String mPText;
        private String mImage;
        private String mUrl;
        private String mBody;
        private String mSernderID;

        /**
         * Used by the factory for any non-empty string without the marker; the text is stored
         * as-is.
         */
        public PlainBody(String ptext) {
            mPText = ptext;
        }

        /**
         * A missing "ptext" key yields "", not null.
         */
        public PlainBody(JSONObject jsonBody) {
            this.mPText = jsonBody.optString(FIELD_PTEXT);
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
            out.append(mPText);
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            out.append(mPText);
        }

        @Override
        public String toRawBody() {
            String ret;
            // Null and "" both take the else branch, so an empty message serializes to "".
            if (!TextUtils.isEmpty(mPText)) {
                // Text without a leading space is stored bare; BodyFactory.create reads it back
                // unchanged through the same startsWith test.
                if (!mPText.startsWith(SPECIAL)) {
                    ret = mPText;
                } else {
                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put(FIELD_TYPE, TYPE);
                        jsonBody.put(FIELD_PTEXT, mPText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Text that itself starts with a space must be wrapped, or the factory would
                    // try to parse it as JSON. Example: " hi" becomes a space followed by
                    // {"type":"plain","ptext":" hi"}; the factory trims only the outer space, and
                    // the JSON value keeps " hi".
                    ret = SPECIAL + jsonBody.toString();
                }
            } else {
                ret = "";
            }
            return ret;
        }

        @Override
        public int getBalloonResId(TalkChatInfo info, Context context) {
            switch (info.getType()) {
                case TYPE_ID_ONESELF:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON_SELF");
                case TYPE_ID_ANOTHER:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON_ANOTHER");
                // Any type other than oneself or another, such as TYPE_ID_SYSTEM, gets 0, meaning
                // no balloon resource.
                default:
                    return 0;
            }
        }

        @Override
        public boolean canEmo() {
            return true;
        }
    }

    /**
     * Video message described by a transfer id, file name, file type and size. It uses the same
     * field keys as TransferBody but is told apart by its "movie" type.
     */
    public static class VideoBody extends Body implements Balloonable {

        public static final String TYPE = "movie";

        private static final String FIELD_TID = "tid";
        private static final String FIELD_TNAME = "tname";
        private static final String FIELD_TTYPE = "ttype";
        private static final String FIELD_TSIZE = "tsize";

        private String mTId;
        private String mTName;
        private String mTType;
        private long mTSize;

        public VideoBody(String tId, String fileName, String fileType, long fileSize) {
            this.mTId = tId;
            this.mTName = fileName;
            this.mTType = fileType;
            this.mTSize = fileSize;
        }

        public VideoBody(JSONObject jsonBody) {
            this.mTId = jsonBody.optString(FIELD_TID);
            this.mTName = jsonBody.optString(FIELD_TNAME);
            this.mTType = jsonBody.optString(FIELD_TTYPE);
            // A missing or non-numeric "tsize" yields 0 from optLong.
            this.mTSize = jsonBody.optLong(FIELD_TSIZE);
        }

        public String getTid() {
            return mTId;
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            // Plain form is a fixed localized label and does not use the file name or size.
            out.append(context.getString(R.string.msg_info_sentVideo));
        }

        @Override
        public String toRawBody() {
            String ret;
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put(FIELD_TYPE, TYPE);
                jsonBody.put(FIELD_TID, mTId);
                jsonBody.put(FIELD_TNAME, mTName);
                jsonBody.put(FIELD_TTYPE, mTType);
                jsonBody.put(FIELD_TSIZE, mTSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret = SPECIAL + jsonBody.toString();
            return ret;
        }

        @Override
        public int getBalloonResId(TalkChatInfo info, Context context) {
            switch (info.getType()) {
                case TYPE_ID_ONESELF:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON2_SELF");
                case TYPE_ID_ANOTHER:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON2_ANOTHER");
                default:
                    return 0;
            }
        }

        /**
         * Returns the stored file type string, not one of the TYPE_ID_* values; the class is a
         * static nested type and does not extend ChatInfo.
         */
        public String getType() {
            return mTType;
        }

        public String getName() {
            return mTName;
        }

        public long getSize() {
            return mTSize;
        }

    }

    /**
     * Message with text plus a link and an image URL. It can only be built from JSON, and its text
     * is rendered as-is, without emoticon handling.
     */
    public static class CoopBody extends Body implements Balloonable {

        public static final String TYPE = "coop";

        private static final String FIELD_BODY = "body";
        private static final String FIELD_URL = "url";
        private static final String FIELD_IMAGE_URL = "image_url";

        private String mBody;
        private String mUrl;
        private String mImageUrl;

        /**
         * Each missing key yields "" through optString.
         */
        public CoopBody(JSONObject jsonBody) {
            this.mBody = jsonBody.optString(FIELD_BODY);
            this.mUrl = jsonBody.optString(FIELD_URL);
            this.mImageUrl = jsonBody.optString(FIELD_IMAGE_URL);
        }

        public String getBody() {
            return mBody;
        }

        public String getUrl() {
            return mUrl;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
            out.append(mBody);
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            out.append(mBody);
        }

        @Override
        public String toRawBody() {
            String ret;
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put(FIELD_TYPE, TYPE);
                jsonBody.put(FIELD_BODY, mBody);
                jsonBody.put(FIELD_URL, mUrl);
                jsonBody.put(FIELD_IMAGE_URL, mImageUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret = SPECIAL + jsonBody.toString();
            return ret;
        }

        @Override
        public int getBalloonResId(TalkChatInfo info, Context context) {
            switch (info.getType()) {
                case TYPE_ID_ONESELF:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON_SELF");
                case TYPE_ID_ANOTHER:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(), "CHAT_BALLOON_ANOTHER");
                default:
                    return 0;
            }
        }
    }

    /**
     * Placeholder for any raw body the factory cannot resolve. It shows a red error label and
     * cannot be serialized.
     */
    public static class UnsupportedBody extends Body {

        /**
         * One eagerly created instance. It holds no state, so it can be shared by every failed
         * parse.
         */
        private static UnsupportedBody mInstance = new UnsupportedBody();

        private UnsupportedBody() {
        }

        public static UnsupportedBody getInstance() {
            return mInstance;
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
            String string = context.getString(R.string.msg_err_unsupportedMessage);
            int color = Color.RED;
            ForegroundColorSpan span = new ForegroundColorSpan(color);
            // start is taken before the append so that the red span covers only the label and
            // earlier text in the buffer keeps its styling.
            int start = out.length();
            out.append(string);
            int end = out.length();
            out.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            out.append(context.getString(R.string.msg_err_unsupportedMessagePlain));
        }

        @Override
        public String toRawBody() {
            // Callers that serialize bodies must not pass this instance, because it has no raw
            // form and throws instead of returning a value.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Implemented by bodies that are drawn inside a chat balloon; returns the balloon drawable
     * resource id for the given entry, with 0 meaning none.
     */
    public interface Balloonable {

        public int getBalloonResId(TalkChatInfo info, Context context);
    }

    /**
     * Sticker message identified only by its sid. It is not Balloonable, and its styled output is
     * empty.
     */
    public static class StampBody extends Body {

        public static final String TYPE = "stamp";
        private static final String FIELD_SID = "sid";

        /**
         * Public and mutable, so code outside the class can read or change the id directly.
         */
        public String mSId;

        public StampBody(JSONObject jsonBody) {
            this.mSId = jsonBody.optString(FIELD_SID);
        }

        public StampBody(String sid) {
            this.mSId = sid;
        }

        /**
         * Has an empty body, so calling it has no effect.
         */
        public void click(Context context) {
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            out.append(context.getString(R.string.msg_info_sentStamp));
        }

        @Override
        public String toRawBody() {
            String ret;
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put(FIELD_TYPE, TYPE);
                jsonBody.put(FIELD_SID, mSId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret = SPECIAL + jsonBody.toString();
            return ret;
        }
    }

    /**
     * File transfer message with the same four fields and JSON keys as VideoBody; only the
     * "transfer" type and the photo label in plain output differ.
     */
    public static class TransferBody extends Body implements Balloonable {

        public static final String TYPE = "transfer";

        private static final String FIELD_TID = "tid";
        private static final String FIELD_TNAME = "tname";
        private static final String FIELD_TTYPE = "ttype";
        private static final String FIELD_TSIZE = "tsize";

        private String mTId;
        private String mTName;
        private String mTType;
        private long mTSize;

        public TransferBody(String tId, String fileName, String fileType, long fileSize) {
            this.mTId = tId;
            this.mTName = fileName;
            this.mTType = fileType;
            this.mTSize = fileSize;
        }

        public TransferBody(JSONObject jsonBody) {
            this.mTId = jsonBody.optString(FIELD_TID);
            this.mTName = jsonBody.optString(FIELD_TNAME);
            this.mTType = jsonBody.optString(FIELD_TTYPE);
            // A missing size becomes 0 through optLong.
            this.mTSize = jsonBody.optLong(FIELD_TSIZE);
        }

        public String getTid() {
            return mTId;
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            // Plain form is a fixed photo label whatever the stored file type is.
            out.append(context.getString(R.string.msg_info_sentPhoto));
        }

        @Override
        public String toRawBody() {
            String ret;
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put(FIELD_TYPE, TYPE);
                jsonBody.put(FIELD_TID, mTId);
                jsonBody.put(FIELD_TNAME, mTName);
                jsonBody.put(FIELD_TTYPE, mTType);
                jsonBody.put(FIELD_TSIZE, mTSize);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret = SPECIAL + jsonBody.toString();
            return ret;
        }

        @Override
        public int getBalloonResId(TalkChatInfo info, Context context) {
            switch (info.getType()) {
                case TYPE_ID_ONESELF:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(), "CHAT_BALLOON2_SELF");
                case TYPE_ID_ANOTHER:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(), "CHAT_BALLOON2_ANOTHER");
                default:
                    return 0;
            }
        }

        /**
         * Returns the stored file type string, not a TYPE_ID_* value.
         */
        public String getType() {
            return mTType;
        }

        public String getName() {
            return mTName;
        }

        public long getSize() {
            return mTSize;
        }

    }

    /**
     * Greeting card message made of several layer values and a position given as two floats.
     */
    public static class GreetingBody extends Body implements Balloonable {

        public static final String TYPE = "greeting";

        private static final String FIELD_GREETING_BG = "GREETING_BG";
        private static final String FIELD_GREETING_CHARA = "GREETING_CHARA";
        private static final String FIELD_GREETING_OTHERS = "GREETING_OTHERS";
        private static final String FIELD_GREETING_CALIGRA = "GREETING_CALIGRA";
        private static final String FIELD_GREETING_CALIGRA_X = "GREETING_CALIGRA_X";
        private static final String FIELD_GREETING_CALIGRA_Y = "GREETING_CALIGRA_Y";

        private String mGreetingBg;
        private String mGreetingChara;
        private String mGreetingOthers;
        private String mGreetingCaligra;
        private float mGreetingCaligraX;
        private float mGreetingCaligraY;

        public GreetingBody(String greetingBg, String greetingChara, String greetingOthers, String greetingCaligra, float greetingCaligraX, float greetingCaligraY) {
            this.mGreetingBg = greetingBg;
            this.mGreetingChara = greetingChara;
            this.mGreetingOthers = greetingOthers;
            this.mGreetingCaligra = greetingCaligra;
            this.mGreetingCaligraX = greetingCaligraX;
            this.mGreetingCaligraY = greetingCaligraY;
        }

        public GreetingBody(JSONObject jsonBody) {
            this.mGreetingBg = jsonBody.optString(FIELD_GREETING_BG);
            this.mGreetingChara = jsonBody.optString(FIELD_GREETING_CHARA);
            this.mGreetingOthers = jsonBody.optString(FIELD_GREETING_OTHERS);
            this.mGreetingCaligra = jsonBody.optString(FIELD_GREETING_CALIGRA);
            // optDouble returns NaN for a missing or non-numeric key, so the float is NaN rather
            // than 0 in that case.
            this.mGreetingCaligraX = (float)jsonBody.optDouble(FIELD_GREETING_CALIGRA_X);
            this.mGreetingCaligraY = (float)jsonBody.optDouble(FIELD_GREETING_CALIGRA_Y);
        }

        public String getGreetingBg() {
            return mGreetingBg;
        }

        public String getGreetingChara() {
            return mGreetingChara;
        }

        public String getGreetingOthers() {
            return mGreetingOthers;
        }

        public String getGreetingCaligra() {
            return mGreetingCaligra;
        }

        public float getGreetingCaligraX() {
            return mGreetingCaligraX;
        }

        public float getGreetingCaligraY() {
            return mGreetingCaligraY;
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
            // The image comes from a fixed drawable resource, not from the stored layer values.
            ImageSpan span = new ImageSpan(context, R.drawable.image_greeting_start);
            int start = out.length();
            // A single placeholder character is appended so that the ImageSpan has a range to draw
            // over; the span replaces "*" visually.
            out.append("*");
            int end = out.length();
            out.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            out.append(context.getString(R.string.msg_info_sentGreeting));
        }

        @Override
        public String toRawBody() {
            String ret;
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put(FIELD_TYPE, TYPE);
                jsonBody.put(FIELD_GREETING_BG, mGreetingBg);
                jsonBody.put(FIELD_GREETING_CHARA, mGreetingChara);
                jsonBody.put(FIELD_GREETING_OTHERS, mGreetingOthers);
                jsonBody.put(FIELD_GREETING_CALIGRA, mGreetingCaligra);
                jsonBody.put(FIELD_GREETING_CALIGRA_X, mGreetingCaligraX);
                jsonBody.put(FIELD_GREETING_CALIGRA_Y, mGreetingCaligraY);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret = SPECIAL + jsonBody.toString();
            return ret;
        }

        @Override
        public int getBalloonResId(TalkChatInfo info, Context context) {
            switch (info.getType()) {
                case TYPE_ID_ONESELF:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(), "CHAT_BALLOON2_SELF");
                case TYPE_ID_ANOTHER:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(), "CHAT_BALLOON2_ANOTHER");
                default:
                    return 0;
            }
        }

    }

    /**
     * Drawing message that points to a room. Its styled form is an animated image that depends on
     * who sent it.
     */
    public static class DrawBody extends Body implements Balloonable {

        public static final String TYPE = "draw";

        private static final String FIELD_DRAW_ROOM = "room";

        private String mRoom;

        public DrawBody(String room) {
            this.mRoom = room;
        }

        public DrawBody(JSONObject jsonBody) {
            this.mRoom = jsonBody.optString(FIELD_DRAW_ROOM);
        }

        public String getRoom() {
            return mRoom;
        }

        /**
         * Reads the TalkChatInfo tagged on tagView to choose the self or other animation. getTag
         * is called without a null check, so tagView must be non-null here.
         */
        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
            AnimatedGifDrawable animatedGifDrawable = null;
            Object span = null;
            Object tagObj = tagView.getTag(R.id.view_tag_info);
            // A view with no tag, or with a tag of another class, leaves span null, and nothing is
            // appended.
            if (tagObj instanceof TalkChatInfo) {
                TalkChatInfo ti = (TalkChatInfo) tagObj;
                int type = ti.getType();
                switch (type) {
                    case TYPE_ID_ONESELF:
                        // The drawable is created with tagView passed in, alongside the raw GIF
                        // resource for the sender's own messages.
                        animatedGifDrawable = CtxUtil.createAnimatedGifDrawable(context, R.raw.image_draw_start_self, tagView);
                        // If the drawable cannot be created, span stays null and the buffer is
                        // left unchanged.
                        if (animatedGifDrawable != null) {
                            span = ResUtil.createSpan(context, animatedGifDrawable);
                        }
                        break;

                    case TYPE_ID_ANOTHER:
                        animatedGifDrawable = CtxUtil.createAnimatedGifDrawable(context, R.raw.image_draw_start_another, tagView);
                        if (animatedGifDrawable != null) {
                            span = ResUtil.createSpan(context, animatedGifDrawable);
                        }
                        break;

                    default:
                        // do nothing
                }
            }

            // The placeholder "*" is appended only when there is a span to cover it, so no stray
            // character shows when the image is missing.
            if (span != null) {
                int start = out.length();
                out.append("*");
                int end = out.length();
                out.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            out.append(context.getString(R.string.dr_msg_info_sentDraw));
        }

        @Override
        public String toRawBody() {
            String ret;
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put(FIELD_TYPE, TYPE);
                jsonBody.put(FIELD_DRAW_ROOM, mRoom);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret = SPECIAL + jsonBody.toString();
            return ret;
        }

        @Override
        public int getBalloonResId(TalkChatInfo info, Context context) {
            switch (info.getType()) {
                case TYPE_ID_ONESELF:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(), "CHAT_BALLOON2_SELF");
                case TYPE_ID_ANOTHER:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(), "CHAT_BALLOON2_ANOTHER");
                default:
                    return 0;
            }
        }

    }

    /**
     * Base for call messages. All three subclasses share the "call" type, and the factory picks
     * one by call_category.
     */
    public static abstract class PhoneBody extends Body implements Balloonable {

        public static final String TYPE = "call";

        /**
         * Static, so one value is shared by every PhoneBody instance.
         * DrawPhoneBody.setToUserNickName sets it, and _outputPlain in DrawPhoneBody and
         * DrawRoomPhoneBody resets it to "" after use.
         */
        protected static String mToUserNickName;

        protected PushReceiveCallState mCallStatus;

        public PhoneBody(String rawBody) {
            // The whole raw string, marker space included, is deserialized with a new Gson
            // instance into PushReceiveCallState; the call data is read from that object, not from
            // a JSONObject.
            mCallStatus = new Gson().fromJson(rawBody, PushReceiveCallState.class);
        }

        public PushReceiveCallState getCallStatus() {
            return mCallStatus;
        }
    }

    /**
     * Call body for the "draw" category; its styled output is empty, and its plain output names
     * the other user.
     */
    public static class DrawPhoneBody extends PhoneBody implements Balloonable {

        public static final String CALL_CATEGORY = "draw";

        public DrawPhoneBody(String rawBody) {
            super(rawBody);
        }

        /**
         * Writes the shared static field, not an instance field, so the value is visible to every
         * call body. It must be called just before outputPlain for the name to appear there.
         */
        public void setToUserNickName(String nickName) {
            mToUserNickName = nickName;
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {

        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            // Formats the label with whatever nickname is currently in the shared field; before
            // any setter call that field is still null.
            out.append(context.getString(R.string.msg_info_sentFreeCall, mToUserNickName));
            // Clearing right after use means a second outputPlain, on this or any other call body,
            // gets "" unless the setter is called again.
            mToUserNickName = "";
        }

        @Override
        public String toRawBody() {
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put(Body.FIELD_TYPE, TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return SPECIAL + jsonBody.toString();
        }

        @Override
        public int getBalloonResId(TalkChatInfo info, Context context) {
            switch (info.getType()) {
                case TYPE_ID_ONESELF:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON2_SELF");
                case TYPE_ID_ANOTHER:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON2_ANOTHER");
                default:
                    return 0;
            }
        }
    }

    /**
     * Call body for the "draw_room" category. It has no setter of its own and formats its plain
     * text with the shared nickname last set through DrawPhoneBody.
     */
    public static class DrawRoomPhoneBody extends PhoneBody implements Balloonable {

        public static final String CALL_CATEGORY = "draw_room";

        public DrawRoomPhoneBody(String rawBody) {
            super(rawBody);
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {

        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            out.append(context.getString(R.string.msg_info_sentFreeCall, mToUserNickName));
            // Clears the shared field exactly as DrawPhoneBody does, so the two classes consume
            // the same value.
            mToUserNickName = "";
        }

        @Override
        public String toRawBody() {
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put(Body.FIELD_TYPE, TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return SPECIAL + jsonBody.toString();
        }

        @Override
        public int getBalloonResId(TalkChatInfo info, Context context) {
            switch (info.getType()) {
                case TYPE_ID_ONESELF:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON2_SELF");
                case TYPE_ID_ANOTHER:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON2_ANOTHER");
                default:
                    return 0;
            }
        }

        /**
         * Both getters read the state Gson built in the constructor.
         */
        public String getNickname() {
            return mCallStatus.nickname;
        }

        public String getUsername() {
            return mCallStatus.username;
        }
    }

    /**
     * Call body for the "normal" category; both renderings are delegated to the deserialized call
     * state.
     */
    public static class NormalPhoneBody extends PhoneBody implements Balloonable {

        public static final String CALL_CATEGORY = "normal";

        public NormalPhoneBody(String rawBody) {
            super(rawBody);
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
            // Styled form uses getChatMessage, and the plain form below uses getNotifyMessage, so
            // the two renderings can differ.
            out.append(mCallStatus.getChatMessage(context));
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            out.append(mCallStatus.getNotifyMessage(context));
        }

        @Override
        public String toRawBody() {
            return null;
        }

        @Override
        public int getBalloonResId(TalkChatInfo info, Context context) {
            switch (info.getType()) {
                case TYPE_ID_ONESELF:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON2_SELF");
                case TYPE_ID_ANOTHER:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON2_ANOTHER");
                default:
                    return 0;
            }
        }
    }

    /**
     * Nearby-friend request that just carries a message string. It is not Balloonable, and its
     * text gets no emoticon handling.
     */
    public static class NearFriendBody extends ChatInfo.Body {

        public static final String TYPE = "near_friend_request";

        private static final String FIELD_MESSAGE = "message";

        private String mMessage;

        public NearFriendBody(JSONObject jsonBody) {
            this.mMessage = jsonBody.optString(FIELD_MESSAGE);
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
            out.append(mMessage);
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            out.append(mMessage);
        }

        @Override
        public String toRawBody() {
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put(Body.FIELD_TYPE, TYPE);
                jsonBody.put(FIELD_MESSAGE, mMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return SPECIAL + jsonBody.toString();
        }

        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * Shared-contact message holding a username. The bubble shows the resolved display name, and
     * the plain form shows a fixed label.
     */
    public static class ContactBody extends Body implements Balloonable {

        public static final String TYPE = "contact";

        private static final String FIELD_CONTACT_USERNAME = "username";

        private String mUsername;

        public ContactBody(String username) {
            this.mUsername = username;
        }

        public ContactBody(JSONObject jsonBody) {
            this.mUsername = jsonBody.optString(FIELD_CONTACT_USERNAME);
        }

        public String getUsername() {
            return mUsername;
        }

        /**
         * The name is looked up only when tagView carries a TalkChatInfo and the app's AID is
         * above -1; otherwise, or when the lookup gives null or "", the literal "NO NAME" is
         * appended. tagView must be non-null.
         */
        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
            String nickname = null;
            Object tagObj = tagView.getTag(R.id.view_tag_info);
            if (tagObj instanceof TalkChatInfo) {
                if (((App) context.getApplicationContext()).getAID() > -1L) {
                    // The stored username is run through UserUtil.parseUsername before NameManager
                    // picks the name to show for it.
                    nickname = new NameManager(context).getPriorityName(UserUtil.parseUsername(mUsername));
                }
            }
            if (!TextUtils.isEmpty(nickname)) {
                out.append(nickname);
            } else {
                out.append("NO NAME");
            }
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            out.append(context.getString(R.string.msg_info_sentContact));
        }

        @Override
        public String toRawBody() {
            String ret;
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put(FIELD_TYPE, TYPE);
                jsonBody.put(FIELD_CONTACT_USERNAME, mUsername);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ret = SPECIAL + jsonBody.toString();
            return ret;
        }

        @Override
        public int getBalloonResId(TalkChatInfo info, Context context) {
            switch (info.getType()) {
                case TYPE_ID_ONESELF:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON2_SELF");
                case TYPE_ID_ANOTHER:
                    return ThemeUtil.getResourceId(((App)context.getApplicationContext()).getThemeId(),
                            "CHAT_BALLOON2_ANOTHER");
                default:
                    return 0;
            }
        }
    }

    /**
     * Draw room session notice. The base constructor reads status, ids, topic and remaining time
     * from the same JSON, and this class adds the room number and start time as strings.
     */
    public static class DrawRoomSessionBody extends DrawRoomBody {

        public static final String TYPE = "draw_room_session";

        private static final String FIELD_DRAW_ROOM_NO = "draw_room_no";
        private static final String FIELD_STARTED_AT = "started_at";

        private String mDrawRoomNo;
        private String mStartedAt;

        public DrawRoomSessionBody(JSONObject jsonBody) {
            super(jsonBody);
            mDrawRoomNo = jsonBody.optString(FIELD_DRAW_ROOM_NO);
            mStartedAt = jsonBody.optString(FIELD_STARTED_AT);
        }

        /**
         * Overrides only delegate to DrawRoomBody, so this body renders exactly like its base.
         */
        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
            super._outputMessage(out, context, tagView);
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            super._outputPlain(out, context);
        }

        @Override
        public String toRawBody() {
            return null;
        }

        public String getDrawRoomNo() {
            return mDrawRoomNo;
        }

        public String getStartedAt() {
            return mStartedAt;
        }
    }

    /**
     * Draw room session member notice: the base fields plus the member's username and nickname,
     * each "" when missing.
     */
    public static class DrawRoomSessionMemberBody extends DrawRoomBody {

        public static final String TYPE = "draw_room_session_member";

        private static final String FIELD_USERNAME = "username";
        private static final String FIELD_NICKNAME = "nickname";

        private String mUsername;
        private String mNickname;

        public DrawRoomSessionMemberBody(JSONObject jsonBody) {
            super(jsonBody);
            mUsername = jsonBody.optString(FIELD_USERNAME);
            mNickname = jsonBody.optString(FIELD_NICKNAME);
        }

        /**
         * Delegates to DrawRoomBody, so the styled form is empty and the plain form depends only
         * on status and topic.
         */
        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {
            super._outputMessage(out, context, tagView);
        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            super._outputPlain(out, context);
        }

        @Override
        public String toRawBody() {
            return null;
        }

        public String getUsername() {
            return mUsername;
        }

        public String getNickname() {
            return mNickname;
        }
    }

    /**
     * Base for draw room notices. It has no TYPE of its own, so the factory only builds it through
     * its two subclasses.
     */
    public static class DrawRoomBody extends Body {
        public static final String STATUS_RESREVE = "reserve";
        public static final String STATUS_START = "start";
        public static final String STATUS_CLOSE = "close";

        private static final String FIELD_STATUS = "status";
        private static final String FIELD_DRAW_ROOM_ID = "draw_room_id";
        private static final String FIELD_DRAW_ROOM_SESSION_ID = "draw_room_session_id";
        private static final String FIELD_TOPIC = "topic";
        private static final String FIELD_REMAINING_TIME = "remaining_time";

        protected String mStatus;
        protected int mDrawRoomId;
        protected int mDrawRoomSessionId;
        protected String mTopic;
        protected long mRemainingTime;

        /**
         * Missing numeric keys become 0 through optInt and optLong, and missing strings become "".
         */
        public DrawRoomBody(JSONObject jsonBody) {
            this.mStatus = jsonBody.optString(FIELD_STATUS);
            this.mDrawRoomId = jsonBody.optInt(FIELD_DRAW_ROOM_ID);
            this.mDrawRoomSessionId = jsonBody.optInt(FIELD_DRAW_ROOM_SESSION_ID);
            this.mTopic = jsonBody.optString(FIELD_TOPIC);
            this.mRemainingTime = jsonBody.optLong(FIELD_REMAINING_TIME);
        }

        /**
         * Styled output is empty for every status.
         */
        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {

        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            // Only "start" and "reserve" produce text, each a localized message with the topic
            // filled in; "close" or any other status appends nothing.
            if (STATUS_START.equals(mStatus)) {
                out.append(context.getString(R.string.msg_info_waiwai_chat_start_message, mTopic));
            } else if (STATUS_RESREVE.equals(mStatus)) {
                out.append(context.getString(R.string.msg_info_waiwai_chat_reserve_message, mTopic));
            }
        }

        @Override
        public String toRawBody() {
            return null;
        }

        public String getStatus() {
            return mStatus;
        }

        public int getDrawRoomId() {
            return mDrawRoomId;
        }

        public int getDrawRoomSessionId() {
            return mDrawRoomSessionId;
        }

        public String getTopic() {
            return mTopic;
        }

        public long getRemainingTime() {
            return mRemainingTime;
        }
    }

    /**
     * Carries the ids of messages to delete as a JSON array and renders nothing in either form.
     */
    public static class MessageDeleteBody extends  Body {

        public static final String TYPE = "delete_message";
        private static final String FIELD_UUIDS = "uuids";

        private JSONArray mUuids;

        public MessageDeleteBody(JSONArray uuid){
            // Keeps the array reference passed in, without copying it.
            this.mUuids = uuid;
        }

        public MessageDeleteBody(JSONObject body) {
            try {
            	// getJSONArray throws when "uuids" is missing or is not an array; the catch only
            	// logs, so mUuids stays null.
            	this.mUuids = body.getJSONArray(FIELD_UUIDS);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {

        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {

        }

        @Override
        public String toRawBody() {
            JSONObject body = new JSONObject();
            try {
                body.put(Body.FIELD_TYPE, TYPE);
                body.put(FIELD_UUIDS, mUuids);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return SPECIAL + body.toString();
        }

        /**
         * Returns the same array object the body holds, so changes made by a caller show up in
         * later toRawBody output.
         */
        public JSONArray getUuidJSONArray() {
            return mUuids;
        }
    }

    /**
     * Account deletion notice. The JSON argument is ignored, and the body holds no data.
     */
    public static class DeleteAccountBody extends Body {

        public static final String TYPE = "delete_account";

        public DeleteAccountBody(JSONObject body) {
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {

        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {

        }

        @Override
        public String toRawBody() {
            return "";
        }
    }

    /**
     * Clear notice. Like DeleteAccountBody, it ignores its JSON, renders nothing, and serializes
     * to "".
     */
    public static class ClearBody extends Body {

        public static final String TYPE = "clear";

        public ClearBody(JSONObject body) {
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {

        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {

        }

        @Override
        public String toRawBody() {
            return "";
        }
    }

    /**
     * New-contact notice. It keeps the nickname for callers, but its plain output is a fixed
     * localized string that does not use it.
     */
    public static class ContactAddBody extends Body {

        public static final String TYPE = "contact_add";

        private static final String FIELD_NICKNAME = "nickname";

        private String mNickname;

        public ContactAddBody(JSONObject body) {
            mNickname = body.optString(FIELD_NICKNAME);
        }

        @Override
        protected void _outputMessage(SpannableStringBuilder out, Context context, View tagView) {

        }

        @Override
        protected void _outputPlain(StringBuilder out, Context context) {
            out.append(context.getString(R.string.msg_start_fivetalk));
        }

        @Override
        public String toRawBody() {
            return null;
        }

        public String getNickname() {
            return mNickname;
        }
    }
}
