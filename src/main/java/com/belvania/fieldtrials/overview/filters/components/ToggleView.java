/*
 * Single toggle chip: a framed button whose look switches between a checked and an unchecked
 * style. It keeps no checked state of its own.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.belvania.fieldtrials.R;

public class ToggleView extends FrameLayout {
    private final AppCompatButton button;

    public ToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.view_toggle, this);
        // The button from the inflated layout is taken as the first child of this frame.
        button = (AppCompatButton) getChildAt(0);
    }

    public void setChecked(boolean checked) {
        // Checked chips use bold text on a green rounded background, and unchecked chips use
        // normal text on white.
        if (checked) {
            button.setTextColor(ContextCompat.getColor(getContext(), R.color.trialSeasonTitle));
            button.setTypeface(null, Typeface.BOLD);
            button.setBackgroundResource(R.drawable.rounded_green_2);
        } else {
            button.setTextColor(ContextCompat.getColor(getContext(), R.color.toggleText));
            button.setTypeface(null, Typeface.NORMAL);
            button.setBackgroundResource(R.drawable.rounded_white_2);
        }
    }

    public void setListener(OnClickListener l) {
        // The inner button takes the clicks, so the listener goes on it rather than on the frame.
        button.setOnClickListener(l);
    }

    public void setTitle(String title) {
        button.setText(title);
    }
}
