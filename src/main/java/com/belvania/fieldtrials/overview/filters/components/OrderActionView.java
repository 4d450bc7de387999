/*
 * Small view wrapping a single image button from its layout that shows an up or down arrow chosen
 * by setDirection. Clicks are handed straight to whatever listener the caller supplies; the
 * Direction enum is shared with the ordering row and its presenter.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.belvania.fieldtrials.R;

public class OrderActionView extends FrameLayout {
    private ImageButton btn;

    public OrderActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_order_action, this);
        // Expects the inflated layout's first child to be the image button; anything else fails
        // here with a ClassCastException.
        btn = (ImageButton) getChildAt(0);
    }

    /**
     * Direction must not be null, because equals is called on it; any value other than UP shows
     * the downward arrow.
     */
    public void setDirection(Direction direction) {
        if (direction.equals(Direction.UP)) {
            btn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_upward_accent_24dp));
        } else {
            btn.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_downward_accent_24dp));
        }
    }

    public void setListener(View.OnClickListener listener) {
        btn.setOnClickListener(listener);
    }

    public enum Direction {
        UP,
        DOWN,
    }
}
