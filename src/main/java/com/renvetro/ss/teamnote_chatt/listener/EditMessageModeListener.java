package com.renvetro.ss.teamnote_chatt.listener;

/**
 * Receives edit mode changes; isMode stays true while editing.
 */
public interface EditMessageModeListener {

    /**
     * 編集モード状態のリスナー
     * @param isMode 編集モードなら true
     */
    public void onListenerEditMessageMode(boolean isMode);

}
