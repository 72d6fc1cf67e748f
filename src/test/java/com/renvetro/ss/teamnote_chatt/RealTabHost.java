package com.renvetro.ss.teamnote_chatt;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting (robolectric.properties): lets Android's own TabHost and TabSpec code run under
 * Robolectric, whose legacy shadows of them keep the tabs in a list and never put the indicators
 * into the TabWidget, where MainActivity reads its tabs back.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** TabHost.TabSpec's own code. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
