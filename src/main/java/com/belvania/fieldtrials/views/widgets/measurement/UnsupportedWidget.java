/*
 * An empty Android view that fills a measurement widget slot without doing anything: it keeps no
 * state, ignores every listener, label, unit, choice, selection and validation passed to it, and
 * always reports itself valid.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.Validation;
import com.belvania.fieldtrials.measurement.MeasurementItem;

import java.util.List;

public class UnsupportedWidget extends View implements IMeasurementWidget {


    public UnsupportedWidget(Context ctx) {
        super(ctx);
    }

    /**
     * The two-argument constructor is the one Android uses when inflating the view from an XML
     * layout.
     */
    public UnsupportedWidget(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public UnsupportedWidget(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    @Override
    public boolean validate() {
        // Nothing is ever entered here, so it passes unconditionally.
        return true;
    }

    /**
     * Listeners are discarded, so this view never raises focus-next, selection or unit events.
     */
    @Override
    public void setOnFocusNextListener(OnFocusNextListener l) {
    }

    @Override
    public void setOnSelectionChangedListener(OnSelectionChangedListener l) {
    }


    @Override
    public void setOnUnitChangedListener(OnUnitChangedListener l) {

    }

    @Override
    public void setSelection(MeasurementItem mesItem, BrameTor mm, Object choiceId) {
    }


    @Override
    public void setLabel(String label) {
    }


    @Override
    public void setUnits(List units, Unit defaultUnit) {
    }


    @Override
    public void setChoices(List choices) {
    }

    /**
     * The rules are dropped, which matches validate returning true.
     */
    @Override
    public void setValidation(Validation validation, Unit valUnit) {
    }


}
