/*
 * Shows a nearby-friend search screen: a custom header with a back button, a distance picker and a
 * check-in toggle, above a FindFriendParentFragment that owns the map and list. The chosen
 * distance in km is turned into metres and passed to the fragment, both when the spinner selection
 * changes and when checking in. Checking the toggle starts location lookup and check-in, but only
 * once the GPS search setting, a known location and the GPS provider all allow it. Unchecking
 * calls FindFriendTask.taskDeleteLocation and resets the fragment, and the fragment reports back
 * through the OnMyLocation callbacks.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.task.FindFriendTask;
import com.renvetro.ss.teamnote_chatt.ui.dialog.CustomAlertDialog;
import com.renvetro.ss.teamnote_chatt.ui.fragment.FindFriendParentFragment;
import com.renvetro.ss.teamnote_chatt.util.LocationHelper;

import java.util.ArrayList;

public class FindFriendActivity extends BaseFragmentActivity
implements  View.OnClickListener,
            AdapterView.OnItemSelectedListener,
            FindFriendParentFragment.OnMyLocation,
            CompoundButton.OnCheckedChangeListener{
    public FindFriendActivity(){
    }

    /**
     * Tappable label that mirrors the spinner's current entry; the spinner itself is opened only
     * through a tap on this label.
     */
    private TextView distanceText;
    private Spinner spinner;
    private ToggleButton checkInButton;
    /**
     * Distance choices in km, index-aligned with the spinner adapter entries; read by spinner
     * position whenever a radius in metres is needed.
     */
    ArrayList<Integer> list;
    private boolean firstToggle  = false;

    /**
     * Fragment that every toggle and selection action is forwarded to; set to null in onDestroy,
     * which is why onCheckedChanged checks it first.
     */
    FindFriendParentFragment parentFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_friend);
        setUpToolbar();
        setUpFragment(savedInstanceState);
        Log.d("getPackageName()","Name" +getPackageName());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * On first creation a new fragment is added to parentContainer. After recreation the fragment
     * manager has already restored one, so the freshly built instance is replaced by the restored
     * one instead of adding a second copy.
     */
    private void setUpFragment(Bundle savedInstanceState) {
            parentFragment = new FindFriendParentFragment();

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.parentContainer, parentFragment)
                    .commit();
        } else {
            parentFragment = (FindFriendParentFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.parentContainer);
        }

    }

    private void setUpToolbar() {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.tool_bar);
        View child = View.inflate(this, R.layout.include_header_near_friend_search, null);
        frameLayout.addView(child);
        Button leftBtn = (Button) child.findViewById(R.id.backButton);
        TextView title = (TextView) child.findViewById(R.id.titleText);
        distanceText = (TextView) child.findViewById(R.id.distanceText);
        distanceText.setOnClickListener(this);
        checkInButton = (ToggleButton) child.findViewById(R.id.checkInButton);
        boolean gpsMode = LocationHelper.isGpsEnabled(getApplicationContext());
        boolean gpsSearch = mApp.getGpsSearchMode();
        boolean checkInMode = mApp.getAutoCheckInMode();
        // Initial toggle state: with auto check-in on, it is checked only if both the GPS search
        // setting and the GPS provider are enabled, otherwise it keeps its layout default; with
        // auto check-in off it is set to false. This runs before the listener is attached below,
        // so it never starts the check-in flow.
        if (checkInMode ){
            if ( gpsSearch && gpsMode){
                checkInButton.setChecked(mApp.getAutoCheckInMode());
            }
        }else{
            checkInButton.setChecked(mApp.getAutoCheckInMode());
        }
        spinner = (Spinner) child.findViewById(R.id.distanceSpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listitem_spinner_distance, R.id.distanceText);
        // setList must run before setAdapterItem, which iterates over list.
        setList();
        setAdapterItem(adapter);
        spinner.setAdapter(adapter);
        // Index 2 of the list built by setList is 10, so the screen starts at "10Km" (10000 m),
        // matching the label text set at the end of this method.
        spinner.setSelection(2);

        spinner.setFocusable(false);

        leftBtn.setText(getString(R.string.com_back));
        title.setText(getString(R.string.com_near_friend));
        leftBtn.setOnClickListener(this);
        // Attached only after the initial setChecked above, so that initial state causes no
        // callback.
        checkInButton.setOnCheckedChangeListener(this);
        distanceText.setText(adapter.getItem(2));
    }

    /**
     * Appends one "<n>Km" label per list value in order, so adapter position i always maps to
     * list.get(i); for example, value 20 becomes "20Km".
     */
    private void setAdapterItem(ArrayAdapter<String> adapter) {
        for (Integer value : list){
            adapter.add(value + "Km");
        }
    }

    /**
     * Builds 1, 5, then i * 10 for i = 1..5, giving 1, 5, 10, 20, 30, 40, 50 km in seven
     * positions; each call replaces any previous list.
     */
    private void setList() {
        list = new ArrayList<Integer>();
        list.add(1);
        list.add(5);
        for (int i = 1; i < 6; i++){
            list.add(i * 10);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.backButton:
                finish();
                break;
            case R.id.distanceText:
                // The item-selected listener is attached only on a tap of the label, so spinner
                // selections made before that are not forwarded; performClick then opens the
                // spinner's dropdown.
                spinner.setOnItemSelectedListener(this);
                spinner.performClick();
        }
    }

    /**
     * Mirrors the chosen entry in the label and sends the radius in metres to the fragment; for
     * example, position 3 gives "20Km" and meterSelected(20000). If list is null it is rebuilt
     * first, so the same index mapping holds.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view,
            int position, long id) {
            Adapter adapter = adapterView.getAdapter();
        if (adapter != null) {
            String selectionText = (String) adapter.getItem(position);
            distanceText.setText(selectionText);
            if (list != null) {
                parentFragment.meterSelected(list.get(position) * 1000);
            } else {
                setList();
                parentFragment.meterSelected(list.get(position) * 1000);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        parentFragment = null;
    }

    @Override
    public void notCheckIn() {
    }

    /**
     * Called when the fragment finds the user already checked in. The listener is detached while
     * the toggle is set, so the check-in flow in onCheckedChanged does not run again, and then it
     * is reattached.
     */
    @Override
    public void alreadyCheckIn() {
        checkInButton.setOnCheckedChangeListener(null);
        checkInButton.setChecked(true);
        parentFragment.setEmptyVisiblity(false);
        checkInButton.setOnCheckedChangeListener(this);
    }

    /**
     * Sets the toggle to isCheck; when flag is false the listener is removed first, so the change
     * does not reach onCheckedChanged. In both cases the listener is attached again afterwards.
     */
    public void checkButton(boolean isCheck,boolean flag){
        if (flag) {
            checkInButton.setOnCheckedChangeListener(this);
        } else {
            checkInButton.setOnCheckedChangeListener(null);
        }
        checkInButton.setChecked(isCheck);
        checkInButton.setOnCheckedChangeListener(this);
    }

    public boolean isCheckedIn(){
        return checkInButton.isChecked();
    }

    /**
     * The checked path proceeds only when the GPS search setting is on, the fragment has a
     * location and the GPS provider is enabled. Each failing check first reverts the toggle with
     * checkButton(false, false), which does not re-enter this method or run the unchecked branch,
     * then shows a dialog or toast.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked){
            if (parentFragment != null){
                boolean gpsMode = LocationHelper.isGpsEnabled(getApplicationContext());
                if (!mApp.getGpsSearchMode()) {
                    checkButton(false, false);
                    CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity())
                            .setCancelable(true)
                            .setMessage(R.string.msg_err_required_gps_search_setting)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getApplicationContext(),
                                                    SettingsActivity.class);
                                            startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, null);
                    builder.create().show();
                    return;
                }
                // Without a known location yet, check-in cannot start; the user is told the latest
                // location is still being searched.
                if (parentFragment.isEmptyLocation()){
                    checkButton(false, false);
                    Toast.makeText(this,
                            getString(R.string.msg_err_searching_latest_location), Toast.LENGTH_SHORT).show();
                } else {
                    if (gpsMode){
                        // Providerの状態をチェックしたのち、自分の現在地取得を開始する
                        parentFragment.setupLocationHelper();
                        // Radius comes from the spinner's current position; for example, position
                        // 2 gives 10 * 1000 = 10000 m.
                        parentFragment.checkInMap(list.get(spinner.getSelectedItemPosition())* 1000);
                        parentFragment.mapNotOperation(true);
                        parentFragment.setEmptyVisiblity(false);
                    } else {
                        // GPS provider is off: the dialog's OK opens the system location source
                        // settings screen.
                        checkButton(false, false);
                        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(getActivity())
                                .setCancelable(true)
                                .setMessage(R.string.msg_request_location)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent();
                                                intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                                                startActivity(intent);
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel, null);
                        builder.create().show();
                    }
                }
            }
        } else {
            if (parentFragment != null){
                // Unchecking calls taskDeleteLocation with no callback, then resets the map icons,
                // clears the list, re-enables map operation, cancels the fragment's task and shows
                // the empty view.
                FindFriendTask.taskDeleteLocation(mApp, null);
                parentFragment.mapIconReset();
                parentFragment.listClear();
                parentFragment.mapNotOperation(false);
                parentFragment.taskCancel();
                parentFragment.setEmptyVisiblity(true);
            }
        }
    }
}
