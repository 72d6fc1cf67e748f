package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api key (Play services are not added here): names an API a
 * {@link GoogleApiClient} uses; O is the type of the options it takes.
 */
public final class Api<O> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
