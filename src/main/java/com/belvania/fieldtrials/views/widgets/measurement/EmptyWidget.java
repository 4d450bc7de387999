/*
 * A placeholder measurement widget that shows nothing and ignores every choice, label, listener,
 * unit option and bound value. It gives a row a widget object that never holds or reports data.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import android.content.Context;
import android.view.View;

import java.util.List;

public class EmptyWidget extends View implements MeasurementWidget {
    public EmptyWidget(Context context) {
        super(context);
    }

    @Override
    public void setChoices(List<Choice> choices) {

    }

    @Override
    public void setLabel(String str) {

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

    @Override
    public void setOptions(List<UnitModel> options, UnitModel selectedOption) {

    }

    @Override
    public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {

    }

    @Override
    public boolean isValid() {
        // Always valid, so findFirstEmptyWidget in the collection view never stops on this widget
        // and it never blocks the highlight state.
        return true;
    }
}
