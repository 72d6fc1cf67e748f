package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' ResultCallback (not added here): hears a {@link PendingResult}.
 */
public interface ResultCallback<R> {

    void onResult(R result);
}
