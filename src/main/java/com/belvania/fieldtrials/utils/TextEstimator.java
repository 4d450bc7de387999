package com.belvania.fieldtrials.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Measures text with one reused off-screen TextView sized in pixels. Each call reconfigures it.
 */
public class TextEstimator {
    private final TextView text;

    public TextEstimator(Context context, int pixelSize, boolean bold) {
        text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixelSize);
        if (bold)
            text.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Measures a single line with the paint only, ignoring view padding, rounded up. Null or empty
     * gives 0.
     */
    public int width(String s) {
        if (TextUtils.isEmpty(s))
            return 0;

        text.setSingleLine(true);
        text.setMaxWidth(Integer.MAX_VALUE);
        return (int)Math.ceil(text.getPaint().measureText(s));
    }

    public int height(String s, int width) {
        if (TextUtils.isEmpty(s))
            return 0;

        text.setSingleLine(false);
        text.setMaxWidth(width);
        text.setText(s);
        text.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero specs are UNSPECIFIED. Max width makes lines wrap, and the height includes padding.
        text.measure(0, 0);
        return text.getMeasuredHeight();
    }
}
