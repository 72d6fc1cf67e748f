/*
 * Builds and caches a fixed catalogue of twenty feelings, each an ID from 1 to 20 with a label and
 * an icon, and marks the ones stored for the current user. It renders lists of feeling IDs either
 * as inline icon text or as comma-separated IDs. The catalogue lives in one static map shared by
 * all instances: loadFeelingMap fills it on first use and resetFeelings discards and rebuilds it
 * from the database. getSelectedFeelings reads the map's selection flags, so one of those two must
 * have run before it is called.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.database.DbFriendplazaUser;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaFeeling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FeelingManager {

    private Context mContext;
    private Resources mRes;
    private App mApp;

    /**
     * Keyed by feeling ID and null until first loaded.
     */
    private static Map<Integer, FriendPlazaFeeling> sFeelingMap;

    public FeelingManager(Context context) {
        mContext = context;
        mRes = mContext.getResources();
        mApp = (App) mContext.getApplicationContext();
    }

    public Map<Integer, FriendPlazaFeeling> loadFeelingMap() {
        if (sFeelingMap == null) {
            sFeelingMap = createInitialFeelingMap();
        }
        return sFeelingMap;
    }

    /**
     * A LinkedHashMap keeps entries in ID order 1 to 20, which in turn fixes the order of the
     * getSelectedFeelings output.
     */
    private Map<Integer, FriendPlazaFeeling> createInitialFeelingMap() {
        Map<Integer, FriendPlazaFeeling> feelingMap = new LinkedHashMap<>();

        feelingMap.put(1, createFriendPlazaFeeling(1, mRes.getString(R.string.feeling_draw), R.drawable.emo_e05_68));
        feelingMap.put(2, createFriendPlazaFeeling(2, mRes.getString(R.string.feeling_chat), R.drawable.emo_e02_88));
        feelingMap.put(3, createFriendPlazaFeeling(3, mRes.getString(R.string.feeling_tel), R.drawable.emo_e04_50));
        feelingMap.put(4, createFriendPlazaFeeling(4, mRes.getString(R.string.feeling_soon), R.drawable.emo_e09_41));
        feelingMap.put(5, createFriendPlazaFeeling(5, mRes.getString(R.string.feeling_beginner), R.drawable.emo_e07_49));
        feelingMap.put(6, createFriendPlazaFeeling(6, mRes.getString(R.string.feeling_looking_male), R.drawable.emo_e01_65));
        feelingMap.put(7, createFriendPlazaFeeling(7, mRes.getString(R.string.feeling_looking_female), R.drawable.emo_e01_66));
        feelingMap.put(8, createFriendPlazaFeeling(8, mRes.getString(R.string.feeling_everybody), R.drawable.emo_e02_09));
        feelingMap.put(9, createFriendPlazaFeeling(9, mRes.getString(R.string.feeling_tension_up), R.drawable.emo_e02_07));
        feelingMap.put(10, createFriendPlazaFeeling(10, mRes.getString(R.string.feeling_tension_down), R.drawable.emo_e02_08));
        feelingMap.put(11, createFriendPlazaFeeling(11, mRes.getString(R.string.feeling_joy), R.drawable.emo_e01_01));
        feelingMap.put(12, createFriendPlazaFeeling(12, mRes.getString(R.string.feeling_sad), R.drawable.emo_e01_26));
        feelingMap.put(13, createFriendPlazaFeeling(13, mRes.getString(R.string.feeling_free), R.drawable.emo_e01_20));
        feelingMap.put(14, createFriendPlazaFeeling(14, mRes.getString(R.string.feeling_love), R.drawable.emo_e01_07));
        feelingMap.put(15, createFriendPlazaFeeling(15, mRes.getString(R.string.feeling_sleepy), R.drawable.emo_e01_42));
        feelingMap.put(16, createFriendPlazaFeeling(16, mRes.getString(R.string.feeling_drink), R.drawable.emo_e06_12));
        feelingMap.put(17, createFriendPlazaFeeling(17, mRes.getString(R.string.feeling_eat), R.drawable.emo_e06_17));
        feelingMap.put(18, createFriendPlazaFeeling(18, mRes.getString(R.string.feeling_sing), R.drawable.emo_e05_70));
        feelingMap.put(19, createFriendPlazaFeeling(19, mRes.getString(R.string.feeling_drive), R.drawable.emo_e07_25));
        feelingMap.put(20, createFriendPlazaFeeling(20, mRes.getString(R.string.feeling_play), R.drawable.emo_e05_81));

        // Selection state comes from the stored record of the current user; with no record, every
        // entry stays unselected.
        DbHelper dbHelper = DbHelper.getInstance(mApp);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        DbFriendplazaUser friendplazaUser = DbFriendplazaUser.getFriendplazaUser(db, mApp.getFriendPlazaMyId());
        if (friendplazaUser != null) {
            List<Integer> feelingList = friendplazaUser.getFeelingList();
            for (Integer id : feelingList) {
                feelingMap.get(id).isSelected = true;
            }
        }

        return feelingMap;
    }

    public SpannableString getFeelingSpannableString(List<Integer> feelingList) {

        // Null or empty input yields an empty string, so no placeholder text is shown.
        if ((feelingList == null) || (feelingList.size() == 0)) {
            return new SpannableString("");
        }


        int w;
        int h;
        if (mApp.getLargeFontMode()) {
            // large font mode.
            w = (int)(mRes.getDimension(R.dimen.feeling_small_icon_image_large_font_width) + 0.5);
            h = (int)(mRes.getDimension(R.dimen.feeling_small_icon_image_large_font_height) + 0.5);
        } else {
            // normal font mode.
            w = (int)(mRes.getDimension(R.dimen.feeling_small_icon_image_width) + 0.5);
            h = (int)(mRes.getDimension(R.dimen.feeling_small_icon_image_height) + 0.5);
        }

        // Placeholder text of twenty # characters separated by spaces, length 39; each # at an
        // even index is covered by one icon span, so up to twenty icons fit.
        SpannableString ss = new SpannableString("# # # # # # # # # # # # # # # # # # # #");

        int start = 0;
        int end = 1;
        // For the nth feeling, counting from 0, the span covers the single character at index 2n,
        // leaving the space after it as a gap between icons.
        for (Integer feelingId : feelingList) {

            int iconId = getFeelingIconResourceId(feelingId);
            Drawable drawable = mRes.getDrawable(iconId);
            drawable.setBounds(0, 0, w, h);
            ss.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            start += 2;
            end += 2;
        }
        // After n icons, end is 2n+1, so end-2 cuts the text just after the last icon. For three
        // feelings the spans sit at 0, 2 and 4, end is 7, and the result is the first five
        // characters, # # #.
        SpannableString ss2 = new SpannableString(ss.subSequence(0, (end-2)));

        return ss2;
    }

    /**
     * 選択中の気分IDをカンマ区切りの文字列で返します。
     */
    public String getSelectedFeelings() {
        List<Integer> list = new ArrayList<>();
        // Iterates the shared map, so the IDs come out in ascending order whatever order they were
        // selected in.
        for (Map.Entry<Integer, FriendPlazaFeeling> map : sFeelingMap.entrySet()) {
            if (map.getValue().isSelected) {
                list.add(map.getValue().id);
            }
        }
        return toStringFeeling(list);
    }

    /**
     * Joins IDs with commas and no spaces, e.g. [3, 7, 12] gives 3,7,12; null or empty input gives
     * an empty string.
     */
    public static String toStringFeeling(List<Integer> feelings) {
        if (feelings == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0, size = feelings.size(); i < size ; i++) {
            if (i != 0) {
                sb.append(",");
            }
            Integer feelingId = feelings.get(i);
            sb.append(feelingId);
        }
        return sb.toString();
    }

    public void resetFeelings() {
        // Clearing the cache first forces loadFeelingMap to rebuild every entry and reread
        // selection from the database, dropping any flags set in memory.
        sFeelingMap = null;
        loadFeelingMap();
    }

    /**
     * Goes through loadFeelingMap so the cache is built if it does not exist yet.
     */
    private int getFeelingIconResourceId(Integer id) {
        Map<Integer, FriendPlazaFeeling> feelingMap = loadFeelingMap();
        FriendPlazaFeeling feeling = feelingMap.get(id);
        return feeling.imageResourceId;
    }

    private FriendPlazaFeeling createFriendPlazaFeeling(Integer id, String text, int iconResourceId) {
        FriendPlazaFeeling feeling = new FriendPlazaFeeling();
        feeling.id = id;
        feeling.name = text;
        feeling.imageResourceId = iconResourceId;
        return feeling;
    }
}
