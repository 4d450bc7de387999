/*
 * Clickable vertical view showing location accuracy in metres next to an indicator drawable. Each
 * setAccuracy call sets both the colours and the text, so the view depends only on the latest
 * call. Severity picks the colours and a null value shows a placeholder text.
 */
package com.belvania.fieldtrials.overview.views;

import com.belvania.fieldtrials.R;

import app.chart.Severity;

import com.belvania.fieldtrials.utils.UnitUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class OverviewLocationAccuracyIndicatorView extends LinearLayout {
    private View indicatorView;
    private TextView accuracyText;

    public OverviewLocationAccuracyIndicatorView(Context context) {
        this(context, null);
    }

    public OverviewLocationAccuracyIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutParams(new LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ));

        setOrientation(LinearLayout.VERTICAL);

        int vMargin = (int) UnitUtils.dpToPx(16.0f);
        // 16dp of padding on the left and right only; top and bottom stay at 0.
        setPadding(vMargin, 0, vMargin, 0);

        setClickable(true);
        setFocusable(true);

        inflate(context, R.layout.overview_location_accuracy_indicator_view, this);
        indicatorView = findViewById(R.id.accuracy_indicator);
        accuracyText = findViewById(R.id.accuracy_text);
    }

    public void setAccuracy(Integer value, Severity severity) {
        // Only Severity.NORMAL gets white text and the green drawable; every other severity gets
        // orange text (ARGB 0xFFFF9800) and the orange drawable.
        if (severity == Severity.NORMAL) {
            accuracyText.setTextColor(0xFFFFFFFF);
            indicatorView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.overview_location_accuracy_indicator_green));
        } else {
            accuracyText.setTextColor(0xFFFF9800);
            indicatorView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.overview_location_accuracy_indicator_orange));
        }

        // A null value shows "N/A"; otherwise 12 becomes "12m", with digits formatted for the
        // default locale.
        if (value == null) {
            accuracyText.setText("N/A");
        } else {
            String valueText = String.format(Locale.getDefault(), "%dm", value);
            accuracyText.setText(valueText);
        }
    }
}
