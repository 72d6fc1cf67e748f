/*
 * Shows a dialog in a custom style with a title, an image and two buttons, all set up in the
 * constructor. The cancel button closes the dialog by itself. The entry button gets no listener
 * here, so callers attach one through getEntryButton and set the picture with either image setter.
 */
package com.renvetro.ss.teamnote_chatt.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.R;

public class StampEntryDialog extends Dialog {
    private TextView  myDialogTitle;
    private Button    myDialogEntry;
    private Button    myDialogCancel;
    private ImageView myDialogImage;

    public StampEntryDialog(Context context, CharSequence title) {
        super(context, R.style.DialogCustom);
        // The findViewById lookups below only resolve after setContentView, so this order must
        // stay.
        setContentView(R.layout.dialog_stamp_entry);
        myDialogTitle = (TextView)findViewById(R.id.myDialogTitle);
        myDialogEntry = (Button)findViewById(R.id.myDialogEntry);
        myDialogCancel = (Button)findViewById(R.id.myDialogCancel);
        myDialogImage = (ImageView)findViewById(R.id.myDialogImage);
        myDialogTitle.setText(title);
        myDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public StampEntryDialog(Context context, int titleId) {
        // Resolves the string resource, keeping any styling in the CharSequence, then delegates to
        // the main constructor.
        this(context, context.getText(titleId));
    }

    public void setDialogImage(Drawable drawable) {
        myDialogImage.setImageDrawable(drawable);
    }

    public void setDialogImageResource(int drawableId) {
        myDialogImage.setImageResource(drawableId);
    }

    public Button getEntryButton() {
        return myDialogEntry;
    }

    public Button getCancelButton() {
        return myDialogCancel;
    }
}
