/*
 * Builds and caches country, prefecture and region choices for a territory picker. Countries come
 * from App.COUNTRY_LIST, named in the default locale and sorted. They are cached in two forms: a
 * plain list, and one with an unspecified entry at the top. Prefectures, each holding its regions,
 * are parsed once from a JSON string resource, and only Japan carries them. Lookups return the
 * cached object, or its index for use as a list position, with null or -1 when nothing matches.
 * The caches stay in place once built, so the names keep the locale in effect at that time.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryCountry;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryPref;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendPlazaTeritoryRegion;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class TeritoryUtil {

    public static final String COUNTRY_CODE_JAPAN = "JP";
    public static final String COUNTRY_CODE_US = "US";

    /**
     * Sorted list without the unspecified entry. This is also the only list getCountry searches.
     */
    private static ArrayList<FriendPlazaTeritoryCountry> sCountryList;
    /**
     * The same countries, plus an unspecified entry with an empty code at index 0.
     */
    private static ArrayList<FriendPlazaTeritoryCountry> sCountryWithUnspecifiedList;
    private static ArrayList<FriendPlazaTeritoryPref> sPrefectureList;

    public static ArrayList<FriendPlazaTeritoryCountry> getCountryList(Resources res) {
        return getCountryList(res, false);
    }

    /**
     * Cached lists are returned directly, so a caller that changes one changes it for every later
     * caller.
     */
    public static ArrayList<FriendPlazaTeritoryCountry> getCountryList(Resources res, boolean withUnspecified) {
        ArrayList<FriendPlazaTeritoryCountry> rtn = new ArrayList<FriendPlazaTeritoryCountry>();

        if (!withUnspecified && sCountryList != null) {
            return sCountryList;
        } else if (withUnspecified && sCountryWithUnspecifiedList != null) {
            return sCountryWithUnspecifiedList;
        } else {
            // Each form is built by its own pass over App.COUNTRY_LIST; having one form cached
            // does not fill the other.
            if (sCountryList == null || sCountryWithUnspecifiedList == null) {
                String countryName;
                FriendPlazaTeritoryCountry teritoryCountry;
                Locale localeCountry;
                for (String country : App.COUNTRY_LIST) {
                    localeCountry = new Locale("", country);
                    countryName = localeCountry.getDisplayCountry();
                    // Skips codes the platform cannot name: those whose display name is empty, or
                    // equal to the code when case is ignored.
                    if (!TextUtils.isEmpty(countryName) && !countryName.equalsIgnoreCase(country)) {
                        teritoryCountry = new FriendPlazaTeritoryCountry();

                        teritoryCountry.code = country;
                        teritoryCountry.name = new Locale("", country).getDisplayCountry();
                        if (COUNTRY_CODE_JAPAN.equals(teritoryCountry.code)) {
                            // Japan holds the shared cached prefecture list, and every other
                            // country gets its own empty list.
                            teritoryCountry.prefectures = getPrefectureList(res);
                        } else {
                            teritoryCountry.prefectures = new ArrayList<FriendPlazaTeritoryPref>();
                        }
                        rtn.add(teritoryCountry);
                    }
                }

                // Uses FriendPlazaTeritoryCountry's natural ordering, so the positions depend on
                // its compareTo and on the locale's names.
                Collections.sort(rtn);

                if (withUnspecified) {
                    teritoryCountry = new FriendPlazaTeritoryCountry();
                    teritoryCountry.code = "";
                    teritoryCountry.name = res.getString(R.string.com_unspecified);
                    // Inserted after sorting so it always sits at index 0, ahead of every country.
                    rtn.add(0, teritoryCountry);
                    // Returns early so this list is not also stored as sCountryList.
                    return sCountryWithUnspecifiedList = rtn;
                }
                sCountryList = rtn;
            }
        }


        return rtn;
    }

    /**
     * Matches the code with case ignored, so "jp" finds the entry whose code is "JP". Returns null
     * when no entry matches.
     */
    public static FriendPlazaTeritoryCountry getCountry(Resources res, String country) {
        if (sCountryList == null) {
            getCountryList(res);
        }

        int size = sCountryList.size();
        for (int i = 0; i < size; i++) {
            FriendPlazaTeritoryCountry tmp = sCountryList.get(i);
            if (country.equalsIgnoreCase(tmp.code)) {
                return tmp;
            }
        }
        return null;
    }

    public static int getCountryPosition(Resources res, String country) {
        return getCountryPosition(res, country, false);
    }

    /**
     * Gives the index in the requested form. With withUnspecified, each country's index is one
     * higher than without it. An empty country string matches the unspecified entry at 0, and an
     * absent country gives -1.
     */
    public static int getCountryPosition(Resources res, String country, boolean withUnspecified) {
        ArrayList<FriendPlazaTeritoryCountry> list =
                withUnspecified ? sCountryWithUnspecifiedList : sCountryList;
        if (list == null) {
            list = getCountryList(res, withUnspecified);
        }

        int rtn = -1;
        FriendPlazaTeritoryCountry tmp;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            tmp = list.get(i);
            if (country.equalsIgnoreCase(tmp.code)) {
                rtn = i;
                break;
            }
        }

        return rtn;
    }

    /**
     * Parsed once from the teritory_json resource as a JSON array of prefectures. Later calls
     * return the same list object, which the Japan entry also holds.
     */
    public static ArrayList<FriendPlazaTeritoryPref> getPrefectureList(Resources res) {
        if (sPrefectureList != null) {
            return sPrefectureList;
        }

        String jsonString = res.getString(R.string.teritory_json);

        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<FriendPlazaTeritoryPref>>() {
        }.getType();
        ArrayList<FriendPlazaTeritoryPref> list = gson.fromJson(jsonString, listType);
        sPrefectureList = list;

        return list;
    }

    /**
     * Matches by id, not by position, and returns null when no prefecture has that id.
     */
    public static FriendPlazaTeritoryPref getPref(Resources res, int pref) {
        if (sPrefectureList == null) {
            getPrefectureList(res);
        }

        int size = sPrefectureList.size();
        FriendPlazaTeritoryPref tmp = null;
        for (int i = 0; i < size; i++) {
            tmp = sPrefectureList.get(i);
            if (pref == tmp.id) {
                return tmp;
            }
        }

        return null;
    }

    /**
     * Gives the index in the resource's order, usable as a list position, or -1 when absent.
     */
    public static int getPrefPosition(Resources res, int pref) {
        if (sPrefectureList == null) {
            getPrefectureList(res);
        }

        int rtn = -1;
        FriendPlazaTeritoryPref tmp;
        int size = sPrefectureList.size();
        for (int i = 0; i < size; i++) {
            tmp = sPrefectureList.get(i);
            if (pref == tmp.id) {
                rtn = i;
                break;
            }
        }

        return rtn;
    }

    /**
     * Returns the matching prefecture's own regions list, or null for an unknown prefecture id.
     */
    public static ArrayList<FriendPlazaTeritoryRegion> getRegionList(Resources res, int pref) {
        if (sCountryList == null) {
            getCountryList(res);
        }

        ArrayList<FriendPlazaTeritoryPref> prefectures = getPrefectureList(res);
        for (FriendPlazaTeritoryPref prf : prefectures) {
            if (pref == prf.id) {
                return prf.regions;
            }
        }

        return null;
    }

    public static FriendPlazaTeritoryRegion getRegion(Resources res, int pref, int registId) {
        if (sCountryList == null) {
            getCountryList(res);
        }

        // getPref returns null for an unknown id, so pref must name an existing prefecture.
        FriendPlazaTeritoryPref prf = getPref(res, pref);
        int size = prf.regions.size();
        FriendPlazaTeritoryRegion tmp = null;
        for (int i = 0; i < size; i++) {
            tmp = prf.regions.get(i);
            if (registId == tmp.id) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * Gives the region's index within its prefecture, or -1 when no region has registId. As in
     * getRegion, pref must name an existing prefecture.
     */
    public static int getRegionPosition(Resources res, int pref, int registId) {
        if (sCountryList == null) {
            getCountryList(res);
        }

        FriendPlazaTeritoryPref prf = getPref(res, pref);
        int rtn = -1;
        FriendPlazaTeritoryRegion tmp;
        int size = prf.regions.size();
        for (int i = 0; i < size; i++) {
            tmp = prf.regions.get(i);
            if (registId == tmp.id) {
                rtn = i;
                break;
            }
        }

        return rtn;
    }
}
