/*
 * Shows a map and a list of nearby users, driven by the device's location and by server responses.
 * onActivityCreated adds a hidden child map and asks for it asynchronously. onMapReady starts the
 * LocationHelper built in onCreateView, and its first fix leads to taskGetLocation.
 * getLocationCallBack then shows the map and searches for friends, and getFindFriendCallBack
 * passes the result to setMapFromResult and friendArrayParse. Those fill the adapter and start a
 * background task that loads avatars and posts map markers. A check-in (checkInMap, or auto mode)
 * requests fresh updates, registers the fix through taskRegisterLocation and then searches within
 * the stored meter radius. mLocation, meter, mapLoadReady and mPendingLocationSource are shared by
 * all these callbacks, so their order of arrival matters.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.AvatarImage;
import com.renvetro.ss.teamnote_chatt.custom.ProfileImageView;
import com.renvetro.ss.teamnote_chatt.manager.IconManager;
import com.renvetro.ss.teamnote_chatt.task.BaseApiTaskWithToken;
import com.renvetro.ss.teamnote_chatt.task.FindFriendTask;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.FindFriendActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.FindFriendDetailActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.FriendInfo;
import com.renvetro.ss.teamnote_chatt.ui.adapter.FriendAdapter;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.LocationHelper;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment 親
 */
