/*
 * Builds and caches two lookup tables: one of emoji, keyed by short tag text and grouped into
 * ordered categories, and one of weighted fortune results read from array resources. getEmoMap
 * fills the emoji table on its first call from a fixed sequence of Emo entries. getEmo and
 * getEmojiSparseArray both read that one cached LinkedHashMap, so its insertion order decides the
 * palette order. Each Emo and EmoCategory turns its resource id into a Drawable on demand, with
 * one path for raw resources and another for drawable resources. getFortuneMap caches the fortune
 * table in a static field, and getFortuneKey draws a key from it at random in proportion to the
 * weights.
 */
package com.renvetro.ss.teamnote_chatt;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.util.CtxUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * グローバル定数を定義<br>
 */
public class Res {
	/** スタンプの代替テキスト */
	public static final String STAMP_ALT_TEXT = "*";

	/** 絵文字タグ用パターン */
	public final static Pattern PatternEmo = Pattern.compile("[(]([^()]+)[)]");

	/**
	 * Cache behind getEmoMap. It stays null until the first call has built the whole table, then
	 * holds that same map for as long as the class is loaded. Every emoji method in this class
	 * reads through it, and nothing here rebuilds or clears it, so the emoji set is fixed after
	 * the first build.
	 */
	private static HashMap<String, Emo> mEmoMap = null;

	/** 絵文字のカテゴリ順に取得 */
	public static SparseArray<List<Emo>> getEmojiSparseArray() {
		// SparseArray keeps its int keys sorted. Walking the result with keyAt(0), keyAt(1) and so
		// on therefore visits the categories by order value, from 0 for the heart group up to 16
		// for the last group, whatever order the puts happen in.
		SparseArray<List<Emo>> array = new SparseArray<List<Emo>>();

		// Code of the category whose list is being filled. Starting at null makes the first entry
		// always open a new list, because equals on a non-null code never returns true for null.
		String prevCode = null;
		// Kept across iterations. It points at the list most recently stored in the array, so
		// consecutive emoji of one category are appended to the list object the SparseArray
		// already holds.
		List<Emo> list = null;
		// Walks the cached map in insertion order, which is the order of the eList.add calls in
		// getEmoMap. Grouping works by runs, so all emoji of a category must be adjacent in that
		// order. If one category's entries formed two separate runs, the second run would store a
		// new list under the same order key and replace the first. An empty map gives an empty
		// array.
		for (Map.Entry<String, Emo> entry : Res.getEmoMap().entrySet()) {
			Emo emo = entry.getValue();
			Res.EmoCategory category = emo.getEmoCategory();
			// A change of code, not of order value, starts a new group. Two categories sharing one
			// order number would each open a list, and the later put would overwrite the earlier
			// one at that index. Example: after the last heart4 entry, niko1's first entry has
			// code niko1, which is not heart4, so a fresh list is stored at index 1.
			if (category.getCode().equals(prevCode) == false) {
				list = new ArrayList<Emo>();
				// The list is stored before any emoji is added and filled afterwards through the
				// list reference. This works because SparseArray.put keeps the reference it is
				// given, so later adds show up in the array.
				array.put(category.getOrder(), list);
				prevCode = category.getCode();
			}
			// Appends in map order, so within each category the palette follows the order of the
			// add calls in getEmoMap, not any sort on the key.
			list.add(emo);
		}
		// Each call builds new lists and a new SparseArray, so a caller may change the result
		// without touching the cached map. The Emo objects inside are the cached ones, shared with
		// getEmo.
		return array;
	}

	/** 絵文字を取得 */
	public static Emo getEmo(String key) {
		// Exact, case-sensitive lookup on the tag text. heart1 finds an entry but Heart1 does not,
		// and keys written with capitals, such as Camel or Up_and_down, must be given exactly as
		// written. An unknown key returns null. The first call here can trigger the whole table
		// build.
		return getEmoMap().get(key);
	}

