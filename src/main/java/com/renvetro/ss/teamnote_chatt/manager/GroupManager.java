/*
 * Keeps a small per-group record (a member set, an invited set and a timestamp) as one JSON file
 * per group in a "groups" folder under the app cache directory. Callers get a blank GroupData from
 * obtain, fill it with load or with its setters, and persist it with save. erase deletes the file.
 * The file name is the group string itself, so each group maps to one file and a later save
 * overwrites it.
 */
package com.renvetro.ss.teamnote_chatt.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManager {

    /**
     * Single shared instance; getInstance builds it from the first context passed and ignores the
     * context given on later calls.
     */
    private static GroupManager sInstance;

    /**
     * JSON keys of the group file. load and save share these so written files read back; renaming
     * one makes existing files load that field as empty or zero.
     */
    private static final String KEY_MEMBERS   = "memebrs";
    private static final String KEY_INVITEDS  = "inviteds";
    private static final String KEY_TIMESTAMP = "timestamp";

    public static synchronized GroupManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GroupManager(context);
        }
        return sInstance;
    }

    /**
     * Holds one group's data in memory, and as an inner class each instance belongs to the
     * GroupManager that made it. The getters hand out read-only views, so changes go through the
     * setters, which replace the whole set; passing null leaves the set empty.
     */
    public class GroupData {

        private final String mGroup;

        private final Set<String> mMemberSet  = new HashSet<String>();
        private final Set<String> mInvitedSet = new HashSet<String>();
        private       long        mTimestamp;

        public GroupData(String group) {
            mGroup = group;
        }

        public String getGroup() {
            return mGroup;
        }

        public Set<String> getMemberSet() {
            return Collections.unmodifiableSet(mMemberSet);
        }

        public void setMemberSet(Collection<? extends String> members) {
            mMemberSet.clear();
            if (members != null) {
                mMemberSet.addAll(members);
            }
        }

        public Set<String> getInvitedSet() {
            return Collections.unmodifiableSet(mInvitedSet);
        }

        public void setInviteSet(Collection<? extends String> inviteds) {
            mInvitedSet.clear();
            if (inviteds != null) {
                mInvitedSet.addAll(inviteds);
            }
        }

        public long getTimestamp() {
            return mTimestamp;
        }

        public void setTimestamp(long timestamp) {
            mTimestamp = timestamp;
        }
    }

    private final Context mContext;
    private final File    mBasePath;

    /**
     * mkdirs runs only when the folder is absent and its result is not checked, so a failure to
     * create it shows up later as load or save returning false.
     */
    private GroupManager(Context context) {
        mContext = context;
        mBasePath = new File(mContext.getCacheDir(), "groups");
        if (!mBasePath.exists()) {
            mBasePath.mkdirs();
        }
    }

    public GroupData obtain(String group) {
        return new GroupData(group);
    }

    public void erase(String group) {
        File dest = new File(mBasePath, group);
        if (dest.exists()) {
            dest.delete();
        }
    }

    /**
     * Returns true only when the file exists and holds parseable JSON. A missing file, empty
     * content or bad JSON returns false and leaves dest unchanged, because no setter runs before
     * the JSONObject is built.
     */
    public boolean load(GroupData dest) {
        String group = dest.getGroup();
        File source = new File(mBasePath, group);
        if (!source.exists() || !source.isFile()) {
            return false;
        }
        StringBuilder builder = new StringBuilder();
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(source);
            br = new BufferedReader(fr);
            // Lines are joined without their line breaks. This keeps JSON written by save intact,
            // since JSONObject.toString() produces a single line.
            for (String line = null; (line = br.readLine()) != null; ) {
                builder.append(line);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String jsonStr = builder.toString();
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        } else {
            try {
                JSONObject json = new JSONObject(jsonStr);
                // A missing array gives an empty set through copy's null check, and a missing
                // timestamp becomes 0 through optLong.
                dest.setMemberSet(copy(json.optJSONArray(KEY_MEMBERS), new HashSet<String>()));
                dest.setInviteSet(copy(json.optJSONArray(KEY_INVITEDS), new HashSet<String>()));
                dest.setTimestamp(json.optLong(KEY_TIMESTAMP));
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the whole record over any earlier file for the group, because FileWriter truncates.
     * Returns false if building the JSON or writing fails.
     */
    public boolean save(GroupData data) {
        String group = data.getGroup();
        File dest = new File(mBasePath, group);
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_MEMBERS, copy(data.getMemberSet(), new JSONArray()));
            json.put(KEY_INVITEDS, copy(data.getInvitedSet(), new JSONArray()));
            json.put(KEY_TIMESTAMP, data.getTimestamp());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        String jsonStr = json.toString();
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            fw = new FileWriter(dest);
            bw = new BufferedWriter(fw);
            bw.write(jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing the BufferedWriter flushes its buffer into the file; without this close the
            // text could stay in memory and leave the file empty.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Adds each array element as whatever object JSONArray stores, with no conversion to String;
     * the raw Collection bound lets these go into a Set<String> unchecked. A null array returns
     * dest as given, here an empty set.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Collection> T copy(JSONArray src, T dest) {
        if (src != null) {
            int len = src.length();
            for (int idx = 0; idx < len; idx++) {
                dest.add(src.opt(idx));
            }
        }
        return dest;
    }

    /**
     * Used by save in the reverse direction: puts each element into the array in iteration order.
     * For a HashSet that order is unspecified, so the saved order may differ between saves.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Collection> JSONArray copy(T src, JSONArray dest) {
        if (src != null) {
            for (Object obj : src) {
                dest.put(obj);
            }
        }
        return dest;
    }
}
