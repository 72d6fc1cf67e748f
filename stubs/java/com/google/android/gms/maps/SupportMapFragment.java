package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps API's SupportMapFragment (a renderer, not added here): holds the plain
 * stand-in map view and hands its {@link GoogleMap} to the callbacks once the view exists.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mPending = new ArrayList<OnMapReadyCallback>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(inflater.getContext());
        for (OnMapReadyCallback callback : mPending) {
            getMapAsync(callback);
        }
        mPending.clear();
        return mMap.getView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap.setMyLocationEnabled(false);
        mMap = null;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final GoogleMap map = mMap;
        if (map == null) {
            mPending.add(callback);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
