/*
 * Sets the contract for measurement input widgets whose value has type T. Callers set a label, a
 * validation with its unit, units, choices and the current selection. They also register listeners
 * for unit changes, selection changes and focusing the next field, and call validate.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.Validation;
import com.belvania.fieldtrials.measurement.MeasurementItem;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import java.util.List;

public interface IMeasurementWidget<T> {

    void setLabel(String text);

    void setValidation(Validation validation, Unit validationUnit);

    void setUnits(List<Unit> units, Unit defaultUnit);

    void setOnUnitChangedListener(OnUnitChangedListener listener);

    void setChoices(List<Choice> choices);

    void setOnSelectionChangedListener(OnSelectionChangedListener<T> listener);

    void setSelection(MeasurementItem item, BrameTor mm, T selection);

    void setOnFocusNextListener(OnFocusNextListener listener);

    boolean validate();

    interface OnUnitChangedListener {
        /**
         * Receives both the previous and the new unit.
         */
        void onUnitChanged(Unit oldUnit, Unit newUnit);
    }

    interface OnFocusNextListener {
        boolean onFocusNext();
    }

    interface OnSelectionChangedListener<U> {
        /**
         * Called with the newly chosen selection value.
         */
        void onSelectionChanged(U selection);
    }
}
