/*
 * Runs small view animations for the picker: a bounce on a check box, a pop-in for a newly shown
 * check mark, and a slide of a panel in from or out to the parent's bottom edge. Each method is
 * static and starts its animation at once. Property animators exist only from API 11, so on API 10
 * and below the bounce and the pop-in do nothing and the slide only switches visibility.
 */
package library.multiselector.common;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import library.multiselector.R;

public class AnimationHelper {

    /**
     * picker check box animation
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void startCheckBoxAnimation(View targetView) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            return;
        }

        // Each axis grows to 130% over 120 ms and then shrinks back over 95 ms; the X and Y sets
        // start together, so the view swells evenly for 215 ms in total.
        ObjectAnimator grow1 = ObjectAnimator.ofFloat(targetView, "scaleX", 1.0f, 1.3f);
        grow1.setDuration(120);
        grow1.setInterpolator(new AccelerateInterpolator());
        ObjectAnimator shrink1 = ObjectAnimator.ofFloat(targetView, "scaleX", 1.3f, 1.0f);
        shrink1.setDuration(95);
        shrink1.setInterpolator(new AccelerateInterpolator());
        AnimatorSet scaleXAnim = new AnimatorSet();
        scaleXAnim.playSequentially(grow1, shrink1);
        scaleXAnim.start();

        ObjectAnimator grow2 = ObjectAnimator.ofFloat(targetView, "scaleY", 1.0f, 1.3f);
        grow2.setDuration(120);
        grow2.setInterpolator(new AccelerateInterpolator());
        ObjectAnimator shrink2 = ObjectAnimator.ofFloat(targetView, "scaleY", 1.3f, 1.0f);
        shrink2.setDuration(95);
        shrink2.setInterpolator(new AccelerateInterpolator());
        AnimatorSet scaleYAnim = new AnimatorSet();
        scaleYAnim.playSequentially(grow2, shrink2);
        scaleYAnim.start();
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void selectCheckBoxAnimation(final View targetView, boolean checked){
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            return;
        }
        // The view scales from zero up to 125% over 150 ms, then settles to full size over 50 ms;
        // the checked argument does not change the animation.
        final float GROW_SHRINK_RATIO = 1.25f;
        final int GROW_TIME = 150;
        final int SHRINK_TIME = 50;

        ObjectAnimator addInWidthAnim = ObjectAnimator.ofFloat(targetView, "scaleX", 0f, GROW_SHRINK_RATIO);
        addInWidthAnim.setDuration(GROW_TIME).setInterpolator(new AccelerateInterpolator());
        ObjectAnimator addOutWidthAnim = ObjectAnimator.ofFloat(targetView, "scaleX", GROW_SHRINK_RATIO, 1f);
        addOutWidthAnim.setDuration(SHRINK_TIME).setInterpolator(new AccelerateInterpolator());

        ObjectAnimator addInHeightAnim = ObjectAnimator.ofFloat(targetView, "scaleY", 0f, GROW_SHRINK_RATIO);
        addInHeightAnim.setDuration(GROW_TIME).setInterpolator(new AccelerateInterpolator());
        ObjectAnimator addOutHeightAnim = ObjectAnimator.ofFloat(targetView, "scaleY", GROW_SHRINK_RATIO, 1f);
        addOutHeightAnim.setDuration(SHRINK_TIME).setInterpolator(new AccelerateInterpolator());

        AnimatorSet addSetWidth = new AnimatorSet();
        // Each set moves both axes together: the first is the grow step and the second the settle
        // step, played one after the other.
        addSetWidth.playTogether(addInWidthAnim, addInHeightAnim);
        AnimatorSet addSetHeight = new AnimatorSet();
        addSetHeight.playTogether(addOutWidthAnim, addOutHeightAnim);

        AnimatorSet addAnim = new AnimatorSet();
        addAnim.playSequentially(addSetWidth, addSetHeight);
        addAnim.start();
    }

    /**
     * slide up and down animation
     */
    public static void upDownSendView(final View targetView, boolean anim) {
        // Uses send_view_size as the distance the view rises.
        upDownSendView(targetView, anim, 0);
    }

    /**
     * Showing puts the view at the parent's bottom edge and raises it by the dimension over 250
     * ms, slowing down; hiding moves it back to the bottom edge, speeding up, and does not change
     * its visibility. A dimenId of 0 selects send_view_size. Example: a parent 1000 px high and a
     * dimension of 120 px move y from 1000 to 880.
     */
    public static void upDownSendView(final View targetView, boolean anim, int dimenId) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (anim) {
                targetView.setVisibility(View.VISIBLE);
            } else {
                targetView.setVisibility(View.INVISIBLE);
            }
            return;
        }

        if (anim) {
            int dimension = (dimenId == 0) ? targetView.getContext().getResources().getDimensionPixelOffset(R.dimen.send_view_size) : targetView.getContext().getResources().getDimensionPixelOffset(dimenId);
            // Needs a parent that has already been laid out; before layout its height reads 0 and
            // the slide would start from the top edge.
            int parentHeight = ((View) targetView.getParent()).getHeight();
            targetView.setY(parentHeight);
            targetView.setVisibility(View.VISIBLE);
            ViewPropertyAnimator animator = targetView.animate();
            animator.setDuration(250);
            animator.y(parentHeight - dimension);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        } else {
            int parentHeight = ((View) targetView.getParent()).getHeight();
            ViewPropertyAnimator animator = targetView.animate();
            animator.setDuration(250);
            animator.y(parentHeight);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.start();
        }
    }


}