	/** 絵文字リストを取得 */
	public static HashMap<String, Emo> getEmoMap() {
		// Lazy build on first use. The table is assembled in local variables and stored in the
		// field only at the very end, so this method moves the field straight from null to the
		// finished map.
		if (mEmoMap == null) {
			// A LinkedHashMap rather than a plain HashMap, so iteration follows insertion order.
			// getEmojiSparseArray depends on that order to find category runs. The declared
			// HashMap return type does not change how get behaves.
			HashMap<String, Emo> emoMap = new LinkedHashMap<String, Emo>();
			// Staging list. Entries are collected here in display order and copied into the map in
			// one pass afterwards, so the order of these add calls is the order the emoji appear
			// in their category.
			ArrayList<Emo> eList = new ArrayList<Emo>();

			// ハート系
			EmoCategory heart4Category = new EmoCategory("heart4", R.raw.emo_heart4, 0);
			// Heart group, order 0, the first category in the palette; its icon reuses the raw
			// resource of the heart4 entry. Each Emo takes a category, a tag key and a resource
			// id; the key becomes the map key matched by getEmo. Keys like heart1 point to raw
			// resources and go through the CtxUtil branch of getDrawableForAnim. Entries such as
			// e02-70 further down point to drawable resources and take the bitmap branch.
			eList.add(new Emo(heart4Category, "heart1", R.raw.emo_heart1));
			eList.add(new Emo(heart4Category, "heart4", R.raw.emo_heart4));
			eList.add(new Emo(heart4Category, "heart5", R.raw.emo_heart5));
			eList.add(new Emo(heart4Category, "heart6", R.raw.emo_heart6));
			eList.add(new Emo(heart4Category, "heart7", R.raw.emo_heart7));
			eList.add(new Emo(heart4Category, "heart8", R.raw.emo_heart8));
			eList.add(new Emo(heart4Category, "heart3", R.raw.emo_heart3));
			eList.add(new Emo(heart4Category, "heart9", R.raw.emo_heart9));
			eList.add(new Emo(heart4Category, "heart10", R.raw.emo_heart10));
			eList.add(new Emo(heart4Category, "heart11", R.raw.emo_heart11));
			eList.add(new Emo(heart4Category, "heart12", R.raw.emo_heart12));
			eList.add(new Emo(heart4Category, "heart13", R.raw.emo_heart13));
			eList.add(new Emo(heart4Category, "heart14", R.raw.emo_heart14));
			eList.add(new Emo(heart4Category, "heart15", R.raw.emo_heart15));
			eList.add(new Emo(heart4Category, "heart16", R.raw.emo_heart16));
			eList.add(new Emo(heart4Category, "heart17", R.raw.emo_heart17));
			eList.add(new Emo(heart4Category, "heart18", R.raw.emo_heart18));
			eList.add(new Emo(heart4Category, "heart2", R.raw.emo_heart2));
			eList.add(new Emo(heart4Category, "heart19", R.raw.emo_heart19));
			// From here the entries switch from raw to drawable resources. getDrawableForAnim
			// tells the two kinds apart at run time by resource type name, not by key, so one
			// category can mix both kinds with no extra handling.
			eList.add(new Emo(heart4Category, "e02-70", R.drawable.emo_e02_70));
			eList.add(new Emo(heart4Category, "e02-71", R.drawable.emo_e02_71));
			eList.add(new Emo(heart4Category, "e02-72", R.drawable.emo_e02_72));
			eList.add(new Emo(heart4Category, "e02-73", R.drawable.emo_e02_73));
			eList.add(new Emo(heart4Category, "e02-74", R.drawable.emo_e02_74));
			eList.add(new Emo(heart4Category, "e02-76", R.drawable.emo_e02_76));
			eList.add(new Emo(heart4Category, "e02-77", R.drawable.emo_e02_77));
			eList.add(new Emo(heart4Category, "e02-78", R.drawable.emo_e02_78));
			eList.add(new Emo(heart4Category, "e02-79", R.drawable.emo_e02_79));
			eList.add(new Emo(heart4Category, "e02-80", R.drawable.emo_e02_80));
			eList.add(new Emo(heart4Category, "e02-81", R.drawable.emo_e02_81));
			eList.add(new Emo(heart4Category, "e02-75", R.drawable.emo_e02_75));
			// Position inside a category is only the order of these calls and has nothing to do
			// with the key text. heart3 sits after heart8 above, and kira follows the drawable
			// run. Moving a line here moves that emoji in the palette list.
			eList.add(new Emo(heart4Category, "kira", R.raw.emo_kira));
			eList.add(new Emo(heart4Category, "kira01", R.raw.emo_kira01));
			eList.add(new Emo(heart4Category, "kira02", R.raw.emo_kira02));
			eList.add(new Emo(heart4Category, "star1", R.raw.emo_star1));
			eList.add(new Emo(heart4Category, "star3", R.raw.emo_star3));
			eList.add(new Emo(heart4Category, "star4", R.raw.emo_star4));
			eList.add(new Emo(heart4Category, "star2", R.raw.emo_star2));
			eList.add(new Emo(heart4Category, "star5", R.raw.emo_star5));
			eList.add(new Emo(heart4Category, "star6", R.raw.emo_star6));
			eList.add(new Emo(heart4Category, "night", R.raw.emo_night));
			eList.add(new Emo(heart4Category, "mikaduki", R.raw.emo_mikaduki));
			eList.add(new Emo(heart4Category, "e01-90", R.drawable.emo_e01_90));
			eList.add(new Emo(heart4Category, "e01-93", R.drawable.emo_e01_93));
			eList.add(new Emo(heart4Category, "e01-94", R.drawable.emo_e01_94));
			eList.add(new Emo(heart4Category, "kiss1", R.raw.emo_kiss1));
			eList.add(new Emo(heart4Category, "kiss5", R.raw.emo_kiss5));
			eList.add(new Emo(heart4Category, "kiss6", R.raw.emo_kiss6));
			eList.add(new Emo(heart4Category, "kiss7", R.raw.emo_kiss7));
			eList.add(new Emo(heart4Category, "kiss8", R.raw.emo_kiss8));
			eList.add(new Emo(heart4Category, "kiss9", R.raw.emo_kiss9));
			eList.add(new Emo(heart4Category, "kiss10", R.raw.emo_kiss10));
			eList.add(new Emo(heart4Category, "kiss11", R.raw.emo_kiss11));
			eList.add(new Emo(heart4Category, "kiss12", R.raw.emo_kiss12));
			eList.add(new Emo(heart4Category, "kiss2", R.raw.emo_kiss2));
			eList.add(new Emo(heart4Category, "kiss3", R.raw.emo_kiss3));
			eList.add(new Emo(heart4Category, "kiss13", R.raw.emo_kiss13));
			eList.add(new Emo(heart4Category, "kiss4", R.raw.emo_kiss4));
			eList.add(new Emo(heart4Category, "couple", R.raw.emo_couple));
			eList.add(new Emo(heart4Category, "kiss14", R.raw.emo_kiss14));
			eList.add(new Emo(heart4Category, "eye", R.raw.emo_eye));
			eList.add(new Emo(heart4Category, "ase1", R.raw.emo_ase1));
			eList.add(new Emo(heart4Category, "w", R.raw.emo_w));
			eList.add(new Emo(heart4Category, "dash", R.raw.emo_dash));
			eList.add(new Emo(heart4Category, "shocked", R.raw.emo_shocked));
			eList.add(new Emo(heart4Category, "musical_note", R.raw.emo_musical_note));
			eList.add(new Emo(heart4Category, "kuchi", R.raw.emo_kuchi));
			// foot is a drawable resource among raw neighbours. When scale is set it is resized to
			// the TextView line height by getDrawableForAnim itself; the raw entries around it are
			// handed to CtxUtil with the scale flag instead.
			eList.add(new Emo(heart4Category, "foot", R.drawable.emo_foot));
			eList.add(new Emo(heart4Category, "anger", R.raw.emo_anger));
			eList.add(new Emo(heart4Category, "drop", R.raw.emo_drop));
			eList.add(new Emo(heart4Category, "akkanbe", R.raw.emo_akkanbe));
			eList.add(new Emo(heart4Category, "e02-83", R.drawable.emo_e02_83));
			eList.add(new Emo(heart4Category, "e02-06", R.drawable.emo_e02_06));
			eList.add(new Emo(heart4Category, "e02-01", R.drawable.emo_e02_01));
			eList.add(new Emo(heart4Category, "e02-02", R.drawable.emo_e02_02));
			eList.add(new Emo(heart4Category, "e02-03", R.drawable.emo_e02_03));
			eList.add(new Emo(heart4Category, "e02-04", R.drawable.emo_e02_04));
			eList.add(new Emo(heart4Category, "e02-05", R.drawable.emo_e02_05));
			eList.add(new Emo(heart4Category, "e01-95", R.drawable.emo_e01_95));
			eList.add(new Emo(heart4Category, "e01-96", R.drawable.emo_e01_96));
			eList.add(new Emo(heart4Category, "e01-97", R.drawable.emo_e01_97));
			eList.add(new Emo(heart4Category, "e01-98", R.drawable.emo_e01_98));
			eList.add(new Emo(heart4Category, "e01-99", R.drawable.emo_e01_99));
			eList.add(new Emo(heart4Category, "e02-82", R.drawable.emo_e02_82));

			// ニコニコカテゴリ
			EmoCategory niko1Category = new EmoCategory("niko1", R.raw.emo_niko1, 1);
			// Category with order 1, code niko1. The niko1 to niko10 entries use raw resources,
			// and the long e01 run after them uses drawable resources. Both runs stay adjacent, so
			// getEmojiSparseArray gathers all of them into the single list at index 1.
			eList.add(new Emo(niko1Category, "niko1", R.raw.emo_niko1));
			eList.add(new Emo(niko1Category, "niko2", R.raw.emo_niko2));
			eList.add(new Emo(niko1Category, "niko3", R.raw.emo_niko3));
			eList.add(new Emo(niko1Category, "niko4", R.raw.emo_niko4));
			eList.add(new Emo(niko1Category, "niko5", R.raw.emo_niko5));
			eList.add(new Emo(niko1Category, "niko6", R.raw.emo_niko6));
			eList.add(new Emo(niko1Category, "niko7", R.raw.emo_niko7));
			eList.add(new Emo(niko1Category, "niko8", R.raw.emo_niko8));
			eList.add(new Emo(niko1Category, "niko9", R.raw.emo_niko9));
			eList.add(new Emo(niko1Category, "niko10", R.raw.emo_niko10));
			eList.add(new Emo(niko1Category, "e01-01", R.drawable.emo_e01_01));
			eList.add(new Emo(niko1Category, "e01-02", R.drawable.emo_e01_02));
			eList.add(new Emo(niko1Category, "e01-03", R.drawable.emo_e01_03));
			eList.add(new Emo(niko1Category, "e01-04", R.drawable.emo_e01_04));
			eList.add(new Emo(niko1Category, "e01-05", R.drawable.emo_e01_05));
			eList.add(new Emo(niko1Category, "e01-06", R.drawable.emo_e01_06));
			eList.add(new Emo(niko1Category, "e01-07", R.drawable.emo_e01_07));
			eList.add(new Emo(niko1Category, "e01-08", R.drawable.emo_e01_08));
			eList.add(new Emo(niko1Category, "e01-09", R.drawable.emo_e01_09));
			eList.add(new Emo(niko1Category, "e01-10", R.drawable.emo_e01_10));
			eList.add(new Emo(niko1Category, "e01-11", R.drawable.emo_e01_11));
			eList.add(new Emo(niko1Category, "e01-12", R.drawable.emo_e01_12));
			eList.add(new Emo(niko1Category, "e01-13", R.drawable.emo_e01_13));
			eList.add(new Emo(niko1Category, "e01-14", R.drawable.emo_e01_14));
			eList.add(new Emo(niko1Category, "e01-15", R.drawable.emo_e01_15));
			eList.add(new Emo(niko1Category, "e01-16", R.drawable.emo_e01_16));
			eList.add(new Emo(niko1Category, "e01-17", R.drawable.emo_e01_17));
			eList.add(new Emo(niko1Category, "e01-18", R.drawable.emo_e01_18));
			eList.add(new Emo(niko1Category, "e01-19", R.drawable.emo_e01_19));
			eList.add(new Emo(niko1Category, "e01-20", R.drawable.emo_e01_20));
			eList.add(new Emo(niko1Category, "e01-21", R.drawable.emo_e01_21));
			eList.add(new Emo(niko1Category, "e01-22", R.drawable.emo_e01_22));
			eList.add(new Emo(niko1Category, "e01-23", R.drawable.emo_e01_23));
			eList.add(new Emo(niko1Category, "e01-24", R.drawable.emo_e01_24));
			eList.add(new Emo(niko1Category, "e01-25", R.drawable.emo_e01_25));
			eList.add(new Emo(niko1Category, "e01-26", R.drawable.emo_e01_26));
			eList.add(new Emo(niko1Category, "e01-27", R.drawable.emo_e01_27));
			eList.add(new Emo(niko1Category, "e01-28", R.drawable.emo_e01_28));
			eList.add(new Emo(niko1Category, "e01-29", R.drawable.emo_e01_29));
			eList.add(new Emo(niko1Category, "e01-30", R.drawable.emo_e01_30));
			eList.add(new Emo(niko1Category, "e01-31", R.drawable.emo_e01_31));
			eList.add(new Emo(niko1Category, "e01-32", R.drawable.emo_e01_32));
			eList.add(new Emo(niko1Category, "e01-33", R.drawable.emo_e01_33));
			eList.add(new Emo(niko1Category, "e01-34", R.drawable.emo_e01_34));
			eList.add(new Emo(niko1Category, "e01-35", R.drawable.emo_e01_35));
			eList.add(new Emo(niko1Category, "e01-36", R.drawable.emo_e01_36));
			eList.add(new Emo(niko1Category, "e01-37", R.drawable.emo_e01_37));
			eList.add(new Emo(niko1Category, "e01-38", R.drawable.emo_e01_38));
			eList.add(new Emo(niko1Category, "e01-39", R.drawable.emo_e01_39));
			eList.add(new Emo(niko1Category, "e01-40", R.drawable.emo_e01_40));
			eList.add(new Emo(niko1Category, "e01-41", R.drawable.emo_e01_41));
			eList.add(new Emo(niko1Category, "e01-42", R.drawable.emo_e01_42));
			eList.add(new Emo(niko1Category, "e01-43", R.drawable.emo_e01_43));
			eList.add(new Emo(niko1Category, "e01-44", R.drawable.emo_e01_44));
			eList.add(new Emo(niko1Category, "e01-45", R.drawable.emo_e01_45));
			eList.add(new Emo(niko1Category, "e01-46", R.drawable.emo_e01_46));
			eList.add(new Emo(niko1Category, "e01-47", R.drawable.emo_e01_47));
			eList.add(new Emo(niko1Category, "e01-48", R.drawable.emo_e01_48));
			eList.add(new Emo(niko1Category, "e01-49", R.drawable.emo_e01_49));
			eList.add(new Emo(niko1Category, "e01-50", R.drawable.emo_e01_50));
			eList.add(new Emo(niko1Category, "e01-51", R.drawable.emo_e01_51));
			eList.add(new Emo(niko1Category, "e01-52", R.drawable.emo_e01_52));
			eList.add(new Emo(niko1Category, "e01-53", R.drawable.emo_e01_53));
			eList.add(new Emo(niko1Category, "e01-54", R.drawable.emo_e01_54));
			eList.add(new Emo(niko1Category, "e01-55", R.drawable.emo_e01_55));
			eList.add(new Emo(niko1Category, "e01-56", R.drawable.emo_e01_56));
			eList.add(new Emo(niko1Category, "e01-57", R.drawable.emo_e01_57));
			eList.add(new Emo(niko1Category, "e01-58", R.drawable.emo_e01_58));

			// 笑顔
			EmoCategory waraCategory = new EmoCategory("wara", R.raw.emo_wara, 2);
			// Category with order 2, code wara. Every entry in this block uses a raw resource, so
			// every item in this list is built by CtxUtil.createAnimatedGifDrawable when drawn.
			// Keys in this block do not always match their resource names, so the key alone does
			// not name the resource file.
			eList.add(new Emo(waraCategory, "wara", R.raw.emo_wara));
			eList.add(new Emo(waraCategory, "ureshii_", R.raw.emo_ureshii_));
			eList.add(new Emo(waraCategory, "tanoshii", R.raw.emo_tanoshii));
			eList.add(new Emo(waraCategory, "suki", R.raw.emo_suki));
			eList.add(new Emo(waraCategory, "ai", R.raw.emo_ai));
			eList.add(new Emo(waraCategory, "ase", R.raw.emo_ase));
			eList.add(new Emo(waraCategory, "aseru", R.raw.emo_aseru));
			eList.add(new Emo(waraCategory, "naki", R.raw.emo_naki));
			eList.add(new Emo(waraCategory, "namida", R.raw.emo_namida));
			eList.add(new Emo(waraCategory, "oko", R.raw.emo_oko));
			eList.add(new Emo(waraCategory, "geki", R.raw.emo_geki));
			eList.add(new Emo(waraCategory, "ayamaru", R.raw.emo_ayamaru));
			eList.add(new Emo(waraCategory, "nemuri", R.raw.emo_nemuri));
			eList.add(new Emo(waraCategory, "ureshii2", R.raw.emo_ureshii2));
			eList.add(new Emo(waraCategory, "tanoshii2", R.raw.emo_tanoshii2));
			eList.add(new Emo(waraCategory, "suki2", R.raw.emo_suki2));
			eList.add(new Emo(waraCategory, "ai2", R.raw.emo_ai2));
			eList.add(new Emo(waraCategory, "ase2", R.raw.emo_ase2));
			eList.add(new Emo(waraCategory, "aseru2", R.raw.emo_aseru2));
			eList.add(new Emo(waraCategory, "namida2", R.raw.emo_namida2));
			eList.add(new Emo(waraCategory, "geki2", R.raw.emo_geki2));
			eList.add(new Emo(waraCategory, "ayamaru2", R.raw.emo_ayamaru2));
			eList.add(new Emo(waraCategory, "nemui2", R.raw.emo_nemui2));
			eList.add(new Emo(waraCategory, "ase3", R.raw.emo_ase3));
			eList.add(new Emo(waraCategory, "arigatou", R.raw.emo_arigatou));
			eList.add(new Emo(waraCategory, "gomen", R.raw.emo_gomen));
			eList.add(new Emo(waraCategory, "otukare", R.raw.emo_otukare));
			eList.add(new Emo(waraCategory, "ganbare", R.raw.emo_ganbare));
			eList.add(new Emo(waraCategory, "omedetou", R.raw.emo_omedetou));
			eList.add(new Emo(waraCategory, "matane", R.raw.emo_matane));
			eList.add(new Emo(waraCategory, "tye", R.raw.emo_tye));
			eList.add(new Emo(waraCategory, "ti_n", R.raw.emo_ti_n));
			eList.add(new Emo(waraCategory, "hieeeeeee", R.raw.emo_hieeeeeee));
			eList.add(new Emo(waraCategory, "oshirase2", R.raw.emo_oshirase2));
			eList.add(new Emo(waraCategory, "lunch", R.raw.emo_lunch));
			eList.add(new Emo(waraCategory, "dinner", R.raw.emo_dinner));
			eList.add(new Emo(waraCategory, "nomikai", R.raw.emo_nomikai));
			eList.add(new Emo(waraCategory, "sinkan", R.raw.emo_sinkan));
			eList.add(new Emo(waraCategory, "karaoke2", R.raw.emo_karaoke2));
			eList.add(new Emo(waraCategory, "ohukai", R.raw.emo_ohukai));
			eList.add(new Emo(waraCategory, "asakatsu", R.raw.emo_asakatsu));
			// The key keeps its hyphen while the resource identifier has an underscore. Android
			// resource names cannot contain hyphens, but map keys can. bu- below, paired with
			// emo_bu_, follows the same pattern with a trailing hyphen.
			eList.add(new Emo(waraCategory, "go-kon", R.raw.emo_go_kon));
			eList.add(new Emo(waraCategory, "jyoshikai", R.raw.emo_jyoshikai));
			eList.add(new Emo(waraCategory, "date", R.raw.emo_date));
			eList.add(new Emo(waraCategory, "koikatsu", R.raw.emo_koikatsu));
			eList.add(new Emo(waraCategory, "konkatsu", R.raw.emo_konkatsu));
			eList.add(new Emo(waraCategory, "mejirushi", R.raw.emo_mejirushi));
			eList.add(new Emo(waraCategory, "oshirase", R.raw.emo_oshirase));
			eList.add(new Emo(waraCategory, "eki", R.raw.emo_eki));
			eList.add(new Emo(waraCategory, "densya", R.raw.emo_densya));
			eList.add(new Emo(waraCategory, "basu", R.raw.emo_basu));
			eList.add(new Emo(waraCategory, "nitiji", R.raw.emo_nitiji));
			eList.add(new Emo(waraCategory, "jikan", R.raw.emo_jikan));
			eList.add(new Emo(waraCategory, "omise", R.raw.emo_omise));
			eList.add(new Emo(waraCategory, "ureshii", R.raw.emo_ureshii));
			eList.add(new Emo(waraCategory, "umai", R.raw.emo_umai));
			// The key niko points to emo_warau, not to a resource named after the key. It is also
			// a separate key from niko1 to niko10 in the niko1 category, because keys match only
			// as whole strings.
			eList.add(new Emo(waraCategory, "niko", R.raw.emo_warau));
			eList.add(new Emo(waraCategory, "uinku", R.raw.emo_uinku));
			eList.add(new Emo(waraCategory, "shun", R.raw.emo_shun));
			eList.add(new Emo(waraCategory, "rabu", R.raw.emo_rabu));
			eList.add(new Emo(waraCategory, "pero", R.raw.emo_pero));
			eList.add(new Emo(waraCategory, "okoru", R.raw.emo_okoru));
			eList.add(new Emo(waraCategory, "nishishi", R.raw.emo_nishishi));
			eList.add(new Emo(waraCategory, "neru", R.raw.emo_neru));
			eList.add(new Emo(waraCategory, "naku", R.raw.emo_naku));
			eList.add(new Emo(waraCategory, "gessori", R.raw.emo_gessori));
			eList.add(new Emo(waraCategory, "gaman", R.raw.emo_gaman));
			eList.add(new Emo(waraCategory, "furafura", R.raw.emo_furafura));
			eList.add(new Emo(waraCategory, "worried", R.raw.emo_worried));
			eList.add(new Emo(waraCategory, "astonished2", R.raw.emo_astonished2));
			eList.add(new Emo(waraCategory, "smile4", R.raw.emo_smile4));
			eList.add(new Emo(waraCategory, "smile3", R.raw.emo_smile3));
			eList.add(new Emo(waraCategory, "grin2", R.raw.emo_grin2));
			eList.add(new Emo(waraCategory, "chat", R.raw.emo_chat));
			eList.add(new Emo(waraCategory, "expressionless", R.raw.emo_expressionless));
			eList.add(new Emo(waraCategory, "kissing2", R.raw.emo_kissing2));
			eList.add(new Emo(waraCategory, "smile2", R.raw.emo_smile2));
			eList.add(new Emo(waraCategory, "angry2", R.raw.emo_angry2));
			eList.add(new Emo(waraCategory, "shy", R.raw.emo_shy));
			eList.add(new Emo(waraCategory, "joy", R.raw.emo_joy));
			eList.add(new Emo(waraCategory, "discontent", R.raw.emo_discontent));
			eList.add(new Emo(waraCategory, "amazed", R.raw.emo_amazed));
			eList.add(new Emo(waraCategory, "pleased", R.raw.emo_pleased));
			eList.add(new Emo(waraCategory, "anguished", R.raw.emo_anguished));
			eList.add(new Emo(waraCategory, "wailing", R.raw.emo_wailing));
			eList.add(new Emo(waraCategory, "kissing", R.raw.emo_kissing));
			eList.add(new Emo(waraCategory, "relaxed", R.raw.emo_relaxed));
			eList.add(new Emo(waraCategory, "fearful", R.raw.emo_fearful));
			eList.add(new Emo(waraCategory, "sob", R.raw.emo_sob));
			eList.add(new Emo(waraCategory, "rage", R.raw.emo_rage));
			eList.add(new Emo(waraCategory, "smiley", R.raw.emo_smiley));
			eList.add(new Emo(waraCategory, "bu-", R.raw.emo_bu_));

			// よいね系
			EmoCategory good2Category = new EmoCategory("good2", R.raw.emo_good2, 3);
			// Category with order 3, code good2. The first entry is tikarakobu, not good2, so the
			// category icon (emo_good2) differs from the first emoji in the list. The icon comes
			// from EmoCategory.getDrawableForAnim, the list items from these entries.
			eList.add(new Emo(good2Category, "tikarakobu", R.raw.emo_tikarakobu));
			eList.add(new Emo(good2Category, "punch", R.raw.emo_punch));
			eList.add(new Emo(good2Category, "hakusyu", R.raw.emo_hakusyu));
			eList.add(new Emo(good2Category, "ok2", R.raw.emo_ok2));
			eList.add(new Emo(good2Category, "boo", R.raw.emo_boo));
			eList.add(new Emo(good2Category, "good", R.raw.emo_good));
			eList.add(new Emo(good2Category, "good2", R.raw.emo_good2));
			eList.add(new Emo(good2Category, "gu-", R.raw.emo_gu_));
			eList.add(new Emo(good2Category, "gu-2", R.raw.emo_gu_2));
			eList.add(new Emo(good2Category, "choki", R.raw.emo_choki));
			eList.add(new Emo(good2Category, "choki2", R.raw.emo_choki2));
			eList.add(new Emo(good2Category, "pa-", R.raw.emo_pa_));
			eList.add(new Emo(good2Category, "pa-2", R.raw.emo_pa_2));
			eList.add(new Emo(good2Category, "point-up", R.raw.emo_point_up));
			eList.add(new Emo(good2Category, "point-down", R.raw.emo_point_down));
			eList.add(new Emo(good2Category, "point-left", R.raw.emo_point_left));
			eList.add(new Emo(good2Category, "point-right", R.raw.emo_point_right));
			eList.add(new Emo(good2Category, "e02-07", R.drawable.emo_e02_07));
			eList.add(new Emo(good2Category, "e02-08", R.drawable.emo_e02_08));
			eList.add(new Emo(good2Category, "e02-09", R.drawable.emo_e02_09));
			eList.add(new Emo(good2Category, "e02-10", R.drawable.emo_e02_10));
			eList.add(new Emo(good2Category, "e02-11", R.drawable.emo_e02_11));
			eList.add(new Emo(good2Category, "e02-12", R.drawable.emo_e02_12));
			eList.add(new Emo(good2Category, "e02-13", R.drawable.emo_e02_13));
			eList.add(new Emo(good2Category, "e02-14", R.drawable.emo_e02_14));
			eList.add(new Emo(good2Category, "e02-15", R.drawable.emo_e02_15));
			eList.add(new Emo(good2Category, "e02-16", R.drawable.emo_e02_16));
			eList.add(new Emo(good2Category, "e02-17", R.drawable.emo_e02_17));
			eList.add(new Emo(good2Category, "e02-18", R.drawable.emo_e02_18));
			eList.add(new Emo(good2Category, "e02-19", R.drawable.emo_e02_19));
			eList.add(new Emo(good2Category, "e02-20", R.drawable.emo_e02_20));
			eList.add(new Emo(good2Category, "e02-21", R.drawable.emo_e02_21));
			eList.add(new Emo(good2Category, "e02-22", R.drawable.emo_e02_22));
			eList.add(new Emo(good2Category, "e02-23", R.drawable.emo_e02_23));
			eList.add(new Emo(good2Category, "e02-24", R.drawable.emo_e02_24));
			// Direction keys use hyphens (arrow-up), while the rotation keys further down use
			// underscores (left_rotation). Each key must be looked up exactly as written here,
			// because the map does no normalisation of separators.
			eList.add(new Emo(good2Category, "arrow-up", R.raw.emo_arrow_up));
			eList.add(new Emo(good2Category, "arrow-down", R.raw.emo_arrow_down));
			eList.add(new Emo(good2Category, "arrow-left", R.raw.emo_arrow_left));
			eList.add(new Emo(good2Category, "arrow-right", R.raw.emo_arrow_right));
			eList.add(new Emo(good2Category, "arrow-upper-right", R.raw.emo_arrow_upper_right));
			eList.add(new Emo(good2Category, "arrow-lower-right", R.raw.emo_arrow_lower_right));
			eList.add(new Emo(good2Category, "arrow-upper-left", R.raw.emo_arrow_upper_left));
			eList.add(new Emo(good2Category, "arrow-lower-left", R.raw.emo_arrow_lower_left));
			eList.add(new Emo(good2Category, "up", R.raw.emo_up));
			eList.add(new Emo(good2Category, "down", R.raw.emo_down));
			eList.add(new Emo(good2Category, "left_rotation", R.raw.emo_left_rotation));
			eList.add(new Emo(good2Category, "right_rotation", R.raw.emo_right_rotation));
			eList.add(new Emo(good2Category, "circulation", R.raw.emo_circulation));
			eList.add(new Emo(good2Category, "left_and_right", R.raw.emo_left_and_right));
			// Starts with a capital U, unlike its neighbours. getEmo matches case-sensitively, so
			// only the exact text Up_and_down finds this entry.
			eList.add(new Emo(good2Category, "Up_and_down", R.raw.emo_up_and_down));
			eList.add(new Emo(good2Category, "e08-13", R.drawable.emo_e08_13));
			eList.add(new Emo(good2Category, "e08-16", R.drawable.emo_e08_16));
			eList.add(new Emo(good2Category, "e08-17", R.drawable.emo_e08_17));
			eList.add(new Emo(good2Category, "e08-18", R.drawable.emo_e08_18));
			eList.add(new Emo(good2Category, "e08-22", R.drawable.emo_e08_22));
			eList.add(new Emo(good2Category, "e08-23", R.drawable.emo_e08_23));
			eList.add(new Emo(good2Category, "e08-24", R.drawable.emo_e08_24));
			eList.add(new Emo(good2Category, "e08-25", R.drawable.emo_e08_25));
			eList.add(new Emo(good2Category, "e08-26", R.drawable.emo_e08_26));
			eList.add(new Emo(good2Category, "e08-27", R.drawable.emo_e08_27));
			eList.add(new Emo(good2Category, "e08-29", R.drawable.emo_e08_29));
			eList.add(new Emo(good2Category, "e08-30", R.drawable.emo_e08_30));
			eList.add(new Emo(good2Category, "e08-31", R.drawable.emo_e08_31));
			eList.add(new Emo(good2Category, "e08-32", R.drawable.emo_e08_32));
			eList.add(new Emo(good2Category, "e08-36", R.drawable.emo_e08_36));
			eList.add(new Emo(good2Category, "e08-37", R.drawable.emo_e08_37));
			eList.add(new Emo(good2Category, "e08-38", R.drawable.emo_e08_38));
			eList.add(new Emo(good2Category, "e08-39", R.drawable.emo_e08_39));
			eList.add(new Emo(good2Category, "e08-40", R.drawable.emo_e08_40));
			eList.add(new Emo(good2Category, "e08-41", R.drawable.emo_e08_41));
			eList.add(new Emo(good2Category, "e08-33", R.drawable.emo_e08_33));
			eList.add(new Emo(good2Category, "e08-34", R.drawable.emo_e08_34));
			eList.add(new Emo(good2Category, "e08-43", R.drawable.emo_e08_43));
			eList.add(new Emo(good2Category, "e08-44", R.drawable.emo_e08_44));
			eList.add(new Emo(good2Category, "e08-47", R.drawable.emo_e08_47));
			eList.add(new Emo(good2Category, "e08-28", R.drawable.emo_e08_28));
			eList.add(new Emo(good2Category, "e08-35", R.drawable.emo_e08_35));

			// 数字系
			EmoCategory oneCategory = new EmoCategory("one", R.raw.emo_one, 4);
			// Category with order 4, code one. It holds the digit keys zero to nine, a second set
			// with the suffix 2, marks and symbols, then drawable runs. The icon emo_one is the
			// same resource as the one entry just below.
			eList.add(new Emo(oneCategory, "zero", R.raw.emo_zero));
			eList.add(new Emo(oneCategory, "one", R.raw.emo_one));
			eList.add(new Emo(oneCategory, "two", R.raw.emo_two));
			eList.add(new Emo(oneCategory, "three", R.raw.emo_three));
			eList.add(new Emo(oneCategory, "four", R.raw.emo_four));
			eList.add(new Emo(oneCategory, "five", R.raw.emo_five));
			eList.add(new Emo(oneCategory, "six", R.raw.emo_six));
			eList.add(new Emo(oneCategory, "seven", R.raw.emo_seven));
			eList.add(new Emo(oneCategory, "eight", R.raw.emo_eight));
			eList.add(new Emo(oneCategory, "nine", R.raw.emo_nine));
			eList.add(new Emo(oneCategory, "zero2", R.raw.emo_zero2));
			eList.add(new Emo(oneCategory, "one2", R.raw.emo_one2));
			eList.add(new Emo(oneCategory, "two2", R.raw.emo_two2));
			eList.add(new Emo(oneCategory, "three2", R.raw.emo_three2));
			eList.add(new Emo(oneCategory, "four2", R.raw.emo_four2));
			eList.add(new Emo(oneCategory, "five2", R.raw.emo_five2));
			eList.add(new Emo(oneCategory, "six2", R.raw.emo_six2));
			eList.add(new Emo(oneCategory, "seven2", R.raw.emo_seven2));
			eList.add(new Emo(oneCategory, "eight2", R.raw.emo_eight2));
			eList.add(new Emo(oneCategory, "nine2", R.raw.emo_nine2));
			eList.add(new Emo(oneCategory, "bikkuri", R.raw.emo_bikkuri));
			eList.add(new Emo(oneCategory, "mark1", R.raw.emo_mark1));
			eList.add(new Emo(oneCategory, "bikkurihatena", R.raw.emo_bikkurihatena));
			eList.add(new Emo(oneCategory, "hatena", R.raw.emo_hatena));
			eList.add(new Emo(oneCategory, "mark2", R.raw.emo_mark2));
			eList.add(new Emo(oneCategory, "onpu", R.raw.emo_onpu));
			eList.add(new Emo(oneCategory, "kiken", R.raw.emo_kiken));
			eList.add(new Emo(oneCategory, "pika", R.raw.emo_pika));
			// Single-letter keys such as a, b and o are ordinary map keys. PatternEmo's group 1
			// for the tag (a) is the text a, so passing that group to getEmo resolves to this
			// entry.
			eList.add(new Emo(oneCategory, "a", R.raw.emo_a));
			eList.add(new Emo(oneCategory, "b", R.raw.emo_b));
			eList.add(new Emo(oneCategory, "o", R.raw.emo_o));
			eList.add(new Emo(oneCategory, "ab", R.raw.emo_ab));
			eList.add(new Emo(oneCategory, "maru", R.raw.emo_maru));
			eList.add(new Emo(oneCategory, "batsu", R.raw.emo_batsu));
			eList.add(new Emo(oneCategory, "triangle", R.raw.emo_triangle));
			eList.add(new Emo(oneCategory, "plus-sign", R.raw.emo_plus_sign));
			eList.add(new Emo(oneCategory, "minus-sign", R.raw.emo_minus_sign));
			eList.add(new Emo(oneCategory, "over", R.raw.emo_over));
			eList.add(new Emo(oneCategory, "aster", R.raw.emo_aster));
			eList.add(new Emo(oneCategory, "percent", R.raw.emo_percent));
			eList.add(new Emo(oneCategory, "and", R.raw.emo_and));
			eList.add(new Emo(oneCategory, "yen", R.raw.emo_yen));
			eList.add(new Emo(oneCategory, "dollar-sign", R.raw.emo_dollar_sign));
			eList.add(new Emo(oneCategory, "post-mark", R.raw.emo_post_mark));
			eList.add(new Emo(oneCategory, "heart20", R.raw.emo_heart20));
			eList.add(new Emo(oneCategory, "spade", R.raw.emo_spade));
			eList.add(new Emo(oneCategory, "clover", R.raw.emo_clover));
			eList.add(new Emo(oneCategory, "diamond", R.raw.emo_diamond));
			eList.add(new Emo(oneCategory, "e08-01", R.drawable.emo_e08_01));
			eList.add(new Emo(oneCategory, "e08-02", R.drawable.emo_e08_02));
			eList.add(new Emo(oneCategory, "e08-03", R.drawable.emo_e08_03));
			eList.add(new Emo(oneCategory, "e08-04", R.drawable.emo_e08_04));
			eList.add(new Emo(oneCategory, "e08-05", R.drawable.emo_e08_05));
			eList.add(new Emo(oneCategory, "e08-06", R.drawable.emo_e08_06));
			eList.add(new Emo(oneCategory, "e08-07", R.drawable.emo_e08_07));
			eList.add(new Emo(oneCategory, "e08-08", R.drawable.emo_e08_08));
			eList.add(new Emo(oneCategory, "e08-09", R.drawable.emo_e08_09));
			eList.add(new Emo(oneCategory, "e08-10", R.drawable.emo_e08_10));
			eList.add(new Emo(oneCategory, "e08-11", R.drawable.emo_e08_11));
			eList.add(new Emo(oneCategory, "e08-14", R.drawable.emo_e08_14));
			eList.add(new Emo(oneCategory, "e08-12", R.drawable.emo_e08_12));
			eList.add(new Emo(oneCategory, "e08-15", R.drawable.emo_e08_15));
			eList.add(new Emo(oneCategory, "e08-19", R.drawable.emo_e08_19));
			eList.add(new Emo(oneCategory, "e08-20", R.drawable.emo_e08_20));
			eList.add(new Emo(oneCategory, "e08-21", R.drawable.emo_e08_21));
			eList.add(new Emo(oneCategory, "e09-44", R.drawable.emo_e09_44));
			eList.add(new Emo(oneCategory, "e09-45", R.drawable.emo_e09_45));
			eList.add(new Emo(oneCategory, "e09-46", R.drawable.emo_e09_46));
			eList.add(new Emo(oneCategory, "e09-47", R.drawable.emo_e09_47));
			eList.add(new Emo(oneCategory, "e09-48", R.drawable.emo_e09_48));
			eList.add(new Emo(oneCategory, "e09-07", R.drawable.emo_e09_07));
			eList.add(new Emo(oneCategory, "e09-08", R.drawable.emo_e09_08));
			eList.add(new Emo(oneCategory, "e09-09", R.drawable.emo_e09_09));
			eList.add(new Emo(oneCategory, "e09-10", R.drawable.emo_e09_10));
			eList.add(new Emo(oneCategory, "e09-73", R.drawable.emo_e09_73));
			eList.add(new Emo(oneCategory, "e09-74", R.drawable.emo_e09_74));
			eList.add(new Emo(oneCategory, "e09-75", R.drawable.emo_e09_75));
			eList.add(new Emo(oneCategory, "e09-76", R.drawable.emo_e09_76));
			eList.add(new Emo(oneCategory, "e09-77", R.drawable.emo_e09_77));
			eList.add(new Emo(oneCategory, "e09-78", R.drawable.emo_e09_78));
			eList.add(new Emo(oneCategory, "e09-79", R.drawable.emo_e09_79));
			eList.add(new Emo(oneCategory, "e09-80", R.drawable.emo_e09_80));

			// 自然・天気
			EmoCategory sunCategory = new EmoCategory("sun", R.raw.emo_sun, 5);
			// Category with order 5, code sun. Raw weather and plant entries alternate with
			// several drawable runs. getEmojiSparseArray groups by code, not by resource kind, so
			// all these runs still land in the one list at index 5.
			eList.add(new Emo(sunCategory, "sun", R.raw.emo_sun));
			eList.add(new Emo(sunCategory, "kumori", R.raw.emo_kumori));
			eList.add(new Emo(sunCategory, "rain", R.raw.emo_rain));
			eList.add(new Emo(sunCategory, "kaminari", R.raw.emo_kaminari));
			eList.add(new Emo(sunCategory, "crystal", R.raw.emo_crystal));
			eList.add(new Emo(sunCategory, "sun-cloud", R.raw.emo_sun_cloud));
			eList.add(new Emo(sunCategory, "sun-rain", R.raw.emo_sun_rain));
			eList.add(new Emo(sunCategory, "cloud-sun", R.raw.emo_cloud_sun));
			eList.add(new Emo(sunCategory, "cloud-rain", R.raw.emo_cloud_rain));
			eList.add(new Emo(sunCategory, "rain-sun", R.raw.emo_rain_sun));
			eList.add(new Emo(sunCategory, "rain-cloud", R.raw.emo_rain_cloud));
			eList.add(new Emo(sunCategory, "rainbow", R.raw.emo_rainbow));
			eList.add(new Emo(sunCategory, "paper-doll", R.raw.emo_paper_doll));
			eList.add(new Emo(sunCategory, "e04-07", R.drawable.emo_e04_07));
			eList.add(new Emo(sunCategory, "e04-08", R.drawable.emo_e04_08));
			eList.add(new Emo(sunCategory, "e04-09", R.drawable.emo_e04_09));
			eList.add(new Emo(sunCategory, "e04-10", R.drawable.emo_e04_10));
			eList.add(new Emo(sunCategory, "e04-11", R.drawable.emo_e04_11));
			eList.add(new Emo(sunCategory, "e04-12", R.drawable.emo_e04_12));
			eList.add(new Emo(sunCategory, "e04-13", R.drawable.emo_e04_13));
			eList.add(new Emo(sunCategory, "e04-14", R.drawable.emo_e04_14));
			eList.add(new Emo(sunCategory, "e04-04", R.drawable.emo_e04_04));
			eList.add(new Emo(sunCategory, "e04-05", R.drawable.emo_e04_05));
			eList.add(new Emo(sunCategory, "e04-03", R.drawable.emo_e04_03));
			eList.add(new Emo(sunCategory, "e04-06", R.drawable.emo_e04_06));
			eList.add(new Emo(sunCategory, "e03-84", R.drawable.emo_e03_84));
			eList.add(new Emo(sunCategory, "e03-85", R.drawable.emo_e03_85));
			eList.add(new Emo(sunCategory, "e03-86", R.drawable.emo_e03_86));
			eList.add(new Emo(sunCategory, "e03-87", R.drawable.emo_e03_87));
			eList.add(new Emo(sunCategory, "e03-88", R.drawable.emo_e03_88));
			eList.add(new Emo(sunCategory, "e03-89", R.drawable.emo_e03_89));
			eList.add(new Emo(sunCategory, "e03-90", R.drawable.emo_e03_90));
			eList.add(new Emo(sunCategory, "e03-91", R.drawable.emo_e03_91));
			eList.add(new Emo(sunCategory, "e03-92", R.drawable.emo_e03_92));
			eList.add(new Emo(sunCategory, "e03-93", R.drawable.emo_e03_93));
			eList.add(new Emo(sunCategory, "e03-94", R.drawable.emo_e03_94));
			eList.add(new Emo(sunCategory, "e03-95", R.drawable.emo_e03_95));
			eList.add(new Emo(sunCategory, "e03-96", R.drawable.emo_e03_96));
			eList.add(new Emo(sunCategory, "e03-97", R.drawable.emo_e03_97));
			eList.add(new Emo(sunCategory, "e03-98", R.drawable.emo_e03_98));
			eList.add(new Emo(sunCategory, "e03-99", R.drawable.emo_e03_99));
			eList.add(new Emo(sunCategory, "e04-01", R.drawable.emo_e04_01));
			eList.add(new Emo(sunCategory, "e04-02", R.drawable.emo_e04_02));
			eList.add(new Emo(sunCategory, "wave", R.raw.emo_wave));
			eList.add(new Emo(sunCategory, "mountain", R.raw.emo_mountain));
			eList.add(new Emo(sunCategory, "kawa", R.raw.emo_kawa));
			eList.add(new Emo(sunCategory, "sougen", R.raw.emo_sougen));
			eList.add(new Emo(sunCategory, "e04-15", R.drawable.emo_e04_15));
			eList.add(new Emo(sunCategory, "e04-16", R.drawable.emo_e04_16));
			eList.add(new Emo(sunCategory, "e04-17", R.drawable.emo_e04_17));
			eList.add(new Emo(sunCategory, "flower", R.raw.emo_flower));
			// hana1 and hana3 are drawable resources, while hana2 further down is raw. The three
			// render through different branches of getDrawableForAnim even though their keys look
			// like one series.
			eList.add(new Emo(sunCategory, "hana1", R.drawable.emo_hana1));
			eList.add(new Emo(sunCategory, "hana3", R.drawable.emo_hana3));
			eList.add(new Emo(sunCategory, "hanataba01", R.raw.emo_hanataba01));
			eList.add(new Emo(sunCategory, "hanataba02", R.raw.emo_hanataba02));
			eList.add(new Emo(sunCategory, "ume", R.raw.emo_ume));
			eList.add(new Emo(sunCategory, "ume02", R.raw.emo_ume02));
			eList.add(new Emo(sunCategory, "ume03", R.raw.emo_ume03));
			eList.add(new Emo(sunCategory, "cherry-blossoms", R.raw.emo_cherry_blossoms));
			eList.add(new Emo(sunCategory, "sakura01", R.raw.emo_sakura01));
			eList.add(new Emo(sunCategory, "sakura02", R.raw.emo_sakura02));
			eList.add(new Emo(sunCategory, "himawari", R.raw.emo_himawari));
			eList.add(new Emo(sunCategory, "himawari02", R.raw.emo_himawari02));
			eList.add(new Emo(sunCategory, "himawari03", R.raw.emo_himawari03));
			eList.add(new Emo(sunCategory, "hydrangea", R.raw.emo_hydrangea));
			eList.add(new Emo(sunCategory, "yotsuba", R.raw.emo_yotsuba));
			eList.add(new Emo(sunCategory, "yotsuba2", R.raw.emo_yotsuba2));
			eList.add(new Emo(sunCategory, "yotsuba3", R.raw.emo_yotsuba3));
			eList.add(new Emo(sunCategory, "hana2", R.raw.emo_hana2));
			eList.add(new Emo(sunCategory, "tyurippu", R.raw.emo_tyurippu));
			eList.add(new Emo(sunCategory, "tyurippu02", R.raw.emo_tyurippu02));
			eList.add(new Emo(sunCategory, "maple2", R.raw.emo_maple2));
			eList.add(new Emo(sunCategory, "leaf", R.raw.emo_leaf));
			eList.add(new Emo(sunCategory, "e03-64", R.drawable.emo_e03_64));
			eList.add(new Emo(sunCategory, "e03-65", R.drawable.emo_e03_65));
			eList.add(new Emo(sunCategory, "e03-66", R.drawable.emo_e03_66));
			eList.add(new Emo(sunCategory, "e03-67", R.drawable.emo_e03_67));
			eList.add(new Emo(sunCategory, "e03-68", R.drawable.emo_e03_68));
			eList.add(new Emo(sunCategory, "e03-69", R.drawable.emo_e03_69));
			eList.add(new Emo(sunCategory, "e03-70", R.drawable.emo_e03_70));
			eList.add(new Emo(sunCategory, "e03-71", R.drawable.emo_e03_71));
			eList.add(new Emo(sunCategory, "e03-72", R.drawable.emo_e03_72));
			eList.add(new Emo(sunCategory, "e03-73", R.drawable.emo_e03_73));
			eList.add(new Emo(sunCategory, "e03-74", R.drawable.emo_e03_74));
			eList.add(new Emo(sunCategory, "e03-75", R.drawable.emo_e03_75));
			eList.add(new Emo(sunCategory, "e03-76", R.drawable.emo_e03_76));
			eList.add(new Emo(sunCategory, "e03-77", R.drawable.emo_e03_77));
			eList.add(new Emo(sunCategory, "e03-78", R.drawable.emo_e03_78));
			eList.add(new Emo(sunCategory, "e03-79", R.drawable.emo_e03_79));
			eList.add(new Emo(sunCategory, "e03-80", R.drawable.emo_e03_80));
			eList.add(new Emo(sunCategory, "e03-81", R.drawable.emo_e03_81));
			eList.add(new Emo(sunCategory, "e03-82", R.drawable.emo_e03_82));
			eList.add(new Emo(sunCategory, "e03-83", R.drawable.emo_e03_83));

			// 車系
			EmoCategory carCategory = new EmoCategory("car", R.raw.emo_car, 6);
			// Category with order 6, code car. The block opens with bicycle, and the car entry,
			// which shares the icon's resource, comes ninth. Only the order of these calls decides
			// position.
			eList.add(new Emo(carCategory, "bicycle", R.raw.emo_bicycle));
			eList.add(new Emo(carCategory, "scooter", R.raw.emo_scooter));
			eList.add(new Emo(carCategory, "motorcycle", R.raw.emo_motorcycle));
			eList.add(new Emo(carCategory, "police_bike", R.raw.emo_police_bike));
			eList.add(new Emo(carCategory, "train", R.raw.emo_train));
			eList.add(new Emo(carCategory, "bullettrain", R.raw.emo_bullettrain));
			eList.add(new Emo(carCategory, "steam_loco", R.raw.emo_steam_loco));
			eList.add(new Emo(carCategory, "bus", R.raw.emo_bus));
			eList.add(new Emo(carCategory, "car", R.raw.emo_car));
			eList.add(new Emo(carCategory, "sports-car", R.raw.emo_sports_car));
			eList.add(new Emo(carCategory, "wagon", R.raw.emo_wagon));
			eList.add(new Emo(carCategory, "truck", R.raw.emo_truck));
			eList.add(new Emo(carCategory, "ambulance", R.raw.emo_ambulance));
			eList.add(new Emo(carCategory, "fire_engine", R.raw.emo_fire_engine));
			eList.add(new Emo(carCategory, "police_car", R.raw.emo_police_car));
			eList.add(new Emo(carCategory, "hikouki", R.raw.emo_hikouki));
			eList.add(new Emo(carCategory, "ship", R.raw.emo_ship));
			eList.add(new Emo(carCategory, "rowboat", R.raw.emo_rowboat));
			eList.add(new Emo(carCategory, "e07-37", R.drawable.emo_e07_37));
			eList.add(new Emo(carCategory, "e07-09", R.drawable.emo_e07_09));
			eList.add(new Emo(carCategory, "e07-10", R.drawable.emo_e07_10));
			eList.add(new Emo(carCategory, "e07-11", R.drawable.emo_e07_11));
			eList.add(new Emo(carCategory, "e07-12", R.drawable.emo_e07_12));
			eList.add(new Emo(carCategory, "e07-13", R.drawable.emo_e07_13));
			eList.add(new Emo(carCategory, "e07-14", R.drawable.emo_e07_14));
			eList.add(new Emo(carCategory, "e07-15", R.drawable.emo_e07_15));
			eList.add(new Emo(carCategory, "e07-16", R.drawable.emo_e07_16));
			eList.add(new Emo(carCategory, "e07-17", R.drawable.emo_e07_17));
			eList.add(new Emo(carCategory, "e07-18", R.drawable.emo_e07_18));
			eList.add(new Emo(carCategory, "e07-19", R.drawable.emo_e07_19));
			eList.add(new Emo(carCategory, "e07-20", R.drawable.emo_e07_20));
			eList.add(new Emo(carCategory, "e07-21", R.drawable.emo_e07_21));
			eList.add(new Emo(carCategory, "e07-22", R.drawable.emo_e07_22));
			eList.add(new Emo(carCategory, "e07-23", R.drawable.emo_e07_23));
			eList.add(new Emo(carCategory, "e07-24", R.drawable.emo_e07_24));
			eList.add(new Emo(carCategory, "e07-25", R.drawable.emo_e07_25));
			eList.add(new Emo(carCategory, "e07-26", R.drawable.emo_e07_26));
			eList.add(new Emo(carCategory, "e07-27", R.drawable.emo_e07_27));
			eList.add(new Emo(carCategory, "e07-28", R.drawable.emo_e07_28));
			eList.add(new Emo(carCategory, "e07-29", R.drawable.emo_e07_29));
			eList.add(new Emo(carCategory, "e07-30", R.drawable.emo_e07_30));
			eList.add(new Emo(carCategory, "e07-31", R.drawable.emo_e07_31));
			eList.add(new Emo(carCategory, "e07-32", R.drawable.emo_e07_32));
			eList.add(new Emo(carCategory, "e07-33", R.drawable.emo_e07_33));
			eList.add(new Emo(carCategory, "e07-34", R.drawable.emo_e07_34));
			eList.add(new Emo(carCategory, "e07-35", R.drawable.emo_e07_35));
			eList.add(new Emo(carCategory, "e07-36", R.drawable.emo_e07_36));
			eList.add(new Emo(carCategory, "e07-41", R.drawable.emo_e07_41));
			eList.add(new Emo(carCategory, "e07-38", R.drawable.emo_e07_38));
			eList.add(new Emo(carCategory, "e07-39", R.drawable.emo_e07_39));
			eList.add(new Emo(carCategory, "e07-40", R.drawable.emo_e07_40));
			eList.add(new Emo(carCategory, "e07-05", R.drawable.emo_e07_05));
			eList.add(new Emo(carCategory, "e07-06", R.drawable.emo_e07_06));
			eList.add(new Emo(carCategory, "e07-07", R.drawable.emo_e07_07));
			eList.add(new Emo(carCategory, "e07-08", R.drawable.emo_e07_08));
			eList.add(new Emo(carCategory, "e06-98", R.drawable.emo_e06_98));
			eList.add(new Emo(carCategory, "e07-01", R.drawable.emo_e07_01));
			eList.add(new Emo(carCategory, "e07-02", R.drawable.emo_e07_02));
			eList.add(new Emo(carCategory, "e07-03", R.drawable.emo_e07_03));
			eList.add(new Emo(carCategory, "e07-04", R.drawable.emo_e07_04));
			eList.add(new Emo(carCategory, "e06-97", R.drawable.emo_e06_97));
			eList.add(new Emo(carCategory, "e06-95", R.drawable.emo_e06_95));
			eList.add(new Emo(carCategory, "e06-94", R.drawable.emo_e06_94));

			// スポーツ系
			EmoCategory sports2Category = new EmoCategory("sports2", R.raw.emo_sports2, 7);
			// Category with order 7, code sports2. The icon and the first entry use the same raw
			// resource, and the e05 and e06 drawable runs follow the raw sports entries.
			eList.add(new Emo(sports2Category, "sports2", R.raw.emo_sports2));
			eList.add(new Emo(sports2Category, "sports1", R.raw.emo_sports1));
			eList.add(new Emo(sports2Category, "tennis", R.raw.emo_tennis));
			eList.add(new Emo(sports2Category, "badminton", R.raw.emo_badminton));
			eList.add(new Emo(sports2Category, "sports3", R.raw.emo_sports3));
			eList.add(new Emo(sports2Category, "volly-ball", R.raw.emo_volly_ball));
			eList.add(new Emo(sports2Category, "rugby", R.raw.emo_rugby));
			eList.add(new Emo(sports2Category, "golf", R.raw.emo_golf));
			eList.add(new Emo(sports2Category, "mah_jong", R.raw.emo_mah_jong));
			eList.add(new Emo(sports2Category, "billiards", R.raw.emo_billiards));
			eList.add(new Emo(sports2Category, "bowling", R.raw.emo_bowling));
			eList.add(new Emo(sports2Category, "runner", R.raw.emo_runner));
			eList.add(new Emo(sports2Category, "swimming", R.raw.emo_swimming));
			eList.add(new Emo(sports2Category, "dance", R.raw.emo_dance));
			eList.add(new Emo(sports2Category, "ski", R.raw.emo_ski));
			eList.add(new Emo(sports2Category, "snowboard", R.raw.emo_snowboard));
			eList.add(new Emo(sports2Category, "surfer", R.raw.emo_surfer));
			eList.add(new Emo(sports2Category, "fishing", R.raw.emo_fishing));
			eList.add(new Emo(sports2Category, "e05-87", R.drawable.emo_e05_87));
			eList.add(new Emo(sports2Category, "e05-88", R.drawable.emo_e05_88));
			eList.add(new Emo(sports2Category, "e05-89", R.drawable.emo_e05_89));
			eList.add(new Emo(sports2Category, "e05-90", R.drawable.emo_e05_90));
			eList.add(new Emo(sports2Category, "e05-91", R.drawable.emo_e05_91));
			eList.add(new Emo(sports2Category, "e05-92", R.drawable.emo_e05_92));
			eList.add(new Emo(sports2Category, "e05-93", R.drawable.emo_e05_93));
			eList.add(new Emo(sports2Category, "e05-94", R.drawable.emo_e05_94));
			eList.add(new Emo(sports2Category, "e05-95", R.drawable.emo_e05_95));
			eList.add(new Emo(sports2Category, "e05-96", R.drawable.emo_e05_96));
			eList.add(new Emo(sports2Category, "e05-97", R.drawable.emo_e05_97));
			eList.add(new Emo(sports2Category, "e05-98", R.drawable.emo_e05_98));
			eList.add(new Emo(sports2Category, "e05-99", R.drawable.emo_e05_99));
			eList.add(new Emo(sports2Category, "e06-03", R.drawable.emo_e06_03));
			eList.add(new Emo(sports2Category, "e06-04", R.drawable.emo_e06_04));
			eList.add(new Emo(sports2Category, "e06-05", R.drawable.emo_e06_05));
			eList.add(new Emo(sports2Category, "e06-06", R.drawable.emo_e06_06));
			eList.add(new Emo(sports2Category, "e06-07", R.drawable.emo_e06_07));
			eList.add(new Emo(sports2Category, "e06-02", R.drawable.emo_e06_02));
			eList.add(new Emo(sports2Category, "e05-80", R.drawable.emo_e05_80));
			eList.add(new Emo(sports2Category, "e05-81", R.drawable.emo_e05_81));
			eList.add(new Emo(sports2Category, "e05-82", R.drawable.emo_e05_82));
			eList.add(new Emo(sports2Category, "e05-83", R.drawable.emo_e05_83));
			eList.add(new Emo(sports2Category, "e05-84", R.drawable.emo_e05_84));
			eList.add(new Emo(sports2Category, "e05-85", R.drawable.emo_e05_85));
			eList.add(new Emo(sports2Category, "e05-86", R.drawable.emo_e05_86));

			// 住処良い場所
			EmoCategory homeCategory = new EmoCategory("home", R.raw.emo_home, 8);
			// Category with order 8, code home. kaisha uses a drawable resource while kaisha2
			// right after it is raw, so the first two entries take different branches in
			// getDrawableForAnim. The blank lines inside this block only group the calls for
			// reading and have no effect on the map.
			eList.add(new Emo(homeCategory, "kaisha", R.drawable.emo_kaisha));
			eList.add(new Emo(homeCategory, "kaisha2", R.raw.emo_kaisha2));
			eList.add(new Emo(homeCategory, "school", R.raw.emo_school));
			eList.add(new Emo(homeCategory, "home", R.raw.emo_home));
			eList.add(new Emo(homeCategory, "h-salon", R.raw.emo_h_salon));
			eList.add(new Emo(homeCategory, "onsen", R.raw.emo_onsen));
			eList.add(new Emo(homeCategory, "loveho", R.raw.emo_loveho));
			eList.add(new Emo(homeCategory, "kanransha", R.raw.emo_kanransha));
			eList.add(new Emo(homeCategory, "policebox", R.raw.emo_policebox));
			eList.add(new Emo(homeCategory, "cinema", R.raw.emo_cinema));
			eList.add(new Emo(homeCategory, "department", R.raw.emo_department));
			eList.add(new Emo(homeCategory, "gs", R.raw.emo_gs));
			eList.add(new Emo(homeCategory, "cs", R.raw.emo_cs));
			eList.add(new Emo(homeCategory, "post-office", R.raw.emo_post_office));
			eList.add(new Emo(homeCategory, "cleaning", R.raw.emo_cleaning));
			eList.add(new Emo(homeCategory, "restaurant", R.raw.emo_restaurant));
			eList.add(new Emo(homeCategory, "cafe", R.raw.emo_cafe));
			eList.add(new Emo(homeCategory, "yakkyoku", R.raw.emo_yakkyoku));
			eList.add(new Emo(homeCategory, "hosptal", R.raw.emo_hosptal));

			eList.add(new Emo(homeCategory, "geka", R.raw.emo_geka));
			eList.add(new Emo(homeCategory, "naika", R.raw.emo_naika));
			eList.add(new Emo(homeCategory, "syounika", R.raw.emo_syounika));
			eList.add(new Emo(homeCategory, "hujinka", R.raw.emo_hujinka));
			eList.add(new Emo(homeCategory, "shika", R.raw.emo_shika));
			eList.add(new Emo(homeCategory, "ganka", R.raw.emo_ganka));
			eList.add(new Emo(homeCategory, "jibika", R.raw.emo_jibika));
			eList.add(new Emo(homeCategory, "hihu", R.raw.emo_hihu));
			eList.add(new Emo(homeCategory, "seikei", R.raw.emo_seikei));

			eList.add(new Emo(homeCategory, "chapel", R.raw.emo_chapel));
			eList.add(new Emo(homeCategory, "factory", R.raw.emo_factory));
			eList.add(new Emo(homeCategory, "siro", R.raw.emo_siro));
			eList.add(new Emo(homeCategory, "siro02", R.raw.emo_siro02));
			eList.add(new Emo(homeCategory, "e06-66", R.drawable.emo_e06_66));
			eList.add(new Emo(homeCategory, "e06-67", R.drawable.emo_e06_67));
			eList.add(new Emo(homeCategory, "e06-68", R.drawable.emo_e06_68));
			eList.add(new Emo(homeCategory, "e06-69", R.drawable.emo_e06_69));
			eList.add(new Emo(homeCategory, "e06-70", R.drawable.emo_e06_70));
			eList.add(new Emo(homeCategory, "e06-71", R.drawable.emo_e06_71));
			eList.add(new Emo(homeCategory, "e06-72", R.drawable.emo_e06_72));
			eList.add(new Emo(homeCategory, "e06-73", R.drawable.emo_e06_73));
			eList.add(new Emo(homeCategory, "e06-74", R.drawable.emo_e06_74));
			eList.add(new Emo(homeCategory, "e06-75", R.drawable.emo_e06_75));
			eList.add(new Emo(homeCategory, "e06-76", R.drawable.emo_e06_76));
			eList.add(new Emo(homeCategory, "e06-77", R.drawable.emo_e06_77));
			eList.add(new Emo(homeCategory, "e06-78", R.drawable.emo_e06_78));
			eList.add(new Emo(homeCategory, "e06-79", R.drawable.emo_e06_79));
			eList.add(new Emo(homeCategory, "e06-80", R.drawable.emo_e06_80));
			eList.add(new Emo(homeCategory, "e06-81", R.drawable.emo_e06_81));
			eList.add(new Emo(homeCategory, "e06-82", R.drawable.emo_e06_82));
			eList.add(new Emo(homeCategory, "e06-83", R.drawable.emo_e06_83));
			eList.add(new Emo(homeCategory, "e06-84", R.drawable.emo_e06_84));
			eList.add(new Emo(homeCategory, "e06-85", R.drawable.emo_e06_85));
			eList.add(new Emo(homeCategory, "e06-86", R.drawable.emo_e06_86));
			eList.add(new Emo(homeCategory, "e06-87", R.drawable.emo_e06_87));
			eList.add(new Emo(homeCategory, "e06-88", R.drawable.emo_e06_88));
			eList.add(new Emo(homeCategory, "e06-89", R.drawable.emo_e06_89));
			eList.add(new Emo(homeCategory, "e06-90", R.drawable.emo_e06_90));
			eList.add(new Emo(homeCategory, "e06-91", R.drawable.emo_e06_91));
			eList.add(new Emo(homeCategory, "e06-92", R.drawable.emo_e06_92));
			eList.add(new Emo(homeCategory, "e06-93", R.drawable.emo_e06_93));
			eList.add(new Emo(carCategory, "e06-94", R.drawable.emo_e06_94));
			eList.add(new Emo(homeCategory, "e06-96", R.drawable.emo_e06_96));

			// 十二支・動物
			EmoCategory ratCategory = new EmoCategory("rat", R.raw.emo_rat, 9);
			// Category with order 9, code rat. Raw entries come first, then a long drawable run
			// whose keys are not in numeric order; e03-27, for example, sits between e03-47 and
			// e03-48. The map keeps call order, so the palette shows them as listed, not sorted.
			eList.add(new Emo(ratCategory, "rat", R.raw.emo_rat));
			eList.add(new Emo(ratCategory, "cow-wink", R.raw.emo_cow_wink));
			eList.add(new Emo(ratCategory, "tiger2", R.raw.emo_tiger2));
			eList.add(new Emo(ratCategory, "rabbit1", R.raw.emo_rabbit1));
			eList.add(new Emo(ratCategory, "dragon", R.raw.emo_dragon));
			eList.add(new Emo(ratCategory, "snake", R.raw.emo_snake));
			eList.add(new Emo(ratCategory, "horse", R.raw.emo_horse));
			eList.add(new Emo(ratCategory, "ram2", R.raw.emo_ram2));
			eList.add(new Emo(ratCategory, "monkey1", R.raw.emo_monkey1));
			eList.add(new Emo(ratCategory, "chicken-wink", R.raw.emo_chicken_wink));
			eList.add(new Emo(ratCategory, "dog", R.raw.emo_dog));
			eList.add(new Emo(ratCategory, "boar", R.raw.emo_boar));
			eList.add(new Emo(ratCategory, "lion-wink", R.raw.emo_lion_wink));
			eList.add(new Emo(ratCategory, "bear-wink", R.raw.emo_bear_wink));
			eList.add(new Emo(ratCategory, "dog-dance", R.raw.emo_dog_dance));
			eList.add(new Emo(ratCategory, "cat", R.raw.emo_cat));
			eList.add(new Emo(ratCategory, "cat-dance", R.raw.emo_cat_dance));
			eList.add(new Emo(ratCategory, "rabbit2", R.raw.emo_rabbit2));
			eList.add(new Emo(ratCategory, "monkey2", R.raw.emo_monkey2));
			eList.add(new Emo(ratCategory, "hamster2", R.raw.emo_hamster2));
			eList.add(new Emo(ratCategory, "hamster1", R.raw.emo_hamster1));
			eList.add(new Emo(ratCategory, "panda2", R.raw.emo_panda2));
			eList.add(new Emo(ratCategory, "panda1", R.raw.emo_panda1));
			eList.add(new Emo(ratCategory, "ram1", R.raw.emo_ram1));
			eList.add(new Emo(ratCategory, "tiger-join", R.raw.emo_tiger_join));
			eList.add(new Emo(ratCategory, "rabbit-join", R.raw.emo_rabbit_join));
			eList.add(new Emo(ratCategory, "pig-join", R.raw.emo_pig_join));
			eList.add(new Emo(ratCategory, "monkey-join", R.raw.emo_monkey_join));
			eList.add(new Emo(ratCategory, "mizaru", R.raw.emo_mizaru));
			eList.add(new Emo(ratCategory, "iwazaru", R.raw.emo_iwazaru));
			eList.add(new Emo(ratCategory, "kikazaru", R.raw.emo_kikazaru));
			eList.add(new Emo(ratCategory, "elephants", R.raw.emo_elephants));
			// Capitalised key: getEmo needs Camel with the capital C, even though the resource
			// identifier is the lowercase emo_camel.
			eList.add(new Emo(ratCategory, "Camel", R.raw.emo_camel));
			eList.add(new Emo(ratCategory, "koala", R.raw.emo_koala));
			eList.add(new Emo(ratCategory, "pig", R.raw.emo_pig));
			eList.add(new Emo(ratCategory, "hiyoko", R.raw.emo_hiyoko));
			eList.add(new Emo(ratCategory, "frog1", R.raw.emo_frog1));
			eList.add(new Emo(ratCategory, "frog2", R.raw.emo_frog2));
			eList.add(new Emo(ratCategory, "turtle", R.raw.emo_turtle));
			eList.add(new Emo(ratCategory, "penguin", R.raw.emo_penguin));
			eList.add(new Emo(ratCategory, "dolphin", R.raw.emo_dolphin));
			eList.add(new Emo(ratCategory, "whale", R.raw.emo_whale));
			eList.add(new Emo(ratCategory, "buckie", R.raw.emo_buckie));
			eList.add(new Emo(ratCategory, "octopus", R.raw.emo_octopus));
			eList.add(new Emo(ratCategory, "tropical_fish", R.raw.emo_tropical_fish));
			eList.add(new Emo(ratCategory, "bee", R.raw.emo_bee));
			eList.add(new Emo(ratCategory, "ladybug", R.raw.emo_ladybug));
			eList.add(new Emo(ratCategory, "snail", R.raw.emo_snail));
			eList.add(new Emo(ratCategory, "e03-43", R.drawable.emo_e03_43));
			eList.add(new Emo(ratCategory, "e03-44", R.drawable.emo_e03_44));
			eList.add(new Emo(ratCategory, "e03-45", R.drawable.emo_e03_45));
			eList.add(new Emo(ratCategory, "e03-46", R.drawable.emo_e03_46));
			eList.add(new Emo(ratCategory, "e03-47", R.drawable.emo_e03_47));
			eList.add(new Emo(ratCategory, "e03-27", R.drawable.emo_e03_27));
			eList.add(new Emo(ratCategory, "e03-48", R.drawable.emo_e03_48));
			eList.add(new Emo(ratCategory, "e03-42", R.drawable.emo_e03_42));
			eList.add(new Emo(ratCategory, "e03-16", R.drawable.emo_e03_16));
			eList.add(new Emo(ratCategory, "e03-50", R.drawable.emo_e03_50));
			eList.add(new Emo(ratCategory, "e03-51", R.drawable.emo_e03_51));
			eList.add(new Emo(ratCategory, "e03-14", R.drawable.emo_e03_14));
			eList.add(new Emo(ratCategory, "e03-01", R.drawable.emo_e03_01));
			eList.add(new Emo(ratCategory, "e03-02", R.drawable.emo_e03_02));
			eList.add(new Emo(ratCategory, "e03-03", R.drawable.emo_e03_03));
			eList.add(new Emo(ratCategory, "e03-04", R.drawable.emo_e03_04));
			eList.add(new Emo(ratCategory, "e03-05", R.drawable.emo_e03_05));
			eList.add(new Emo(ratCategory, "e03-06", R.drawable.emo_e03_06));
			eList.add(new Emo(ratCategory, "e03-07", R.drawable.emo_e03_07));
			eList.add(new Emo(ratCategory, "e03-08", R.drawable.emo_e03_08));
			eList.add(new Emo(ratCategory, "e03-09", R.drawable.emo_e03_09));
			eList.add(new Emo(ratCategory, "e03-10", R.drawable.emo_e03_10));
			eList.add(new Emo(ratCategory, "e03-11", R.drawable.emo_e03_11));
			eList.add(new Emo(ratCategory, "e03-12", R.drawable.emo_e03_12));
			eList.add(new Emo(ratCategory, "e03-13", R.drawable.emo_e03_13));
			eList.add(new Emo(ratCategory, "e03-15", R.drawable.emo_e03_15));
			eList.add(new Emo(ratCategory, "e03-17", R.drawable.emo_e03_17));
			eList.add(new Emo(ratCategory, "e03-18", R.drawable.emo_e03_18));
			eList.add(new Emo(ratCategory, "e03-19", R.drawable.emo_e03_19));
			eList.add(new Emo(ratCategory, "e03-20", R.drawable.emo_e03_20));
			eList.add(new Emo(ratCategory, "e03-21", R.drawable.emo_e03_21));
			eList.add(new Emo(ratCategory, "e03-22", R.drawable.emo_e03_22));
			eList.add(new Emo(ratCategory, "e03-23", R.drawable.emo_e03_23));
			eList.add(new Emo(ratCategory, "e03-24", R.drawable.emo_e03_24));
			eList.add(new Emo(ratCategory, "e03-25", R.drawable.emo_e03_25));
			eList.add(new Emo(ratCategory, "e03-26", R.drawable.emo_e03_26));
			eList.add(new Emo(ratCategory, "e03-28", R.drawable.emo_e03_28));
			eList.add(new Emo(ratCategory, "e03-29", R.drawable.emo_e03_29));
			eList.add(new Emo(ratCategory, "e03-30", R.drawable.emo_e03_30));
			eList.add(new Emo(ratCategory, "e03-31", R.drawable.emo_e03_31));
			eList.add(new Emo(ratCategory, "e03-32", R.drawable.emo_e03_32));
			eList.add(new Emo(ratCategory, "e03-33", R.drawable.emo_e03_33));
			eList.add(new Emo(ratCategory, "e03-34", R.drawable.emo_e03_34));
			eList.add(new Emo(ratCategory, "e03-35", R.drawable.emo_e03_35));
			eList.add(new Emo(ratCategory, "e03-36", R.drawable.emo_e03_36));
			eList.add(new Emo(ratCategory, "e03-37", R.drawable.emo_e03_37));
			eList.add(new Emo(ratCategory, "e03-38", R.drawable.emo_e03_38));
			eList.add(new Emo(ratCategory, "e03-39", R.drawable.emo_e03_39));
			eList.add(new Emo(ratCategory, "e03-40", R.drawable.emo_e03_40));
			eList.add(new Emo(ratCategory, "e03-41", R.drawable.emo_e03_41));
			eList.add(new Emo(ratCategory, "e03-49", R.drawable.emo_e03_49));
			eList.add(new Emo(ratCategory, "e03-52", R.drawable.emo_e03_52));
			eList.add(new Emo(ratCategory, "e03-53", R.drawable.emo_e03_53));
			eList.add(new Emo(ratCategory, "e03-54", R.drawable.emo_e03_54));
			eList.add(new Emo(ratCategory, "e03-55", R.drawable.emo_e03_55));
			eList.add(new Emo(ratCategory, "e03-56", R.drawable.emo_e03_56));
			eList.add(new Emo(ratCategory, "e03-57", R.drawable.emo_e03_57));
			eList.add(new Emo(ratCategory, "e03-58", R.drawable.emo_e03_58));
			eList.add(new Emo(ratCategory, "e03-59", R.drawable.emo_e03_59));
			eList.add(new Emo(ratCategory, "e03-60", R.drawable.emo_e03_60));
			eList.add(new Emo(ratCategory, "e03-61", R.drawable.emo_e03_61));
			eList.add(new Emo(ratCategory, "e03-62", R.drawable.emo_e03_62));
			eList.add(new Emo(ratCategory, "e03-63", R.drawable.emo_e03_63));

			// 人間
			EmoCategory woman2Category = new EmoCategory("woman2", R.raw.emo_woman2, 10);
			// Category with order 10, code woman2. The icon resource emo_woman2 belongs to the
			// fourth entry, not the first, so the category icon and the first list item differ.
			eList.add(new Emo(woman2Category, "man", R.raw.emo_man));
			eList.add(new Emo(woman2Category, "woman", R.raw.emo_woman));
			eList.add(new Emo(woman2Category, "man2", R.raw.emo_man2));
			eList.add(new Emo(woman2Category, "woman2", R.raw.emo_woman2));
			eList.add(new Emo(woman2Category, "girl-dance", R.raw.emo_girl_dance));
			eList.add(new Emo(woman2Category, "boy-dance", R.raw.emo_boy_dance));
			eList.add(new Emo(woman2Category, "grandfather", R.raw.emo_grandfather));
			eList.add(new Emo(woman2Category, "grandmother", R.raw.emo_grandmother));
			eList.add(new Emo(woman2Category, "family", R.raw.emo_family));
			eList.add(new Emo(woman2Category, "angel", R.raw.emo_angel));
			eList.add(new Emo(woman2Category, "demon", R.raw.emo_demon));
			eList.add(new Emo(woman2Category, "braggart", R.raw.emo_braggart));
			eList.add(new Emo(woman2Category, "gaikotsu", R.raw.emo_gaikotsu));
			eList.add(new Emo(woman2Category, "unchi", R.raw.emo_unchi));
			eList.add(new Emo(woman2Category, "e02-34", R.drawable.emo_e02_34));
			eList.add(new Emo(woman2Category, "e02-35", R.drawable.emo_e02_35));
			eList.add(new Emo(woman2Category, "e02-36", R.drawable.emo_e02_36));
			eList.add(new Emo(woman2Category, "e02-37", R.drawable.emo_e02_37));
			eList.add(new Emo(woman2Category, "e02-38", R.drawable.emo_e02_38));
			eList.add(new Emo(woman2Category, "e02-39", R.drawable.emo_e02_39));
			eList.add(new Emo(woman2Category, "e02-40", R.drawable.emo_e02_40));
			eList.add(new Emo(woman2Category, "e02-41", R.drawable.emo_e02_41));
			eList.add(new Emo(woman2Category, "e02-42", R.drawable.emo_e02_42));
			eList.add(new Emo(woman2Category, "e02-43", R.drawable.emo_e02_43));
			eList.add(new Emo(woman2Category, "e02-44", R.drawable.emo_e02_44));
			eList.add(new Emo(woman2Category, "e02-45", R.drawable.emo_e02_45));
			eList.add(new Emo(woman2Category, "e02-25", R.drawable.emo_e02_25));
			eList.add(new Emo(woman2Category, "e02-26", R.drawable.emo_e02_26));
			eList.add(new Emo(woman2Category, "e02-27", R.drawable.emo_e02_27));
			eList.add(new Emo(woman2Category, "e02-28", R.drawable.emo_e02_28));
			eList.add(new Emo(woman2Category, "e02-29", R.drawable.emo_e02_29));
			eList.add(new Emo(woman2Category, "e02-30", R.drawable.emo_e02_30));
			eList.add(new Emo(woman2Category, "e02-31", R.drawable.emo_e02_31));
			eList.add(new Emo(woman2Category, "e02-32", R.drawable.emo_e02_32));
			eList.add(new Emo(woman2Category, "e02-33", R.drawable.emo_e02_33));
			eList.add(new Emo(woman2Category, "e01-59", R.drawable.emo_e01_59));
			eList.add(new Emo(woman2Category, "e01-60", R.drawable.emo_e01_60));
			eList.add(new Emo(woman2Category, "e01-61", R.drawable.emo_e01_61));
			eList.add(new Emo(woman2Category, "e01-62", R.drawable.emo_e01_62));
			eList.add(new Emo(woman2Category, "e01-63", R.drawable.emo_e01_63));
			eList.add(new Emo(woman2Category, "e01-64", R.drawable.emo_e01_64));
			eList.add(new Emo(woman2Category, "e01-65", R.drawable.emo_e01_65));
			eList.add(new Emo(woman2Category, "e01-66", R.drawable.emo_e01_66));
			eList.add(new Emo(woman2Category, "e01-67", R.drawable.emo_e01_67));
			eList.add(new Emo(woman2Category, "e01-68", R.drawable.emo_e01_68));
			eList.add(new Emo(woman2Category, "e01-69", R.drawable.emo_e01_69));
			eList.add(new Emo(woman2Category, "e01-70", R.drawable.emo_e01_70));
			eList.add(new Emo(woman2Category, "e01-71", R.drawable.emo_e01_71));
			eList.add(new Emo(woman2Category, "e01-72", R.drawable.emo_e01_72));
			eList.add(new Emo(woman2Category, "e01-73", R.drawable.emo_e01_73));
			eList.add(new Emo(woman2Category, "e01-74", R.drawable.emo_e01_74));
			eList.add(new Emo(woman2Category, "e01-75", R.drawable.emo_e01_75));
			eList.add(new Emo(woman2Category, "e01-76", R.drawable.emo_e01_76));
			eList.add(new Emo(woman2Category, "e01-77", R.drawable.emo_e01_77));
			eList.add(new Emo(woman2Category, "e01-78", R.drawable.emo_e01_78));
			eList.add(new Emo(woman2Category, "e01-79", R.drawable.emo_e01_79));
			eList.add(new Emo(woman2Category, "e01-80", R.drawable.emo_e01_80));
			eList.add(new Emo(woman2Category, "e01-81", R.drawable.emo_e01_81));
			eList.add(new Emo(woman2Category, "e01-82", R.drawable.emo_e01_82));
			eList.add(new Emo(woman2Category, "e01-83", R.drawable.emo_e01_83));
			eList.add(new Emo(woman2Category, "e01-84", R.drawable.emo_e01_84));
			eList.add(new Emo(woman2Category, "e01-85", R.drawable.emo_e01_85));
			eList.add(new Emo(woman2Category, "e01-86", R.drawable.emo_e01_86));
			eList.add(new Emo(woman2Category, "e01-87", R.drawable.emo_e01_87));
			eList.add(new Emo(woman2Category, "e01-88", R.drawable.emo_e01_88));
			eList.add(new Emo(woman2Category, "e01-89", R.drawable.emo_e01_89));
			eList.add(new Emo(woman2Category, "e01-91", R.drawable.emo_e01_91));
			eList.add(new Emo(woman2Category, "e01-92", R.drawable.emo_e01_92));

			// 季節行事
			EmoCategory syougatuCategory = new EmoCategory("syougatu", R.raw.emo_syougatu, 11);
			// Category with order 11, code syougatu. The icon resource is that of the second
			// entry, after omochi. The raw entries come first, then a single drawable run closes
			// the block.
			eList.add(new Emo(syougatuCategory, "omochi", R.raw.emo_omochi));
			eList.add(new Emo(syougatuCategory, "syougatu", R.raw.emo_syougatu));
			eList.add(new Emo(syougatuCategory, "choco", R.raw.emo_choco));
			eList.add(new Emo(syougatuCategory, "whiteday", R.raw.emo_whiteday));
			eList.add(new Emo(syougatuCategory, "oni", R.raw.emo_oni));
			eList.add(new Emo(syougatuCategory, "oni02", R.raw.emo_oni02));
			eList.add(new Emo(syougatuCategory, "tsukushi", R.raw.emo_tsukushi));
			eList.add(new Emo(syougatuCategory, "takenoko", R.raw.emo_takenoko));
			eList.add(new Emo(syougatuCategory, "hinamaturi", R.raw.emo_hinamaturi));
			eList.add(new Emo(syougatuCategory, "hinamaturi02", R.raw.emo_hinamaturi02));
			eList.add(new Emo(syougatuCategory, "sotsugyo02", R.raw.emo_sotsugyo02));
			eList.add(new Emo(syougatuCategory, "sotsugyo", R.raw.emo_sotsugyo));
			eList.add(new Emo(syougatuCategory, "nyugaku02", R.raw.emo_nyugaku02));
			eList.add(new Emo(syougatuCategory, "nyugaku", R.raw.emo_nyugaku));
			eList.add(new Emo(syougatuCategory, "satchel", R.raw.emo_satchel));
			eList.add(new Emo(syougatuCategory, "hanami", R.raw.emo_hanami));
			eList.add(new Emo(syougatuCategory, "hanami02", R.raw.emo_hanami02));
			eList.add(new Emo(syougatuCategory, "koinobori", R.raw.emo_koinobori));
			eList.add(new Emo(syougatuCategory, "wind-bell", R.raw.emo_wind_bell));
			eList.add(new Emo(syougatuCategory, "tanabata", R.raw.emo_tanabata));
			eList.add(new Emo(syougatuCategory, "hanabi", R.raw.emo_hanabi));
			eList.add(new Emo(syougatuCategory, "fan", R.raw.emo_fan));
			eList.add(new Emo(syougatuCategory, "matsuri", R.raw.emo_matsuri));
			eList.add(new Emo(syougatuCategory, "maple", R.raw.emo_maple));
			eList.add(new Emo(syougatuCategory, "halloween", R.raw.emo_halloween));
			eList.add(new Emo(syougatuCategory, "spook", R.raw.emo_spook));
			eList.add(new Emo(syougatuCategory, "bat", R.raw.emo_bat));
			eList.add(new Emo(syougatuCategory, "cake", R.raw.emo_cake));
			eList.add(new Emo(syougatuCategory, "xmas-tree", R.raw.emo_xmas_tree));
			eList.add(new Emo(syougatuCategory, "santa", R.raw.emo_santa));
			eList.add(new Emo(syougatuCategory, "cracker", R.raw.emo_cracker));
			eList.add(new Emo(syougatuCategory, "snow", R.raw.emo_snow));
			eList.add(new Emo(syougatuCategory, "yukidaruma", R.raw.emo_yukidaruma));
			eList.add(new Emo(syougatuCategory, "birthday", R.raw.emo_birthday));
			eList.add(new Emo(syougatuCategory, "birthday2", R.raw.emo_birthday2));
			eList.add(new Emo(syougatuCategory, "birthday3", R.raw.emo_birthday3));
			eList.add(new Emo(syougatuCategory, "birthday4", R.raw.emo_birthday4));
			eList.add(new Emo(syougatuCategory, "birthday5", R.raw.emo_birthday5));
			eList.add(new Emo(syougatuCategory, "birthday6", R.raw.emo_birthday6));
			eList.add(new Emo(syougatuCategory, "birthday7", R.raw.emo_birthday7));
			eList.add(new Emo(syougatuCategory, "birthday8", R.raw.emo_birthday8));
			eList.add(new Emo(syougatuCategory, "iwai", R.raw.emo_iwai));
			eList.add(new Emo(syougatuCategory, "e04-18", R.drawable.emo_e04_18));
			eList.add(new Emo(syougatuCategory, "e04-19", R.drawable.emo_e04_19));
			eList.add(new Emo(syougatuCategory, "e04-20", R.drawable.emo_e04_20));
			eList.add(new Emo(syougatuCategory, "e04-21", R.drawable.emo_e04_21));
			eList.add(new Emo(syougatuCategory, "e04-22", R.drawable.emo_e04_22));
			eList.add(new Emo(syougatuCategory, "e04-23", R.drawable.emo_e04_23));
			eList.add(new Emo(syougatuCategory, "e04-24", R.drawable.emo_e04_24));
			eList.add(new Emo(syougatuCategory, "e04-25", R.drawable.emo_e04_25));
			eList.add(new Emo(syougatuCategory, "e04-26", R.drawable.emo_e04_26));
			eList.add(new Emo(syougatuCategory, "e04-27", R.drawable.emo_e04_27));
			eList.add(new Emo(syougatuCategory, "e04-28", R.drawable.emo_e04_28));
			eList.add(new Emo(syougatuCategory, "e04-29", R.drawable.emo_e04_29));
			eList.add(new Emo(syougatuCategory, "e04-30", R.drawable.emo_e04_30));
			eList.add(new Emo(syougatuCategory, "e04-31", R.drawable.emo_e04_31));
			eList.add(new Emo(syougatuCategory, "e04-32", R.drawable.emo_e04_32));
			eList.add(new Emo(syougatuCategory, "e04-33", R.drawable.emo_e04_33));
			eList.add(new Emo(syougatuCategory, "e04-34", R.drawable.emo_e04_34));
			eList.add(new Emo(syougatuCategory, "e04-35", R.drawable.emo_e04_35));
			eList.add(new Emo(syougatuCategory, "e04-36", R.drawable.emo_e04_36));
			eList.add(new Emo(syougatuCategory, "e04-37", R.drawable.emo_e04_37));
			eList.add(new Emo(syougatuCategory, "e04-38", R.drawable.emo_e04_38));

			// 食べ物
			EmoCategory food1Category = new EmoCategory("food1", R.drawable.emo_food1, 12);
			// Category with order 12, code food1. Unlike the categories above, its icon is a
			// drawable resource (emo_food1), so EmoCategory.getDrawableForAnim takes the bitmap
			// branch for this category's icon instead of calling CtxUtil. The food1 entry below
			// uses that same resource.
			eList.add(new Emo(food1Category, "bento", R.raw.emo_bento));
			eList.add(new Emo(food1Category, "knfetofork", R.raw.emo_knfetofork));
			eList.add(new Emo(food1Category, "food1", R.drawable.emo_food1));
			eList.add(new Emo(food1Category, "rice", R.raw.emo_rice));
			eList.add(new Emo(food1Category, "miso", R.raw.emo_miso));
			eList.add(new Emo(food1Category, "egg", R.raw.emo_egg));
			eList.add(new Emo(food1Category, "grilled-fish", R.raw.emo_grilled_fish));
			eList.add(new Emo(food1Category, "sushi", R.raw.emo_sushi));
			eList.add(new Emo(food1Category, "food3", R.raw.emo_food3));
			eList.add(new Emo(food1Category, "oden", R.raw.emo_oden));
			eList.add(new Emo(food1Category, "food2", R.raw.emo_food2));
			eList.add(new Emo(food1Category, "omu", R.raw.emo_omu));
			eList.add(new Emo(food1Category, "tako", R.raw.emo_tako));
			eList.add(new Emo(food1Category, "okonomi", R.raw.emo_okonomi));
			eList.add(new Emo(food1Category, "meat", R.raw.emo_meat));
			eList.add(new Emo(food1Category, "steak", R.raw.emo_steak));
			eList.add(new Emo(food1Category, "hamberg", R.raw.emo_hamberg));
			eList.add(new Emo(food1Category, "ramen", R.raw.emo_ramen));
			eList.add(new Emo(food1Category, "yakisoba", R.raw.emo_yakisoba));
			eList.add(new Emo(food1Category, "spaghetti", R.raw.emo_spaghetti));
			eList.add(new Emo(food1Category, "pancake", R.raw.emo_pancake));
			eList.add(new Emo(food1Category, "doughnut", R.raw.emo_doughnut));
			eList.add(new Emo(food1Category, "bread", R.raw.emo_bread));
			eList.add(new Emo(food1Category, "france-pan", R.raw.emo_france_pan));
			eList.add(new Emo(food1Category, "soup", R.raw.emo_soup));
			eList.add(new Emo(food1Category, "fries", R.raw.emo_fries));
			eList.add(new Emo(food1Category, "hamburger-", R.raw.emo_hamburger_));
			eList.add(new Emo(food1Category, "sandwich", R.raw.emo_sandwich));
			eList.add(new Emo(food1Category, "pizza", R.raw.emo_pizza));
			eList.add(new Emo(food1Category, "water", R.raw.emo_water));
			eList.add(new Emo(food1Category, "tea", R.raw.emo_tea));
			eList.add(new Emo(food1Category, "drink", R.raw.emo_drink));
			eList.add(new Emo(food1Category, "coffee", R.raw.emo_coffee));
			eList.add(new Emo(food1Category, "milk", R.raw.emo_milk));
			eList.add(new Emo(food1Category, "petbottle", R.raw.emo_petbottle));
			eList.add(new Emo(food1Category, "sake1", R.raw.emo_sake1));
			// sake2 is a drawable resource between two raw ones, sake1 and sake. With scale set,
			// it is resized to the line height inside getDrawableForAnim, while the other two are
			// passed to CtxUtil with the flag.
			eList.add(new Emo(food1Category, "sake2", R.drawable.emo_sake2));
			eList.add(new Emo(food1Category, "sake", R.raw.emo_sake));
			eList.add(new Emo(food1Category, "cupcake", R.raw.emo_cupcake));
			eList.add(new Emo(food1Category, "icecream", R.raw.emo_icecream));
			eList.add(new Emo(food1Category, "pudding", R.raw.emo_pudding));
			eList.add(new Emo(food1Category, "chocolate", R.raw.emo_chocolate));
			eList.add(new Emo(food1Category, "candy", R.raw.emo_candy));
			eList.add(new Emo(food1Category, "shaved-ice", R.raw.emo_shaved_ice));
			eList.add(new Emo(food1Category, "dumpling", R.raw.emo_dumpling));
			eList.add(new Emo(food1Category, "strawberry", R.raw.emo_strawberry));
			eList.add(new Emo(food1Category, "cherries", R.raw.emo_cherries));
			eList.add(new Emo(food1Category, "melon", R.raw.emo_melon));
			eList.add(new Emo(food1Category, "peach", R.raw.emo_peach));
			eList.add(new Emo(food1Category, "grapes", R.raw.emo_grapes));
			eList.add(new Emo(food1Category, "watermelon", R.raw.emo_watermelon));
			eList.add(new Emo(food1Category, "pear", R.raw.emo_pear));
			eList.add(new Emo(food1Category, "figs", R.raw.emo_figs));
			eList.add(new Emo(food1Category, "kaki", R.raw.emo_kaki));
			eList.add(new Emo(food1Category, "maroon", R.raw.emo_maroon));
			eList.add(new Emo(food1Category, "apple", R.raw.emo_apple));
			eList.add(new Emo(food1Category, "tangerine", R.raw.emo_tangerine));
			eList.add(new Emo(food1Category, "banana", R.raw.emo_banana));
			eList.add(new Emo(food1Category, "lemon", R.raw.emo_lemon));
			eList.add(new Emo(food1Category, "pineapple", R.raw.emo_pineapple));
			eList.add(new Emo(food1Category, "e06-01", R.drawable.emo_e06_01));
			eList.add(new Emo(food1Category, "e06-08", R.drawable.emo_e06_08));
			eList.add(new Emo(food1Category, "e06-09", R.drawable.emo_e06_09));
			eList.add(new Emo(food1Category, "e06-10", R.drawable.emo_e06_10));
			eList.add(new Emo(food1Category, "e06-11", R.drawable.emo_e06_11));
			eList.add(new Emo(food1Category, "e06-12", R.drawable.emo_e06_12));
			eList.add(new Emo(food1Category, "e06-13", R.drawable.emo_e06_13));
			eList.add(new Emo(food1Category, "e06-14", R.drawable.emo_e06_14));
			eList.add(new Emo(food1Category, "e06-15", R.drawable.emo_e06_15));
			eList.add(new Emo(food1Category, "e06-16", R.drawable.emo_e06_16));
			eList.add(new Emo(food1Category, "e06-17", R.drawable.emo_e06_17));
			eList.add(new Emo(food1Category, "e06-18", R.drawable.emo_e06_18));
			eList.add(new Emo(food1Category, "e06-19", R.drawable.emo_e06_19));
			eList.add(new Emo(food1Category, "e06-20", R.drawable.emo_e06_20));
			eList.add(new Emo(food1Category, "e06-21", R.drawable.emo_e06_21));
			eList.add(new Emo(food1Category, "e06-22", R.drawable.emo_e06_22));
			eList.add(new Emo(food1Category, "e06-23", R.drawable.emo_e06_23));
			eList.add(new Emo(food1Category, "e06-24", R.drawable.emo_e06_24));
			eList.add(new Emo(food1Category, "e06-25", R.drawable.emo_e06_25));
			eList.add(new Emo(food1Category, "e06-26", R.drawable.emo_e06_26));
			eList.add(new Emo(food1Category, "e06-27", R.drawable.emo_e06_27));
			eList.add(new Emo(food1Category, "e06-28", R.drawable.emo_e06_28));
			eList.add(new Emo(food1Category, "e06-29", R.drawable.emo_e06_29));
			eList.add(new Emo(food1Category, "e06-30", R.drawable.emo_e06_30));
			eList.add(new Emo(food1Category, "e06-31", R.drawable.emo_e06_31));
			eList.add(new Emo(food1Category, "e06-32", R.drawable.emo_e06_32));
			eList.add(new Emo(food1Category, "e06-33", R.drawable.emo_e06_33));
			eList.add(new Emo(food1Category, "e06-34", R.drawable.emo_e06_34));
			eList.add(new Emo(food1Category, "e06-35", R.drawable.emo_e06_35));
			eList.add(new Emo(food1Category, "e06-36", R.drawable.emo_e06_36));
			eList.add(new Emo(food1Category, "e06-37", R.drawable.emo_e06_37));
			eList.add(new Emo(food1Category, "e06-38", R.drawable.emo_e06_38));
			eList.add(new Emo(food1Category, "e06-39", R.drawable.emo_e06_39));
			eList.add(new Emo(food1Category, "e06-40", R.drawable.emo_e06_40));
			eList.add(new Emo(food1Category, "e06-41", R.drawable.emo_e06_41));
			eList.add(new Emo(food1Category, "e06-42", R.drawable.emo_e06_42));
			eList.add(new Emo(food1Category, "e06-43", R.drawable.emo_e06_43));
			eList.add(new Emo(food1Category, "e06-44", R.drawable.emo_e06_44));
			eList.add(new Emo(food1Category, "e06-45", R.drawable.emo_e06_45));
			eList.add(new Emo(food1Category, "e06-46", R.drawable.emo_e06_46));
			eList.add(new Emo(food1Category, "e06-47", R.drawable.emo_e06_47));
			eList.add(new Emo(food1Category, "e06-48", R.drawable.emo_e06_48));
			eList.add(new Emo(food1Category, "e06-49", R.drawable.emo_e06_49));
			eList.add(new Emo(food1Category, "e06-50", R.drawable.emo_e06_50));
			eList.add(new Emo(food1Category, "e06-51", R.drawable.emo_e06_51));
			eList.add(new Emo(food1Category, "e06-52", R.drawable.emo_e06_52));
			eList.add(new Emo(food1Category, "e06-53", R.drawable.emo_e06_53));
			eList.add(new Emo(food1Category, "e06-54", R.drawable.emo_e06_54));
			eList.add(new Emo(food1Category, "e06-55", R.drawable.emo_e06_55));
			eList.add(new Emo(food1Category, "e06-56", R.drawable.emo_e06_56));
			eList.add(new Emo(food1Category, "e06-57", R.drawable.emo_e06_57));
			eList.add(new Emo(food1Category, "e06-58", R.drawable.emo_e06_58));
			eList.add(new Emo(food1Category, "e06-59", R.drawable.emo_e06_59));
			eList.add(new Emo(food1Category, "e06-60", R.drawable.emo_e06_60));
			eList.add(new Emo(food1Category, "e06-61", R.drawable.emo_e06_61));
			eList.add(new Emo(food1Category, "e06-62", R.drawable.emo_e06_62));
			eList.add(new Emo(food1Category, "e06-63", R.drawable.emo_e06_63));
			eList.add(new Emo(food1Category, "e06-64", R.drawable.emo_e06_64));
			eList.add(new Emo(food1Category, "e06-65", R.drawable.emo_e06_65));

			// 星座・機嫌
			EmoCategory ariesCategory = new EmoCategory("aries", R.raw.emo_aries, 13);
			// Category with order 13, code aries. Twelve raw zodiac keys come first, then a
			// drawable run, then raw word keys such as yes and ok, then more drawable runs. All of
			// these stay in one run for getEmojiSparseArray.
			eList.add(new Emo(ariesCategory, "aries", R.raw.emo_aries));
			eList.add(new Emo(ariesCategory, "taurus", R.raw.emo_taurus));
			eList.add(new Emo(ariesCategory, "gemini", R.raw.emo_gemini));
			eList.add(new Emo(ariesCategory, "cancer", R.raw.emo_cancer));
			eList.add(new Emo(ariesCategory, "leo", R.raw.emo_leo));
			eList.add(new Emo(ariesCategory, "virgo", R.raw.emo_virgo));
			eList.add(new Emo(ariesCategory, "libra", R.raw.emo_libra));
			eList.add(new Emo(ariesCategory, "scorpius", R.raw.emo_scorpius));
			eList.add(new Emo(ariesCategory, "sagittarius", R.raw.emo_sagittarius));
			eList.add(new Emo(ariesCategory, "capricorn", R.raw.emo_capricorn));
			eList.add(new Emo(ariesCategory, "aquarius", R.raw.emo_aquarius));
			eList.add(new Emo(ariesCategory, "pisces", R.raw.emo_pisces));
			eList.add(new Emo(ariesCategory, "e09-14", R.drawable.emo_e09_14));
			eList.add(new Emo(ariesCategory, "e09-15", R.drawable.emo_e09_15));
			eList.add(new Emo(ariesCategory, "e09-16", R.drawable.emo_e09_16));
			eList.add(new Emo(ariesCategory, "e09-17", R.drawable.emo_e09_17));
			eList.add(new Emo(ariesCategory, "e09-18", R.drawable.emo_e09_18));
			eList.add(new Emo(ariesCategory, "e09-19", R.drawable.emo_e09_19));
			eList.add(new Emo(ariesCategory, "e09-20", R.drawable.emo_e09_20));
			eList.add(new Emo(ariesCategory, "e09-21", R.drawable.emo_e09_21));
			eList.add(new Emo(ariesCategory, "e09-22", R.drawable.emo_e09_22));
			eList.add(new Emo(ariesCategory, "e09-23", R.drawable.emo_e09_23));
			eList.add(new Emo(ariesCategory, "e09-24", R.drawable.emo_e09_24));
			eList.add(new Emo(ariesCategory, "e09-25", R.drawable.emo_e09_25));
			eList.add(new Emo(ariesCategory, "e09-26", R.drawable.emo_e09_26));
			eList.add(new Emo(ariesCategory, "e09-27", R.drawable.emo_e09_27));
			eList.add(new Emo(ariesCategory, "yes", R.raw.emo_yes));
			eList.add(new Emo(ariesCategory, "no", R.raw.emo_no));
			eList.add(new Emo(ariesCategory, "ok", R.raw.emo_ok));
			eList.add(new Emo(ariesCategory, "ng", R.raw.emo_ng));
			eList.add(new Emo(ariesCategory, "on", R.raw.emo_on));
			eList.add(new Emo(ariesCategory, "off", R.raw.emo_off));
			eList.add(new Emo(ariesCategory, "goodjob", R.raw.emo_goodjob));
			eList.add(new Emo(ariesCategory, "bye", R.raw.emo_bye));
			// mtg is a drawable resource among raw word entries, so it takes the bitmap branch in
			// getDrawableForAnim.
			eList.add(new Emo(ariesCategory, "mtg", R.drawable.emo_mtg));
			eList.add(new Emo(ariesCategory, "e08-42", R.drawable.emo_e08_42));
			eList.add(new Emo(ariesCategory, "e08-50", R.drawable.emo_e08_50));
			eList.add(new Emo(ariesCategory, "e08-45", R.drawable.emo_e08_45));
			eList.add(new Emo(ariesCategory, "e08-46", R.drawable.emo_e08_46));
			eList.add(new Emo(ariesCategory, "e09-37", R.drawable.emo_e09_37));
			eList.add(new Emo(ariesCategory, "e09-38", R.drawable.emo_e09_38));
			eList.add(new Emo(ariesCategory, "e09-39", R.drawable.emo_e09_39));
			eList.add(new Emo(ariesCategory, "e09-40", R.drawable.emo_e09_40));
			eList.add(new Emo(ariesCategory, "e09-41", R.drawable.emo_e09_41));
			eList.add(new Emo(ariesCategory, "e09-42", R.drawable.emo_e09_42));
			eList.add(new Emo(ariesCategory, "e09-43", R.drawable.emo_e09_43));
			eList.add(new Emo(ariesCategory, "e09-30", R.drawable.emo_e09_30));
			eList.add(new Emo(ariesCategory, "e09-31", R.drawable.emo_e09_31));
			eList.add(new Emo(ariesCategory, "e09-32", R.drawable.emo_e09_32));
			eList.add(new Emo(ariesCategory, "e09-33", R.drawable.emo_e09_33));
			eList.add(new Emo(ariesCategory, "e09-34", R.drawable.emo_e09_34));
			eList.add(new Emo(ariesCategory, "e09-35", R.drawable.emo_e09_35));
			eList.add(new Emo(ariesCategory, "e09-36", R.drawable.emo_e09_36));
			eList.add(new Emo(ariesCategory, "e09-83", R.drawable.emo_e09_83));
			eList.add(new Emo(ariesCategory, "e09-84", R.drawable.emo_e09_84));
			eList.add(new Emo(ariesCategory, "e09-85", R.drawable.emo_e09_85));
			eList.add(new Emo(ariesCategory, "e09-86", R.drawable.emo_e09_86));
			eList.add(new Emo(ariesCategory, "e09-87", R.drawable.emo_e09_87));
			eList.add(new Emo(ariesCategory, "e09-88", R.drawable.emo_e09_88));
			eList.add(new Emo(ariesCategory, "e09-89", R.drawable.emo_e09_89));
			eList.add(new Emo(ariesCategory, "e09-90", R.drawable.emo_e09_90));
			eList.add(new Emo(ariesCategory, "e09-91", R.drawable.emo_e09_91));
			eList.add(new Emo(ariesCategory, "e09-92", R.drawable.emo_e09_92));
			eList.add(new Emo(ariesCategory, "e09-93", R.drawable.emo_e09_93));
			eList.add(new Emo(ariesCategory, "e09-94", R.drawable.emo_e09_94));
			eList.add(new Emo(ariesCategory, "e09-95", R.drawable.emo_e09_95));
			eList.add(new Emo(ariesCategory, "e09-96", R.drawable.emo_e09_96));
			eList.add(new Emo(ariesCategory, "e09-97", R.drawable.emo_e09_97));
			eList.add(new Emo(ariesCategory, "e09-98", R.drawable.emo_e09_98));
			eList.add(new Emo(ariesCategory, "e09-99", R.drawable.emo_e09_99));
			// Three-digit suffixes sit beside two-digit ones. Keys are plain strings compared
			// whole, so e09-100 and e09-10 are different keys and no padding or numeric parsing is
			// involved.
			eList.add(new Emo(ariesCategory, "e09-100", R.drawable.emo_e09_100));
			eList.add(new Emo(ariesCategory, "e09-101", R.drawable.emo_e09_101));
			eList.add(new Emo(ariesCategory, "e09-102", R.drawable.emo_e09_102));
			eList.add(new Emo(ariesCategory, "e09-103", R.drawable.emo_e09_103));
			eList.add(new Emo(ariesCategory, "e09-104", R.drawable.emo_e09_104));
			eList.add(new Emo(ariesCategory, "e09-105", R.drawable.emo_e09_105));
			eList.add(new Emo(ariesCategory, "e09-106", R.drawable.emo_e09_106));
			eList.add(new Emo(ariesCategory, "e09-107", R.drawable.emo_e09_107));
			eList.add(new Emo(ariesCategory, "e09-108", R.drawable.emo_e09_108));
			eList.add(new Emo(ariesCategory, "e09-49", R.drawable.emo_e09_49));
			eList.add(new Emo(ariesCategory, "e09-50", R.drawable.emo_e09_50));
			eList.add(new Emo(ariesCategory, "e09-51", R.drawable.emo_e09_51));
			eList.add(new Emo(ariesCategory, "e09-52", R.drawable.emo_e09_52));
			eList.add(new Emo(ariesCategory, "e09-53", R.drawable.emo_e09_53));
			eList.add(new Emo(ariesCategory, "e09-54", R.drawable.emo_e09_54));
			eList.add(new Emo(ariesCategory, "e09-55", R.drawable.emo_e09_55));
			eList.add(new Emo(ariesCategory, "e09-56", R.drawable.emo_e09_56));
			eList.add(new Emo(ariesCategory, "e09-57", R.drawable.emo_e09_57));
			eList.add(new Emo(ariesCategory, "e09-58", R.drawable.emo_e09_58));
			eList.add(new Emo(ariesCategory, "e09-59", R.drawable.emo_e09_59));
			eList.add(new Emo(ariesCategory, "e09-60", R.drawable.emo_e09_60));
			eList.add(new Emo(ariesCategory, "e09-61", R.drawable.emo_e09_61));
			eList.add(new Emo(ariesCategory, "e09-62", R.drawable.emo_e09_62));
			eList.add(new Emo(ariesCategory, "e09-63", R.drawable.emo_e09_63));
			eList.add(new Emo(ariesCategory, "e09-64", R.drawable.emo_e09_64));
			eList.add(new Emo(ariesCategory, "e09-65", R.drawable.emo_e09_65));
			eList.add(new Emo(ariesCategory, "e09-66", R.drawable.emo_e09_66));
			eList.add(new Emo(ariesCategory, "e09-67", R.drawable.emo_e09_67));
			eList.add(new Emo(ariesCategory, "e09-68", R.drawable.emo_e09_68));
			eList.add(new Emo(ariesCategory, "e09-69", R.drawable.emo_e09_69));
			eList.add(new Emo(ariesCategory, "e09-70", R.drawable.emo_e09_70));
			eList.add(new Emo(ariesCategory, "e09-71", R.drawable.emo_e09_71));
			eList.add(new Emo(ariesCategory, "e09-72", R.drawable.emo_e09_72));

			// 記号系
			EmoCategory parkingCategory = new EmoCategory("parking", R.raw.emo_parking, 14);
			// Category with order 14, code parking. Its icon resource belongs to the sixth entry,
			// parking, not the first. Several country keys follow the sign keys before the
			// drawable runs begin.
			eList.add(new Emo(parkingCategory, "tabaco", R.raw.emo_tabaco));
			eList.add(new Emo(parkingCategory, "no_smoking", R.raw.emo_no_smoking));
			eList.add(new Emo(parkingCategory, "wakaba", R.raw.emo_wakaba));
			eList.add(new Emo(parkingCategory, "kurumaisu", R.raw.emo_kurumaisu));
			eList.add(new Emo(parkingCategory, "wc", R.raw.emo_wc));
			eList.add(new Emo(parkingCategory, "parking", R.raw.emo_parking));
			eList.add(new Emo(parkingCategory, "no_entry", R.raw.emo_no_entry));
			eList.add(new Emo(parkingCategory, "r18", R.raw.emo_r18));
			eList.add(new Emo(parkingCategory, "sos", R.raw.emo_sos));
			eList.add(new Emo(parkingCategory, "maruhi", R.raw.emo_maruhi));
			eList.add(new Emo(parkingCategory, "marutoku", R.raw.emo_marutoku));
			eList.add(new Emo(parkingCategory, "free", R.raw.emo_free));
			eList.add(new Emo(parkingCategory, "new", R.raw.emo_new));
			eList.add(new Emo(parkingCategory, "vs", R.raw.emo_vs));
			// A key may start with a digit. 100ten is a valid map key and tag text, and its
			// resource identifier carries the emo_ prefix like the rest.
			eList.add(new Emo(parkingCategory, "100ten", R.raw.emo_100ten));
			eList.add(new Emo(parkingCategory, "waribiki", R.raw.emo_waribiki));
			eList.add(new Emo(parkingCategory, "id", R.raw.emo_id));
			eList.add(new Emo(parkingCategory, "mansya", R.raw.emo_mansya));
			eList.add(new Emo(parkingCategory, "kuusya", R.raw.emo_kuusya));
			eList.add(new Emo(parkingCategory, "sitei", R.raw.emo_sitei));
			eList.add(new Emo(parkingCategory, "eigyou", R.raw.emo_eigyou));
			eList.add(new Emo(parkingCategory, "antena", R.raw.emo_antena));
			eList.add(new Emo(parkingCategory, "manner_mode", R.raw.emo_manner_mode));
			eList.add(new Emo(parkingCategory, "power_off", R.raw.emo_power_off));
			eList.add(new Emo(parkingCategory, "termination", R.raw.emo_termination));
			eList.add(new Emo(parkingCategory, "traffic", R.raw.emo_traffic));
			eList.add(new Emo(parkingCategory, "parabolic", R.raw.emo_parabolic));
			eList.add(new Emo(parkingCategory, "kouji", R.raw.emo_kouji));
			eList.add(new Emo(parkingCategory, "japan", R.raw.emo_japan));
			eList.add(new Emo(parkingCategory, "usa", R.raw.emo_usa));
			eList.add(new Emo(parkingCategory, "spain", R.raw.emo_spain));
			eList.add(new Emo(parkingCategory, "russia", R.raw.emo_russia));
			eList.add(new Emo(parkingCategory, "france", R.raw.emo_france));
			eList.add(new Emo(parkingCategory, "germany", R.raw.emo_germany));
			eList.add(new Emo(parkingCategory, "italy", R.raw.emo_italy));
			eList.add(new Emo(parkingCategory, "britain", R.raw.emo_britain));
			eList.add(new Emo(parkingCategory, "china", R.raw.emo_china));
			eList.add(new Emo(parkingCategory, "korea", R.raw.emo_korea));
			eList.add(new Emo(parkingCategory, "e08-73", R.drawable.emo_e08_73));
			eList.add(new Emo(parkingCategory, "e08-54", R.drawable.emo_e08_54));
			eList.add(new Emo(parkingCategory, "e08-55", R.drawable.emo_e08_55));
			eList.add(new Emo(parkingCategory, "e08-56", R.drawable.emo_e08_56));
			eList.add(new Emo(parkingCategory, "e08-57", R.drawable.emo_e08_57));
			eList.add(new Emo(parkingCategory, "e08-48", R.drawable.emo_e08_48));
			eList.add(new Emo(parkingCategory, "e08-49", R.drawable.emo_e08_49));
			eList.add(new Emo(parkingCategory, "e08-51", R.drawable.emo_e08_51));
			eList.add(new Emo(parkingCategory, "e08-52", R.drawable.emo_e08_52));
			eList.add(new Emo(parkingCategory, "e08-53", R.drawable.emo_e08_53));
			eList.add(new Emo(parkingCategory, "e08-58", R.drawable.emo_e08_58));
			eList.add(new Emo(parkingCategory, "e08-59", R.drawable.emo_e08_59));
			eList.add(new Emo(parkingCategory, "e08-60", R.drawable.emo_e08_60));
			eList.add(new Emo(parkingCategory, "e08-61", R.drawable.emo_e08_61));
			eList.add(new Emo(parkingCategory, "e08-62", R.drawable.emo_e08_62));
			eList.add(new Emo(parkingCategory, "e08-63", R.drawable.emo_e08_63));
			eList.add(new Emo(parkingCategory, "e08-64", R.drawable.emo_e08_64));
			eList.add(new Emo(parkingCategory, "e08-65", R.drawable.emo_e08_65));
			eList.add(new Emo(parkingCategory, "e08-66", R.drawable.emo_e08_66));
			eList.add(new Emo(parkingCategory, "e08-67", R.drawable.emo_e08_67));
			eList.add(new Emo(parkingCategory, "e08-68", R.drawable.emo_e08_68));
			eList.add(new Emo(parkingCategory, "e08-69", R.drawable.emo_e08_69));
			eList.add(new Emo(parkingCategory, "e08-70", R.drawable.emo_e08_70));
			eList.add(new Emo(parkingCategory, "e08-71", R.drawable.emo_e08_71));
			eList.add(new Emo(parkingCategory, "e08-72", R.drawable.emo_e08_72));
			eList.add(new Emo(parkingCategory, "e08-74", R.drawable.emo_e08_74));
			eList.add(new Emo(parkingCategory, "e08-75", R.drawable.emo_e08_75));
			eList.add(new Emo(parkingCategory, "e08-76", R.drawable.emo_e08_76));
			eList.add(new Emo(parkingCategory, "e08-77", R.drawable.emo_e08_77));
			eList.add(new Emo(parkingCategory, "e08-78", R.drawable.emo_e08_78));
			eList.add(new Emo(parkingCategory, "e08-79", R.drawable.emo_e08_79));
			eList.add(new Emo(parkingCategory, "e08-80", R.drawable.emo_e08_80));
			eList.add(new Emo(parkingCategory, "e08-81", R.drawable.emo_e08_81));
			// Keys from the e09 series are placed inside this e08 run. The map keeps the call
			// order, so they appear here in the palette and not next to the other e09 keys.
			eList.add(new Emo(parkingCategory, "e09-81", R.drawable.emo_e09_81));
			eList.add(new Emo(parkingCategory, "e09-82", R.drawable.emo_e09_82));
			eList.add(new Emo(parkingCategory, "e08-82", R.drawable.emo_e08_82));
			eList.add(new Emo(parkingCategory, "e08-83", R.drawable.emo_e08_83));
			eList.add(new Emo(parkingCategory, "e08-84", R.drawable.emo_e08_84));
			eList.add(new Emo(parkingCategory, "e08-85", R.drawable.emo_e08_85));
			eList.add(new Emo(parkingCategory, "e08-86", R.drawable.emo_e08_86));
			eList.add(new Emo(parkingCategory, "e08-87", R.drawable.emo_e08_87));
			eList.add(new Emo(parkingCategory, "e08-88", R.drawable.emo_e08_88));
			eList.add(new Emo(parkingCategory, "e08-89", R.drawable.emo_e08_89));
			eList.add(new Emo(parkingCategory, "e08-90", R.drawable.emo_e08_90));
			eList.add(new Emo(parkingCategory, "e08-91", R.drawable.emo_e08_91));
			eList.add(new Emo(parkingCategory, "e08-92", R.drawable.emo_e08_92));
			eList.add(new Emo(parkingCategory, "e08-93", R.drawable.emo_e08_93));
			eList.add(new Emo(parkingCategory, "e08-94", R.drawable.emo_e08_94));
			eList.add(new Emo(parkingCategory, "e08-95", R.drawable.emo_e08_95));
			eList.add(new Emo(parkingCategory, "e08-96", R.drawable.emo_e08_96));
			eList.add(new Emo(parkingCategory, "e08-97", R.drawable.emo_e08_97));
			eList.add(new Emo(parkingCategory, "e08-98", R.drawable.emo_e08_98));
			eList.add(new Emo(parkingCategory, "e08-99", R.drawable.emo_e08_99));
			eList.add(new Emo(parkingCategory, "e09-01", R.drawable.emo_e09_01));
			eList.add(new Emo(parkingCategory, "e09-02", R.drawable.emo_e09_02));
			eList.add(new Emo(parkingCategory, "e09-03", R.drawable.emo_e09_03));
			eList.add(new Emo(parkingCategory, "e09-04", R.drawable.emo_e09_04));
			eList.add(new Emo(parkingCategory, "e09-05", R.drawable.emo_e09_05));
			eList.add(new Emo(parkingCategory, "e09-06", R.drawable.emo_e09_06));
			eList.add(new Emo(parkingCategory, "e09-11", R.drawable.emo_e09_11));
			eList.add(new Emo(parkingCategory, "e09-12", R.drawable.emo_e09_12));
			eList.add(new Emo(parkingCategory, "e09-13", R.drawable.emo_e09_13));
			eList.add(new Emo(parkingCategory, "e09-28", R.drawable.emo_e09_28));
			eList.add(new Emo(parkingCategory, "e09-29", R.drawable.emo_e09_29));
			eList.add(new Emo(parkingCategory, "e07-42", R.drawable.emo_e07_42));
			eList.add(new Emo(parkingCategory, "e07-43", R.drawable.emo_e07_43));
			eList.add(new Emo(parkingCategory, "e07-44", R.drawable.emo_e07_44));
			eList.add(new Emo(parkingCategory, "e07-45", R.drawable.emo_e07_45));
			eList.add(new Emo(parkingCategory, "e07-46", R.drawable.emo_e07_46));
			eList.add(new Emo(parkingCategory, "e07-47", R.drawable.emo_e07_47));
			eList.add(new Emo(parkingCategory, "e07-48", R.drawable.emo_e07_48));
			eList.add(new Emo(parkingCategory, "e07-49", R.drawable.emo_e07_49));
			eList.add(new Emo(parkingCategory, "e07-50", R.drawable.emo_e07_50));
			eList.add(new Emo(parkingCategory, "e07-51", R.drawable.emo_e07_51));
			eList.add(new Emo(parkingCategory, "e07-52", R.drawable.emo_e07_52));
			eList.add(new Emo(parkingCategory, "e07-53", R.drawable.emo_e07_53));
			eList.add(new Emo(parkingCategory, "e07-54", R.drawable.emo_e07_54));
			eList.add(new Emo(parkingCategory, "e07-55", R.drawable.emo_e07_55));
			eList.add(new Emo(parkingCategory, "e07-56", R.drawable.emo_e07_56));
			eList.add(new Emo(parkingCategory, "e07-57", R.drawable.emo_e07_57));
			eList.add(new Emo(parkingCategory, "e07-58", R.drawable.emo_e07_58));
			eList.add(new Emo(parkingCategory, "e07-59", R.drawable.emo_e07_59));
			eList.add(new Emo(parkingCategory, "e07-60", R.drawable.emo_e07_60));
			eList.add(new Emo(parkingCategory, "e07-61", R.drawable.emo_e07_61));
			eList.add(new Emo(parkingCategory, "e07-62", R.drawable.emo_e07_62));
			eList.add(new Emo(parkingCategory, "e07-63", R.drawable.emo_e07_63));
			eList.add(new Emo(parkingCategory, "e07-64", R.drawable.emo_e07_64));
			eList.add(new Emo(parkingCategory, "e07-65", R.drawable.emo_e07_65));
			eList.add(new Emo(parkingCategory, "e07-66", R.drawable.emo_e07_66));
			eList.add(new Emo(parkingCategory, "e07-67", R.drawable.emo_e07_67));
			eList.add(new Emo(parkingCategory, "e07-68", R.drawable.emo_e07_68));

			// 道具系
			EmoCategory loupeCategory = new EmoCategory("loupe", R.raw.emo_loupe, 15);
			// Category with order 15, code loupe. The loupe entry that shares the icon's resource
			// is twelfth in the list, so the icon does not match the first item shown.
			eList.add(new Emo(loupeCategory, "hukidasi", R.raw.emo_hukidasi));
			eList.add(new Emo(loupeCategory, "bar_graph", R.raw.emo_bar_graph));
			eList.add(new Emo(loupeCategory, "line_graph", R.raw.emo_line_graph));
			eList.add(new Emo(loupeCategory, "folder", R.raw.emo_folder));
			eList.add(new Emo(loupeCategory, "mailbox", R.raw.emo_mailbox));
			eList.add(new Emo(loupeCategory, "document", R.raw.emo_document));
			eList.add(new Emo(loupeCategory, "note", R.raw.emo_note));
			eList.add(new Emo(loupeCategory, "books", R.raw.emo_books));
			eList.add(new Emo(loupeCategory, "news_paper", R.raw.emo_news_paper));
			eList.add(new Emo(loupeCategory, "calendar", R.raw.emo_calendar));
			eList.add(new Emo(loupeCategory, "ticket", R.raw.emo_ticket));
			eList.add(new Emo(loupeCategory, "loupe", R.raw.emo_loupe));
			eList.add(new Emo(loupeCategory, "key", R.raw.emo_key));
			eList.add(new Emo(loupeCategory, "key2", R.raw.emo_key2));
			eList.add(new Emo(loupeCategory, "battery", R.raw.emo_battery));
			eList.add(new Emo(loupeCategory, "flashlight", R.raw.emo_flashlight));
			eList.add(new Emo(loupeCategory, "knife", R.raw.emo_knife));
			// Key Scissors has a capital S while its resource is emo_scissors, so the tag must use
			// the capital.
			eList.add(new Emo(loupeCategory, "Scissors", R.raw.emo_scissors));
			eList.add(new Emo(loupeCategory, "wrench", R.raw.emo_wrench));
			eList.add(new Emo(loupeCategory, "hammer", R.raw.emo_hammer));
			eList.add(new Emo(loupeCategory, "box_ball", R.raw.emo_box_ball));
			eList.add(new Emo(loupeCategory, "bomb", R.raw.emo_bomb));
			eList.add(new Emo(loupeCategory, "trophy", R.raw.emo_trophy));
			eList.add(new Emo(loupeCategory, "headphone", R.raw.emo_headphone));
			eList.add(new Emo(loupeCategory, "tv", R.raw.emo_tv));
			eList.add(new Emo(loupeCategory, "clock", R.raw.emo_clock));
			eList.add(new Emo(loupeCategory, "movie", R.raw.emo_movie));
			// camera is a drawable resource among raw neighbours and takes the bitmap branch in
			// getDrawableForAnim.
			eList.add(new Emo(loupeCategory, "camera", R.drawable.emo_camera));
			eList.add(new Emo(loupeCategory, "pc", R.raw.emo_pc));
			eList.add(new Emo(loupeCategory, "note-pc", R.raw.emo_note_pc));
			eList.add(new Emo(loupeCategory, "usb", R.raw.emo_usb));
			eList.add(new Emo(loupeCategory, "cd", R.raw.emo_cd));
			eList.add(new Emo(loupeCategory, "keitai", R.raw.emo_keitai));
			eList.add(new Emo(loupeCategory, "tablet", R.raw.emo_tablet));
			eList.add(new Emo(loupeCategory, "mail", R.raw.emo_mail));
			eList.add(new Emo(loupeCategory, "pencil", R.raw.emo_pencil));
			eList.add(new Emo(loupeCategory, "e05-12", R.drawable.emo_e05_12));
			eList.add(new Emo(loupeCategory, "e05-13", R.drawable.emo_e05_13));
			eList.add(new Emo(loupeCategory, "e05-14", R.drawable.emo_e05_14));
			eList.add(new Emo(loupeCategory, "e05-15", R.drawable.emo_e05_15));
			eList.add(new Emo(loupeCategory, "e05-16", R.drawable.emo_e05_16));
			eList.add(new Emo(loupeCategory, "e05-17", R.drawable.emo_e05_17));
			eList.add(new Emo(loupeCategory, "e05-18", R.drawable.emo_e05_18));
			eList.add(new Emo(loupeCategory, "e05-19", R.drawable.emo_e05_19));
			eList.add(new Emo(loupeCategory, "e05-20", R.drawable.emo_e05_20));
			eList.add(new Emo(loupeCategory, "e05-21", R.drawable.emo_e05_21));
			eList.add(new Emo(loupeCategory, "e05-22", R.drawable.emo_e05_22));
			eList.add(new Emo(loupeCategory, "e05-23", R.drawable.emo_e05_23));
			eList.add(new Emo(loupeCategory, "e05-24", R.drawable.emo_e05_24));
			eList.add(new Emo(loupeCategory, "e05-25", R.drawable.emo_e05_25));
			eList.add(new Emo(loupeCategory, "e05-26", R.drawable.emo_e05_26));
			eList.add(new Emo(loupeCategory, "e05-27", R.drawable.emo_e05_27));
			eList.add(new Emo(loupeCategory, "e05-28", R.drawable.emo_e05_28));
			eList.add(new Emo(loupeCategory, "e05-29", R.drawable.emo_e05_29));
			eList.add(new Emo(loupeCategory, "e05-30", R.drawable.emo_e05_30));
			eList.add(new Emo(loupeCategory, "e05-31", R.drawable.emo_e05_31));
			eList.add(new Emo(loupeCategory, "e05-32", R.drawable.emo_e05_32));
			eList.add(new Emo(loupeCategory, "e05-33", R.drawable.emo_e05_33));
			eList.add(new Emo(loupeCategory, "e05-34", R.drawable.emo_e05_34));
			eList.add(new Emo(loupeCategory, "e05-35", R.drawable.emo_e05_35));
			eList.add(new Emo(loupeCategory, "e05-36", R.drawable.emo_e05_36));
			eList.add(new Emo(loupeCategory, "e05-37", R.drawable.emo_e05_37));
			eList.add(new Emo(loupeCategory, "e05-38", R.drawable.emo_e05_38));
			eList.add(new Emo(loupeCategory, "e05-39", R.drawable.emo_e05_39));
			eList.add(new Emo(loupeCategory, "e05-40", R.drawable.emo_e05_40));
			eList.add(new Emo(loupeCategory, "e05-41", R.drawable.emo_e05_41));
			eList.add(new Emo(loupeCategory, "e05-42", R.drawable.emo_e05_42));
			eList.add(new Emo(loupeCategory, "e05-43", R.drawable.emo_e05_43));
			eList.add(new Emo(loupeCategory, "e05-44", R.drawable.emo_e05_44));
			eList.add(new Emo(loupeCategory, "e05-45", R.drawable.emo_e05_45));
			eList.add(new Emo(loupeCategory, "e05-46", R.drawable.emo_e05_46));
			eList.add(new Emo(loupeCategory, "e05-47", R.drawable.emo_e05_47));
			eList.add(new Emo(loupeCategory, "e05-48", R.drawable.emo_e05_48));
			eList.add(new Emo(loupeCategory, "e05-49", R.drawable.emo_e05_49));
			eList.add(new Emo(loupeCategory, "e05-50", R.drawable.emo_e05_50));
			eList.add(new Emo(loupeCategory, "e05-51", R.drawable.emo_e05_51));
			eList.add(new Emo(loupeCategory, "e05-52", R.drawable.emo_e05_52));
			eList.add(new Emo(loupeCategory, "e05-53", R.drawable.emo_e05_53));
			eList.add(new Emo(loupeCategory, "e05-54", R.drawable.emo_e05_54));
			eList.add(new Emo(loupeCategory, "e05-55", R.drawable.emo_e05_55));
			eList.add(new Emo(loupeCategory, "e05-56", R.drawable.emo_e05_56));
			eList.add(new Emo(loupeCategory, "e05-57", R.drawable.emo_e05_57));
			eList.add(new Emo(loupeCategory, "e05-58", R.drawable.emo_e05_58));
			eList.add(new Emo(loupeCategory, "e05-59", R.drawable.emo_e05_59));
			eList.add(new Emo(loupeCategory, "e05-60", R.drawable.emo_e05_60));
			eList.add(new Emo(loupeCategory, "e05-61", R.drawable.emo_e05_61));
			eList.add(new Emo(loupeCategory, "e05-62", R.drawable.emo_e05_62));
			eList.add(new Emo(loupeCategory, "e05-63", R.drawable.emo_e05_63));
			eList.add(new Emo(loupeCategory, "e04-39", R.drawable.emo_e04_39));
			eList.add(new Emo(loupeCategory, "e04-40", R.drawable.emo_e04_40));
			eList.add(new Emo(loupeCategory, "e04-41", R.drawable.emo_e04_41));
			eList.add(new Emo(loupeCategory, "e04-42", R.drawable.emo_e04_42));
			eList.add(new Emo(loupeCategory, "e04-43", R.drawable.emo_e04_43));
			eList.add(new Emo(loupeCategory, "e04-44", R.drawable.emo_e04_44));
			eList.add(new Emo(loupeCategory, "e04-45", R.drawable.emo_e04_45));
			eList.add(new Emo(loupeCategory, "e04-46", R.drawable.emo_e04_46));
			eList.add(new Emo(loupeCategory, "e04-47", R.drawable.emo_e04_47));
			eList.add(new Emo(loupeCategory, "e04-48", R.drawable.emo_e04_48));
			eList.add(new Emo(loupeCategory, "e04-49", R.drawable.emo_e04_49));
			eList.add(new Emo(loupeCategory, "e04-50", R.drawable.emo_e04_50));
			eList.add(new Emo(loupeCategory, "e04-51", R.drawable.emo_e04_51));
			eList.add(new Emo(loupeCategory, "e04-52", R.drawable.emo_e04_52));
			eList.add(new Emo(loupeCategory, "e04-53", R.drawable.emo_e04_53));
			eList.add(new Emo(loupeCategory, "e04-54", R.drawable.emo_e04_54));
			eList.add(new Emo(loupeCategory, "e04-55", R.drawable.emo_e04_55));
			eList.add(new Emo(loupeCategory, "e04-56", R.drawable.emo_e04_56));
			eList.add(new Emo(loupeCategory, "e04-57", R.drawable.emo_e04_57));
			eList.add(new Emo(loupeCategory, "e04-58", R.drawable.emo_e04_58));
			eList.add(new Emo(loupeCategory, "e04-59", R.drawable.emo_e04_59));
			eList.add(new Emo(loupeCategory, "e04-60", R.drawable.emo_e04_60));
			eList.add(new Emo(loupeCategory, "e04-61", R.drawable.emo_e04_61));
			eList.add(new Emo(loupeCategory, "e04-62", R.drawable.emo_e04_62));
			eList.add(new Emo(loupeCategory, "e04-63", R.drawable.emo_e04_63));
			eList.add(new Emo(loupeCategory, "e04-64", R.drawable.emo_e04_64));
			eList.add(new Emo(loupeCategory, "e04-65", R.drawable.emo_e04_65));
			eList.add(new Emo(loupeCategory, "e04-66", R.drawable.emo_e04_66));
			eList.add(new Emo(loupeCategory, "e04-67", R.drawable.emo_e04_67));
			eList.add(new Emo(loupeCategory, "e04-68", R.drawable.emo_e04_68));
			eList.add(new Emo(loupeCategory, "e04-69", R.drawable.emo_e04_69));
			eList.add(new Emo(loupeCategory, "e04-70", R.drawable.emo_e04_70));
			eList.add(new Emo(loupeCategory, "e04-71", R.drawable.emo_e04_71));
			eList.add(new Emo(loupeCategory, "e04-72", R.drawable.emo_e04_72));
			eList.add(new Emo(loupeCategory, "e04-73", R.drawable.emo_e04_73));
			eList.add(new Emo(loupeCategory, "e04-74", R.drawable.emo_e04_74));
			eList.add(new Emo(loupeCategory, "e04-75", R.drawable.emo_e04_75));
			eList.add(new Emo(loupeCategory, "e04-76", R.drawable.emo_e04_76));
			eList.add(new Emo(loupeCategory, "e04-77", R.drawable.emo_e04_77));
			eList.add(new Emo(loupeCategory, "e04-78", R.drawable.emo_e04_78));
			eList.add(new Emo(loupeCategory, "e04-79", R.drawable.emo_e04_79));
			eList.add(new Emo(loupeCategory, "e04-80", R.drawable.emo_e04_80));
			eList.add(new Emo(loupeCategory, "e05-02", R.drawable.emo_e05_02));
			eList.add(new Emo(loupeCategory, "e05-03", R.drawable.emo_e05_03));
			eList.add(new Emo(loupeCategory, "e05-04", R.drawable.emo_e05_04));
			eList.add(new Emo(loupeCategory, "e05-05", R.drawable.emo_e05_05));

			// 女子力
			EmoCategory jyoshi3Category = new EmoCategory("jyoshi3", R.drawable.emo_jyoshi3, 16);
			// Category with order 16, the highest order value, code jyoshi3. Like food1, its icon
			// is a drawable resource, so the icon takes the bitmap branch. The jyoshi3 entry
			// sharing that resource is fifteenth in this list.
			eList.add(new Emo(jyoshi3Category, "mens_clothing", R.raw.emo_mens_clothing));
			eList.add(new Emo(jyoshi3Category, "jeans", R.raw.emo_jeans));
			eList.add(new Emo(jyoshi3Category, "sunika", R.raw.emo_sunika));
			eList.add(new Emo(jyoshi3Category, "tie", R.raw.emo_tie));
			eList.add(new Emo(jyoshi3Category, "shoes", R.raw.emo_shoes));
			eList.add(new Emo(jyoshi3Category, "work_bag", R.raw.emo_work_bag));
			// Capital W in the key. The lookup in getEmo is case-sensitive, so the lowercase form
			// finds nothing.
			eList.add(new Emo(jyoshi3Category, "Womens_clothing", R.raw.emo_womens_clothing));
			eList.add(new Emo(jyoshi3Category, "knee_high_boots", R.raw.emo_knee_high_boots));
			eList.add(new Emo(jyoshi3Category, "dress", R.raw.emo_dress));
			eList.add(new Emo(jyoshi3Category, "kimono", R.raw.emo_kimono));
			eList.add(new Emo(jyoshi3Category, "bikini", R.raw.emo_bikini));
			eList.add(new Emo(jyoshi3Category, "watch", R.raw.emo_watch));
			eList.add(new Emo(jyoshi3Category, "ring", R.raw.emo_ring));
			eList.add(new Emo(jyoshi3Category, "wallet", R.raw.emo_wallet));
			eList.add(new Emo(jyoshi3Category, "jyoshi3", R.drawable.emo_jyoshi3));
			eList.add(new Emo(jyoshi3Category, "jyoshi2", R.drawable.emo_jyoshi2));
			eList.add(new Emo(jyoshi3Category, "jyoshi1", R.raw.emo_jyoshi1));
			eList.add(new Emo(jyoshi3Category, "guiter", R.raw.emo_guiter));
			eList.add(new Emo(jyoshi3Category, "karaoke", R.raw.emo_karaoke));
			eList.add(new Emo(jyoshi3Category, "money", R.raw.emo_money));
			eList.add(new Emo(jyoshi3Category, "present", R.raw.emo_present));
			eList.add(new Emo(jyoshi3Category, "gloves", R.raw.emo_gloves));
			eList.add(new Emo(jyoshi3Category, "hat", R.raw.emo_hat));
			eList.add(new Emo(jyoshi3Category, "ribbon", R.raw.emo_ribbon));
			// megane, and kusuri two lines below, are drawable resources in a mostly raw stretch,
			// so they take the bitmap branch in getDrawableForAnim.
			eList.add(new Emo(jyoshi3Category, "megane", R.drawable.emo_megane));
			eList.add(new Emo(jyoshi3Category, "mask", R.raw.emo_mask));
			eList.add(new Emo(jyoshi3Category, "kusuri", R.drawable.emo_kusuri));
			eList.add(new Emo(jyoshi3Category, "tissyu", R.raw.emo_tissyu));
			eList.add(new Emo(jyoshi3Category, "toile", R.raw.emo_toile));
			eList.add(new Emo(jyoshi3Category, "hankachi", R.raw.emo_hankachi));
			eList.add(new Emo(jyoshi3Category, "taoru", R.raw.emo_taoru));
			eList.add(new Emo(jyoshi3Category, "soap", R.raw.emo_soap));
			eList.add(new Emo(jyoshi3Category, "senzai", R.raw.emo_senzai));
			eList.add(new Emo(jyoshi3Category, "e02-84", R.drawable.emo_e02_84));
			eList.add(new Emo(jyoshi3Category, "e02-85", R.drawable.emo_e02_85));
			eList.add(new Emo(jyoshi3Category, "e02-46", R.drawable.emo_e02_46));
			eList.add(new Emo(jyoshi3Category, "e02-47", R.drawable.emo_e02_47));
			eList.add(new Emo(jyoshi3Category, "e02-48", R.drawable.emo_e02_48));
			eList.add(new Emo(jyoshi3Category, "e02-49", R.drawable.emo_e02_49));
			eList.add(new Emo(jyoshi3Category, "e02-50", R.drawable.emo_e02_50));
			eList.add(new Emo(jyoshi3Category, "e02-51", R.drawable.emo_e02_51));
			eList.add(new Emo(jyoshi3Category, "e02-52", R.drawable.emo_e02_52));
			eList.add(new Emo(jyoshi3Category, "e02-53", R.drawable.emo_e02_53));
			eList.add(new Emo(jyoshi3Category, "e02-54", R.drawable.emo_e02_54));
			eList.add(new Emo(jyoshi3Category, "e02-55", R.drawable.emo_e02_55));
			eList.add(new Emo(jyoshi3Category, "e02-56", R.drawable.emo_e02_56));
			eList.add(new Emo(jyoshi3Category, "e02-57", R.drawable.emo_e02_57));
			eList.add(new Emo(jyoshi3Category, "e02-58", R.drawable.emo_e02_58));
			eList.add(new Emo(jyoshi3Category, "e02-59", R.drawable.emo_e02_59));
			eList.add(new Emo(jyoshi3Category, "e02-60", R.drawable.emo_e02_60));
			eList.add(new Emo(jyoshi3Category, "e02-61", R.drawable.emo_e02_61));
			eList.add(new Emo(jyoshi3Category, "e02-62", R.drawable.emo_e02_62));
			eList.add(new Emo(jyoshi3Category, "e02-63", R.drawable.emo_e02_63));
			eList.add(new Emo(jyoshi3Category, "e02-64", R.drawable.emo_e02_64));
			eList.add(new Emo(jyoshi3Category, "e02-65", R.drawable.emo_e02_65));
			eList.add(new Emo(jyoshi3Category, "e02-66", R.drawable.emo_e02_66));
			eList.add(new Emo(jyoshi3Category, "e02-67", R.drawable.emo_e02_67));
			eList.add(new Emo(jyoshi3Category, "e02-68", R.drawable.emo_e02_68));
			eList.add(new Emo(jyoshi3Category, "e02-69", R.drawable.emo_e02_69));
			eList.add(new Emo(jyoshi3Category, "e02-86", R.drawable.emo_e02_86));
			eList.add(new Emo(jyoshi3Category, "e02-87", R.drawable.emo_e02_87));
			eList.add(new Emo(jyoshi3Category, "e02-88", R.drawable.emo_e02_88));
			eList.add(new Emo(jyoshi3Category, "e02-89", R.drawable.emo_e02_89));
			eList.add(new Emo(jyoshi3Category, "e02-90", R.drawable.emo_e02_90));
			eList.add(new Emo(jyoshi3Category, "e04-81", R.drawable.emo_e04_81));
			eList.add(new Emo(jyoshi3Category, "e04-82", R.drawable.emo_e04_82));
			eList.add(new Emo(jyoshi3Category, "e04-83", R.drawable.emo_e04_83));
			eList.add(new Emo(jyoshi3Category, "e05-01", R.drawable.emo_e05_01));
			eList.add(new Emo(jyoshi3Category, "e05-06", R.drawable.emo_e05_06));
			eList.add(new Emo(jyoshi3Category, "e05-07", R.drawable.emo_e05_07));
			eList.add(new Emo(jyoshi3Category, "e05-08", R.drawable.emo_e05_08));
			eList.add(new Emo(jyoshi3Category, "e05-09", R.drawable.emo_e05_09));
			eList.add(new Emo(jyoshi3Category, "e05-10", R.drawable.emo_e05_10));
			eList.add(new Emo(jyoshi3Category, "e05-11", R.drawable.emo_e05_11));
			eList.add(new Emo(jyoshi3Category, "e05-64", R.drawable.emo_e05_64));
			eList.add(new Emo(jyoshi3Category, "e05-65", R.drawable.emo_e05_65));
			eList.add(new Emo(jyoshi3Category, "e05-66", R.drawable.emo_e05_66));
			eList.add(new Emo(jyoshi3Category, "e05-67", R.drawable.emo_e05_67));
			eList.add(new Emo(jyoshi3Category, "e05-68", R.drawable.emo_e05_68));
			eList.add(new Emo(jyoshi3Category, "e05-69", R.drawable.emo_e05_69));
			eList.add(new Emo(jyoshi3Category, "e05-70", R.drawable.emo_e05_70));
			eList.add(new Emo(jyoshi3Category, "e05-71", R.drawable.emo_e05_71));
			eList.add(new Emo(jyoshi3Category, "e05-72", R.drawable.emo_e05_72));
			eList.add(new Emo(jyoshi3Category, "e05-73", R.drawable.emo_e05_73));
			eList.add(new Emo(jyoshi3Category, "e05-74", R.drawable.emo_e05_74));
			eList.add(new Emo(jyoshi3Category, "e05-75", R.drawable.emo_e05_75));
			eList.add(new Emo(jyoshi3Category, "e05-76", R.drawable.emo_e05_76));
			eList.add(new Emo(jyoshi3Category, "e05-77", R.drawable.emo_e05_77));
			eList.add(new Emo(jyoshi3Category, "e05-78", R.drawable.emo_e05_78));
			eList.add(new Emo(jyoshi3Category, "e05-79", R.drawable.emo_e05_79));

			// Runs once per loaded class, because the whole block sits under the null check. The
			// cost of creating every Emo falls on whichever call first reaches getEmoMap, directly
			// or through getEmo or getEmojiSparseArray.
			for (Emo emo : eList) {
				// put on a key already present replaces the stored Emo but keeps that key at its
				// first insertion position. The map size is therefore the number of distinct keys,
				// and order follows each key's first appearance in the list.
				emoMap.put(emo.getKey(), emo);
			}
			// Clearing drops only the staging list's own references. The map holds the same Emo
			// objects independently, so no entry is lost.
			eList.clear();
			// Storing the finished map is the last step, after every put, so this method never
			// leaves the field holding a partly filled table.
			mEmoMap = emoMap;
		}
		// Returns the cached instance itself, not a copy. Any change a caller makes to the
		// returned map is seen by getEmo, by getEmojiSparseArray and by every later caller.
		return mEmoMap;
	}

