/*
 * Contract for the form's widgets: the factory creates an implementation and sets its label and
 * choices, then the form binds values, checks isValid and registers the three callbacks declared
 * below.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import java.util.List;

public interface MeasurementWidget {
    void setOptions(List<UnitModel> options, UnitModel unit);

    /**
     * Receives the editing form, the item, the field description and the current value, which may
     * be null.
     */
    void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value);

    boolean isValid();

    void setChoices(List<Choice> choices);

    void setLabel(String label);

    void setOnFocusNextListener(FocusNextListener listener);

    void setOnSelectionChangedListener(SelectionChangedListener listener);

    void setOnUnitChangedListener(UnitChangedListener listener);

    interface FocusNextListener {
        boolean onFocusNext();
    }

    interface SelectionChangedListener {
        /**
         * The value type depends on the widget; SpinnerWidget passes an EntityValueModel, or null for the
         * "all" choice.
         */
        void onSelectionChanged(Object value);
    }

    interface UnitChangedListener {
        /**
         * Gets the previously chosen unit and the newly chosen one.
         */
        void onUnitChanged(UnitModel oldUnit, UnitModel newUnit);
    }
}
