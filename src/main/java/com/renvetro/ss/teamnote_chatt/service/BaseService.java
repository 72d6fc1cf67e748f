/*
 * Base for the app's services. It logs each lifecycle callback under one tag and stores the App
 * instance in mApp during onCreate, so subclasses can use mApp once they have called
 * super.onCreate(). Binding returns no binder unless a subclass overrides onBind, and a
 * main-looper Handler is provided for posting work back to the UI thread.
 */
package com.renvetro.ss.teamnote_chatt.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.renvetro.ss.teamnote_chatt.App;

/**
 * 各サービス基底抽象クラスです。ライフサイクルでのログ処理、Applicationクラスのインスタンス取得処理を定義しています。
 *
 */
public abstract class BaseService extends Service {
    /** TAG_LC: ログタグ */
    protected static final String TAG_LC = "lifecycle-service";
    /** mApp: mAppアプリケーションクラス */
    protected App mApp;
    /**
     * Bound to the main looper, so runnables posted here run on the main thread whatever thread
     * posts them.
     */
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * コンストラクタ
     */
    public BaseService() {
    }

    @Override
    public void onCreate() {
        Log.d(TAG_LC, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onCreate();
        // Set after super.onCreate(), so a subclass must call super first before touching mApp, as
        // DownloadMaskService does.
        mApp = getApp();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG_LC, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // Null means clients cannot bind to this service unless a subclass overrides onBind.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG_LC, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onStart(intent, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG_LC, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG_LC, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG_LC, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG_LC, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        super.onDestroy();
    }

    /**
     * アプリケーションクラスのインスタンスを取得します。
     * @return アプリケーションクラス
     */
    protected App getApp() {
        // Throws ClassCastException if the process's Application object is not an App.
        return (App) getApplication();
    }

}
