/*
 * Drives a unit Spinner for a measurement widget and remembers the selected unit. setUnits fills
 * the spinner and registers this helper as its selection listener. Later picks are reported to the
 * unit listener, if one is set, as a pair of previous and new unit.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.belvania.fieldtrials.backend.db.models.Unit;

import java.util.List;

class UnitHelper implements AdapterView.OnItemSelectedListener {
    private Context context;
    private Spinner unitSpinner;
    private Unit selectedUnit;
    private IMeasurementWidget.OnUnitChangedListener unitListener;

    UnitHelper(Context context, Spinner spinner) {
        this.context = context;
        this.unitSpinner = spinner;
    }

    void setUnits(List<Unit> units, Unit selected) {
        // If either argument is null, the spinner is hidden and the remembered unit is cleared.
        if (units == null || selected == null) {
            unitSpinner.setVisibility(View.GONE);
            selectedUnit = null;
        } else {
            unitSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<Unit> unitAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
            unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            unitAdapter.addAll(units);
            unitSpinner.setAdapter(unitAdapter);
            // The listener is attached after the initial selection, and selectedUnit is set to
            // match it.
            unitSpinner.setSelection(unitAdapter.getPosition(selected));
            unitSpinner.setOnItemSelectedListener(this);
            selectedUnit = selected;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (unitListener != null) {
            // The old unit is captured before it is overwritten, so the listener receives both
            // units.
            Unit previousUnit = selectedUnit;
            selectedUnit = (Unit) parent.getItemAtPosition(position);
            unitListener.onUnitChanged(previousUnit, selectedUnit);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }

    void setOnUnitChangedListener(IMeasurementWidget.OnUnitChangedListener listener) {
        unitListener = listener;
    }
}
