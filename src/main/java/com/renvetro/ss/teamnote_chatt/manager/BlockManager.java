/*
 * Keeps a map from username to block status, either active or deleted, stored as JSON in the
 * app-private file block.json and shared through one lazily created instance. Read methods call
 * load on first use. load empties the map, writes "[]" to the file when it is absent, then fills
 * the map from the parsed file. Changes go through BlockEditor, which works on a copy; commit
 * writes that copy and only then makes it the in-memory map.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BlockManager {

    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_DELETED = "deleted";

    private static final String FILENAME = "block.json";

    /**
     * Created by the first getInstance call using that call's context; contexts passed later are
     * ignored.
     */
    private static BlockManager sInstance;
    private final Context mContext;
    private final BlockData mData;
    /**
     * True only after a parse produced data. While it is false, save refuses to write and each
     * read retries load.
     */
    private final AtomicBoolean mLoaded;

    private BlockManager(Context context) {
        mData = new BlockData();
        mLoaded = new AtomicBoolean(false);
        mContext = context;
    }

    public static synchronized BlockManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BlockManager(context);
        }
        return sInstance;
    }

    /**
     * Only status active counts, so an absent user or one marked deleted by hide is not blocked;
     * after hide("bob"), isBlocked("bob") returns false.
     */
    public boolean isBlocked(String username) {
        if (!mLoaded.get()) {
            load();
        }
        return (mData.containsKey(username) && STATUS_ACTIVE.equals(mData.get(username)));
    }

    /**
     * Returns at the first active user found; an empty collection gives false.
     */
    public boolean containBlocked(Collection<String> usernames) {
        boolean retval = false;

        if (!mLoaded.get()) {
            load();
        }

        for (String remain : usernames) {
            if (mData.containsKey(remain) && STATUS_ACTIVE.equals(mData.get(remain))) {
                retval = true;
                break;
            }
        }

        return retval;
    }

    /**
     * Loads first so the editor's copy starts from the file contents rather than from an empty
     * map.
     */
    public BlockEditor edit() {
        if (!mLoaded.get()) {
            load();
        }
        return new BlockEditor();
    }

    /**
     * データのロード
     * @return 成否
     */
    public boolean load() {
        // Clearing first means a failed load leaves an empty map with mLoaded false, so reads
        // report nobody blocked until a load succeeds.
        mLoaded.set(false);
        mData.clear();

        if (!mContext.getFileStreamPath(FILENAME).exists()) {
            // ファイルが存在しない場合は作成する
            FileOutputStream fileOutputStream = null;

            try {
                fileOutputStream = mContext.openFileOutput(FILENAME,
                        Context.MODE_PRIVATE);
                byte[] buf = "[]".getBytes();
                fileOutputStream.write(buf, 0, buf.length);
                fileOutputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        FileInputStream fileinputstream = null;
        try {
            fileinputstream = mContext.openFileInput(FILENAME);
            InputStreamReader isr = new InputStreamReader(fileinputstream);
            // Gson returns null for an empty file, which falls through to return false.
            BlockData data = new Gson().fromJson(isr, BlockData.class);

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
                if (fileinputstream != null) {
                    fileinputstream.close();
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
     * A null argument writes the current map; a non-null one is written and then copied into
     * mData.
     */
    private boolean save(BlockData data) {
        // ロードしていないので保存できない
        if (!mLoaded.get()) {
            return false;
        }

        // Jsonに変換
        String jsonObject = null;
        if (data != null) {
            jsonObject = new Gson().toJson(data);
        } else {
            jsonObject = new Gson().toJson(mData);
        }

        // ストレージにSaveする
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = mContext.openFileOutput(FILENAME,
                    Context.MODE_PRIVATE);
            fileOutputStream.write(jsonObject.getBytes());
            fileOutputStream.flush();
            // セーブに成功したのでリロードする
            if (data != null) {
                // mData changes only after the write and flush succeed, so a failed save leaves
                // the in-memory map as it was.
                mData.clear();
                mData.putAll(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Iterates the live map, whose entries reflect the last successful load or commit.
     */
    public Iterator<Map.Entry<String, String>> iterator() {
        if (!mLoaded.get()) {
            load();
        }
        return mData.entrySet().iterator();
    }

    /**
     * A named HashMap subclass gives Gson a concrete class to deserialize into.
     */
    public static class BlockData extends HashMap<String, String> {}

    /**
     * Edits a private copy taken at creation. Nothing shows through the manager until commit
     * succeeds, and an editor dropped without commit changes nothing.
     */
    public class BlockEditor {
        private final BlockData mCopyData;

        private BlockEditor() {
            mCopyData = new BlockData();
            mCopyData.putAll(mData);
        }

        public BlockEditor add(String username) {
            mCopyData.put(username, STATUS_ACTIVE);
            return this;
        }

        /**
         * remove drops the entry entirely, whereas hide keeps it with status deleted.
         */
        public BlockEditor remove(String username) {
            mCopyData.remove(username);
            return this;
        }

        public BlockEditor hide(String username) {
            mCopyData.put(username, STATUS_DELETED);
            return this;
        }

        /**
         * Returns false without writing when the manager never loaded successfully.
         */
        public boolean commit() {
            return save(mCopyData);
        }

        /**
         * Iterates the pending copy, including uncommitted changes.
         */
        public Iterator<Map.Entry<String, String>> iterator() {
            return mCopyData.entrySet().iterator();
        }
    }
}
