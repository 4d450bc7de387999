/*
 * Shows a measurement as a read-only label and value row that, when tapped while enabled, opens a
 * separate activity to edit it. Subclasses supply the activity class, the request code and the
 * text for a bound value. bindValue stores the form, item and measurement that a later tap puts
 * into the intent extras. Choices, options and the focus, selection and unit listeners are
 * accepted and ignored, and isValid always reports true.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;

import com.belvania.fieldtrials.utils.ViewUtils;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.FactMeasureActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

abstract class BaseMeasurementWidget extends LinearLayout implements MeasurementWidget {
    private TextView labelView;
    private TextView valueView;
    BrameTorModel measurement;
    PlotEditorState form;
    MeasurementItem item;
    private boolean enabled = true;
    public BaseMeasurementWidget(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.widget_fact_item, this);
        labelView = findViewById(R.id.name);
        valueView = findViewById(R.id.value);
        setClickable(true);
        // Clicks go through onClick, so a widget turned off by setEnabled stays clickable but
        // opens nothing.
        setOnClickListener(this::onClick);
    }

    private void onClick(View view) {
        if (enabled) {
            launchActivity();
        }
    }

    private void launchActivity() {
        Intent intent = new Intent(getContext(), getActivityClass());
        // item and measurement are set only by bindValue, so before binding they are null here.
        FactMeasureActivity.putFactIntentExtras(intent, item, measurement);
        Activity activity = ViewUtils.getActivity(this);
        // With no activity found for this view the tap does nothing; otherwise the result comes
        // back to that activity under getRequestCode().
        if (activity != null) {
            activity.startActivityForResult(intent, getRequestCode());
        }
    }

    @Override
    public void setOptions(List options, UnitModel unit) {
    }

    @Override
    public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {
        this.form = form;
        this.item = item;
        this.measurement = measurement;
        // A null value shows the not-set text without calling formatValue, so subclasses'
        // formatValue need not handle null.
        if (value == null) {
            valueView.setText(R.string.fact_value_not_set);
        } else {
            valueView.setText(formatValue(value));
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setChoices(List choices) {

    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.textPrimary));
        } else {
            valueView.setTextColor(ContextCompat.getColor(getContext(), R.color.textDisabled));
        }
    }

    @Override
    public void setLabel(String label) {
        labelView.setText(label);
    }

    @Override
    public void setOnFocusNextListener(FocusNextListener listener) {

    }

    @Override
    public void setOnSelectionChangedListener(SelectionChangedListener listener) {

    }

    @Override
    public void setOnUnitChangedListener(UnitChangedListener listener) {

    }

    abstract int getRequestCode();

    abstract String formatValue(FactMeasurementValue value);

    abstract Class<? extends Activity> getActivityClass();
}
