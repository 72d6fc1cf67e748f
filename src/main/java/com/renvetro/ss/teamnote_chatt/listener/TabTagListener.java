/*
 * Callback that receives the tag of the tab just selected.
 */
package com.renvetro.ss.teamnote_chatt.listener;

/**
 * タブを選択したときのリスナ
 */
public interface TabTagListener {

    void onTabSelectSuccess(String tag);

}
