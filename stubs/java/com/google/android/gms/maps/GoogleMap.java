/*
 * Keeps the camera (mTarget, mZoom), the markers and the my-location fix in fields that the inner
 * MapView reads to draw, to hit-test taps, to turn a long press into a point and to build its
 * content description. Each change calls invalidate to redraw. Nothing is fetched from a server:
 * the map is drawn from these fields alone.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps API's GoogleMap (a map renderer, not added here): a plain view in Web
 * Mercator around a centre and zoom, with no tiles. It draws a grid, the markers (their image or
 * a dot, and their title) and the my-location dot; tapping near a marker clicks it, a long press
 * reports the point pressed. The my-location layer follows the stand-in fused location unless a
 * {@link LocationSource} is set.
 */
public class GoogleMap {

    /** Told once the map has been laid out. */
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** Told each new location of the my-location layer. */
    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    /** Told the point of a long press. */
    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    /** Told a tapped marker; true means the tap is handled and the camera stays. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** Gets the picture of the map. */
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    /** Makes a marker's info window. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final float TILE_DP = 256;

    private final MapView mView;
    private final float mDensity;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private Location mMyLocation;
    private boolean mMyLocationEnabled;
    private LocationSource mLocationSource;
    private LocationSource mActiveSource;
    private OnMapLoadedCallback mOnMapLoadedCallback;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    GoogleMap(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mView = new MapView(context);
    }

    View getView() {
        return mView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mBounds != null) {
            fitBounds(update);
        } else {
            mTarget = update.mTarget;
            if (!Float.isNaN(update.mZoom)) {
                mZoom = Math.max(2, Math.min(21, update.mZoom));
            }
        }
        mView.invalidate();
    }

    /** Moves at once: the stand-in does not animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                mMarkers.remove(marker[0]);
                mView.invalidate();
            }
        });
        mMarkers.add(marker[0]);
        mView.invalidate();
        return marker[0];
    }

    public void clear() {
        mMarkers.clear();
        mView.invalidate();
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The Maps API throws a SecurityException here when the app lacks location permission;
        // this stub makes no permission check and starts the location source either way.
        mMyLocationEnabled = enabled;
        restartLocationSource();
    }

    public void setLocationSource(LocationSource source) {
        mLocationSource = source;
        restartLocationSource();
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
        // The Maps API reports loaded once its tiles are rendered; here a map already laid out
        // reports on a later pass of the view's message queue, and one not yet laid out reports at
        // its first layout with a nonzero width.
        if (mView.getWidth() > 0) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    mView.reportLoaded();
                }
            });
        }
    }

    /** Draws the map at the view's size (256dp square before layout). */
    public void snapshot(final SnapshotReadyCallback callback) {
        final int width = mView.getWidth() > 0 ? mView.getWidth() : (int) (TILE_DP * mDensity);
        final int height = mView.getHeight() > 0 ? mView.getHeight() : (int) (TILE_DP * mDensity);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mView.render(new Canvas(bitmap), width, height);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    private void restartLocationSource() {
        if (mActiveSource != null) {
            mActiveSource.deactivate();
            mActiveSource = null;
        }
        if (!mMyLocationEnabled) {
            return;
        }
        mActiveSource = mLocationSource != null ? mLocationSource : new FusedLocationSource();
        mActiveSource.activate(new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                mMyLocation = location;
                mView.invalidate();
                if (mOnMyLocationChangeListener != null) {
                    mOnMyLocationChangeListener.onMyLocationChange(location);
                }
            }
        });
    }

    private void fitBounds(CameraUpdate update) {
        final double west = worldX(update.mBounds.southwest.longitude, 1);
        final double east = worldX(update.mBounds.northeast.longitude, 1);
        final double north = worldY(update.mBounds.northeast.latitude, 1);
        final double south = worldY(update.mBounds.southwest.latitude, 1);
        // The Maps API throws an IllegalStateException for a bounds update before the map has been
        // laid out; this stub instead fits the box into a 256dp square in that case.
        final int width = Math.max(1, (mView.getWidth() > 0 ? mView.getWidth() : (int) (TILE_DP * mDensity)) - 2 * update.mPadding);
        final int height = Math.max(1, (mView.getHeight() > 0 ? mView.getHeight() : (int) (TILE_DP * mDensity)) - 2 * update.mPadding);
        final double scale = Math.min(width / Math.max(east - west, 1e-9), height / Math.max(south - north, 1e-9));
        mZoom = (float) Math.max(2, Math.min(21, Math.log(scale) / Math.log(2)));
        mTarget = fromWorld((west + east) / 2, (north + south) / 2, 1);
    }

    /** Pixels across the world at this scale (1 = zoom 0). */
    private double worldSize(double scale) {
        return TILE_DP * mDensity * scale;
    }

    private double worldX(double longitude, double scale) {
        return (longitude + 180) / 360 * worldSize(scale);
    }

    private double worldY(double latitude, double scale) {
        final double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(scale);
    }

    private LatLng fromWorld(double x, double y, double scale) {
        final double size = worldSize(scale);
        final double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, x / size * 360 - 180);
    }

    /** The my-location layer's default source: the stand-in fused location provider. */
    private static class FusedLocationSource implements LocationSource, LocationListener {
        private OnLocationChangedListener mListener;

        @Override
        public void activate(OnLocationChangedListener listener) {
            mListener = listener;
            LocationServices.FusedLocationApi.requestLocationUpdates(null, LocationRequest.create(), this);
        }

        @Override
        public void deactivate() {
            LocationServices.FusedLocationApi.removeLocationUpdates(null, this);
        }

        @Override
        public void onLocationChanged(Location location) {
            mListener.onLocationChanged(location);
        }
    }

    /** The plain view the map is drawn in. */
    private class MapView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mTouchX;
        private float mTouchY;

        MapView(Context context) {
            super(context);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tap();
                }
            });
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (mOnMapLongClickListener == null) {
                        return false;
                    }
                    mOnMapLongClickListener.onMapLongClick(toLatLng(mTouchX, mTouchY, getWidth(), getHeight()));
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            mTouchX = event.getX();
            mTouchY = event.getY();
            return super.onTouchEvent(event);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (right > left) {
                reportLoaded();
            }
        }

        void reportLoaded() {
            final OnMapLoadedCallback callback = mOnMapLoadedCallback;
            mOnMapLoadedCallback = null;
            if (callback != null) {
                callback.onMapLoaded();
            }
        }

        @Override
        public void invalidate() {
            super.invalidate();
            final StringBuilder description = new StringBuilder("map " + mTarget + " zoom " + mZoom);
            for (Marker marker : mMarkers) {
                description.append("; marker ").append(marker.getTitle() != null ? marker.getTitle() : marker.getPosition());
            }
            setContentDescription(description);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            render(canvas, getWidth(), getHeight());
        }

        /** Clicks the marker within 24dp of the tap, nearest first; by default the camera centres on it. */
        private void tap() {
            Marker nearest = null;
            double best = 24 * mDensity;
            for (Marker marker : mMarkers) {
                final float[] p = toScreen(marker.getPosition(), getWidth(), getHeight());
                final double distance = Math.hypot(p[0] - mTouchX, p[1] - mTouchY);
                if (distance <= best) {
                    best = distance;
                    nearest = marker;
                }
            }
            // With no listener, or one returning false, the Maps API also opens the marker's info
            // window; this stub only centres the camera and shows no info window.
            if (nearest != null && (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(nearest))) {
                moveCamera(CameraUpdateFactory.newLatLng(nearest.getPosition()));
            }
        }

        private float[] toScreen(LatLng point, int width, int height) {
            final double scale = Math.pow(2, mZoom);
            return new float[] {
                    (float) (worldX(point.longitude, scale) - worldX(mTarget.longitude, scale) + width / 2.0),
                    (float) (worldY(point.latitude, scale) - worldY(mTarget.latitude, scale) + height / 2.0)};
        }

        private LatLng toLatLng(float x, float y, int width, int height) {
            final double scale = Math.pow(2, mZoom);
            return fromWorld(worldX(mTarget.longitude, scale) + x - width / 2.0,
                    worldY(mTarget.latitude, scale) + y - height / 2.0, scale);
        }

        void render(Canvas canvas, int width, int height) {
            canvas.drawColor(Color.rgb(0xE8, 0xEA, 0xD8));
            final double scale = Math.pow(2, mZoom);
            final float tile = TILE_DP * mDensity;
            final float offsetX = (float) ((width / 2.0 - worldX(mTarget.longitude, scale)) % tile);
            final float offsetY = (float) ((height / 2.0 - worldY(mTarget.latitude, scale)) % tile);
            mPaint.setColor(Color.rgb(0xC8, 0xCC, 0xB8));
            mPaint.setStrokeWidth(mDensity);
            for (float x = offsetX; x < width; x += tile) {
                canvas.drawLine(x, 0, x, height, mPaint);
            }
            for (float y = offsetY; y < height; y += tile) {
                canvas.drawLine(0, y, width, y, mPaint);
            }
            mPaint.setTextSize(14 * mDensity);
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (Marker marker : mMarkers) {
                final float[] p = toScreen(marker.getPosition(), width, height);
                final Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
                float top;
                if (icon != null) {
                    top = p[1] - icon.getHeight();
                    canvas.drawBitmap(icon, p[0] - icon.getWidth() / 2f, top, null);
                } else {
                    top = p[1] - 16 * mDensity;
                    mPaint.setColor(Color.rgb(0xD0, 0x30, 0x30));
                    canvas.drawCircle(p[0], p[1] - 8 * mDensity, 8 * mDensity, mPaint);
                }
                if (marker.getTitle() != null) {
                    mPaint.setColor(Color.rgb(0x20, 0x20, 0x20));
                    canvas.drawText(marker.getTitle(), p[0], top - 4 * mDensity, mPaint);
                }
            }
            if (mMyLocation != null) {
                final float[] p = toScreen(new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()), width, height);
                mPaint.setColor(Color.WHITE);
                canvas.drawCircle(p[0], p[1], 9 * mDensity, mPaint);
                mPaint.setColor(Color.rgb(0x20, 0x70, 0xE0));
                canvas.drawCircle(p[0], p[1], 6 * mDensity, mPaint);
            }
        }
    }
}
