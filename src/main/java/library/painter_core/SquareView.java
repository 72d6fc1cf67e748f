/*
 * Lays out one child as a square whose side follows the width this view gets. onMeasure measures
 * the child with the width spec on both axes, resolves its own width from the result, and then
 * measures the child again at exactly width by width. onLayout stretches the child over the whole
 * square. At least one child is needed, and only the first is measured or placed.
 */
package library.painter_core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 正方形のViewGroup.
 */
public class SquareView extends ViewGroup {
    public SquareView(Context context) {
        super(context);
    }

    public SquareView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SquareView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // このViewの子についてレイアウトをおこなう.
        int width = right - left;
        int height = bottom - top;
        View view = getChildAt(0);
        // Fills this view's own bounds, which onMeasure made square.
        view.layout(0, 0, width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // このViewの子を計測する.
        View view = getChildAt(0);
        // Passing the width spec as the height constraint limits the child to a square bound from
        // the start.
        view.measure(widthMeasureSpec, widthMeasureSpec);

        // このViewが親Viewからもらった情報を元に、自分のViewのサイズを計測する.
        int width = resolveSize(view.getMeasuredWidth(), widthMeasureSpec);
        int height = width;

        // 再計測する.
        int exact = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        view.measure(exact, exact);

        // このViewの計測値をViewに設定する.
        setMeasuredDimension(width, height);
    }
}
