/*
 * Measures how much room text would take in a TextView of a given pixel size and weight, without
 * putting the view on screen.
 */
package com.belvania.fieldtrials.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextEstimator {
    /**
     * A single reused TextView; width() and height() each set the line mode and max width they
     * need, because the other call may have changed them.
     */
    private final TextView textView;

    public TextEstimator(Context context, int pixelSize, boolean bold) {
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
        if (bold)
            textView.setTypeface(null, Typeface.BOLD);
    }

    public int width(String s) {
        if (TextUtils.isEmpty(s))
            return 0;

        textView.setSingleLine(true);
        textView.setMaxWidth(Integer.MAX_VALUE);
        // Measures with the paint directly, so no layout pass runs and the text is not set on the
        // view.
        return (int)Math.ceil(textView.getPaint().measureText(s));
    }

    public int height(String s, int width) {
        if (TextUtils.isEmpty(s))
            return 0;

        textView.setSingleLine(false);
        textView.setMaxWidth(width);
        textView.setText(s);
        textView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Unspecified measure specs let the view report its wrapped height under the max width set
        // above.
        textView.measure(0, 0);
        return textView.getMeasuredHeight();
    }
}
