package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 hit builder (not served): collects a hit's parameters.
 */
public class MapBuilder {

    private final Map<String, String> mParams = new HashMap<String, String>();

    /** A screen-view hit; the screen name goes in "&cd". */
    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public MapBuilder set(String name, String value) {
        mParams.put(name, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(mParams);
    }
}
