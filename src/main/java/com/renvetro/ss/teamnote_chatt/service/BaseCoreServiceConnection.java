/*
 * Adapts Android's ServiceConnection for binding to CoreService in the same process: on connect it
 * unwraps the binder into the CoreService instance and hands it to the subclass's onConnected, and
 * on disconnect it calls onDisconnected, logging each callback.
 */
package com.renvetro.ss.teamnote_chatt.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * コアサービスへの接続クラスを行う抽象クラスです。
 */
public abstract class BaseCoreServiceConnection implements ServiceConnection {
    /**
     * ログタグ
     */
    protected static final String TAG_EVENT = "event-servconn";

    /**
     * ServiceConnectionインターフェースQコールバックメソッドです。
     * @param name コンポーネント
     * @param service サービス
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Frame 0 of a fresh Throwable is the current method, so this logs, for example,
        // "MyConnection#onServiceConnected" with the runtime subclass name.
        Log.d(TAG_EVENT, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        // The cast holds only for a LocalBinder returned by CoreService; any other binder type
        // throws ClassCastException here.
        CoreService core = ((CoreService.LocalBinder) service).getService();
        onConnected(core);
    }

    /**
     * ServiceConnectionインターフェースQコールバックメソッドです。
     * @param name コンポーネント
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG_EVENT, this.getClass().getSimpleName() + "#" + new Throwable().getStackTrace()[0].getMethodName());
        onDisconnected();
    }

    /**
     * 接続した場合のコールバックメソッドです。
     * @param service CoreService
     */
    public abstract void onConnected(CoreService service);

    /**
     * 切断された場合のコールバックメソッドです。
     */
    public abstract void onDisconnected();
}
