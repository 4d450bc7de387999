/*
 * Thin wrapper that inflates its layout and sets the text of the single TextView it contains.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvania.fieldtrials.R;

public class OrderLabelView extends FrameLayout {
    private final TextView textView;

    public OrderLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_order_label, this);
        // The layout's first child must be a TextView, or construction fails with a
        // ClassCastException.
        textView = (TextView) getChildAt(0);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
