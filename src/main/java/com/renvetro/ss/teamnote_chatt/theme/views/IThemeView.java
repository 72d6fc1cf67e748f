/*
 * Lets themed views be refreshed and asked whether they hold theme attributes.
 */
package com.renvetro.ss.teamnote_chatt.theme.views;

public interface IThemeView {
    void doRefresh();

    boolean isTypedArrayRecycled();
}
