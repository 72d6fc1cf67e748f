package com.google.android.gms.maps.model;

/**
 * Stand-in for the Maps API's Marker (a renderer, not added here): a marker on the stand-in map;
 * {@link #remove()} takes it off.
 */
public final class Marker {

    private final MarkerOptions mOptions;
    private final Runnable mOnRemove;

    /** Made by the stand-in map, which passes what removing the marker does. */
    public Marker(MarkerOptions options, Runnable onRemove) {
        mOptions = options;
        mOnRemove = onRemove;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }

    public void remove() {
        mOnRemove.run();
    }
}
