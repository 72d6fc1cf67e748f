/*
 * Tracks a map from username to a status string, persisted as hidden.json in app-private storage
 * and read and written with Gson. Queries and edit() load the file lazily the first time. Changes
 * are staged in a HiddenEditor copy and sent to the server by execUpdate; only after a successful
 * reply does commit write them to disk and swap them into the shared map. A user counts as hidden
 * only while their status is STATUS_ACTIVE.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class HiddenManager implements Iterable<Map.Entry<String, String>> {

    private static final String FILENAME = "hidden.json";

    /**
     * Status values stored per user. isHidden and containHidden treat only STATUS_ACTIVE as
     * hidden, so an entry set to STATUS_DELETED is kept but does not count.
     */
    public static final String STATUS_ACTIVE  = "active";
    public static final String STATUS_DELETED = "deleted";

    private static HiddenManager sInstance;

    public static synchronized HiddenManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HiddenManager(context);
        }
        return sInstance;
    }

    private final Context       mContext;
    private final HiddenData    mData   = new HiddenData();
    /**
     * Set to true only after a successful parse. Until then every query retries load, and save
     * refuses to write, so a file that was never read is not overwritten by an empty map.
     */
    private final AtomicBoolean mLoaded = new AtomicBoolean(false);

    private HiddenManager(Context context) {
        mContext = context;
    }

    public boolean isHidden(String username) {
        if (!mLoaded.get()) {
            load();
        }
        return mData.containsKey(username) && STATUS_ACTIVE.equals(mData.get(username));
    }

    /**
     * Returns true as soon as one name in the collection has an active entry; an empty collection
     * gives false.
     */
    public boolean containHidden(Collection<String> usernames) {
        if (!mLoaded.get()) {
            load();
        }
        for (String username : usernames) {
            if (mData.containsKey(username) && STATUS_ACTIVE.equals(mData.get(username))) {
                return true;
            }
        }
        return false;
    }

    public HiddenEditor edit() {
        if (!mLoaded.get()) {
            load();
        }
        return new HiddenEditor();
    }

    /**
     * Clears the map and the loaded flag first, so any failure leaves the manager empty and
     * unloaded rather than holding stale entries.
     */
    public boolean load() {
        mLoaded.set(false);
        mData.clear();
        // On first run the file is created with a fixed empty-array body so that openFileInput
        // below has something to open; write errors here are only logged.
        if (!mContext.getFileStreamPath(FILENAME).exists()) {
            FileOutputStream fos = null;
            try {
                fos = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                String json = "[]";
                byte[] bytes = json.getBytes();
                fos.write(bytes, 0, bytes.length);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        FileInputStream fis = null;
        try {
            fis = mContext.openFileInput(FILENAME);
            InputStreamReader isr = new InputStreamReader(fis);
            Gson gson = new Gson();
            // Gson returns null for empty input, and this code treats that as a failed load.
            HiddenData hidden = gson.fromJson(isr, HiddenData.class);
            if (hidden != null) {
                mLoaded.set(true);
                mData.putAll(hidden);
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean save() {
        return save(null);
    }

    /**
     * With null, writes the current map. With newData, writes that and replaces the map with it
     * only after the write succeeds, so a failed write leaves memory unchanged. Any exception, not
     * just IOException, gives false.
     */
    private boolean save(HiddenData newData) {
        if (!mLoaded.get()) {
            return false;
        }
        String json = null;
        if (newData != null) {
            json = new Gson().toJson(newData);
        } else {
            json = new Gson().toJson(mData);
        }
        FileOutputStream fos = null;
        try {
            fos = mContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            fos.write(json.getBytes());
            fos.flush();
            if (newData != null) {
                mData.clear();
                mData.putAll(newData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * The iterator walks the live map, not a copy.
     */
    public Iterator<Map.Entry<String, String>> iterator() {
        if (!mLoaded.get()) {
            load();
        }
        return mData.entrySet().iterator();
    }

    public void add(Activity activity, String username, OnFinishHiddenUpdateListener listener) {
        List<String> usernames = new ArrayList<>();
        usernames.add(username);
        add(activity, usernames, listener);
    }

    /**
     * Each name passes through UserUtil.parseUsername before it is staged. The editor starts from
     * the full current map, so the request that execUpdate builds carries every entry, not just
     * these.
     */
    public void add(Activity activity, List<String> usernames, OnFinishHiddenUpdateListener listener) {
        HiddenEditor editor = edit();
        for (String username : usernames) {
            editor.add(UserUtil.parseUsername(username));
        }
        execUpdate(activity, editor, listener);
    }

    public void remove(Activity activity, String username, OnFinishHiddenUpdateListener listener) {
        List<String> usernames = new ArrayList<>();
        usernames.add(username);
        remove(activity, usernames, listener);
    }

    /**
     * Removed names vanish from the staged copy and so are left out of the request entirely. hide
     * is different: it keeps each name with STATUS_DELETED.
     */
    public void remove(Activity activity, List<String> usernames, OnFinishHiddenUpdateListener listener) {
        HiddenEditor editor = edit();
        for (String username : usernames) {
            editor.remove(UserUtil.parseUsername(username));
        }
        execUpdate(activity, editor, listener);
    }

    public void hide(Activity activity, String username, OnFinishHiddenUpdateListener listener) {
        List<String> usernames = new ArrayList<>();
        usernames.add(username);
        hide(activity, usernames, listener);
    }

    public void hide(Activity activity, List<String> usernames, OnFinishHiddenUpdateListener listener) {
        HiddenEditor editor = edit();
        for (String username : usernames) {
            editor.hide(UserUtil.parseUsername(username));
        }
        execUpdate(activity, editor, listener);
    }

    /**
     * Sends the whole staged map to the update endpoint together with the common parameters and
     * the app's login. Each entry becomes one field; for example, user bob with status active
     * gives the key data[hidden][bob][status] with the value active. When nothing is staged, a
     * single empty data[hidden] field is sent instead, so the request still carries that field.
     */
    private void execUpdate(final Activity activity, final HiddenEditor editor, final OnFinishHiddenUpdateListener listener) {
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(activity));
        params.putString("username", ((App) activity.getApplication()).getUsername());
        params.putString("password", ((App) activity.getApplication()).getPassword());
        Iterator<Map.Entry<String, String>> iter = editor.iterator();
        if (iter.hasNext()) {
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String username = entry.getKey();
                String status = entry.getValue();
                params.putString(String.format("%s[%s][status]", "data[hidden]", username), status);
            }
        } else {
            params.putString("data[hidden]", "");
        }
        ApiHelper.callSilent(activity, "https://notes-api.example/api/001/update.php", params, new ApiHelper.CallAdapter(activity) {

            @Override
            public boolean onSuccess(JSONObject json) {
                // The local file and map change only after the server accepts the update; the
                // result of commit is not checked.
                editor.commit();
                if (listener != null) {
                    listener.onFinishHiddenUpdate(json, editor);
                }
                return true;
            }

            @Override
            public void onFailure(JSONObject json) {
                // A null reply shows the network-disconnected message as a short toast. A failure
                // that comes with a body shows nothing here.
                if (json == null) {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Staging area for a batch of changes. It copies the manager's map when created, so its edits
     * stay invisible to isHidden until commit saves the copy. Each edit method returns this so
     * calls can be chained.
     */
    public class HiddenEditor {

        private final HiddenData mCopyData = new HiddenData();

        private HiddenEditor() {
            mCopyData.putAll(mData);
        }

        public HiddenEditor add(String username) {
            mCopyData.put(username, STATUS_ACTIVE);
            return this;
        }

        public HiddenEditor remove(String username) {
            mCopyData.remove(username);
            return this;
        }

        public HiddenEditor hide(String username) {
            mCopyData.put(username, STATUS_DELETED);
            return this;
        }

        /**
         * Returns false without writing if the manager never loaded successfully.
         */
        public boolean commit() {
            return save(mCopyData);
        }

        public Iterator<Map.Entry<String, String>> iterator() {
            return mCopyData.entrySet().iterator();
        }
    }

    /**
     * A named HashMap subtype, so Gson has a concrete class to deserialize the file into.
     */
    public static class HiddenData extends HashMap<String, String> {
    }

    public interface OnFinishHiddenUpdateListener {

        void onFinishHiddenUpdate(JSONObject json, HiddenEditor editor);
    }
}
