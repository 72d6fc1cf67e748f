package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest (not added here): the accuracy asked for. The
 * stand-in fused provider has one location, so the priority does not change what is delivered.
 */
public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
