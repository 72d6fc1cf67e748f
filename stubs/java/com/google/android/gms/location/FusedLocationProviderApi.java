package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' fused location provider (a device service, not added here): the
 * device's location is the one a run sets with {@link #setLocation(Location)} (none until then).
 * Registered listeners get it on the main thread when they register and on each change.
 */
public class FusedLocationProviderApi {

    private static Location sLocation;
    private static final List<LocationListener> sListeners = new ArrayList<LocationListener>();

    /** Sets where this device is (null: no fix), and tells the registered listeners. */
    public static void setLocation(Location location) {
        synchronized (sListeners) {
            sLocation = location == null ? null : new Location(location);
            for (LocationListener listener : sListeners) {
                deliver(listener);
            }
        }
    }

    public Location getLastLocation(GoogleApiClient client) {
        synchronized (sListeners) {
            return sLocation == null ? null : new Location(sLocation);
        }
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        synchronized (sListeners) {
            if (!sListeners.contains(listener)) {
                sListeners.add(listener);
            }
            deliver(listener);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    /** Posts the current location to the listener, if it is still registered then. */
    private static void deliver(final LocationListener listener) {
        if (sLocation == null) {
            return;
        }
        final Location location = new Location(sLocation);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (sListeners) {
                    if (!sListeners.contains(listener)) {
                        return;
                    }
                }
                listener.onLocationChanged(location);
            }
        });
    }
}