public class FindFriendParentFragment extends BaseFragment implements OnMapReadyCallback,
        AdapterView.OnItemClickListener {

    private ListView friendListView;
    private Activity mActivity;
    private ProgressDialog mProgressDialog;
    private SupportMapFragment mapFragment;
    private FriendAdapter friendAdapter;
    private TextView emptyView;
    /**
     * Server-reported coordinates filled by mapLocationCreate; they keep the -1 sentinel until an
     * OK location response arrives.
     */
    private double mLatitude = -1;
    private double mLongitude = -1;
    private LocationManager locationManager;
    private GoogleMap mGoogleMap;
    /**
     * Latest device fix, written by the helper's onConnected, its onLocationChanged and
     * locationListener; many paths stop early while it is null.
     */
    private Location mLocation;
    /**
     * Set only in onMapLoaded; until then settingMyLocation parks the position in
     * mPendingLocationSource, and camera moves use plain center or zoom updates instead of bounds.
     */
    private boolean mapLoadReady = false;
    /**
     * Position waiting to be applied as the map's location source once the map has finished
     * loading.
     */
    private MyLocationSource mPendingLocationSource;
    /**
     * Current avatar loader; friendArrayParse cancels it before starting a new one, and onDestroy
     * and taskCancel cancel it too.
     */
    AsyncTask<ArrayList<FriendInfo>, Void, Void> asyncTask;

    private LocationHelper locationHelper;
    /**
     * Once true, a 4041 reply to a check-in no longer triggers taskFirstRegisterLocation, which
     * stops that callback from calling itself again and again.
     */
    private boolean retryCheckIn = false;
    private boolean isExecuted = false;
    /**
     * Toggled by mapNotOperation; when false, parsed friends are not added to the list and queued
     * markers are dropped on the main thread.
     */
    private boolean mapOperation = true;
    /**
     * Set by checkInMap so the next fix registers the location even with auto check-in off;
     * cleared right after the registration is sent.
     */
    private boolean adminCheckIn = false;

    // 許容するメーターをStartActivityから受け取る
    private int meter = 0;
    /**
     * Guards setupLocationHelper; it becomes true once onConnected finds both a fix and a ready
     * map.
     */
    private boolean isSetUpFinished = false;
    /**
     * Makes the GPS fallback display or the settings dialog appear at most once for this fragment
     * instance.
     */
    private boolean isShowSetUpAlert = false;

    /**
     * LocationManager listener that unregisters itself on its first fix. Each registration
     * therefore yields one server lookup and one pass through locationChanged.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Removing the listener first keeps later fixes from repeating the server request.
            locationManager.removeUpdates(locationListener);
            mLocation = location;
            FindFriendTask.taskGetLocation(mApp, getLocationCallBack());
            locationChanged();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("onStatusChanged", "provider" + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("onProviderEnabled", "provider" + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("onProviderDisabled", "provider" + provider);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a FindFriendActivity host becomes the OnMyLocation target; with any other host
        // onMyLocation stays null, and the null checks skip the notifications.
        if (activity instanceof FindFriendActivity) {
            onMyLocation = (OnMyLocation) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the list and its adapter, the progress dialog and the location helper. The helper
        // must exist before onMapReady calls locationHelper.start().
        View view = inflater.inflate(R.layout.fragment_parent, container, false);
        friendListView = (ListView) view.findViewById(R.id.friendListView);
        emptyView = (TextView) view.findViewById(R.id.myEmpty);
        friendAdapter = new FriendAdapter(getActivity(), R.layout.listitem_fragment);
        friendListView.setAdapter(friendAdapter);
        friendListView.setOnItemClickListener(this);
        mProgressDialog = new ProgressDialog(getActivity());
        mActivity = getActivity();
        setupLocationHelper();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a fresh creation adds a new map fragment. The map stays hidden until a location
        // response or the GPS fallback shows it, and the spinner runs until a callback hides it.
        if (savedInstanceState == null) {
            mapFragment = new SupportMapFragment();
            // The map is requested before the fragment is committed; onMapReady fires later on the
            // main thread.
            mapFragment.getMapAsync(this);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            // While the map is hidden, animateToMeters returns without moving the camera.
            transaction.add(R.id.mapContainer, mapFragment).hide(mapFragment);
            transaction.commit();
            showProgressDialog();
        }
    }

    /**
     * Map上に表示するLocationHelper
     */
    public void setupLocationHelper() {
        if (!isSetUpFinished) {
            locationHelper = new LocationHelper(getActivity()) {
                @Override
                public void onConnected(Bundle bundle) {
                    // The last known location can be null, for example right after location
                    // services were turned on. That case falls through to the fallback branch.
                    mLocation = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);
                    // Both values are needed because settingMapLocation dereferences mGoogleMap.
                    // After this, the server lookup decides whether the map is shown.
                    if (mLocation != null && mGoogleMap != null) {
                        settingMapLocation(mLocation);
                        settingMyLocation(mLocation.getLatitude(), mLocation.getLongitude());
                        FindFriendTask.taskGetLocation(mApp, getLocationCallBack());
                        isSetUpFinished = true;

                    } else {
                        hideProgressDialog();
                        // Without a usable fix or map: if isGpsEnabled reports true, the list
                        // turns empty and the fallback map appears; otherwise a non-cancelable
                        // dialog offers the location settings screen. Either branch runs only
                        // once, through isShowSetUpAlert.
                        if ((LocationHelper.isGpsEnabled(getApplicationContext())) && !isShowSetUpAlert) {
                            ((FindFriendActivity) mActivity).checkButton(false, false);
                            setEmptyVisiblity(true);
                            showGPSdisabledDisplay();
                            isShowSetUpAlert = true;

                        } else if (!isShowSetUpAlert) {
                            isShowSetUpAlert = true;
                            new CustomAlertDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setMessage(R.string.msg_request_location)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            // Opens the system location source settings; nothing
                                            // here re-runs the setup when the user comes back.
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            startActivity(intent);
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .create().show();
                        }
                    }
                }

                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    // A failed connection only hides the spinner; the 5-second check in
                    // showProgressDialog is what restarts the helper.
                    super.onConnectionFailed(connectionResult);
                    hideProgressDialog();
                }

                @Override
                public void onLocationChanged(Location location) {
                    // Fixes from retryLocation's update request arrive here, so each check-in
                    // reaches locationChanged.
                    super.onLocationChanged(location);
                    mLocation = location;
                    locationChanged();
                }
            };
        }
    }

    /**
     * Handles a fresh fix. It moves the my-location source to the fix. If the map has loaded and a
     * radius is set, it fits the camera to that radius; otherwise it only centers. Then it
     * registers the location when auto check-in is on or a manual check-in is pending. The caller
     * must have set mLocation.
     */
    private void locationChanged() {
        hideProgressDialog();
        settingMyLocation(mLocation.getLatitude(), mLocation.getLongitude());
        LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        if (mapLoadReady && meter != 0) {
            animateToMeters(meter, latLng);
        } else {
            settingMapLocation(mLocation);
        }
        // Registration answers arrive in getCheckInLocationCallBack. Clearing adminCheckIn makes a
        // manual check-in apply to one fix only.
        if (mApp.getAutoCheckInMode() || adminCheckIn) {
            FindFriendTask.taskRegisterLocation(mApp, latLng, getCheckInLocationCallBack());
            adminCheckIn = false;
        }
    }

    /**
     * Mapに位置情報表示
     *
     * @param location GoogleMapに表示する更新された位置情報
     */
    private void settingMapLocation(Location location) {

        // Pans to the fix at the current zoom level; the caller must make sure mGoogleMap is
        // non-null.
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(new LatLng(lat, lon));
        mGoogleMap.animateCamera(cameraUpdate);
        hideProgressDialog();
    }

    /**
     * 位置情報再取得
     *
     * @param googleApiClient GoogleApiClient
     */
    private void retryLocation(GoogleApiClient googleApiClient) {
        // Without a client there is nothing to request, so the spinner is closed and the check-in
        // ends here.
        if (googleApiClient == null) {
            hideProgressDialog();
            return;
        }
        // Balanced-power updates are sent to locationHelper, whose onLocationChanged calls
        // locationChanged; this method never removes the request.
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
        fusedLocationProviderApi.requestLocationUpdates(googleApiClient, request, locationHelper);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The my-location layer then takes its position from whatever LocationSource
        // settingMyLocation installs. Starting the helper here makes onConnected run only after
        // mGoogleMap is set.
        googleMap.setMyLocationEnabled(true);
        locationHelper.start();
        UiSettings uiSettings = mGoogleMap.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        // Zoom gestures stay off; the zoom level comes only from animateToMeters or the fixed zoom
        // of 10.
        uiSettings.setZoomGesturesEnabled(false);
        mGoogleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                mapLoadReady = true;
                // Applies a position that settingMyLocation stored before the map finished
                // loading, then drops it so it is used once.
                if (mPendingLocationSource != null && mGoogleMap != null) {
                    mGoogleMap.setLocationSource(new MyLocationSource(mPendingLocationSource.latitude, mPendingLocationSource.longitude));
                    mPendingLocationSource = null;
                }
            }
        });
    }

    /**
     * Parses a server location response. Nothing happens unless http_status is present and equal
     * to 200. The coordinates go to the my-location source and the camera: a 10000 m radius fit
     * once the map has loaded (12,500 m after the 1.25 factor), or a direct move at zoom level 10
     * before that.
     */
    private void mapLocationCreate(String latLng) {

        try {
            JSONObject object = new JSONObject(latLng);

            if (object.has("http_status")) {
                int httpStatus = object.optInt("http_status");
                if (httpStatus != HttpURLConnection.HTTP_OK) {
                    return;
                }

                // optDouble gives NaN for a missing key, and that NaN would pass into the LatLng
                // unchecked.
                mLatitude = object.optDouble("latitude");
                mLongitude = object.optDouble("longitude");
                LatLng CITY = new LatLng(mLatitude, mLongitude);

                settingMyLocation(mLatitude, mLongitude);
                if (mapLoadReady) {
                    animateToMeters(10000, CITY);
                } else {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(CITY, 10);
                    mGoogleMap.moveCamera(cameraUpdate);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Before the map has loaded, the position is only remembered; onMapLoaded applies it later.
     * Afterwards a new source replaces the old one at once.
     */
    private void settingMyLocation(double latitude, double longitude) {
        if (!mapLoadReady) {
            mPendingLocationSource = new MyLocationSource(latitude, longitude);
        } else {
            if (mGoogleMap != null) {
                MyLocationSource myLocationSource = new MyLocationSource(latitude, longitude);
                mGoogleMap.setLocationSource(myLocationSource);
            }
        }
    }

    /**
     * Fixed LocationSource: activate sends one Location with the provider name "CheckIn" straight
     * away, so the my-location dot shows the given coordinates instead of live GPS. deactivate has
     * nothing to stop.
     */
    private class MyLocationSource implements LocationSource {
        private double latitude;
        private double longitude;

        public MyLocationSource(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void activate(OnLocationChangedListener onLocationChangedListener) {
            Location location = new Location("CheckIn");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            onLocationChangedListener.onLocationChanged(location);
        }

        @Override
        public void deactivate() {

        }
    }

    /**
     * Handles the taskGetLocation reply. An empty result returns right away and leaves the spinner
     * up. Otherwise the branch depends on three things: the HTTP status, the current GPS state
     * together with the app's GPS search mode, and whether a fix exists.
     */
    private BaseApiTaskWithToken.ApiFinishCallback getLocationCallBack() {
        return new BaseApiTaskWithToken.ApiFinishCallback() {
            @Override
            public void callback(String result) {
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                try {
                    // If the host is gone or finishing, the reply is dropped so no dialog or
                    // fragment transaction touches a dead activity.
                    if (mActivity == null || mActivity.isFinishing()) {
                        hideProgressDialog();
                        return;
                    }
                    boolean currentGpsState = LocationHelper.isGpsEnabled(getApplicationContext());
                    boolean currentActiveState = mApp.getGpsSearchMode();
                    JSONObject object = new JSONObject(result);
                    int httpStatus = object.optInt("http_status");
                    int responseCode = object.optInt("code");

                    if (httpStatus == HttpURLConnection.HTTP_OK) {

                        // OK status, GPS on and search mode on: with a fix, the map is shown and
                        // positioned from the server coordinates, friends within 10000 m are
                        // searched and the host is told alreadyCheckIn. Without a fix, the
                        // fallback display is shown.
                        if (currentGpsState && currentActiveState) {
                            if (mLocation == null) {
                                showGPSdisabledDisplay();
                                hideProgressDialog();
                            } else {
                                // Enabling all gestures turns zoom back on, so zoom is switched
                                // off again afterwards; swapping the two calls would leave pinch
                                // zoom active.
                                UiSettings uiSettings = mGoogleMap.getUiSettings();
                                uiSettings.setAllGesturesEnabled(true);
                                uiSettings.setZoomGesturesEnabled(false);
                                mapLocationCreate(result);
                                getChildFragmentManager().beginTransaction().show(mapFragment).commit();
                                FindFriendTask.taskFindFriend(mApp, 10000, getFindFriendCallBack());
                                if (onMyLocation != null) {
                                    onMyLocation.alreadyCheckIn();
                                }
                            }

                        } else {
                            showGPSdisabledDisplay();
                            hideProgressDialog();
                        }

                    } else {
                        if (currentGpsState && currentActiveState) {
                            // A non-OK reply with body code 4041 and a known fix shows the map
                            // centered on the device at zoom level 10. Auto or manual check-in
                            // then registers the fix with meter forced to 10000, so the follow-up
                            // search uses that radius.
                            if (responseCode == 4041) {
                                if (locationHelper != null && mLocation != null) {
                                    getChildFragmentManager().beginTransaction().show(mapFragment).commit();
                                    LatLng CITY = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(CITY, 10);
                                    // 地図をセットする
                                    if (mGoogleMap != null) {
                                        mGoogleMap.moveCamera(cameraUpdate);
                                    }
                                    if (mApp.getAutoCheckInMode() || adminCheckIn) {
                                        meter = 10000;
                                        FindFriendTask.taskRegisterLocation(mApp, CITY, getCheckInLocationCallBack());
                                        adminCheckIn = false;
                                    }
                                }
                                // notCheckIn goes to the host for every 4041 reply, even when
                                // there was no fix to show.
                                if (onMyLocation != null) {
                                    onMyLocation.notCheckIn();
                                }
                            } else {
                                hideProgressDialog();
                            }
                        } else {
                            showGPSdisabledDisplay();
                            hideProgressDialog();
                        }
                    }

                    // Whatever the branch, the empty-list view is shown while the host reports no
                    // check-in. The cast requires the host to be a FindFriendActivity.
                    if (!((FindFriendActivity) mActivity).isCheckedIn()) {
                        setEmptyVisiblity(true);
                    }
                    hideProgressDialog();
                } catch (JSONException e) {
                    // 解析に失敗した場合は何もしない
                }

            }
        };
    }

    /**
     * Fallback display: the map is shown anyway and the my-location source is set to a fixed
     * coordinate pair. The toast says a location is still being searched when there is no fix, and
     * that GPS settings are needed when there is one.
     */
    private void showGPSdisabledDisplay() {
        getChildFragmentManager().beginTransaction().show(mapFragment).commit();
        settingMyLocation(35.681298, 139.766247);
        if (mLocation == null) {
            Toast.makeText(mActivity, getString(R.string.msg_err_searching_latest_location), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mActivity, getString(R.string.msg_err_gps_setting_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Implemented by the host activity: alreadyCheckIn follows an OK location reply, notCheckIn a
     * reply with code 4041.
     */
    public interface OnMyLocation {
        void alreadyCheckIn();

        void notCheckIn();
    }

    OnMyLocation onMyLocation;

    /**
     * Handles the registration reply. With a fix present: OK starts a friend search within the
     * current meter; code 4041 sends a single taskFirstRegisterLocation back into this same
     * callback; any other reply hides the spinner.
     */
    private BaseApiTaskWithToken.ApiFinishCallback getCheckInLocationCallBack() {
        return new BaseApiTaskWithToken.ApiFinishCallback() {
            @Override
            public void callback(String result) {
                if (TextUtils.isEmpty(result)) {
                    hideProgressDialog();
                    return;
                }

                try {
                    JSONObject object = new JSONObject(result);
                    int responseCode = object.optInt("code");
                    // httpStatus holds http_status and responseCode holds the body's code field.
                    int httpStatus = object.optInt("http_status");

                    // The 4041 retry below needs the device coordinates, so the reply is ignored
                    // without a fix.
                    if (mLocation == null) {
                        return;
                    }

                    if (httpStatus == HttpURLConnection.HTTP_OK) {
                        FindFriendTask.taskFindFriend(mApp, meter, getFindFriendCallBack());

                    } else if (responseCode == 4041) {
                        // The retry answer comes back through this same callback. retryCheckIn
                        // allows only one first-time registration, so a second 4041 does nothing
                        // more.
                        if (!retryCheckIn) {
                            hideProgressDialog();
                            LatLng LatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                            FindFriendTask.taskFirstRegisterLocation(mApp, LatLng, getCheckInLocationCallBack());
                            retryCheckIn = true;
                        }
                    } else {
                        hideProgressDialog();
                    }
                } catch (JSONException e) {
                    hideProgressDialog();
                }

            }
        };
    }


    private BaseApiTaskWithToken.ApiFinishCallback getFindFriendCallBack() {
        return new BaseApiTaskWithToken.ApiFinishCallback() {
            @Override
            public void callback(String result) {
                // The spinner is hidden before parsing, so even an empty reply ends the loading
                // state.
                hideProgressDialog();
                if (TextUtils.isEmpty(result)) {
                    return;
                }
                setMapFromResult(result);
            }
        };
    }

    /**
     * MapからFriendListを取得する
     *
     * @param result MapからFriendListを取得する
     */
    private void setMapFromResult(String result) {
        // A non-200 status clears the list and all markers. A 200 status hands the "friends" array
        // to friendArrayParse. A reply without http_status changes nothing.
        try {
            JSONObject object = new JSONObject(result);
            if (object.has("http_status")) {
                int httpStatus = object.optInt("http_status");
                if (httpStatus != HttpURLConnection.HTTP_OK) {
                    listClear();
                    mapIconReset();
                    return;
                }

                JSONArray friendArray = object.optJSONArray("friends");
                friendArrayParse(friendArray);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * FriendListを取得する
     *
     * @param responseArray Friendリスト
     */
    private void friendArrayParse(JSONArray responseArray) {
        // A missing array leaves the current list and markers as they are. Otherwise both are
        // cleared, and the previous loader is cancelled so that it stops adding markers for stale
        // results.
        if (responseArray == null) {
            return;
        }
        listClear();
        mapIconReset();
        if (asyncTask != null) {
            asyncTask.getStatus();
            asyncTask.cancel(true);
        }

        ArrayList<FriendInfo> arrayList = new ArrayList<>();
        for (int i = 0; i < responseArray.length(); i++) {
            // Null entries are skipped, so the list can be shorter than the array.
            JSONObject friendObj = (JSONObject) responseArray.opt(i);
            if (friendObj != null) {
                String name = friendObj.optString("nickname");
                String username = friendObj.optString("username");
                double lat = friendObj.optDouble("latitude");
                double lng = friendObj.optDouble("longitude");
                int distance = friendObj.optInt("distance");
                String introduction = friendObj.optString("introduction");
                int approvalDisplayInt = friendObj.optInt("is_approval_display");
                // Only the value 1 means true; 0, any other number or a missing key (optInt gives
                // 0) means false.
                boolean isApprovalDisplay = (approvalDisplayInt == 1);

                int approvalInvitationInt = friendObj.optInt("is_approval_invitation");
                boolean isApprovalInvitation = (approvalInvitationInt == 1);

                FriendInfo info = new FriendInfo();
                // A themed default icon is set first, so each row has an image until the
                // background loader replaces it.
                info.setIcon(getDefaultIconByteArray(info));
                info.setNickName(name);
                info.setUsername(username);
                info.setLatitude(lat);
                info.setLongitude(lng);
                info.setDistance(meterToKm(distance));
                info.setIntroduction(introduction);
                info.setApprovalDisplay(isApprovalDisplay);
                info.setApprovalInvitation(isApprovalInvitation);

                arrayList.add(info);

            }
        }
        // The loader changes these same FriendInfo objects after they have been added to the
        // adapter, and its onPostExecute refreshes the list. The loader runs even when
        // mapOperation is false.
        getIconFromApi(arrayList, responseArray.length());
        if (mapOperation) {
            friendAdapter.addAll(arrayList);
        }
    }

    /**
     * distance / 1000 is integer division, so 2500 m gives 2 and 999 m gives 0; Math.round then
     * receives a value that is already whole.
     */
    private int meterToKm(int distance) {
        return Math.round(distance / 1000);
    }

    /**
     * Decodes the theme's default image chosen for this username, runs it through
     * ProfileImageView.getProfileBitmap and encodes the result as PNG bytes. It runs on the
     * calling thread for every parsed friend.
     */
    public byte[] getDefaultIconByteArray(FriendInfo friendInfo) {
        Bitmap mLanIconBitmap = BitmapFactory.decodeResource(mActivity.getResources(), ThemeUtil.getUserDefault(mApp.getThemeId(), friendInfo.getUsername()));
        ProfileImageView profileImageView = new ProfileImageView(mActivity);
        mLanIconBitmap = profileImageView.getProfileBitmap(mLanIconBitmap);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        mLanIconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private void getIconFromApi(ArrayList<FriendInfo> arrayList, int size) {
        if (arrayList == null) {
            return;
        }

        // For each friend in the background: fetch the avatar, fall back to the themed default
        // when it is null, post a marker, and store the profile-shaped PNG bytes on the
        // FriendInfo.
        asyncTask = new AsyncTask<ArrayList<FriendInfo>, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(ArrayList<FriendInfo>... params) {
                // Cancellation is checked only between friends, so the friend being processed
                // finishes first.
                for (FriendInfo friendInfo : params[0]) {
                    // 途中でキャンセルした時はループを抜ける
                    if (isCancelled()) {
                        break;
                    }

                    // Builds the avatar request from the friend's username and the signed-in
                    // user's credentials; getBitmap returns the image or null.
                    AvatarImage image = new AvatarImage(friendInfo.getUsername(),
                            mApp.getUsername(),
                            mApp.getPassword());
                    ProfileImageView profileImageView = new ProfileImageView(mActivity);
                    Bitmap mLanIconBitmap;
                    Bitmap bitmapBaseIcon;
                    Bitmap profileBitmap;
                    // プロフィール画像
                    mLanIconBitmap = BitmapFactory.decodeResource(mActivity.getResources(), ThemeUtil.getUserDefault(mApp.getThemeId(), friendInfo.getUsername()));
                    bitmapBaseIcon = image.getBitmap(mActivity);
                    if (bitmapBaseIcon != null) {
                        profileBitmap = profileImageView.getProfileBitmap(bitmapBaseIcon);
                        // 距離未指定または1kmを超える場合のみマーカーを表示
                        if (meter == 0 || meter > 1000) {
                            // The marker uses the unshaped image, while the list uses the
                            // profile-shaped one. With meter 1000 no markers appear; with 0 or
                            // 3000 they do.
                            settingIconMarker(bitmapBaseIcon, new LatLng(friendInfo.getLatitude(), friendInfo.getLongitude()), friendInfo.getNickName());
                        }
                        // hasIcon is set only when a real avatar was loaded, never for the default
                        // image.
                        friendInfo.setHasIcon(true);
                    } else {
                        profileBitmap = profileImageView.getProfileBitmap(mLanIconBitmap);

                        // 距離未指定または1kmを超える場合のみマーカーを表示
                        if (meter == 0 || meter > 1000) {
                            settingIconMarker(mLanIconBitmap, new LatLng(friendInfo.getLatitude(), friendInfo.getLongitude()), friendInfo.getNickName());
                        }
                    }
                    byte[] data = getIconByteArray(profileBitmap);
                    friendInfo.setIcon(data);
                    // Only the encoded bytes are kept, so the shaped bitmap is recycled right
                    // after encoding.
                    profileBitmap.recycle();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread after the loop, so the list is redrawn once with every
                // loaded icon.
                friendAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        };
        asyncTask.execute(arrayList);

    }

    public void mapIconReset() {
        if (mGoogleMap != null) {
            // GoogleMap.clear removes every marker, including those from earlier searches.
            mGoogleMap.clear();
        }
    }

    public void listClear() {
        if (friendAdapter != null) {
            friendAdapter.clear();
        }
    }

    public void taskCancel() {
        if (asyncTask != null) {
            // Lets the host stop avatar loading; markers already posted to the main thread still
            // get added.
            asyncTask.cancel(true);
        }
    }

    public void mapNotOperation(boolean bool) {
        mapOperation = bool;
    }

    /**
     * 距離チェックインを行う
     *
     * @param meters 距離（メートル）
     */
    public void checkInMap(int meters) {
        // A manual check-in: it stores the radius, shows the spinner and, if the client is
        // connected, asks for fresh updates. adminCheckIn makes the resulting fix register even in
        // manual mode. If the client is not connected, the spinner closes and nothing else
        // happens.
        if (locationHelper != null) {
            meter = meters;
            showProgressDialog();
            if (locationHelper.getGoogleApiClient().isConnected()) {
                retryLocation(locationHelper.getGoogleApiClient());
                // The flag is set after the request, which is enough because the fixes arrive
                // asynchronously on a later callback.
                adminCheckIn = true;

            } else {
                hideProgressDialog();
            }
        }
    }

    /**
     * 距離指定時にMapサーチを行う
     *
     * @param meters 距離を指定する
     */
    public void meterSelected(int meters) {
        // Needs both the map and a fix. It starts a search within the given radius and fits the
        // camera to it. meter is updated afterwards, and the marker filter in the loader reads the
        // new value when the reply arrives.
        if (mGoogleMap == null || mLocation == null) {
            return;
        }
        FindFriendTask.taskFindFriend(mApp, meters, getFindFriendCallBack());
        LatLng LatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
        animateToMeters(meters, LatLng);
        meter = meters;
    }

    /**
     * 指定した距離に応じてカメラを指定する
     *
     * @param meters meters 1000m = 1km
     * @param latLng latLng 位置座標
     */
    private void animateToMeters(int meters, LatLng latLng) {
        // The radius is padded by 25%: 1000 m becomes 1250 m to each side, so a box about 2.5 km
        // across is fitted with zero padding.
        int distance = (int) (meters * 1.25);
        if (mGoogleMap == null) return;
        LatLngBounds bounds = calculateBounds(distance, latLng);
        if (bounds != null) {
            // While the map fragment is hidden the camera is left alone; showing the map later
            // does not replay this move.
            if (mapFragment.isHidden()) {
                return;
            }
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            mGoogleMap.animateCamera(update);
        }
    }

    /**
     * @param bitmap bitmap
     * @param latLng latLng
     */
    private void settingIconMarker(final Bitmap bitmap, final LatLng latLng, final String nickName) {

        // Called from the loader's background thread; the marker is posted to the main looper
        // because GoogleMap may only be changed on the main thread. mapOperation is checked when
        // the marker runs, not when it is queued.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mapOperation) {
                    return;
                }
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(IconManager.createMaskBitmap(bitmap, mActivity)));
                // An empty nickname leaves the marker without a title, so tapping it shows no info
                // window text.
                if (!TextUtils.isEmpty(nickName)) {
                    markerOptions.title(nickName);
                }
                mGoogleMap.addMarker(markerOptions);
            }
        };
        mainHandler.post(myRunnable);
    }

    private LatLngBounds calculateBounds(double distance, LatLng latLng) {
        // Offsets the center by the distance toward north, east, south and west (headings 0, 90,
        // 180 and 270) and takes the box around those four points. For 1250 m that is about 2.5 km
        // on each side.
        return new LatLngBounds.Builder()
                .include(SphericalUtil.computeOffset(latLng, distance, 0))
                .include(SphericalUtil.computeOffset(latLng, distance, 90))
                .include(SphericalUtil.computeOffset(latLng, distance, 180))
                .include(SphericalUtil.computeOffset(latLng, distance, 270))
                .build();
    }

    /**
     * Show Progress Dalog for Loading Message.
     * prgress style : Spinner
     */
    protected void showProgressDialog() {
        // Any open dialog is closed and shown again, so repeated calls keep only one spinner. If
        // the spinner is still up after 5000 ms, the location helper is stopped and restarted as a
        // retry. That step needs locationHelper to be non-null.
        if (mActivity == null || mActivity.isFinishing()) return;

        hideProgressDialog();

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.msg_inProgress));
        mProgressDialog.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    locationHelper.stop();
                    locationHelper.start();
                }
            }
        }, 5000);
    }

    /**
     * Hide Progress Dalog for Loading Message.
     */
    protected void hideProgressDialog() {
        // Does nothing once the activity is finishing, which keeps the dialog from being dismissed
        // on a window that is being torn down.
        if (mActivity == null || mActivity.isFinishing()) return;

        if (mProgressDialog != null) if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects the helper on return only when the map already exists; before onMapReady,
        // starting the helper is left to onMapReady.
        if (locationHelper != null && mGoogleMap != null) {
            if (!locationHelper.getGoogleApiClient().isConnected()) {
                locationHelper.start();
            }
        }
    }

    private byte[] getIconByteArray(Bitmap img) {
        Bitmap.Config config;
        // A null bitmap gives null; otherwise the bitmap is encoded as PNG bytes.
        if (img != null) {
            config = img.getConfig();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            img.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The network check comes first. Then the user's own map display mode must be on, and then
        // the tapped friend must allow display. Only then does the detail screen open with the
        // FriendInfo extra.
        if (CtxUtil.isActiveNetworkConnected(mActivity)) {
            FriendInfo info = (FriendInfo) parent.getAdapter().getItem(position);
            if (!mApp.getMapDisplayMode()) {
                Toast.makeText(mApp, getString(R.string.msg_near_friend_no_my_approval_display), Toast.LENGTH_SHORT).show();
                return;
            }

            // 詳細情報表示するかどうか
            if (!friendAdapter.getItem(position).isApprovalDisplay()) {
                Toast.makeText(mApp, getString(R.string.msg_near_friend_no_another_approval_display), Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(getActivity(), FindFriendDetailActivity.class);
            if (info != null) {
                intent.putExtra("FriendInfo", info);
            }
            startActivity(intent);
        } else {
            Toast.makeText(mActivity, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        // Stops location work and avatar loading, then empties the list and closes the dialog.
        // After this, mProgressDialog is null.
        super.onDestroy();
        if (locationHelper != null) {
            locationHelper.stop();
        }
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }

        if (friendAdapter != null) {
            friendAdapter.clear();
        }
        friendListView = null;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    public void setEmptyVisiblity(boolean emptyVisibility) {
        // Shows the empty-list text for true and removes it from the layout (GONE) for false.
        emptyView.setVisibility((emptyVisibility ? View.VISIBLE : View.GONE));
    }

    public boolean isEmptyLocation() {
        // True until a fix has been stored from any source.
        if (mLocation == null) {
            return true;
        } else {
            return false;
        }
    }

}
