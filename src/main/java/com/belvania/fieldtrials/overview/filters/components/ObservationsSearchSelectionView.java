/*
 * Clickable list row showing an observation name with a check mark, styled as selected or not by
 * update. The click handler is set once in the constructor and always runs whatever Runnable was
 * last given to setOnToggle, so a recycled row can be rebound to a new action without touching its
 * listeners.
 */
package com.belvania.fieldtrials.overview.filters.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.utils.ViewUtils;

public class ObservationsSearchSelectionView extends LinearLayout {
    TextView textView;
    View checkView;
    /**
     * Replaced on every bind; null until the first setOnToggle, in which case clicks do nothing.
     */
    private Runnable callback;

    public ObservationsSearchSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        setGravity(Gravity.CENTER_VERTICAL);
        // An opaque white background keeps the grey list background from showing through and gives
        // the row the look of a card.
        setBackgroundResource(android.R.color.white);
        setClickable(true);
        setFocusable(true);

        inflate(context, R.layout.view_observations_search_selection, this);

        textView = findViewById(R.id.text);
        checkView = findViewById(R.id.check);

        setOnClickListener(view -> {
            if (callback != null) {
                callback.run();
            }
        });
    }

    /**
     * Both branches set typeface and color, so a recycled row never keeps the styling of its
     * previous item.
     */
    public void update(String title, boolean selected) {
        textView.setText(title);
        ViewUtils.setVisible(checkView, selected);

        if (selected) {
            // Passing a null typeface makes the platform apply the style to the default font
            // rather than the row's current one.
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        } else {
            textView.setTypeface(null, Typeface.NORMAL);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.filters_text));
        }
    }

    public void setOnToggle(Runnable callback) {
        this.callback = callback;
    }
}
