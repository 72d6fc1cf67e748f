/*
 * Shows the text given in XML as parsed HTML, with clickable links.
 */
package com.renvetro.ss.teamnote_chatt.custom;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that can display HTML formatted text tags
 */
public class HtmlTextView extends AppCompatTextView {

    public HtmlTextView(final Context context) {
        super(context);
    }

    public HtmlTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HtmlTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Only the two- and three-argument constructors parse the inflated text. The one-argument
        // constructor and later setText calls leave text as plain characters.
        final String text = getText().toString();
        final Spanned htmlText = Html.fromHtml(text);
        setText(htmlText);
        // Without LinkMovementMethod, the link spans from fromHtml would show but would not
        // respond to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
