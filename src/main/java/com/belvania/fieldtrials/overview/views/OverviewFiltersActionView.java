/*
 * Clickable, focusable frame that inflates its own layout and shows a filter count in its text
 * view. setCount hides that text when the count is zero and otherwise shows it formatted through
 * FormattingUtils.
 */
package com.belvania.fieldtrials.overview.views;

import com.belvania.fieldtrials.R;

import com.belvania.fieldtrials.utils.FormattingUtils;
import com.belvania.fieldtrials.utils.UnitUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class OverviewFiltersActionView extends FrameLayout {
    private TextView countView;

    public OverviewFiltersActionView(Context context) {
        this(context, null);
    }

    public OverviewFiltersActionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));

        // 12dp converted to pixels, used as padding on all four sides.
        int padding = (int) UnitUtils.dpToPx(12.0f);
        setPadding(padding, padding, padding, padding);

        setClickable(true);
        setFocusable(true);

        inflate(context, R.layout.overview_filters_action_view, this);
        // The lookup works only after inflate, which attaches the layout with this view as its
        // parent.
        countView = findViewById(R.id.text);
    }

    public void setCount(int value) {
        if (value == 0) {
            // INVISIBLE rather than GONE keeps the text's space reserved, so the view keeps its
            // size when the count drops to zero; the old text is kept but not drawn.
            countView.setVisibility(View.INVISIBLE);
        } else {
            countView.setVisibility(VISIBLE);
            countView.setText(FormattingUtils.formatNumber(Integer.valueOf(value)));
        }
    }
}