	/** 絵文字のカテゴリ */
	public static class EmoCategory {
		/** カテゴリの名称 */
		private String mCode;
		/** カテゴリ区別用のアニメーションイメージ */
		private int mResId;
		/** カテゴリの順序 */
		private int mOrder;

		/** カテゴリのコンストラクタ */
		public EmoCategory(String category, int resId, int order) {
			// Stores the values as given, with no checks. getEmojiSparseArray needs each
			// category's code to be its own and its order to be its own as well, because the order
			// value is used directly as the array index.
			mCode = category;
			mResId = resId;
			mOrder = order;
		}

		/** カテゴリの名称を取得 */
		public String getCode() {
			return mCode;
		}

		/** カテゴリ区別用のアニメーションイメージの ResId を取得 */
		public int getResId() {
			// Raw or drawable resource id for the category icon. Its type, not its value, chooses
			// the branch in getDrawableForAnim.
			return mResId;
		}

		/** カテゴリの順序を取得 */
		public int getOrder() {
			// Used by getEmojiSparseArray as the SparseArray key and by Emo.compare; the blocks in
			// getEmoMap use 0 to 16 here.
			return mOrder;
		}

		/**
		 * Same as the three-argument form with scale false. Drawable resources keep their original
		 * bitmap size, and raw ones go to CtxUtil with scale false.
		 */
		public Drawable getDrawableForAnim(Context context, View view) {
			return getDrawableForAnim(context, view, false);
		}

