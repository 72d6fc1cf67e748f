/*
 * Send bar with send, painter and draw buttons and one count badge. After inflation the bar starts
 * invisible, and the badge is moved once, before its first draw. setSelectedMediaCount updates the
 * badge and pulses it on change. The isUpAnimate flag makes the up animation run only on a change
 * from empty to non-empty. Painter and draw are enabled only for a single selection.
 */
package library.multiselector.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import library.multiselector.R;
import library.multiselector.common.AnimationHelper;

public class SendView extends RelativeLayout {

    Button mySend;
    Button myPainter;
    Button myDraw;
    TextView mySelectCount;
    private boolean isUpAnimate = false;

    public SendView(Context context) {
        super(context);
    }

    public SendView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindView();
        adjustPositionView();
        setVisibility(View.INVISIBLE);
    }

    private void bindView() {
        mySelectCount = (TextView) findViewById(R.id.mySelectCount);
        mySend = (Button) findViewById(R.id.mySend);
        myPainter = (Button) findViewById(R.id.myPainter);
        myDraw = (Button) findViewById(R.id.myDraw);
    }

    public void setSendListener(OnClickListener listener) {
        mySend.setOnClickListener(listener);
    }

    // Shifts the count badge up and right by half its size so it overlaps the button corner.
    private void adjustPositionView() {

        mySelectCount.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so it runs once; returning false cancels this draw so the new
                // margins are laid out.
                mySelectCount.getViewTreeObserver().removeOnPreDrawListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mySelectCount.getLayoutParams();
                params.rightMargin = -getResources().getDimensionPixelOffset(R.dimen.select_count_badge_size) / 2;
                params.topMargin = -getResources().getDimensionPixelOffset(R.dimen.select_count_badge_size) / 2;
                mySelectCount.setLayoutParams(params);
                return false;
            }
        });
    }

    public void setSelectedMediaCount(int count, boolean isAnimate) {
        int before = 0;

        // Badge text that does not parse leaves before at 0, so any positive count then counts as
        // a change.
        try {
            before = Integer.parseInt(mySelectCount.getText().toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (count != before) {
            if (isAnimate) {
                AnimationHelper.startCheckBoxAnimation(mySelectCount);
            }
        }
        // For counts below 1 the badge hides, and the down animation runs only when requested. The
        // flag is cleared either way, so the next positive count runs the up step again.
        if (count < 1) {
            mySelectCount.setVisibility(View.INVISIBLE);
            if (isAnimate) {
                AnimationHelper.upDownSendView(this, false);
            }

            setUpAnimate(false);
        } else {
            mySelectCount.setVisibility(View.VISIBLE);
            // The bar becomes visible before the animation check, so it shows even when isAnimate
            // is false.
            setVisibility(View.VISIBLE);
            // With a count of 1 the flag is set, so a later count of 2 skips the up animation. The
            // flag is set even without animation, so a silent show also suppresses the next
            // animated one until the count drops below 1.
            if (!isUpAnimate) {
                if (isAnimate) {
                    AnimationHelper.upDownSendView(this, true);
                }

                setUpAnimate(true);
            }
            mySelectCount.setText("" + count);
        }
        if (count == 1) {
            myPainter.setEnabled(true);
            myDraw.setEnabled(true);
        } else {
            myPainter.setEnabled(false);
            myDraw.setEnabled(false);
        }
    }

    private boolean isUpAnimate() {
        return isUpAnimate;
    }

    private void setUpAnimate(boolean isUpAnimate) {
        this.isUpAnimate = isUpAnimate;
    }
}
