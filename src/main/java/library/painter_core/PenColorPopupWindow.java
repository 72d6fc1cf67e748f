/*
 * Shows a pop-up grid of pen color swatches from three preset palettes, switched by a radio group,
 * and keeps the picked color in mPenColor. init inflates the layout and attaches the listeners.
 * Its final check of the standard button fires the radio listener, which installs a PenAdapter
 * over that palette and marks the swatch equal to mPenColor. A tap on a swatch stores its color
 * first and then calls the Callback with this window, so the callback can read getPenColor.
 * setPenColor pushes a color back in and re-marks the grid.
 */
package library.painter_core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.List;

/**
 * ペン色に関するPopupWindow
 */
public class PenColorPopupWindow extends PopupWindow {
    /**
     * Starting color for every new window, also returned by getDefaultPenColor.
     */
    private final static int DEFAULT_PEN_COLOR = Color.BLACK;

    private Activity mActivity;
    /**
     * May be null; the click listener checks it before calling back.
     */
    private Callback mCallback;

    private View mContentView;

    private RadioGroup myRadioGroup;
    private GridViewCompat myGridView;

    /**
     * Selected color as an ARGB int; the 0 here lasts only until init replaces it with the
     * default.
     */
    private int mPenColor = 0;

    /**
     * プリセットカラー
     */
    private final static Integer[] PALLET_STANDARD = {
            -16777216, -1, -4210753, -1703918, -813056, -1280, -7355645,
            -16737980, -16736618, -16736023, -16750409, -14868344, -7207037, -25697,
            -1834881, -1769393, -8760507, -8753851
    };

    /**
     * パステルカラー
     */
    private final static Integer[] PALLET_PASTEL = {
            -8739, -6693, -4387, -2339, -1315, -589859, -1114147,
            -2228259, -2228242, -2228234, -2228225, -2232577, -2236929, -1122817,
            -598529, -8705, -8722, -8731
    };

    /**
     * 半透明パステルカラー
     */
    private final static Integer[] PASTEL_TRANSLUCENT = {
            1291845632, 1308622847, 1304412095, 1306918930, 1307809792, 1308621568, 1301267203,
            1291884868, 1291886230, 1291886825, 1291872439, 1293754504, 1301415811, 1308597151,
            1306787967, 1306853455, 1299862341, 1299868997,
    };

    /**
     * All views are built eagerly in init, so the window is ready to show when this returns;
     * activity must be non-null because init uses its inflater and resources.
     */
    public PenColorPopupWindow(Activity activity, Callback callback) {
        super(activity);
        mActivity = activity;
        mCallback = callback;
        init();
    }