		/**
		 * Builds the icon from the kind of resource behind mResId. Raw resources are handed to
		 * CtxUtil.createAnimatedGifDrawable along with the view and the scale flag; drawable
		 * resources are loaded through Resources. Any other type, or an id that is not positive,
		 * gives null, so callers must handle a null result.
		 */
		public Drawable getDrawableForAnim(Context context, View view, boolean scale) {
			Drawable drawable = null;
			// Skips all loading for an unset id. Ids generated in R are positive, so 0 or a
			// negative value returns null without touching Resources.
			if (mResId > 0) {
				Resources resources = context.getResources();
				// Gives the type part of the resource's full name: raw for R.raw ids, drawable for
				// R.drawable ids. An id these Resources do not know makes it throw
				// Resources.NotFoundException instead of returning null.
				String resType = resources.getResourceTypeName(mResId);
				if ("raw".equals(resType)) {
					// Only forwards the context, id, view and scale flag. Whatever Drawable
					// CtxUtil returns, including null, is returned unchanged.
					drawable = CtxUtil.createAnimatedGifDrawable(context, mResId, view, scale);
				} else if ("drawable".equals(resType)) {
					// Loaded through the context's Resources, so the variant Android picks for the
					// current configuration is the one scaled below.
					drawable = resources.getDrawable(mResId);
					// Scaling needs all three conditions: scale requested, the view is a TextView,
					// and the loaded drawable is a BitmapDrawable. A drawable of any other class,
					// or a view that is not a TextView, is returned at its own size even when
					// scale is true.
					if (scale) {
						if ((view instanceof TextView) && (drawable instanceof BitmapDrawable)) {
							Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
							TextView tv = (TextView) view;
							// Makes a square bitmap whose sides equal the TextView line height,
							// ignoring the source aspect ratio. A 96 by 80 image in a TextView
							// with line height 42 becomes 42 by 42. filter false means
							// nearest-neighbour sampling, with no smoothing.
							bitmap = Bitmap.createScaledBitmap(bitmap, tv.getLineHeight(), tv.getLineHeight(), false);
							// Wraps the scaled bitmap in a new BitmapDrawable built with the same
							// Resources, so its density follows them. The drawable loaded above is
							// replaced, not changed.
							drawable = new BitmapDrawable(resources, bitmap);
						}
					}
				}
			}
			// Null when the id is not positive, when its type is neither raw nor drawable, or when
			// CtxUtil returns null.
			return drawable;
		}
	}

