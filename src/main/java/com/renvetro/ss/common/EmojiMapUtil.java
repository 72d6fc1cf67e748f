package com.renvetro.ss.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between Unicode emoji and their emoji cheat-sheet names (":smile:"). Messages are sent
 * with cheat-sheet names and shown with the Unicode emoji.
 */
public class EmojiMapUtil {
    /** Cheat-sheet name and Unicode emoji, in pairs. */
    private static final String[] EMOJI = {
            ":smile:", "\uD83D\uDE04",
            ":smiley:", "\uD83D\uDE03",
            ":grinning:", "\uD83D\uDE00",
            ":blush:", "\uD83D\uDE0A",
            ":relaxed:", "\u263A\uFE0F",
            ":wink:", "\uD83D\uDE09",
            ":heart_eyes:", "\uD83D\uDE0D",
            ":kissing_heart:", "\uD83D\uDE18",
            ":stuck_out_tongue:", "\uD83D\uDE1B",
            ":stuck_out_tongue_winking_eye:", "\uD83D\uDE1C",
            ":grin:", "\uD83D\uDE01",
            ":joy:", "\uD83D\uDE02",
            ":sweat_smile:", "\uD83D\uDE05",
            ":laughing:", "\uD83D\uDE06",
            ":innocent:", "\uD83D\uDE07",
            ":smirk:", "\uD83D\uDE0F",
            ":neutral_face:", "\uD83D\uDE10",
            ":expressionless:", "\uD83D\uDE11",
            ":unamused:", "\uD83D\uDE12",
            ":sweat:", "\uD83D\uDE13",
            ":pensive:", "\uD83D\uDE14",
            ":confused:", "\uD83D\uDE15",
            ":confounded:", "\uD83D\uDE16",
            ":kissing:", "\uD83D\uDE17",
            ":disappointed:", "\uD83D\uDE1E",
            ":angry:", "\uD83D\uDE20",
            ":rage:", "\uD83D\uDE21",
            ":cry:", "\uD83D\uDE22",
            ":persevere:", "\uD83D\uDE23",
            ":triumph:", "\uD83D\uDE24",
            ":disappointed_relieved:", "\uD83D\uDE25",
            ":fearful:", "\uD83D\uDE28",
            ":weary:", "\uD83D\uDE29",
            ":sleepy:", "\uD83D\uDE2A",
            ":tired_face:", "\uD83D\uDE2B",
            ":sob:", "\uD83D\uDE2D",
            ":cold_sweat:", "\uD83D\uDE30",
            ":scream:", "\uD83D\uDE31",
            ":astonished:", "\uD83D\uDE32",
            ":flushed:", "\uD83D\uDE33",
            ":sleeping:", "\uD83D\uDE34",
            ":dizzy_face:", "\uD83D\uDE35",
            ":mask:", "\uD83D\uDE37",
            ":sunglasses:", "\uD83D\uDE0E",
            ":yum:", "\uD83D\uDE0B",
            ":relieved:", "\uD83D\uDE0C",
            ":thumbsup:", "\uD83D\uDC4D",
            ":thumbsdown:", "\uD83D\uDC4E",
            ":ok_hand:", "\uD83D\uDC4C",
            ":punch:", "\uD83D\uDC4A",
            ":fist:", "\u270A",
            ":v:", "\u270C\uFE0F",
            ":wave:", "\uD83D\uDC4B",
            ":raised_hand:", "\u270B",
            ":clap:", "\uD83D\uDC4F",
            ":pray:", "\uD83D\uDE4F",
            ":muscle:", "\uD83D\uDCAA",
            ":point_up:", "\u261D\uFE0F",
            ":point_down:", "\uD83D\uDC47",
            ":point_left:", "\uD83D\uDC48",
            ":point_right:", "\uD83D\uDC49",
            ":heart:", "\u2764\uFE0F",
            ":broken_heart:", "\uD83D\uDC94",
            ":sparkling_heart:", "\uD83D\uDC96",
            ":two_hearts:", "\uD83D\uDC95",
            ":star:", "\u2B50",
            ":sparkles:", "\u2728",
            ":zap:", "\u26A1",
            ":fire:", "\uD83D\uDD25",
            ":sunny:", "\u2600\uFE0F",
            ":cloud:", "\u2601\uFE0F",
            ":umbrella:", "\u2614",
            ":snowflake:", "\u2744\uFE0F",
            ":soccer:", "\u26BD",
            ":baseball:", "\u26BE",
            ":basketball:", "\uD83C\uDFC0",
            ":football:", "\uD83C\uDFC8",
            ":tennis:", "\uD83C\uDFBE",
            ":trophy:", "\uD83C\uDFC6",
            ":medal:", "\uD83C\uDFC5",
            ":tada:", "\uD83C\uDF89",
            ":beer:", "\uD83C\uDF7A",
            ":coffee:", "\u2615",
            ":cake:", "\uD83C\uDF70",
            ":rice_ball:", "\uD83C\uDF59",
            ":ramen:", "\uD83C\uDF5C",
            ":bento:", "\uD83C\uDF71",
            ":apple:", "\uD83C\uDF4E",
            ":cat:", "\uD83D\uDC31",
            ":dog:", "\uD83D\uDC36",
            ":panda_face:", "\uD83D\uDC3C",
            ":pig:", "\uD83D\uDC37",
            ":car:", "\uD83D\uDE97",
            ":bus:", "\uD83D\uDE8C",
            ":train:", "\uD83D\uDE86",
            ":airplane:", "\u2708\uFE0F",
            ":house:", "\uD83C\uDFE0",
            ":phone:", "\u260E\uFE0F",
            ":email:", "\uD83D\uDCE7",
            ":camera:", "\uD83D\uDCF7",
            ":bulb:", "\uD83D\uDCA1",
            ":warning:", "\u26A0\uFE0F",
            ":x:", "\u274C",
            ":o:", "\u2B55",
            ":question:", "\u2753",
            ":exclamation:", "\u2757",
            ":100:", "\uD83D\uDCAF",
            ":+1:", "\uD83D\uDC4D",
            ":-1:", "\uD83D\uDC4E",
            ":ok:", "\uD83C\uDD97",
            ":sos:", "\uD83C\uDD98",
            ":new:", "\uD83C\uDD95",
            ":zzz:", "\uD83D\uDCA4",
            ":sweat_drops:", "\uD83D\uDCA6",
            ":musical_note:", "\uD83C\uDFB5",
            ":gift:", "\uD83C\uDF81",
            ":birthday:", "\uD83C\uDF82",
            ":crown:", "\uD83D\uDC51",
            ":ghost:", "\uD83D\uDC7B",
            ":skull:", "\uD83D\uDC80",
            ":poop:", "\uD83D\uDCA9",
            ":see_no_evil:", "\uD83D\uDE48",
            ":hear_no_evil:", "\uD83D\uDE49",
            ":speak_no_evil:", "\uD83D\uDE4A",
            ":runner:", "\uD83C\uDFC3",
            ":whistle:", "\uD83D\uDCE2",
            ":stopwatch:", "\u23F1\uFE0F",
            ":calendar:", "\uD83D\uDCC5",
            ":hourglass:", "\u231B",
    };

