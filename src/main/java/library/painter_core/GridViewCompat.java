package library.painter_core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The pen colour grid. It keeps its name from the days it backported the choice mode; GridView
 * now has every member it needs (setChoiceMode, setItemChecked, getCheckedItemPositions).
 */
public class GridViewCompat extends GridView {

    public GridViewCompat(Context context) {
        super(context);
    }

    public GridViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