	/** 絵文字 */
	public static class Emo implements Comparator<EmoCategory> {
		/**
		 * Category this emoji belongs to. getEmojiSparseArray reads its code to find runs and its
		 * order to choose the array index.
		 */
		private EmoCategory mEmoCategory;
		/** 絵文字の名称 */
		private String mKey;
		/**
		 * Raw or drawable resource id of the emoji image. Which one it is decides the branch taken
		 * in getDrawableForAnim.
		 */
		private int mResId;

		/** 絵文字のコンストラクタ */
		public Emo(EmoCategory category, String key, int resId) {
			// Stores the values without copying or validation. One EmoCategory instance is shared
			// by every emoji built with it, so all of them report the same code and order.
			mEmoCategory = category;
			mKey = key;
			mResId = resId;
		}

		/** 絵文字のカテゴリを取得 */
		public EmoCategory getEmoCategory() {
			return mEmoCategory;
		}

		/** 絵文字の名称を取得 */
		public String getKey() {
			return mKey;
		}

		/** 絵文字のアニメーションイメージの ResId を取得 */
		public int getResId() {
			return mResId;
		}

		/** 絵文字のカテゴリの比較 */
		@Override
		public int compare(EmoCategory facility1_, EmoCategory facility2_) {
			// Orders two categories by their order value, ascending: -1 when the first is lower, 0
			// when equal, 1 when higher. heart4 (0) against niko1 (1) gives -1. Plain int
			// comparisons with explicit branches are used, so no subtraction can overflow at
			// extreme values. Nothing stored in this Emo affects the result.
			int i1 = facility1_.getOrder();
			int i2 = facility2_.getOrder();
			if (i1 > i2) {
				return 1;
			} else if (i1 == i2) {
				return 0;
			} else {
				return -1;
			}
		}

