/*
 * Inflates a layout holding one text label and shows a media count there, followed by a suffix
 * string from resources. The singular suffix is used only when the count is 1 and the default
 * locale equals US, UK or plain English; every other case gets the plural suffix.
 */
package library.multiselector.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import library.multiselector.R;

public class CountView extends RelativeLayout {

    TextView myMediaCount;

    public CountView(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.count_view, this);
        bindView(view);
    }

    private void bindView(View view) {
        myMediaCount = (TextView) view.findViewById(R.id.myImgCount);
    }

    public void setMediaCount(int count) {
        if (count == 1 && isEnglish()) {
            myMediaCount.setText(count + getResources().getString(R.string.com_photo_count_single));
        } else {
            myMediaCount.setText(count + getResources().getString(R.string.com_photo_count));
        }
    }

    /**
     * Locale.equals compares language, country and variant, so English with any other country,
     * such as Canada, does not match and gets the plural suffix.
     */
    private static boolean isEnglish() {
        Locale current = Locale.getDefault();
        if (current.equals(Locale.US)) {
            return true;
        }
        if (current.equals(Locale.ENGLISH)) {
            return true;
        }
        if (current.equals(Locale.UK)) {
            return true;
        }
        return false;
    }
}
