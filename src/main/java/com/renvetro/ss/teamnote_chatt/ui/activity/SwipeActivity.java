/*
 * Runs a location-based matching screen with two pages in a ViewFlipper: an animated image that,
 * when tapped, enters the user with their current location, and a results list that is polled
 * every three seconds while it is shown. Location comes from a LocationHelper that is started and
 * stopped with the activity. Each poll rebuilds the list. Entries the server marks PERMITTED that
 * are not yet contacts are added, unblocked and unhidden, and a roster sync follows. From the list
 * the user can send requests to strangers, cancel the entry by going back, or close the screen.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.renvetro.ss.teamnote_chatt.ApiHelper;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.custom.AvatarImage;
import com.renvetro.ss.teamnote_chatt.manager.BlockManager;
import com.renvetro.ss.teamnote_chatt.manager.HiddenManager;
import com.renvetro.ss.teamnote_chatt.manager.NewcomerManager;
import com.renvetro.ss.teamnote_chatt.service.CoreService;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.util.CtxUtil;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;
import com.renvetro.ss.teamnote_chatt.util.LocationHelper;
import com.renvetro.ss.teamnote_chatt.util.UserUtil;
import com.loopj.android.image.SmartImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwipeActivity extends BaseBoundActivity {
    private static final String TAG = SwipeActivity.class.getSimpleName();

    /**
     * Child indexes inside myViewFlipper. The index currently shown is the only page state:
     * isInResultPage compares against VF_CHILD_LIST, and that check gates polling, the back key
     * and the header buttons.
     */
    private static final int VF_CHILD_IMAGE = 0;
    private static final int VF_CHILD_LIST = 1;

    private ViewFlipper myViewFlipper;
    private ImageView myImageView;
    private ListView myListView;
    private TextView myResult;

    private HeaderManager mHeaderManager;
    private HeaderManager.BaseHeaderOnClickListener mHeaderOnClickListener = new HeaderOnClickListener();

    private LocationHelper mLocationHelper;
    private Location mLastLocation;
    private SwipePersonAdapter mListAdapter;
    private boolean mInQuerying = false;

    /**
     * Usernames the user tapped "add" on during the current entry. It is cleared on each new entry
     * tap and is read by getView so that a FRIEND row shows the completed label for these users.
     */
    private final Set<String> mRequestedUsers = new HashSet<String>();

    // ===========================================================
    // Methods
    @Override
    protected void doInitialize() {

    }

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_swipe);

        mHeaderManager = new HeaderManager(this, null, getString(R.string.title_swipe), mHeaderOnClickListener);

        // Keeps mLastLocation current: it is filled from the last known fix once the client
        // connects, then replaced on every location update. entrySwipe needs it to be non-null,
        // and querySwipe sends it only when it is present.
        mLocationHelper = new LocationHelper(this) {
            @Override
            public void onConnected(Bundle connectionHint) {
                super.onConnected(connectionHint);
                mLastLocation = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                super.onConnectionFailed(result);
                if (result != null && result.hasResolution()) {

                }
            }

            @Override
            public void onLocationChanged(Location location) {
                super.onLocationChanged(location);
                mLastLocation = location;
            }
        };

        myViewFlipper = getViewById(R.id.myViewFlipper);
        myImageView = getViewById(R.id.myImageView);
        myListView = getViewById(R.id.myListView);
        myResult = getViewById(R.id.myResult);

        myImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing here starts each entry with no remembered requests, so labels from an
                // earlier round don't carry over.
                mRequestedUsers.clear();
                entrySwipe();
            }
        });
        // The start is posted so it runs after the view is attached. Starting an AnimationDrawable
        // during creation may not animate.
        myImageView.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = myImageView.getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) drawable).start();
                }
            }
        });

        if (mApp.getLargeFontMode()) {
            mListAdapter = new SwipePersonAdapter(getActivity(), R.layout.listitem_person);
        } else {
            mListAdapter = new SwipePersonAdapter(getActivity(), R.layout.listitem_person);
        }
        // The footer is added before setAdapter and is passed as non-selectable, so it shows under
        // the rows but cannot be clicked.
        myListView.addFooterView(getLayoutInflater().inflate(R.layout.listfooter_person, null), null, false);
        myListView.setAdapter(mListAdapter);
        myResult.setText(getString(R.string.iso_swipe_result_foundNumber, 0));

        // Self-rescheduling poll: it first runs one second after creation, then every three
        // seconds. It queries only while the results page is shown, and it stops rescheduling once
        // the activity is finishing. moveToResultPage therefore starts polling and moveToStartPage
        // stops it without touching this loop.
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isInResultPage()) { querySwipe(); }
                if (!isFinishing()) { mMainHandler.postDelayed(this, 3 * 1000); }
            }
        }, 1 * 1000);
    }

    @Override
    protected void doStartup() {
        // Sets the header buttons for the page that is shown at startup.
        doChangeMode();
    }

    @Override
    protected void doFinalize() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location updates run only between onStart and onStop, so mLastLocation may be stale
        // after the activity returns from the background until a new fix arrives.
        mLocationHelper.start();
    }

    @Override
    protected void onStop() {
        mLocationHelper.stop();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // On the results page, back cancels the entry on the server and returns to the image page
        // instead of leaving the activity.
        if (isInResultPage()) {
            cancelSwipe();
            moveToStartPage();

        } else {
            super.onBackPressed();
        }
    }

    // ===========================================================
    // etc methods

    private void doChangeMode() {
        // The left button always reads "back". The right "close" button shows only on the results
        // page. INVISIBLE keeps its layout space so the title does not shift between pages.
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();
        Button btnRight = (Button) mHeaderManager.getBtnRight();

        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setText(R.string.com_back);

        if (isInResultPage()) {
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setText(R.string.com_close);

        } else {
            btnRight.setVisibility(View.INVISIBLE);
            btnRight.setText(null);
        }
    }

    // ===========================================================
    // swipe

    private void doAddContacts(String[] jids) {
        // Collects the JIDs that this call actually added as contacts. JIDs that already exist are
        // skipped, so repeated polls that list the same PERMITTED user add nothing twice.
        List<String> removelist = new ArrayList<String>();
        CoreService coreService = getCoreService();

        if (!mApp.isNetworkAvailable()) {
            // notify network offline
            Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        // check mqtt connection
        if (!CoreService.isCommunicable(coreService)) {
            Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
            return;
        }

        // Stops at the first failed add. JIDs after it are not tried, and the unblock and unhide
        // steps below do not run for any of this call's additions.
        for (String jid : jids) {
            if (!coreService.exiContact2(jid)) {
                if (!coreService.addContact2(jid)) {
                    Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each newly added user is recorded as a newcomer, keyed by the username that is
                // parsed out of the JID.
                NewcomerManager.getInstance(getApplicationContext()).edit()
                        .add(UserUtil.parseUsername(jid)).commit();
                removelist.add(jid);
            }
        }

        // unblock the added users
        if (removelist.size() > 0) {
            if (!mApp.isNetworkAvailable()) {
                // notify network offline
                Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
                return;
            }

            // The removals are staged in an editor and are committed locally only in onSuccess. If
            // the server call fails, the local block list keeps these users.
            final BlockManager.BlockEditor blockEditor = BlockManager.getInstance(getApplicationContext()).edit();
            for (String username : removelist) {
                blockEditor.remove(UserUtil.parseUsername(username));
            }

            // prepare
            Bundle params = new Bundle();
            params.putAll(CtxUtil.getCommonApiParam(getActivity()));
            params.putString("username", mApp.getUsername());
            params.putString("password", mApp.getPassword());

            // Builds the server payload from the editor's iterator, which is taken after the
            // remove calls. Each entry becomes a key of the form data[block][<key>][status]
            // holding its value. For example, key k with value v yields data[block][k][status]=v.
            // An empty iterator sends data[block] as an empty string instead.
            Iterator<Map.Entry<String, String>> i = blockEditor.iterator();
            if (i.hasNext()) {
                do {
                    final Map.Entry<String, String> e = i.next();
                    final String key = e.getKey();
                    final String value = e.getValue();
                    params.putString(String.format("%s[%s][status]", "data[block]", key), value);

                } while (i.hasNext());

            } else { // set as empty
                params.putString("data[block]", "");
            }

            // call
            ApiHelper.callSilent(getActivity(), "https://chat-service.example/api/001/update.php", params, new ApiHelper.CallAdapter(getActivity()) {
                @Override
                public boolean onSuccess(JSONObject responseJson) {
                    // update local
                    blockEditor.commit();
                    return true;
                }

                @Override
                public void onFailure(JSONObject responseJson) {
                    if (responseJson == null) {
                        Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // unhide the added users
            HiddenManager.getInstance(getApplicationContext()).remove(getActivity(), removelist, null);
        }
    }

    // ===========================================================
    // entry

    private void entrySwipe() {
        // Entry needs both GPS enabled and a known location. Without GPS, a dialog offers to open
        // the system location settings. Without a fix yet, a toast asks the user to wait. In
        // either case no request is sent.
        if (!LocationHelper.isGpsEnabled(getApplicationContext())) {
            new CustomAlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setMessage(R.string.msg_request_location)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
            return;
        }

        if (mLastLocation == null) {
            Toast.makeText(getApplicationContext(), R.string.msg_err_searching_latest_location, Toast.LENGTH_SHORT).show();
            return;
        }

        // vibrator
        Vibrator vibrator = CtxUtil.getVibrator(getApplicationContext());
        if (vibrator != null) {
            // A 100 ms vibration confirms the tap before the request goes out.
            vibrator.vibrate(100);
        }

        // prepare
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "entry");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        params.putDouble("lat", mLastLocation.getLatitude());
        params.putDouble("lng", mLastLocation.getLongitude());
        params.putFloat("acc", mLastLocation.getAccuracy());

        // call
        ApiHelper.call(this, "https://chat-service.example/api/001/swipe.php", params, new ApiHelper.CallAdapter(this) {
            @Override
            public boolean onSuccess(JSONObject responseJson) {
                // jump to result page
                moveToResultPage();
                return true;
            }

            @Override
            public void onFailure(JSONObject responseJson) {
                if (responseJson == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        }, 1 * 1000);
    }

    private void querySwipe() {
        // Guards against overlapping requests, since the poll fires every three seconds regardless
        // of how long the previous call takes. Both onSuccess and onFailure reset the flag.
        if (mInQuerying) {
            return;
        }
        mInQuerying = true;

        // prepare
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "query");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        // refresh location
        if (mLastLocation != null) {
            params.putDouble("lat", mLastLocation.getLatitude());
            params.putDouble("lng", mLastLocation.getLongitude());
            params.putFloat("acc", mLastLocation.getAccuracy());
        }

        // call
        ApiHelper.callSilent(this, "https://chat-service.example/api/001/swipe.php", params, new ApiHelper.CallAdapter(this) {
            @Override
            public boolean onSuccess(JSONObject responseJson) {
                List<String> addList = new ArrayList<String>();

                // Change notifications are turned off while the list is cleared and refilled, then
                // fired once by notifyDataSetChanged. This avoids redrawing for each row.
                mListAdapter.setNotifyOnChange(false);
                mListAdapter.clear();

                JSONArray jsonArray = responseJson.optJSONArray("list");
                int size = 0;
                // size stays 0 when "list" is missing or empty, so the counter then reads zero.
                // With three entries it is formatted with 3.
                if (jsonArray != null && jsonArray.length() > 0) {
                	size = jsonArray.length();

                    JSONObject data;
                    SwipePersonInfo info;
                    for (int i = 0, len = jsonArray.length(); i < len; ++i) {
                        data = jsonArray.optJSONObject(i);
                        info = new SwipePersonInfo(data);

                        mListAdapter.add(info);

                        switch (info.status) {
                            case PERMITTED:
                                // add contact
                                addList.add(UserUtil.parseJid(info.username));
                                break;

                            case FRIEND:
                            case REQUESTED:
                            case STRANGER:
                            default:
                                break;
                        }
                    }
                }

                mListAdapter.notifyDataSetChanged();
                myResult.setText(getString(R.string.iso_swipe_result_foundNumber, size));

                if (addList.size() > 0) {
        			doAddContacts(addList.toArray(new String[addList.size()]));

            		// do sync
                	final CoreService coreService = getCoreService();
                	// network availability
            		if (!mApp.isNetworkAvailable()) {
            			// notify network offline
            			Toast.makeText(getApplicationContext(), R.string.msg_networkDisconnected, Toast.LENGTH_SHORT).show();
            		} else if (!CoreService.isCommunicable(coreService)) {
            			// check mqtt connecection
                        Toast.makeText(getApplicationContext(), R.string.msg_err_mqttConnection, Toast.LENGTH_SHORT).show();
                    } else {
        			    coreService.syncAllRosterAsync();
                    }
                }

                mInQuerying = false;
                return true;
            }

            @Override
            public void onFailure(JSONObject responseJson) {
                // The flag is reset first so the next poll can run. A failure while the results
                // page is showing ends the session by returning to the image page, which also
                // stops the polling. A toast appears only when there was no response body at all.
                mInQuerying = false;

                if (isInResultPage() && !isFinishing() && isInResultPage()) {
                	if (responseJson == null) {
                        Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                	}
                    moveToStartPage();
                }
            }
        });
    }

    /**
     * Sends a request for the given user. Success changes nothing in the UI. The row's label
     * reflects the request only after the next poll refreshes the list, and mRequestedUsers has
     * already been updated by the click.
     */
    private void permitSwipe(String permittee) {
        // prepare
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "permit");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());
        params.putString("permittee", permittee);

        // call
        ApiHelper.call(this, "https://chat-service.example/api/001/swipe.php", params, new ApiHelper.CallAdapter(this) {
            @Override
            public boolean onSuccess(JSONObject responseJson) {
                return true;
            }

            @Override
            public void onFailure(JSONObject responseJson) {
                if (responseJson == null) {
                    Toast.makeText(mApp, getString(R.string.msg_networkDisconnected), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sent silently, with both outcomes ignored, so leaving the results page never waits on or
     * reports this call.
     */
    private void cancelSwipe() {
        // prepare
        Bundle params = new Bundle();
        params.putAll(CtxUtil.getCommonApiParam(getActivity()));
        params.putString("mode", "cancel");
        params.putString("username", mApp.getUsername());
        params.putString("password", mApp.getPassword());

        // call
        ApiHelper.callSilent(this, "https://chat-service.example/api/001/swipe.php", params, new ApiHelper.CallAdapter(this) {
            @Override
            public boolean onSuccess(JSONObject responseJson) {
                return true;
            }

            @Override
            public void onFailure(JSONObject responseJson) {
            }
        });
    }

    // ===========================================================
    // page switching

    private boolean isInResultPage() {
        return myViewFlipper.getDisplayedChild() == VF_CHILD_LIST;
    }

    private void moveToStartPage() {
        // Right-moving animations are used for returning and left-moving ones for advancing.
        // doChangeMode runs after each switch because the header depends on the page now shown.
        myViewFlipper.setInAnimation(getActivity(), R.anim.move_in_right);
        myViewFlipper.setOutAnimation(getActivity(), R.anim.move_out_right);
        myViewFlipper.setDisplayedChild(VF_CHILD_IMAGE);

        doChangeMode();
    }

    private void moveToResultPage() {
        myViewFlipper.setInAnimation(getActivity(), R.anim.move_in_left);
        myViewFlipper.setOutAnimation(getActivity(), R.anim.move_out_left);
        myViewFlipper.setDisplayedChild(VF_CHILD_LIST);

        doChangeMode();
    }

    // ===========================================================
    // internal class

    private static class SwipePersonInfo {
        final String username;
        final String nickname;
        final Status status;

        /**
         * Missing keys read as empty strings through optString. The status is upper-cased with
         * Locale.ROOT so that, for example, "friend" maps to FRIEND on any device locale. A value
         * matching none of the four constants makes valueOf throw IllegalArgumentException.
         */
        public SwipePersonInfo(JSONObject data) {
            this.username = data.optString("username");
            this.nickname = data.optString("nickname");
            this.status = Status.valueOf(data.optString("status").toUpperCase(Locale.ROOT));
        }

        /*package*/ enum Status {
            FRIEND,
            STRANGER,
            REQUESTED,
            PERMITTED,
            ;
        }
    }

    private class SwipePersonAdapter extends ArrayAdapter<SwipePersonInfo> {
        private LayoutInflater mInflater;
        private int mResId;

        public SwipePersonAdapter(Activity activity, int resource) {
            super(activity, resource);
            mInflater = LayoutInflater.from(activity);
            mResId = resource;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            ViewHolder holder;
            // Standard view recycling: a new row is inflated and given a ViewHolder in its tag,
            // and a recycled row reuses the holder stored there.
            if (view == null) {
                view = mInflater.inflate(mResId, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final SwipePersonInfo item = getItem(pos);

            holder.myCheck.setVisibility(View.GONE);
            // The avatar's tag holds the username it last loaded, so the image is reloaded only
            // when a recycled row now shows a different user. This avoids re-fetching or
            // flickering on every scroll.
            String username = (String) holder.myAvatar.getTag();
            if (!item.username.equals(username)) {
                username = item.username;
                holder.myAvatar.setTag(username);
                holder.myAvatar.setImage(new AvatarImage(item.username, mApp.getUsername(), mApp.getPassword()),
                        ThemeUtil.getUserDefault(mApp.getThemeId(), username));
            }
            holder.myName.setText(item.nickname);

            String btnText = null;
            View.OnClickListener btnListener = null;
            // Only STRANGER rows get a click listener, so their button is the only enabled one.
            // Tapping it records the user in mRequestedUsers and sends a request.
            switch (item.status) {
                case PERMITTED:
                    btnText = getString(R.string.iso_swipe_list_completed);
                    break;
                case FRIEND:
                    btnText = mRequestedUsers.contains(item.username)
                            ? getString(R.string.iso_swipe_list_completed) : getString(R.string.iso_swipe_list_friend);
                    break;
                case STRANGER:
                    btnText = getString(R.string.iso_swipe_list_add);
                    btnListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mRequestedUsers.add(item.username);
                            permitSwipe(item.username);
                        }
                    };
                    break;
                case REQUESTED:
                    btnText = getString(R.string.iso_swipe_list_requesting);
                    break;
            }
            holder.myButton.setText(btnText);
            holder.myButton.setOnClickListener(btnListener);
            // The listener and enabled state are reset on every bind, so a recycled row never
            // keeps a previous row's handler.
            holder.myButton.setEnabled(btnListener != null);

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows themselves are not clickable. The per-row button is the only interaction.
            return false;
        }

        class ViewHolder {
            final CheckBox myCheck;
            final SmartImageView myAvatar;
            final ImageView myOfficial;
            final TextView myName;
            final ImageView myIcon;
            final Button myButton;

            ViewHolder(View v) {
                myCheck = getViewById(v, R.id.myCheck);
                myAvatar = getViewById(v, R.id.myAvatar);
                myOfficial = getViewById(v, R.id.myOfficial);
                myName = getViewById(v, R.id.edtFirstNameJP);
                myIcon = getViewById(v, R.id.myIcon);
                myButton = getViewById(v, R.id.myButton);
            }
        }
    }

    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {
        @Override
        public void onClickBtnLeft(View v) {
            // The header's back button behaves exactly like the hardware back key.
            onBackPressed();
        }

        @Override
        public void onClickBtnRight(View v) {
            // Close acts only on the results page: it cancels the entry on the server and then
            // finishes the activity.
            if (isInResultPage()) {
                cancelSwipe();

                finish();
            }
        }
    }
}