		/**
		 * Same as the three-argument form with scale false, so drawable emoji keep their bitmap
		 * size.
		 */
		public Drawable getDrawableForAnim(Context context, View view) {
			return getDrawableForAnim(context, view, false);
		}

		/**
		 * Same two-branch steps as EmoCategory.getDrawableForAnim, applied to this emoji's own
		 * resource id instead of the category icon. The two methods are separate copies, so a
		 * change to one is not picked up by the other.
		 */
		public Drawable getDrawableForAnim(Context context, View view, boolean scale) {
			Drawable drawable = null;
			if (mResId > 0) {
				Resources resources = context.getResources();
				String resType = resources.getResourceTypeName(mResId);
				if ("raw".equals(resType)) {
					drawable = CtxUtil.createAnimatedGifDrawable(context, mResId, view, scale);
				} else if ("drawable".equals(resType)) {
					drawable = resources.getDrawable(mResId);
					if (scale) {
						if ((view instanceof TextView) && (drawable instanceof BitmapDrawable)) {
							Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
							TextView tv = (TextView) view;
							// Squares the bitmap to the TextView line height. With a line height
							// of 48, a drawable emoji becomes 48 by 48 whatever its source size.
							// Raw emoji are left to CtxUtil with the same flag.
							bitmap = Bitmap.createScaledBitmap(bitmap, tv.getLineHeight(), tv.getLineHeight(), false);
							drawable = new BitmapDrawable(resources, bitmap);
						}
					}
				}
			}
			return drawable;
		}
	}

