/*
 * Shows a grid of media items that the user taps to select, long-presses to preview, and sends
 * back to the calling activity. refreshList creates the MediaAdapter on its first call and
 * replaces its contents on every call. bindView attaches that adapter to the grid only in a
 * one-time pre-draw callback, once the grid width is known. Each selection change calls
 * setParamForSendLayout, which updates the send bar and the footer count. Sending either finishes
 * the activity with all selected paths as the result or, through myPainter or myDraw with exactly
 * one item selected, passes that path to the host through ImageSendListener.
 */
package library.multiselector.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import library.multiselector.R;
import library.multiselector.activity.MultiSelectActivity;
import library.multiselector.activity.PreviewActivity;
import library.multiselector.adapter.MediaAdapter;
import library.multiselector.common.AnimationHelper;
import library.multiselector.entity.MediaEntity;
import library.multiselector.ui.view.CountView;
import library.multiselector.ui.view.HeaderFooterGridView;
import library.multiselector.ui.view.SendView;

public class MultiSelectFragment extends Fragment {

    HeaderFooterGridView myGridView;

    List<MediaEntity> mediaEntities;

    MediaAdapter adapter;

    CountView countView;

    SendView sendView;

    /**
     * Used by onActivityResult to pick out results coming back from the preview screen.
     */
    int REQUEST_CODE_PREVIEW = 33;

    /**
     * Starts false and is set false again by clearSelect; isMultiSelect returns it.
     */
    private boolean isMultiSelect;

    MultiSelectActivity activity;

    ImageSendListener mListener;

    Button myPainter;
    Button myDraw;

    // Container Activityに実装するインタフェース
    public interface ImageSendListener {
        void onSend(String path, View parentView);
    }

    /**
     * The host activity is cast to ImageSendListener, so a host that does not implement it makes
     * this throw ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 親アクティビティのインスタンスから
        // コールバックを受けるリスナーインスタンス取得
        mListener = (ImageSendListener)activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_multi_select, container, false);
        bindView(root);
        return root;
    }

    private void bindView(View root) {
        activity = (MultiSelectActivity) this.getActivity();

        myGridView = root.findViewById(R.id.myGridView);

        // The count footer is added before any adapter exists; setParamForSendLayout fills in its
        // number later.
        countView = new CountView(this.getActivity().getApplicationContext());
        myGridView.addFooterView(countView, null, false);

        sendView = root.findViewById(R.id.sendView);
        myPainter = sendView.findViewById(R.id.myPainter);
        myDraw = sendView.findViewById(R.id.myDraw);
        // Returns early unless refreshList has already created the adapter.
        setParamForSendLayout(false);

        //Bind Callbacks

        myGridView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    public boolean onPreDraw() {
                        // The listener removes itself first, so the sizing and binding below run
                        // on at most one draw pass.
                        myGridView.getViewTreeObserver().removeOnPreDrawListener(this);

                        int gridWidth = myGridView.getWidth();
                        int numColumns = 4;
                        int columnSpacing = getResources().getDimensionPixelOffset(R.dimen.grid_space_horizontal);
                        // Example: a 1080px grid with 8px spacing gives 1080 / 4 - 8 = 262px per
                        // cell; integer division drops any remainder.
                        int w = (gridWidth / numColumns) - columnSpacing;

                        // If refreshList has not run yet, the grid gets no adapter, and because
                        // the listener is already removed this block does not run again; returning
                        // false cancels this draw pass.
                        if (adapter == null) {
                            return false;
                        }

                        // Square cells sized from the grid width
                        adapter.setContentWidth(w);
                        adapter.setContentHeight(w);

                        myGridView.setAdapter(adapter);
                        adapter.setListener(gridListener);
                        adapter.setLimitListener(limitListener);

                        return false;
                    }
                });

        sendView.setSendListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMultiple();
            }
        });

        // Returning true consumes every touch event delivered to this listener on the send bar.
        sendView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        myPainter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> list;
                if(adapter == null ){
                    return;
                }

                list = adapter.getMultiplePath();
                // Acts only when exactly one item is selected and exactly one path came back; with
                // any other count the tap does nothing.
                if(adapter.getSelectedSize() == 1 && list.size() == 1) {
                    Log.d("list","list"+list.get(0));
                    String path = list.get(0);
                    mListener.onSend(path, v);
                }
            }
        });

        myDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> list;
                if(adapter == null ){
                    return;
                }

                list = adapter.getMultiplePath();
                // Same single-selection rule as myPainter; the clicked view is passed to the host
                // as parentView.
                if(adapter.getSelectedSize() == 1 && list.size() == 1) {
                    Log.d("list","list"+list.get(0));
                    String path = list.get(0);
                    mListener.onSend(path, v);
                }
            }
        });
    }

    /**
     * The first call creates the adapter with an empty backing list; every call, including the
     * first, then replaces the adapter's contents with MediaEntities, and later calls reuse the
     * same adapter.
     */
    public void refreshList(Activity activity, List<MediaEntity> MediaEntities) {

        if(adapter == null) {
            Log.d("debug", "adapter create");
            mediaEntities = new ArrayList<>();
            adapter = new MediaAdapter(activity, R.layout.grid_images, mediaEntities);
        }

        Log.d("debug", "adapter size = " + adapter.getSelectedSize());

        adapter.refreshList(MediaEntities);
        // Without animation, so the footer count and send bar simply change to match the new list.
        setParamForSendLayout(false);
    }

