/*
 * Copies the bundled stamp packs out of the assets folder and registers them in the database on
 * IntentService's worker thread. On Android 8 and later, onStartCommand first puts the service in
 * the foreground and then hands the intent to the IntentService queue. onHandleIntent chooses the
 * stamp codes from the update flag and calls doDeploy for each one, which copies the asset files,
 * parses the pack JSON through StampManager and saves the pack with a running display order.
 */
package com.renvetro.ss.teamnote_chatt.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.Logger;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.entity.StampEntity;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeployStampService extends IntentService {

    private static final String TAG = "DeployStampService";

    private AssetManager mAssetManager;
    private StampManager mStampManager;
    private String ChannelId = "deploy_stamp_service";

    public DeployStampService() {
        super("DeployStampService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Android8以上ではフォアグラウンド通知を表示してから処理を開始します。
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // From Android 8 a started service must call startForeground soon after it starts, so the
        // channel and notification are set up before the work is queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "teamnote.stamp.service",
                    "teamnote system",
                    NotificationManager.IMPORTANCE_MIN);
            // ライトの設定
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // バッジの設定
            notificationChannel.setShowBadge(true);
            // ロック画面での表示レベルの設定。ここではプライバシーを重視します。
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            Notification notification = new Notification.Builder(getApplicationContext(), "teamnote.stamp.service").build();

            startForeground(101, notification);
        }

        // IntentService's onStartCommand queues the intent for onHandleIntent. Its return value is
        // replaced by START_NOT_STICKY, so the service is not restarted if the process is killed.
        super.onStartCommand(intent, flags, startId);

        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both managers are rebuilt for each intent, and doDeploy reads these fields, so they must
        // be set before either loop runs.
        mStampManager = new StampManager(getApplicationContext());
        mAssetManager = getApplicationContext().getAssets();

        if (!intent.getBooleanExtra(Intents.INTENT_KEY_IS_DEPLOY_UPDATE, false)) {
            int order = 1;
            for (String stampCode : StampManager.DEPLOY_BASIC_STAMPS) {
                doDeploy(stampCode, order++);
            }
        } else {
            // On update the order keeps counting across all three lists: with two spread codes,
            // the first basic stamp gets order 3. A code that appears in more than one list is
            // deployed again with a later order.
            List<String> list = new ArrayList<>();
            list.addAll(StampManager.getHaveSpreadStampCodeList(getApplicationContext()));
            list.addAll(StampManager.DEPLOY_BASIC_STAMPS);
            list.addAll(StampManager.DEPLOY_UPDATE_STAMPS);
            int order = 1;
            for (String stampCode : list) {
                doDeploy(stampCode, order++);
            }
        }

        stopForeground(true);
    }

    /**
     * Returns false when the pack JSON cannot be parsed or an asset read fails, and otherwise the
     * database save result. onHandleIntent does not check it, so one failed code does not stop the
     * rest.
     */
    private boolean doDeploy(String stampCode, int order) {
        try {
            String dirName = "stamp/" + stampCode;
            // Each pack's assets sit under stamp/<code>, and every file listed there is copied out
            // before the JSON is read.
            String[] files = mAssetManager.list(dirName);
            for (String fileName : files) {
                mStampManager.copyAssetsFile(stampCode, fileName); // 展開
            }
            StampEntity.PackResult packResult = mStampManager.loadJson(stampCode); // 展開したJSONを解析
            if (packResult == null) {
                return false;
            }
            return mStampManager.saveDatabase(packResult, order, false); // DB登録
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        Logger.dbg(TAG, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
    }
}
