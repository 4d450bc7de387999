/*
 * A placeholder measurement widget that shows only a label and a clear button. Pressing clear
 * sends a null selection to the listener. Value, unit, choice and focus calls are ignored, and
 * isValid always returns true, so this widget never blocks validation.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;
import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;
import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvania.fieldtrials.R;

import java.util.List;

/**
 * Null object for the various measurement widgets.
 */
public class NullMeasurementField extends LinearLayout implements MeasurementWidget {
    private TextView label;
    private SelectionChangedListener selectionListener;

    public NullMeasurementField(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);

        View.inflate(getContext(), R.layout.field_null, this);
        this.label = findViewById(R.id.text);
        NullMeasurementField widget = this;
        // The clear button is the only input this widget has; it works through the selection
        // listener.
        findViewById(R.id.clear).setOnClickListener(v -> widget.onClearClicked(v));
    }

    private void onClearClicked(View view) {
        // Without a listener, pressing clear does nothing.
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(null);
        }
    }

    /**
     * Nothing is shown for a value, so binding is ignored and no listener is called.
     */
    @Override
    public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {

    }

    @Override
    public void setOnUnitChangedListener(UnitChangedListener listener) {

    }

    @Override
    public void setOnSelectionChangedListener(SelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void setOnFocusNextListener(FocusNextListener listener) {

    }

    @Override
    public void setLabel(String label) {
        this.label.setText(label);
    }

    @Override
    public void setChoices(List<Choice> choices) {

    }

    @Override
    public void setOptions(List options, UnitModel currentUnit) {

    }

    @Override
    public boolean isValid() {
        return true;
    }
}
