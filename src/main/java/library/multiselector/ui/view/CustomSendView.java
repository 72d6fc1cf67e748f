/*
 * Holds a bar of share, painter, draw and trash-box buttons plus two count badges, bound from the
 * inflated children. After inflation the bar starts invisible, and each badge is moved once,
 * before its first draw, so that it hangs off a button corner. Callers pass the selected count to
 * setSelectedMediaTrashCount. It writes the count into both badges, pulses them when the count
 * changes and animation is requested, and enables the buttons by count.
 */
package library.multiselector.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import library.multiselector.R;
import library.multiselector.common.AnimationHelper;

public class CustomSendView extends RelativeLayout {

    ImageButton myShare;
    ImageButton myPainter;
    ImageButton myDraw;
    ImageButton myTrashBox;

    TextView mySelectCount;
    TextView myTrashCount;

    private boolean isUpAnimate = false;

    public CustomSendView(Context context) {
        super(context);
    }

    public CustomSendView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onFinishInflate() {
        // The children exist only once inflation has finished, so the fields are bound and the
        // listeners are added here rather than in the constructors.
        super.onFinishInflate();
        bindView();
        adjustPositionView();
        setVisibility(View.INVISIBLE);
    }

    private void bindView() {
        myShare = (ImageButton) findViewById(R.id.myShare);
        mySelectCount = (TextView) findViewById(R.id.mySelectCount);
        myPainter = (ImageButton) findViewById(R.id.myPainter);
        myDraw = (ImageButton) findViewById(R.id.myDraw);
        myTrashBox = (ImageButton) findViewById(R.id.myTrashBox);
        myTrashCount = (TextView) findViewById(R.id.myTrashCount);
    }

    // Shifts each count badge up and right by half its size so it overlaps the button corner.
    private void adjustPositionView() {

        mySelectCount.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first so the margin change runs only once. Returning
                // false cancels this draw pass, so layout runs again with the new margins.
                mySelectCount.getViewTreeObserver().removeOnPreDrawListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mySelectCount.getLayoutParams();
                // Example: a badge size of 20 px gives right and top margins of -10 px, so half of
                // the badge lies outside its anchor.
                params.rightMargin = -getResources().getDimensionPixelOffset(R.dimen.select_count_badge_size) / 2;
                params.topMargin = -getResources().getDimensionPixelOffset(R.dimen.select_count_badge_size) / 2;
                mySelectCount.setLayoutParams(params);
                return false;
            }
        });

        myTrashCount.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The same one-shot adjustment as for the select badge.
                myTrashCount.getViewTreeObserver().removeOnPreDrawListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myTrashCount.getLayoutParams();
                params.rightMargin = -getResources().getDimensionPixelOffset(R.dimen.select_count_badge_size) / 2;
                params.topMargin = -getResources().getDimensionPixelOffset(R.dimen.select_count_badge_size) / 2;
                myTrashCount.setLayoutParams(params);
                return false;
            }
        });

    }

    public void setSendListener(OnClickListener listener) {
        myShare.setOnClickListener(listener);
    }

    public void setSelectedMediaTrashCount(int count, boolean isAnimate) {
        int before = 0;

        // The previous count is read back from the badge text. If that text does not parse as an
        // integer, the exception is printed and before stays 0.
        try {
            before = Integer.parseInt(mySelectCount.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both badges pulse only when the count differs from the one shown and the caller asks for
        // animation. The new text is written after the pulse starts.
        if (count != before) {
            if (isAnimate) {
                AnimationHelper.startCheckBoxAnimation(mySelectCount);
                AnimationHelper.startCheckBoxAnimation(myTrashCount);
            }
        }
        // A count of zero or below hides both badges but keeps their text. So after showing 3,
        // then 0, then 3 again, before reads 3 and no pulse plays.
        if (count < 1) {
            mySelectCount.setVisibility(View.INVISIBLE);
            myTrashCount.setVisibility(View.INVISIBLE);
            setUpAnimate(false);
        } else {
            mySelectCount.setVisibility(View.VISIBLE);
            myTrashCount.setVisibility(View.VISIBLE);
            mySelectCount.setText("" + count);
            myTrashCount.setText("" + count);
            myShare.setEnabled(true);
            myTrashBox.setEnabled(true);
        }

        // At exactly 0 every button is disabled. A negative count disables only painter and draw,
        // through the branch below.
        if (count == 0) {
            myShare.setEnabled(false);
            myPainter.setEnabled(false);
            myDraw.setEnabled(false);
            myTrashBox.setEnabled(false);
        }
        // Share and trash box are enabled for any count of 1 or more. Painter and draw are
        // enabled only at exactly 1.
        if (count == 1) {
            myShare.setEnabled(true);
            myTrashBox.setEnabled(true);
            myPainter.setEnabled(true);
            myDraw.setEnabled(true);
        } else {
            myPainter.setEnabled(false);
            myDraw.setEnabled(false);
        }
    }

    private void setUpAnimate(boolean isUpAnimate) {
        this.isUpAnimate = isUpAnimate;
    }


}
