/*
 * Gives the same text input as StringWidget, inflated from a long-text layout; only the layout
 * resource differs.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import android.content.Context;
import android.util.AttributeSet;

import com.belvania.fieldtrials.R;

public class StringLongWidget extends StringWidget {
    public StringLongWidget(Context context) {
        super(context);
    }

    public StringLongWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StringLongWidget(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Called from the superclass constructor's init, so it must not depend on fields of this
     * subclass.
     */
    @Override
    int getLayoutRes() {
        return R.layout.view_mm_string_long_widget;
    }
}
