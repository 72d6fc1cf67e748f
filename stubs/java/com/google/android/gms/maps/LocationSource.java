package com.google.android.gms.maps;

import android.location.Location;

/**
 * Stand-in for the Maps API's LocationSource (a renderer, not added here): feeds the map's
 * my-location layer.
 */
public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    /** Takes the locations a source reports. */
    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
