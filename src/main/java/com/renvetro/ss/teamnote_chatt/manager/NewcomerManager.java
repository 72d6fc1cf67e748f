/*
 * Stores a map from buddy account to status in the private file newcomer.json and answers whether
 * an account is still marked active as a newcomer. A single process-wide instance loads the file
 * lazily on first use. Reads go to mData, while changes go through an Editor that works on a copy
 * and replaces mData only once commit has written the copy to disk. load always starts by clearing
 * mData and the loaded flag, so a failed reload leaves the manager empty and unable to save until
 * a later load succeeds.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class NewcomerManager {

	public static final String STATUS_ACTIVE = "active";

	private static final String FILENAME = "newcomer.json";

	private static NewcomerManager sInstance;

	private final Context mContext;
	private final Data mData = new Data();
	/**
	 * Set only after a successful parse; save refuses to write while it is false.
	 */
	private final AtomicBoolean mLoaded = new AtomicBoolean(false);

	private NewcomerManager(Context context) {
		mContext = context;
	}

	/**
	 * The context given on the first call is kept for the life of the process; later arguments are
	 * ignored.
	 */
	public synchronized static NewcomerManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new NewcomerManager(context);
		}
		return sInstance;
	}

	public boolean isNewcomer(String key) {
		if (!mLoaded.get()) {
			if (!load()) {
				// 読み込みエラーは全員既読扱い
				return false;
			}
		}
		// An entry counts only when its value is exactly "active"; any other stored value reads as
		// not new.
		return mData.containsKey(key) && STATUS_ACTIVE.equals(mData.get(key));
	}

	public int size() {
		if (!mLoaded.get()) {
			if (!load()) {
				// 読み込みエラーは0扱い
				return 0;
			}
		}
		return mData.size();
	}

	/**
	 * Returns an editor even if loading fails; its commit then returns false because save checks
	 * the loaded flag.
	 */
	public Editor edit() {
		if (!mLoaded.get()) {
			load();
		}
		return new Editor();
	}

	public boolean load() {
		mLoaded.set(false);
		mData.clear();

		// ファイルがない場合に空ファイル作成
		if (!mContext.getFileStreamPath(FILENAME).exists()) {
			// Writes a "[]" placeholder so the read below always has a file to open.
			FileOutputStream fos = null;
			try {
				fos = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
				byte[] buf = "[]".getBytes();
				fos.write(buf, 0, buf.length);
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		FileInputStream fis = null;
		try {
			fis = mContext.openFileInput(FILENAME);
			InputStreamReader isr = new InputStreamReader(fis);
			Gson gson = new Gson();
			Data data = gson.fromJson(isr, Data.class);
			// Gson returns null for an empty file; that case, like a parse error, falls through to
			// return false.
			if (data != null) {
				mLoaded.set(true);
				mData.putAll(data);
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JsonParseException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public boolean save() {
		return save(null);
	}

	/**
	 * With data null the current mData is written; with an editor's copy, mData is replaced only
	 * after the write and flush succeed, so a failed write leaves the in-memory map unchanged.
	 */
	private boolean save(Data data) {
		if (!mLoaded.get()) {
			return false;
		}

		String json;
		if (data != null) {
			json = new Gson().toJson(data);
		} else {
			json = new Gson().toJson(mData);
		}

		FileOutputStream fos = null;
		try {
			fos = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
			fos.write(json.getBytes());
			fos.flush();

			// 成功の場合はデータをセット
			if (data != null) {
				mData.clear();
				mData.putAll(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Iterates the live map rather than a copy, so a later load or commit changes what it sees.
	 */
	public Iterator<Map.Entry<String, String>> iterator() {
		if (!mLoaded.get()) {
			load();
		}
		return mData.entrySet().iterator();
	}

	/**
	 * Edits are chained on a snapshot of mData taken at construction, and nothing reaches mData or
	 * the file until commit; for example edit().add("a").commit() writes the existing entries plus
	 * "a" mapped to "active".
	 */
	public class Editor {

		private final Data mCopyData = new Data();

		private Editor() {
			mCopyData.putAll(mData);
		}

		public Editor add(String buddyAccount) {
			mCopyData.put(buddyAccount, STATUS_ACTIVE);
			return this;
		}

		public Editor remove(String buddyAccount) {
			mCopyData.remove(buddyAccount);
			return this;
		}

		public Editor clear() {
			mCopyData.clear();
			return this;
		}

		public boolean commit() {
			return save(mCopyData);
		}

		public Iterator<Map.Entry<String, String>> iterator() {
			return mCopyData.entrySet().iterator();
		}
	}

	public static class Data extends HashMap<String, String> {

		public Data() {
			super();
		}
	}
}