    MediaAdapter.OnGridEventListener gridListener = new MediaAdapter.OnGridEventListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Down and move events tint the item's touch overlay and lighten the check background
            // with a translucent white filter; up and cancel events undo both.
            if( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_MOVE || event.getAction() == MotionEvent.ACTION_MOVE) {
                View v = view.findViewById(R.id.myTouch);
                if(v != null)
                    v.setBackgroundColor(getResources().getColor(R.color.grid_item_touch));

                View check = view.findViewById(R.id.myCheck);
                if(check != null)
                    check.getBackground().setColorFilter(Color.argb(100, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);

            } else if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {

                View v = view.findViewById(R.id.myTouch);
                if(v != null)
                    v.setBackgroundColor(getResources().getColor(android.R.color.transparent));

                View check = view.findViewById(R.id.myCheck);
                if(check != null)
                    check.getBackground().clearColorFilter();
            }
            // The event is not consumed here.
            return false;
        }

        @Override
        public void onLongClick(View v, int position) {
            Intent intent = new Intent(getActivity(), PreviewActivity.class);
            intent.putExtra("path", adapter.getItem(position).getPath());
            // The preview's answer comes back through onActivityResult under REQUEST_CODE_PREVIEW.
            startActivityForResult(intent, REQUEST_CODE_PREVIEW);
        }

        @Override
        public void onClick(View view, int position, View checkView) {

            // Toggles the item's selection: deselecting sets the check_bg_checked background
            // directly, while selecting plays the check-box animation instead.
            if(adapter.isSelected(position)) {
                adapter.multiSelect(position, false);
                checkView.setBackgroundResource(R.drawable.check_bg_checked);
            } else {
                adapter.multiSelect(position, true);
                AnimationHelper.selectCheckBoxAnimation(checkView, false);
            }

            // When the last item is deselected, clearSelect also resets isMultiSelect; either way,
            // the send bar is then updated with animation.
            if(adapter.getSelectedSize() == 0)
                clearSelect();
            setParamForSendLayout(true);
        }
    };

    /**
     * Shows a dialog with the limit message and an OK button when the adapter reports its
     * selection limit.
     */
    MediaAdapter.OnLimitListener limitListener = new MediaAdapter.OnLimitListener() {
        @Override
        public void onLimitSelect() {
            new AlertDialog.Builder(MultiSelectFragment.this.getActivity())
                    .setMessage(getActivity().getResources().getString(R.string.com_photo_limit_count))
                    .setPositiveButton("OK", null)
                    .setCancelable(false)
                    .show();
        }
    };

    /**
     * The send container and the number of photos can appear and disappear according to the number of selected photos.
     */
    public void setParamForSendLayout(boolean animate) {
        // Does nothing until both the footer and the adapter exist, so bindView and refreshList
        // can run in either order. Example: 3 selected out of 120 items sets the send bar to 3 and
        // the footer to 120.
        if(countView == null || adapter == null)
            return;

        if(sendView != null)
            sendView.setSelectedMediaCount(adapter.getSelectedSize(), animate);
        countView.setMediaCount(adapter.getCount());
    }

    public void clearSelect() {
        adapter.clearSelect();
        this.isMultiSelect = false;
    }

    public void sendMultiple() {
        // The first selected path also goes into the intent as its data, next to the full path
        // list under paths and is_multiple set to true; finish then returns the result to the
        // caller.
        ArrayList<String> list = adapter.getMultiplePath();

        Intent data = new Intent();
        data.setData(adapter.getSinglePath(0));
        data.putExtra("is_multiple", true);
        data.putExtra("paths", list);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results from the preview are applied; the select flag defaults to false when
        // missing and is passed as is to multiSelect for the returned path.
        if(requestCode == REQUEST_CODE_PREVIEW && resultCode == Activity.RESULT_OK) {
            if(data.getExtras() != null) {
                String path = data.getStringExtra("path");
                boolean selected = data.getBooleanExtra("select", false);

                adapter.multiSelect(path, selected);
                setParamForSendLayout(true);
            }
        }
    }

    public MediaAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(MediaAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean isMultiSelect() {
        return isMultiSelect;
    }

}
