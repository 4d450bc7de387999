/*
 * Feeds a unit spinner for a measurement widget and turns the user's picks into unit-change
 * events. setOptions fills the spinner with unit names, preselects the target and remembers it as
 * the current unit. onItemSelected then reports the previous and the new unit to the listener.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.models.UnitModel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

class SpinnerAdapterHelper implements AdapterView.OnItemSelectedListener {
    private MeasurementWidget.UnitChangedListener listener;
    private UnitModel selectedUnit;
    private Context context;
    private Spinner spinner;

    SpinnerAdapterHelper(Context context, Spinner spinner) {
        this.context = context;
        this.spinner = spinner;
    }

    void setOnUnitChangedListener(MeasurementWidget.UnitChangedListener listener) {
        this.listener = listener;
    }

    void setOptions(List<UnitModel> options, UnitModel targetOption) {
        // A missing list or target hides the spinner and clears the remembered unit, which is how
        // unitless fields are shown.
        if (options == null || targetOption == null) {
            spinner.setVisibility(View.GONE);
            selectedUnit = null;
            return;
        }

        spinner.setVisibility(View.VISIBLE);

        ArrayAdapter<UnitModel> dataAdapter = new ArrayAdapter<UnitModel>(context, android.R.layout.simple_spinner_item, options) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getDropDownView(position, convertView, parent);
                // The default adapter text would come from toString, so both views set the unit's
                // name explicitly.
                view.setText(getItem(position).getName());
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                return view;
            }
        };
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter);

        // Select the default value
        int position = dataAdapter.getPosition(targetOption);
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(this);
        // Stored after setSelection, so the first selection event reports targetOption as the
        // previous unit.
        selectedUnit = targetOption;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // selectedUnit is only updated while a listener is set, so without one the remembered unit
        // stays at the last setOptions target.
        if (listener != null) {
            UnitModel previousValue = selectedUnit;
            selectedUnit = (UnitModel) parent.getItemAtPosition(pos);
            listener.onUnitChanged(previousValue, selectedUnit);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