	/**
	 * Cache for getFortuneMap. It is filled from array resources on the first call and kept while
	 * the class is loaded. Later calls ignore their Context and never reload, so keys, weights and
	 * labels stay as first read even if the resources would resolve differently later.
	 */
	private static LinkedHashMap<String, Fortune> mFortuneMap = null;

	/**
	 * Builds a key-to-Fortune map from three parallel array resources read by position:
	 * fortune_keys, fortune_weights and fortune_labels. The loop runs over the key count, so the
	 * weight and label arrays need at least that many items, or an ArrayIndexOutOfBoundsException
	 * is thrown.
	 */
	public static LinkedHashMap<String, Fortune> getFortuneMap(Context context) {
		if (mFortuneMap == null) {
			LinkedHashMap<String, Fortune> fortuneMap = new LinkedHashMap<String, Fortune>();

			String[] fortuneKey = context.getResources().getStringArray(R.array.fortune_keys);
			int[] fortuneWeight = context.getResources().getIntArray(R.array.fortune_weights);
			String[] fortuneLabel = context.getResources().getStringArray(R.array.fortune_labels);
			// Position i ties the three arrays together. It is also stored in the Fortune, so
			// getText can later read the matching item of fortune_texts.
			for (int i = 0; i < fortuneKey.length; i++) {
				String key = fortuneKey[i];
				int weight = fortuneWeight[i];
				String label = fortuneLabel[i];
				// Weights are stored divided by 10 as doubles, so a resource value of 25 becomes
				// 2.5. getFortuneKey uses only the ratios, so this scale factor does not change
				// the odds. A repeated key would replace the earlier Fortune but keep the key's
				// first position, while the stored index would be the later one.
				fortuneMap.put(key, new Fortune(i, (double) weight / 10, label));
			}
			// Assigned only after the loop finishes, so the field is never seen holding a partly
			// filled map from this method.
			mFortuneMap = fortuneMap;
		}
		return mFortuneMap;
	}

