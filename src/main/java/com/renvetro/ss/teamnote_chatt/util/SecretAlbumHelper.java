/*
 * Saves a file into a private album and removes it again, pairing each local change with a server
 * call. A save first stops on missing network or an id that already has a row. It then posts the
 * id to the server and, only on an accepted reply, copies the file into app storage on a
 * background task and writes a database row with a thumbnail. A delete posts the id and then
 * removes the row and its file. Both flows report a STATUS through one shared callback field, and
 * only the save flow ever makes the optional progress bar visible.
 */
package com.renvetro.ss.teamnote_chatt.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvetro.ss.common.AsyncTaskExecutionHelper;
import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.database.DbHelper;
import com.renvetro.ss.teamnote_chatt.database.DbSecretAlbum;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.CommonInfo;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.PremiumStatusInfo;

import java.io.File;
import java.util.List;

 public class SecretAlbumHelper {
     /**
      * Resolves to the simple name of the enclosing class, reached through an anonymous subclass
      * so no class literal is needed.
      */
     private static final String TAG = new Object(){}.getClass().getEnclosingClass().getSimpleName();

     /**
      * Result codes handed to SecretAlbumCallBack.onFinishExecute by the save and delete flows.
      */
     public enum STATUS {
         NETWORK_ERROR,
         SERVER_ERROR,
         NOITEM_ERROR,
         NOT_PREMIUM,
         DUPLICATE_ERROR,
         FILE_NOT_FOUND,
         FAILED_ERROR,
         CANCEL,
         SUCCESS,
     }

     private App mApp;
     private Activity mActivity;
     /**
      * Shared by save and delete, and each public entry point overwrites it. A reply still pending
      * from an earlier call is therefore delivered to whichever callback was set most recently.
      */
     private SecretAlbumCallBack mSecretAlbumCallBack;
     /**
      * May be null; every use below checks it first.
      */
     private ProgressBar mProgressBar;

     public SecretAlbumHelper(Activity activity, ProgressBar progressBar) {
         mActivity = activity;
         // The cast requires the application object to be an App, which supplies network state,
         // the files directory and the database helper.
         mApp = (App) mActivity.getApplicationContext();

         mProgressBar = progressBar;
     }

     /**
      * Entry point for saving: fid names both the stored copy and its row, toFile is the source
      * that gets copied, and mimetype picks how the thumbnail is made.
      */
     public void executeSecretAlbumSave(final String fid, final File toFile, final String mimetype, SecretAlbumCallBack cb) {
         // Logs the current method's name, read from the first stack frame of a fresh Throwable.
         Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

         mSecretAlbumCallBack =cb;

         executeSecretAlbumSaveApiTask(fid, toFile, mimetype);
     }

     private void executeSecretAlbumSaveApiTask(final String fid, final File toFile, final String mimetype) {
         Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

         //NW未接続時エラー
         if (!mApp.isNetworkAvailable()) {
             // With no network the error is reported only while the activity is still alive; if it
             // is finishing, no callback fires at all.
             if(mActivity != null && !mActivity.isFinishing() && mSecretAlbumCallBack != null) {
                 mSecretAlbumCallBack.onFinishExecute(STATUS.NETWORK_ERROR);
             }
             return;
         }

         // An existing row for this fid means the item is already saved. The premium check then
         // chooses between a duplicate report and a not-premium report, and any other check
         // outcome leaves the callback uncalled. The progress bar is not shown on this path.
         if(DbSecretAlbum.getDbSecretAlbum(DbHelper.getInstance(mApp).getReadableDatabase(), fid) != null){
             PremiumHelper premiumHelper = new PremiumHelper(mActivity, null);
             premiumHelper.executePremiumCheck(false, new PremiumHelper.PremiumStateCallBack() {
                 @Override
                 public void onFinishExecute(PremiumHelper.PREMIUM_CALLBACK_STATUS status, PremiumStatusInfo premiumStatus) {
                     if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.SUCCESS) {
                         if(mSecretAlbumCallBack!= null) mSecretAlbumCallBack.onFinishExecute(STATUS.DUPLICATE_ERROR);
                     } else if (status == PremiumHelper.PREMIUM_CALLBACK_STATUS.NOT_PREMIUM) {
                         if(mSecretAlbumCallBack!= null) mSecretAlbumCallBack.onFinishExecute(STATUS.NOT_PREMIUM);
                     }
                 }
             });
             return;
         }

         // Shown here and kept visible through the copy task on success; every other upload
         // outcome hides it again.
         if(mProgressBar != null) mProgressBar.setVisibility(View.VISIBLE);

         final Bundle apiReqBundle = new Bundle();
         apiReqBundle.putString("fid", fid);

         // Posts the fid to the upload endpoint; the callback receives the raw reply body, which
         // is empty when no reply was obtained.
         ApiRequester.executeParallel(mApp, "https://app-service.example/service/v1/secret/upload", BaseApiTaskWithToken.METHOD.POST, apiReqBundle, new ApiRequester.ApiVFinishCallback() {
             @Override
             public void callback(String data) {
                 if (!TextUtils.isEmpty(data)) {
                     // The reply carries its own http_status field, read as an int; 200 with
                     // result true is the only case that goes on to the local copy.
                     JsonObject jobjErr = new Gson().fromJson(data, JsonObject.class);
                     if (jobjErr.get("http_status").getAsInt() == 200) {
                         if (jobjErr.has("result")) {
                             if (jobjErr.get("result").getAsBoolean()) {
                                 // The progress bar stays visible here; the copy task's
                                 // onPostExecute hides it and reports the outcome.
                                 executeSecretAlbumSaveTask(fid, toFile, mimetype);
                             } else {
                                 //アップロードするごとに非加入でないことの確認。
                                 if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                                 if (mSecretAlbumCallBack != null)
                                     mSecretAlbumCallBack.onFinishExecute(STATUS.NOT_PREMIUM);
                             }
                         } else {
                             // A 200 reply without a result field is treated as a server error.
                             if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                             if(mSecretAlbumCallBack != null) mSecretAlbumCallBack.onFinishExecute(STATUS.SERVER_ERROR);
                         }
                    }else if (jobjErr.get("http_status").getAsInt() == 404) {
                         if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                         if(mSecretAlbumCallBack != null) mSecretAlbumCallBack.onFinishExecute(STATUS.FILE_NOT_FOUND);
                    } else {
                         if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                         if(mSecretAlbumCallBack != null) mSecretAlbumCallBack.onFinishExecute(STATUS.SERVER_ERROR);
                    }
                } else {
                    // An empty body counts as a network failure rather than a server error.
                    if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                    if(mSecretAlbumCallBack != null) mSecretAlbumCallBack.onFinishExecute(STATUS.NETWORK_ERROR);
                }
             }
        });
    }

     /**
      * Copies the source into app storage and records it off the main thread; the fid is passed as
      * the task's single argument.
      */
     private void executeSecretAlbumSaveTask(final String fid, final File toFile, final String mimetype) {
         Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

         AsyncTaskExecutionHelper.executeParallel(new AsyncTask<String, Integer, Boolean>(){
             @Override
             protected Boolean doInBackground(String... strings) {
                 boolean ret = false;
                 String name = strings[0];

                 // Copies live in a secret folder under the app-private files directory, each
                 // named by its fid; mkdir creates only this one folder level.
                 File dstdir = new File(mApp.getFilesDir() + "/secret/");
                 if(!dstdir.exists()) dstdir.mkdir();
                 File dstfile = new File(dstdir, name);
                 // The row is written only after the copy succeeds, so a failed copy leaves no
                 // row. Size and path come from the copy, so a 1,048,576-byte source gives size
                 // 1048576.
                 if (FileUtil.copyFile(toFile, dstfile)) {
                     SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
                     DbSecretAlbum dbSecretAlbum = new DbSecretAlbum();
                     dbSecretAlbum.fid = fid;
                     dbSecretAlbum.mimetype = mimetype;
                     dbSecretAlbum.size = dstfile.length();
                     dbSecretAlbum.category = "";
                     dbSecretAlbum.path = dstfile.getAbsolutePath();
                     // The thumbnail is built from the source file, not the copy: video/mp4 goes
                     // through VideoManager, and every other type goes through ImageUtil with 200
                     // as its size argument.
                     dbSecretAlbum.thumb =
                             ("video/mp4".equals(mimetype)) ?
                                     new VideoManager(mApp).getVideoThumbnailData(toFile.getAbsolutePath()) :
                                     ImageUtil.getThumb(toFile, 200);
                     if (dbSecretAlbum.save(db)) {
                         ret = true;
                     }
                 }
                 // True only when both the copy and the row save succeed.
                 return ret;
             }

             @Override
             protected void onPostExecute(Boolean aBoolean) {
                 super.onPostExecute(aBoolean);

                 if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);

                 // The Boolean is unboxed for the comparison; true reports SUCCESS, false reports
                 // FAILED_ERROR.
                 if(aBoolean == true){
                     if(mSecretAlbumCallBack != null) mSecretAlbumCallBack.onFinishExecute(STATUS.SUCCESS);
                 } else {
                     if(mSecretAlbumCallBack != null) mSecretAlbumCallBack.onFinishExecute(STATUS.FAILED_ERROR);
                 }
             }
        }, fid);
    }

     /**
      * Entry point for deleting: asks the server to drop the fid, then removes the local row and
      * file. This flow never shows the progress bar; it only hides it.
      */
     public void executeSecretAlbumDelete(final String fid, SecretAlbumCallBack cb) {
         Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

         mSecretAlbumCallBack = cb;

         //NW未接続時エラー
         if (!mApp.isNetworkAvailable()) {
             if(mActivity != null && !mActivity.isFinishing() && mSecretAlbumCallBack != null)
                 mSecretAlbumCallBack.onFinishExecute(STATUS.NETWORK_ERROR);
             return;
         }

         Bundle apiReqBundle = new Bundle();
         apiReqBundle.putString("fid", fid);
         ApiRequester.executeParallel(mApp, "https://app-service.example/service/v1/secret/delete", BaseApiTaskWithToken.METHOD.POST, apiReqBundle, new ApiRequester.ApiVFinishCallback() {
             @Override
             public void callback(String data) {
                 if (!TextUtils.isEmpty(data)) {
                     CommonInfo result = new Gson().fromJson(data, CommonInfo.class);
                     int status = result.http_status;
                     // Both a 200 reply with result true and a 404 lead to local deletion, so an
                     // item the server no longer knows is still removed on the device.
                     if(status == 200){
                         if(result.result) {
                            if(deleteFile(fid)){
                                if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                                if(mSecretAlbumCallBack!=null) mSecretAlbumCallBack.onFinishExecute(STATUS.SUCCESS);
                             } else {
                                 if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                                 if(mSecretAlbumCallBack!=null) mSecretAlbumCallBack.onFinishExecute(STATUS.FAILED_ERROR);
                             }
                         } else {
                             // A 200 reply with result false reports NOT_PREMIUM and leaves the
                             // local copy in place.
                             if(mSecretAlbumCallBack!=null) mSecretAlbumCallBack.onFinishExecute(STATUS.NOT_PREMIUM);
                         }
                    } else if(status == 404) {
                        if(deleteFile(fid)){
                            if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                            if(mSecretAlbumCallBack!=null) mSecretAlbumCallBack.onFinishExecute(STATUS.SUCCESS);
                        } else {
                            if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                            if(mSecretAlbumCallBack!=null) mSecretAlbumCallBack.onFinishExecute(STATUS.FAILED_ERROR);
                        }
                    } else {
                        if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                        if(mSecretAlbumCallBack != null) mSecretAlbumCallBack.onFinishExecute(STATUS.SERVER_ERROR);
                    }
                } else {
                    if(mProgressBar != null) mProgressBar.setVisibility(View.GONE);
                    if(mSecretAlbumCallBack != null) mSecretAlbumCallBack.onFinishExecute(STATUS.NETWORK_ERROR);
                }
            }
        });
    }

     /**
      * Removes the row first and deletes the file only after that succeeds; the path is read
      * beforehand from the row object. Returns true once the row is gone, whether or not a file
      * was there to delete.
      */
     private boolean deleteFile(String fid){
         SQLiteDatabase db = DbHelper.getInstance(mApp).getWritableDatabase();
         DbSecretAlbum dbSecretAlbum = DbSecretAlbum.getDbSecretAlbum(db, fid);
         String path = dbSecretAlbum.path;
         if(dbSecretAlbum.delete(db)){
             File file = new File(path);
             if(file.exists()) file.delete();
             return true;
         } else {
             return false;
         }
     }

     /**
      * Deletes the stored file of every recorded item but leaves the rows in the database; a path
      * with no file behind it is skipped.
      */
     public static void clear(Context context) {
         Logger.dbg(TAG, "#" + new Throwable().getStackTrace()[0].getMethodName());

         SQLiteDatabase db = DbHelper.getInstance(context.getApplicationContext()).getReadableDatabase();
         List<DbSecretAlbum> list = DbSecretAlbum.getSecretAlbumList(db);
         for (DbSecretAlbum dbSecretAlbum : list) {
             File file = new File(dbSecretAlbum.path);
             if(file.exists()) file.delete();
         }
     }

     /**
      * Receives the STATUS that a save or delete call ends with.
      */
     public interface SecretAlbumCallBack {
         void onFinishExecute(STATUS status);
    }

 }
