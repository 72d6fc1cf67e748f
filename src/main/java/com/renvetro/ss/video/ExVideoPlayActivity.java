/*
 * Extends the library's video player with secret album save and delete actions, and gates gallery
 * save and e-mail attachment behind a storage-access check. Which menu is shown depends on
 * mLocalPath and mMode. Each secret album action shows myProgressBar, runs SecretAlbumHelper
 * asynchronously, hides the bar in the callback, and maps the returned status to a toast or a
 * premium-purchase dialog. A successful delete broadcasts the removed fid and closes the screen.
 * Like the edit screen, it finishes on the app-wide finish broadcast.
 */
package com.renvetro.ss.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.ui.activity.AboutPremiumServiceActivity;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.SecretAlbumHelper;
import com.renvetro.ss.teamnote_chatt.util.VideoManager;

import library.video.R;
import library.video.activity.VideoPlayActivity;

public class ExVideoPlayActivity extends VideoPlayActivity {
    private BroadcastReceiver mFinishReceiver;
    /**
     * Used here only for its requestStorageAccess gate.
     */
    private VideoManager mVideoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoManager = new VideoManager(this);
        // 終了リスナーを登録
        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent arg1) {
                finish();
            }
        };
        // Closes the player on App.ACTION_APPLICATION_FINISH; the receiver is removed in
        // onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mFinishReceiver,
                new IntentFilter(App.ACTION_APPLICATION_FINISH));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 終了リスナーを解除
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(mFinishReceiver);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!TextUtils.isEmpty(mLocalPath) && "secret".equals(mMode)) {
            // The library's secret menu is used only when a local path exists and mMode is exactly
            // "secret". A null mode falls to the app's own menu because equals is called on the
            // literal.
            getMenuInflater().inflate(R.menu.video_play_secret, menu);
        } else {
            getMenuInflater().inflate(com.renvetro.ss.teamnote_chatt.R.menu.video_play, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int menuId = item.getItemId();

        // No return follows this branch, so after starting the save, control reaches
        // super.onOptionsItemSelected at the end as well.
        if (menuId == R.id.action_secret_album) {
            if (myProgressBar != null) {
                myProgressBar.setVisibility(View.VISIBLE);
            }
            SecretAlbumHelper helper = new SecretAlbumHelper(ExVideoPlayActivity.this, null);
            // Saves mCacheFile under mFid as video/mp4; the result arrives later in
            // onFinishExecute.
            helper.executeSecretAlbumSave(mFid, mCacheFile, "video/mp4", new
                    SecretAlbumHelper.SecretAlbumCallBack() {
                        @Override
                        public void onFinishExecute(SecretAlbumHelper.STATUS status) {
                            if (myProgressBar != null) {
                                // The progress bar is hidden before any message, whatever the
                                // status.
                                myProgressBar.setVisibility(View.GONE);
                            }
                            // For a non-premium user, the dialog's purchase button opens
                            // AboutPremiumServiceActivity and the cancel button runs an empty
                            // listener.
                            if (status == SecretAlbumHelper.STATUS.NOT_PREMIUM) {
                                DialogInterface.OnClickListener positiveListener = new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(getApplicationContext(),
                                                AboutPremiumServiceActivity.class);
                                        startActivity(intent);
                                    }
                                };

                                DialogInterface.OnClickListener negativeListener = new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                };

                                createPremiumStatusErrorDialog(ExVideoPlayActivity.this,
                                        positiveListener, negativeListener).show();
                            } else if (status == SecretAlbumHelper.STATUS.NETWORK_ERROR) {

                                // Each remaining status shows one short toast. A status matched by
                                // none of these branches shows nothing.
                                Toast.makeText(getApplicationContext(),
                                        com.renvetro.ss.teamnote_chatt.R.string.msg_networkDisconnected, Toast
                                                .LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.SERVER_ERROR) {
                                Toast.makeText(getApplicationContext(), com.renvetro.ss.teamnote_chatt.R.string
                                        .msg_err_server_error, Toast.LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.DUPLICATE_ERROR) {
                                Toast.makeText(getApplicationContext(), com.renvetro.ss
                                        .teamnote_chatt.R.string.msg_err_duplicate_secret_data, Toast
                                        .LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.FILE_NOT_FOUND) {
                                Toast.makeText(getApplicationContext(), com.renvetro.ss.teamnote_chatt.R.string
                                        .msg_err_file_not_found, Toast.LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.FAILED_ERROR) {
                                Toast.makeText(getApplicationContext(), com.renvetro.ss.teamnote_chatt.R.string
                                                .msg_err_failedToSave,
                                        Toast.LENGTH_SHORT).show();
                            } else if (status == SecretAlbumHelper.STATUS.SUCCESS) {
                                Toast.makeText(getApplicationContext(),
                                        com.renvetro.ss.teamnote_chatt.R.string.msg_info_saved,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

            );
        }
        // The delete path handles fewer statuses than the save path; duplicate and file-not-found
        // statuses produce no message here.
        if (menuId == R.id.action_secret_album_delete) {
            if (myProgressBar != null) {
                myProgressBar.setVisibility(View.VISIBLE);
            }
            SecretAlbumHelper helper = new SecretAlbumHelper(this, null);
            // Deletes the album entry identified by mFid; the outcome arrives in the callback.
            helper.executeSecretAlbumDelete(mFid, new SecretAlbumHelper.SecretAlbumCallBack() {
                @Override
                public void onFinishExecute(SecretAlbumHelper.STATUS status) {
                    if (myProgressBar != null) {
                        myProgressBar.setVisibility(View.GONE);
                    }

                    if (status == SecretAlbumHelper.STATUS.NETWORK_ERROR) {
                        Toast.makeText(getApplicationContext(), com.renvetro.ss.teamnote_chatt.R.string
                                .msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                    } else if (status == SecretAlbumHelper.STATUS.SERVER_ERROR) {
                        Toast.makeText(getApplicationContext(), com.renvetro.ss.teamnote_chatt.R.string
                                .msg_err_server_error, Toast.LENGTH_SHORT).show();
                    } else if (status == SecretAlbumHelper.STATUS.NOT_PREMIUM) {
                        DialogInterface.OnClickListener positiveListener = new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(getApplicationContext(),
                                        AboutPremiumServiceActivity.class);
                                startActivity(intent);
                            }
                        };

                        DialogInterface.OnClickListener negativeListener = new DialogInterface
                                .OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        };

                        createPremiumStatusErrorDialog(ExVideoPlayActivity.this,
                                positiveListener, negativeListener).show();
                    } else if (status == SecretAlbumHelper.STATUS.FAILED_ERROR) {
                        Toast.makeText(getApplicationContext(), com.renvetro.ss.teamnote_chatt.R.string
                                        .msg_err_failed_delete,
                                Toast.LENGTH_SHORT).show();
                    } else if (status == SecretAlbumHelper.STATUS.SUCCESS) {
                        // On success, the removed fid is broadcast under
                        // ACTION_UPDATE_SECRET_ALBUM so album screens can drop it. The player then
                        // finishes because its video no longer exists in the album.
                        Toast.makeText(getApplicationContext(), com.renvetro.ss.teamnote_chatt.R.string.com_deleted, Toast
                                .LENGTH_SHORT).show();
                        //ローカルブロードキャストを送信する
                        Intent intent = new Intent(App.ACTION_UPDATE_SECRET_ALBUM);
                        intent.putExtra(Intents.INTENT_KEY_SECRET_ALBUM_REMOVED_FID, mFid);
                        LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(intent);

                        finish();
                    }
                }
            });
        }

        // Gallery save and e-mail attachment run the library handler only inside the
        // requestStorageAccess runnable. ExVideoPlayActivity.super reaches the library method from
        // the anonymous class.
        if (menuId == com.renvetro.ss.teamnote_chatt.R.id.action_save_to_gallery || menuId ==
                com.renvetro.ss.teamnote_chatt.R.id.action_attach_on_email) {
            mVideoManager.requestStorageAccess(new Runnable() {
                @Override
                public void run() {
                    ExVideoPlayActivity.super.onOptionsItemSelected(item);
                }
            });
            // Returns true at once; the library action runs later, only if the runnable is
            // invoked.
            return true;
        }
        // Every other item, including both secret album items after their branches, goes to the
        // library handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the non-premium message dialog with the given cancel and purchase listeners.
     * Cancelling it, for example with back, also hides myProgressBar and dismisses the dialog.
     */
    public CustomAlertDialog createPremiumStatusErrorDialog(Activity activity,
                                                            DialogInterface.OnClickListener positiveListener,
                                                            DialogInterface.OnClickListener cancelListener) {
        CustomAlertDialog dialog = new CustomAlertDialog.Builder(activity)
                .setMessage(com.renvetro.ss.teamnote_chatt.R.string.msg_err_not_premium_member)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (myProgressBar != null) {
                            myProgressBar.setVisibility(View.GONE);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .setPositiveButton(com.renvetro.ss.teamnote_chatt.R.string.com_purchase,
                        positiveListener)
                .create();
        return dialog;
    }

}