	/** 占い結果 */
	public static class Fortune {
		/**
		 * Relative share of this result. It is public and mutable, so changing it through the
		 * cached map changes the odds for every later getFortuneKey call.
		 */
		public double weight;
		public String label;
		/**
		 * Position in the resource arrays. It is kept so the longer text can be read on demand
		 * instead of being stored.
		 */
		private final int index;
		public Fortune(int index, double weight, String label) {
			this.index = index;
			this.weight = weight;
			this.label = label;
		}
		/**
		 * Reads fortune_texts at call time, so the text follows the current resources even though
		 * label was fixed at load time. The array must have an item at index, or this throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public String getText(Context context) {
			return context.getResources().getStringArray(R.array.fortune_texts)[index];
		}

	}

	/**
	 * Picks a key at random with probability proportional to its weight. Running sums mark each
	 * result's slice of the range from 0 up to total; a uniform random point is drawn, and the
	 * first slice containing it wins.
	 */
	public static String getFortuneKey(Context context) {
		LinkedHashMap<String, Fortune> fortuneMap = getFortuneMap(context);
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Fortune> weights = new ArrayList<Fortune>();
		// Copies keys and Fortunes into two lists in the map's insertion order, so both can be
		// indexed by the same position as the running totals.
		for (Map.Entry<String, Fortune> entry : fortuneMap.entrySet()) {
			keys.add(entry.getKey());
			weights.add(entry.getValue());
		}

		// 割合の合計を計算
		double total = 0;
		// totals.get(i) is the sum of weights 0 through i, so result i owns the range from the
		// previous total up to totals.get(i). Weights 5.0, 3.0 and 2.0 give totals 5.0, 8.0 and
		// 10.0.
		ArrayList<Double> totals = new ArrayList<Double>();
		for (Fortune weight : weights) {
			// A negative weight would lower the running total, and the slices would no longer grow
			// in step. The resource values are expected to be zero or positive.
			total += weight.weight;
			totals.add(total);
		}

		// 乱数を使い、占い結果を選択（該当なしの場合は最後の結果）
		double rand = Math.random() * total;
		int index = 0;
		// Stops at the first total strictly greater than rand. With rand 6.2, index 0 fails (5.0)
		// and index 1 passes (8.0), so the second key is returned. A weight of 0 repeats the
		// previous total and so can never be the first to exceed rand.
		for (int i = 0; i < totals.size(); i++) {
			// Set before the test. If no total exceeds rand, as when every weight is 0 and rand is
			// 0, the loop ends with index on the last result.
			index = i;
			if (totals.get(i) > rand) {
				break;
			}
		}

		// With an empty map the lists are empty, index stays 0, and keys.get(0) throws
		// IndexOutOfBoundsException. Otherwise index is always a valid position in keys.
		return keys.get(index);
	}
}
