/*
 * Builds the greeting screen's resource lists from fixed name tables on every call, returning new
 * lists each time. Background and calligraphy names become info objects that pair each name with
 * its "_s" thumbnail name. The character and other animation tables both go through getAnimeList:
 * characters get a loop count of 2 without unlimited looping, and the others get 0 with unlimited
 * looping.
 */
package com.renvetro.ss.teamnote_chatt;

import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeFrameResInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.AnimeResInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.BgInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.CaligraInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 挨拶の素材を定義<br>
 * The names are those of the images GreetingManager downloads (name + ".png"); a thumbnail is
 * the name + "_s".
 */
public class GreetingRes {

    /** 背景 */
    private static final String[] BG = {"grt_bg_1", "grt_bg_2", "grt_bg_3"};
    /** 文字 */
    private static final String[] CALIGRA = {"grt_word_1", "grt_word_2", "grt_word_3"};
    /** 人物: key, frames (each shown 300 ms); played three times */
    private static final String[][] CHARA = {{"chara_1", "grt_chara_1_1", "grt_chara_1_2"},
            {"chara_2", "grt_chara_2_1", "grt_chara_2_2"}};
    /** その他: key, frames (each shown 300 ms); looped */
    private static final String[][] OTHERS = {{"others_1", "grt_others_1_1", "grt_others_1_2"},
            {"others_2", "grt_others_2_1", "grt_others_2_2"}};

    public static List<BgInfo> getBgInfoList() {
        List<BgInfo> list = new ArrayList<BgInfo>();
        for (String name : BG) {
            list.add(new BgInfo(name, name + "_s"));
        }
        return list;
    }

    public static List<CaligraInfo> getCaligraInfoList() {
        List<CaligraInfo> list = new ArrayList<CaligraInfo>();
        for (String name : CALIGRA) {
            list.add(new CaligraInfo(name, name + "_s"));
        }
        return list;
    }

    public static List<AnimeResInfo> getAnimeResInfoList() {
        return getAnimeList(CHARA, 2, false);
    }

    public static List<AnimeResInfo> getAnimeOthersResInfoList() {
        return getAnimeList(OTHERS, 0, true);
    }

    /**
     * Each row holds a key at index 0 followed by frame image names, and needs at least one
     * element or subList(1, length) throws. For example, {"chara_1", "grt_chara_1_1",
     * "grt_chara_1_2"} gives two frames.
     */
    private static List<AnimeResInfo> getAnimeList(String[][] table, int loopMaxCnt, boolean isUnlimitedLoop) {
        List<AnimeResInfo> list = new ArrayList<AnimeResInfo>();
        for (String[] anime : table) {
            List<AnimeFrameResInfo> frames = new ArrayList<AnimeFrameResInfo>();
            for (String frame : Arrays.asList(anime).subList(1, anime.length)) {
                frames.add(new AnimeFrameResInfo(frame, 300));
            }
            // Keys lack the "grt_" prefix that frame names carry, so it is added here, so
            // "chara_1" gives the thumbnail "grt_chara_1_s".
            list.add(new AnimeResInfo(anime[0], "grt_" + anime[0] + "_s", loopMaxCnt, isUnlimitedLoop, frames));
        }
        return list;
    }
}
