/*
 * Header for one filter section, with a title, a subtitle and a count badge, inflated into a
 * full-width white panel.
 */
package com.belvania.fieldtrials.overview.filters.components;

import com.belvania.fieldtrials.utils.UnitUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvania.fieldtrials.R;

import java.util.Locale;

public class FilterSectionView extends LinearLayout {
    private final TextView title;
    private final TextView subtitle;
    private final TextView filtersCount;

    public FilterSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        // The padding is 16dp on the top and sides and twice that, 32dp, at the bottom.
        int paddingDp = (int) UnitUtils.dpToPx(16.0f);
        setPadding(paddingDp, paddingDp, paddingDp, paddingDp * 2);
        setBackgroundResource(android.R.color.white);

        View.inflate(context, R.layout.view_trial_filter_section, this);
        title = findViewById(R.id.txt_filter_title);
        subtitle = findViewById(R.id.txt_filter_subtitle);
        filtersCount = findViewById(R.id.txt_filter_count);
    }

    public void setFiltersCount(int count) {
        // A count of zero or less hides the badge, while a count of 3, for example, shows as
        // "(3)".
        if (count > 0) {
            filtersCount.setVisibility(VISIBLE);
            // Formatting with the default locale writes the digits the way the device's locale
            // does.
            filtersCount.setText(String.format(Locale.getDefault(), "(%d)", count));
        } else {
            filtersCount.setVisibility(GONE);
        }

    }

    public void setSubtitle(int resId) {
        subtitle.setText(resId);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }
}
