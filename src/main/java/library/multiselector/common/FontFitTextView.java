/*
 * A TextView that, after each layout, shrinks its text until one line fits the view width,
 * starting from 20 sp.
 */
package library.multiselector.common;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 10;
    
    public FontFitTextView(Context context) {
        super(context);
    }
    
    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
     
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
       super.onLayout(changed, left, top, right, bottom);
       resize();
     }
     
    /**
     * Resets the size to 20 sp, then lowers it by one pixel at a time while the measured text is
     * wider than the view, stopping at 10 px. Example: text measuring 300 px at a size of 40 px in
     * a 200 px view shrinks step by step until it fits or reaches 10 px.
     */
    public void resize() {
        setTextSize(20);
 
        Paint textPaint = new Paint();
        float measureWidth = 0;
        
        float viewWidth = getWidth();
        float textSize  = getTextSize();
        
        textPaint.setTextSize(textSize);
     
        measureWidth = textPaint.measureText(getText().toString());
        
        for(;viewWidth < measureWidth; measureWidth = textPaint.measureText(getText().toString())){
            if(MIN_TEXT_SIZE >= textSize) {
                textSize = MIN_TEXT_SIZE;
                break;
            }
            textSize--;
            textPaint.setTextSize(textSize);
        }
     
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
     }
}
