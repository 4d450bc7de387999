/*
 * Shows a row's zero-based position as a one-based number in the single TextView of its layout.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvania.fieldtrials.R;

import java.util.Locale;

public class OrderPositionView extends FrameLayout {
    private final TextView textView;

    public OrderPositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_order_position, this);
        textView = (TextView) getChildAt(0);
    }

    public void setOrder(int position) {
        // Index 0 is shown as "1"; the default locale decides which digits are used.
        textView.setText(String.format(Locale.getDefault(), "%d", position + 1));
    }
}
