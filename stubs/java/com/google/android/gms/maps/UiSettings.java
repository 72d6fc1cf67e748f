package com.google.android.gms.maps;

/**
 * Stand-in for the Maps API's UiSettings (a renderer, not added here). The stand-in map has no
 * toolbar, location button or gestures beyond tap and long press, so these settings change
 * nothing.
 */
public final class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
