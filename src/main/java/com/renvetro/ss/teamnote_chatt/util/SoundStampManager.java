/*
 * Resolves a sound stamp key to a local MP3 file off the main thread and hands it to a listener.
 * getSoundStamp starts a GetSoundTask, whose background step looks for the stamp's sound first
 * under the file root and then under the cache root. If neither copy exists, it asks the stamp API
 * for the entry and downloads the sound into the cache. The task's mSoundFile carries the result
 * from the background step to onPostExecute, which reports it to the listener on the main thread.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.Api;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;

public class SoundStampManager extends StampManager {

    public SoundStampManager(Context context) {
        super(context);
    }

    /**
     * Returns at once; the result reaches the listener later through onPostExecute.
     */
    public void getSoundStamp(String key, OnGetSoundListener listener) {
        GetSoundTask task = new GetSoundTask(mApp, key, listener);
        AsyncTaskExecutionHelper.executeParallel(task, new String[0]);
    }

    private class GetSoundTask extends AsyncTask<String, Void, Void> {
        Context context;
        String mKey;
        /**
         * Holds the result. It stays null when the key is not a sound key, nothing is found or the
         * download fails, and the listener sees each of these as failure.
         */
        File mSoundFile;
        OnGetSoundListener mListener;

        public GetSoundTask(Context context, String key, OnGetSoundListener listener) {
            this.context = context;
            this.mKey = key;
            this.mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {

            // Only keys longer than three characters that start with "oto" are handled, e.g.
            // "oto12". The key "oto" alone, or any other key, skips every lookup and reports
            // failure.
            if (mKey.length() > 3 && mKey.substring(0, 3).equals("oto")) {
                SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
                DbStampEntry entry = DbStampEntry.getStampEntry(db, mKey);
                if (entry != null) {
                    // An installed pack file is preferred, and the cache copy written by
                    // downloadSound is the fallback. Both paths are <entry.file>.mp3 under the
                    // root for the pack code.
                    mSoundFile = new File(getFileRoot(entry.code), entry.file + ".mp3");
                    if (!mSoundFile.exists()) {
                        mSoundFile = null;
                    }
                    if (mSoundFile == null) {
                        mSoundFile = new File(getCacheRoot(entry.code), entry.file + ".mp3");
                        if (!mSoundFile.exists()) {
                            mSoundFile = null;
                        }
                    }
                }

                // Also reached when the key has no database entry.
                if (mSoundFile == null) {
                    String result = null;
                    String apiName = "https://stamp.example/api/001/stamp.php";
                    Bundle postData = new Bundle();
                    postData.putAll(CtxUtil.getCommonApiParam(mApp));
                    postData.putString("mode", "info");
                    postData.putString("object", "entry");
                    postData.putString("key", mKey);
                    postData.putString("llang", Locale.getDefault().getLanguage());
                    postData.putString("username", mApp.getUsername());
                    postData.putString("password", mApp.getPassword());
                    result = RemoteContents.post(apiName, postData);
                    // A null or empty response skips the download, so the listener gets failure.
                    if (!TextUtils.isEmpty(result)) {
                        Gson gson = new Gson();
                        StampEntity.EntryResult entryResult = gson.fromJson(result, StampEntity.EntryResult.class);
                        // The sound is taken to sit beside the stamp image with an .mp3 extension,
                        // so an image_url ending in "/a/b.png" gives "/a/b.mp3". The local name is
                        // entry.image plus .mp3, placed under the pack's cache root, which the
                        // lookup above also checks.
                        int lastIndex = entryResult.entry.image_url.lastIndexOf(".");
                        String url = entryResult.entry.image_url.substring(0, lastIndex);

                        String soundUrl = url + ".mp3";
                        String fileUrl = entryResult.entry.image + ".mp3";
                        Logger.dbg("debug", "download sound");
                        downloadSound(entryResult.pack.code, soundUrl, fileUrl);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // Success is judged only by whether a file was found or fully downloaded.
            if (mSoundFile == null) {
                mListener.onGetSound(false, null);
            } else {
                mListener.onGetSound(true, mSoundFile);
            }
        }

        private void downloadSound(String packCode, String urlString, String fileName) {
            // Both names become path parts. A name with a separator, or equal to "." or "..",
            // stops the download before any network access, and mSoundFile then stays null.
            if (!isSingleName(packCode) || !isSingleName(fileName)) {
                return;
            }
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            FileOutputStream out = null;
            boolean completed = false;
            try {
                URL url = new URL(Api.toServer(urlString));
                urlConnection = (HttpURLConnection) url.openConnection();
                // Allows 8 s to connect and 20 s per read. A timeout raises SocketTimeoutException
                // and leaves the download incomplete.
                urlConnection.setConnectTimeout(8000);
                urlConnection.setReadTimeout(20000);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // Any other status writes nothing and leaves mSoundFile null.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    mSoundFile = new File(getCacheRoot(packCode), fileName);
                    if (!mSoundFile.getParentFile().exists()) {
                        // mkdir creates only the last directory level, so the parent of the cache
                        // root must already exist.
                        mSoundFile.getParentFile().mkdir();
                    }

                    byte[] buffer = new byte[4096];

                    in = urlConnection.getInputStream();
                    out = new FileOutputStream(mSoundFile);

                    while (true) {
                        int len = in.read(buffer);
                        if (len == -1) {
                            break;
                        }
                        out.write(buffer, 0, len);
                    }
                    // Set only after the stream reaches its end, so an exception during the copy
                    // leaves it false.
                    completed = true;
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A partial file from a failed copy is deleted and the result cleared, so the
                // listener never receives a truncated sound.
                if (!completed && mSoundFile != null) {
                    mSoundFile.delete();
                    mSoundFile = null;
                }
            }
        }

        private boolean isSingleName(String name) {
            if (name == null) {
                // A null name passes this check.
                return true;
            }
            // new File(name).getName() drops everything up to the last separator. So "a/b.mp3"
            // gives "b.mp3" and fails the comparison, while "b.mp3" passes.
            return !".".equals(name) && !"..".equals(name) && name.equals(new File(name).getName());
        }


    }

    /**
     * Called once per getSoundStamp, on the main thread. soundFile is null whenever success is
     * false.
     */
    public interface OnGetSoundListener {
        void onGetSound(boolean success, File soundFile);
    }
}
