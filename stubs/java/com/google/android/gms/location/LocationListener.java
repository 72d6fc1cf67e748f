package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Play services' fused location listener (not added here): hears each new location.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