    private void init() {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // With a null root the layout's own root size params are not applied, so the window size
        // comes from setWidth and setHeight below.
        mContentView = layoutInflater.inflate(R.layout.painter_popup_painter_pen_color, null);

        myRadioGroup = findView(mContentView, R.id.painter_myRadioGroup);
        myGridView = findView(mContentView, R.id.painter_myGridView);

        Resources resources = getActivity().getResources();

        // Must be set before the radio button is checked so the first palette load can find and
        // mark the default swatch.
        mPenColor = getDefaultPenColor();

        // Listeners are attached before check() below, otherwise checking the button would install
        // no adapter and the grid would stay empty.
        myRadioGroup.setOnCheckedChangeListener(mRadioGroupOnCheckedChangeListener);
        // At most one position can be checked; PenAdapter reads getCheckedItemPositions to draw
        // each swatch's checked state.
        myGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        myGridView.setOnItemClickListener(mGridItemOnItemClickListener);

        // Fires onCheckedChanged, which is what first sets the grid's adapter.
        myRadioGroup.check(R.id.painter_myButtonStandard);

        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(resources.getDimensionPixelSize(R.dimen.painter_popup_pen_color_height));
        // A non-null background, together with focusable and outside-touchable, lets a tap outside
        // the pop-up close it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(mContentView);
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.Painter_PopupPenColor);
    }

    /**
     * ペン色.
     *
     * @param color
     */
    public void setPenColor(final int color) {
        // Searches only the palette currently in the grid; a color from another palette leaves
        // position at -1.
        final int count = myGridView.getCount();
        int position = -1;
        int nowColor = 0;
        // Linear scan on the full ARGB value; the first equal item wins.
        for (int i = 0; i < count; i++) {
            nowColor = (Integer) myGridView.getItemAtPosition(i);
            if (nowColor == color) {
                position = i;
                break;
            }
        }
        // チェック状態はGridViewの処理待ちの後に反映する.
        final int position_ = position;
        myGridView.post(new Runnable() {
            @Override
            public void run() {
                if (position_ > -1) {
                    myGridView.setItemChecked(position_, true);
                } else {
                    myGridView.setItemChecked(-1, true);
                }
            }
        });

        // Stored even when no swatch matched, so switching to the palette that holds it later
        // marks it through indexOf.
        mPenColor = color;
    }

    public int getPenColor() {
        return mPenColor;
    }

    /**
     * ペン色の種類を切り替えるラジオボタンのListener.
     */
    private RadioGroup.OnCheckedChangeListener mRadioGroupOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        // Maps the checked radio id to a palette; an unknown id returns early and keeps the
        // current adapter.
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {

            List<Integer> dataList = null;
            if (i == R.id.painter_myButtonStandard) {
                dataList = Arrays.asList(PALLET_STANDARD);
            } else if (i == R.id.painter_myButtonPastel) {
                dataList = Arrays.asList(PALLET_PASTEL);
            } else if (i == R.id.painter_myButtonTranslucent) {
                dataList = Arrays.asList(PASTEL_TRANSLUCENT);
            }
            if (dataList == null) {
                return;
            }

            PenAdapter penAdapter = new PenAdapter(getActivity(), dataList);
            myGridView.setAdapter(penAdapter);
            // Integer.equals compares all 32 bits, so the same hue with a different alpha is not
            // found and nothing is checked.
            int position = dataList.indexOf(mPenColor);
            if (position > -1) {
                // Deferred like in setPenColor so the check lands after the new adapter's items
                // are laid out.
                myGridView.post(new Runnable() {
                    @Override
                    public void run() {
                        myGridView.setItemChecked(position, true);
                    }
                });
            }
        }
    };

    private AdapterView.OnItemClickListener mGridItemOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Object object = adapterView.getItemAtPosition(position);
            // Guards the cast in case the adapter holds something other than Integer.
            if (object instanceof Integer) {
                int color = (Integer) object;
                // Set before the callback so the callback's getPenColor already returns the tapped
                // color.
                mPenColor = color;
                if (mCallback != null) {
                    mCallback.onItemClick(getPopupWindow());
                }
            }
        }
    };

    /**
     * Renders each Integer item as a PenDrawable swatch; the layout id 0 given to super is never
     * used because getView inflates its own item layout.
     */
    private static class PenAdapter extends ArrayAdapter<Integer> {
        /**
         * Field initializers run after super(context, ...), so getContext() already returns the
         * adapter's context here.
         */
        private LayoutInflater mInflater = LayoutInflater.from(getContext());

        public PenAdapter(Context context, List<Integer> list) {
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled item view when given one and inflates only otherwise.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.painter_griditem_pen_color, parent, false);
            }
            ImageView myImage = (ImageView) convertView.findViewById(R.id.painter_myImage);

            // Checked state is always set explicitly from the grid's checked positions, so a
            // recycled view never keeps a stale mark from its previous position.
            if (parent instanceof GridViewCompat) {
                GridViewCompat gridViewCompat = (GridViewCompat) parent;
                SparseBooleanArray sparseBooleanArray = gridViewCompat.getCheckedItemPositions();
                if (convertView instanceof Checkable) {
                    Checkable checkable = (Checkable) convertView;
                    if (sparseBooleanArray != null && sparseBooleanArray.get(position)) {
                        checkable.setChecked(true);
                    } else {
                        checkable.setChecked(false);
                    }
                }
            }

            Object object = getItem(position);
            if (object instanceof Integer) {
                int color = (Integer) object;
                Resources resources = getContext().getResources();
                // 36 dp converted to pixels with rounding, e.g. density 1.5 gives 54 + 0.5 = 54.5,
                // truncated to 54 px.
                PenDrawable penDrawable = PenDrawable.newInstance(resources, color, (int) (36.0f * resources.getDisplayMetrics().density + 0.5f));
                myImage.setImageDrawable(penDrawable);
            }
            return convertView;
        }
    }

    private Activity getActivity() {
        return mActivity;
    }

    /**
     * Lets the anonymous listeners pass this window, since this inside them refers to the
     * listener.
     */
    private PopupWindow getPopupWindow() {
        return this;
    }

    /**
     * The cast is unchecked, so an id whose view has another type fails with ClassCastException
     * where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T findView(View parent, int resId) {
        return (T) parent.findViewById(resId);
    }

    public static int getDefaultPenColor() {
        return DEFAULT_PEN_COLOR;
    }

    /**
     * Implemented by the owner to react after a swatch tap; getPenColor is already updated when
     * onItemClick runs.
     */
    public static interface Callback {

        /**
         * タップした時のコールバック.
         */
        public void onItemClick(PopupWindow popupWindow);
    }
}
