package com.google.android.gms.maps;

/**
 * Stand-in for the Maps API's OnMapReadyCallback (a renderer, not added here).
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
