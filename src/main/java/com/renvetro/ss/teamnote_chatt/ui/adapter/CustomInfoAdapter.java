/*
 * Supplies the contents of a Google Maps marker info window. One view inflated in the constructor
 * is reused for every marker and always shows the bitmap given at construction.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.renvetro.ss.teamnote_chatt.R;

public class CustomInfoAdapter implements GoogleMap.InfoWindowAdapter {

    private Context context;
    private Bitmap bitmap;
    private View customView;

    public CustomInfoAdapter(Context context,Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
        customView = View.inflate(context, R.layout.custom_info_window, null);
    }

    /**
     * Returning null makes the map keep its default window frame and call getInfoContents for the
     * inner view.
     */
    @Override
    public View getInfoWindow(final Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(final Marker marker) {

        // The same bitmap is set on every call, so all markers using this adapter show one image.
        if(customView != null) {
            ImageView imageView = customView.findViewById(R.id.circleView);
            imageView.setImageBitmap(bitmap);
        }

        return customView;
    }


}