    private static final Pattern CHEAT_SHEET_PATTERN = Pattern.compile(":[a-z0-9_+\\-]+:");

    private static final Map<String, String> CHEAT_SHEET_TO_UNICODE = new HashMap<String, String>();
    private static final Map<String, String> UNICODE_TO_CHEAT_SHEET = new HashMap<String, String>();
    private static final Pattern UNICODE_PATTERN;

    static {
        for (int i = 0; i < EMOJI.length; i += 2) {
            CHEAT_SHEET_TO_UNICODE.put(EMOJI[i], EMOJI[i + 1]);
            // The first name listed for an emoji is the one sent.
            if (!UNICODE_TO_CHEAT_SHEET.containsKey(EMOJI[i + 1])) {
                UNICODE_TO_CHEAT_SHEET.put(EMOJI[i + 1], EMOJI[i]);
            }
        }
        // Longer sequences first, so an emoji with a variation selector is taken whole.
        List<String> unicodes = new ArrayList<String>(UNICODE_TO_CHEAT_SHEET.keySet());
        Collections.sort(unicodes, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        StringBuilder sb = new StringBuilder();
        for (String u : unicodes) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(Pattern.quote(u));
        }
        UNICODE_PATTERN = Pattern.compile(sb.toString());
    }

    private EmojiMapUtil() {
    }

    /** Matches any cheat-sheet name; getCheatSheetToUnicodeMap tells which are known. */
    public static Pattern getCheatSheetPattern() {
        return CHEAT_SHEET_PATTERN;
    }

    public static Map<String, String> getCheatSheetToUnicodeMap() {
        return CHEAT_SHEET_TO_UNICODE;
    }

    /** Replaces the known Unicode emoji in the text with their cheat-sheet names. */
    public static String replaceUnicodeEmojis(String text) {
        return replace(text, UNICODE_PATTERN, UNICODE_TO_CHEAT_SHEET);
    }

    /** Replaces the known cheat-sheet names in the text with their Unicode emoji. */
    public static String replaceCheatSheetEmojis(String text) {
        return replace(text, CHEAT_SHEET_PATTERN, CHEAT_SHEET_TO_UNICODE);
    }

    private static String replace(String text, Pattern pattern, Map<String, String> map) {
        if (text == null) {
            return null;
        }
        Matcher m = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replacement = map.get(m.group());
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
