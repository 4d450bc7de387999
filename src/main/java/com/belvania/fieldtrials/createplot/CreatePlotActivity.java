/*
 * Lets the user create a plot. onCreate wires the views and starts a loader with the template id
 * and dimension meta id from the launching intent, and onLoadFinished fills the dimension
 * dropdown, plot number and labels from the loaded NewPlotViewModel. The chosen dropdown position
 * is the shared state: selection, state saving, the name field's enabled state and save all read
 * it, and it outlives recreation through the saved bundle. save checks the choice and, for the
 * "create" entry, the typed name, then hands the write to the view model and returns the ids once
 * the view model's callback runs.
 */
package com.belvania.fieldtrials.createplot;

import com.belvania.fieldtrials.utils.ViewUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.MaterialBestSpinner;

import app.plot.NewPlotViewModel;

import base.BaseActivity;

import kotlin.Unit;

/**
 * Creates a plot from a plot of the measurement form (its template): picks or names the dimension the new plot
 * gets, and writes plot and dimension with NewPlotViewModel to the store the form reads its plots from.
 */
public class CreatePlotActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<NewPlotViewModel> {

    private MaterialBestSpinner dimensionSpinner;
    private MaterialEditText nameInput;
    private TextView numberLabel;
    private Button saveButton;

    // State
    private Integer selectedPosition = null;
    /**
     * Null until the loader delivers; code that calls getNewDimensionPosition has to check it
     * first, as updateNameFieldState does.
     */
    private NewPlotViewModel plotData = null;
    /**
     * Index of the "create dimension" entry, which the view model's option names end with, after all existing
     * dimensions.
     */
    private int getNewDimensionPosition() { return plotData.getDimensionOptionNames().size() - 1; }

    @Override
    protected void configure(ActivityConfig config) {
        config.layoutId = R.layout.fc_activity_create_plot;
        config.displayHomeAsUp = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        numberLabel = findViewById(R.id.txt_number);
        dimensionSpinner = findViewById(R.id.spi_dimension);
        nameInput = findViewById(R.id.txt_dim_name);

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) { clearNameError(); }
        });

        saveButton = findViewById(R.id.btn_save);
        saveButton.setOnClickListener(v -> onSaveButtonClick(v));

        // Each click stores the position, clears the "select an option" error and decides again
        // whether a new name may be typed.
        dimensionSpinner.setOnItemClickListener((parent, view, position, l) -> onDimensionSelected(parent, view, position, l));

        // LoaderManager keeps loader 1 across configuration changes, so after a rotation the
        // loaded data is reused instead of loaded again.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The key is only written once a choice was made, so its absence leaves the position null.
        if (savedInstanceState.containsKey("selectedPosition"))
            selectedPosition = savedInstanceState.getInt("selectedPosition");

        // This can run before the load finishes; with plotData still null the name field stays
        // disabled until bindPlotData calls it again.
        updateNameFieldState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (selectedPosition != null)
            outState.putInt("selectedPosition", selectedPosition);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String plotTemplateId = getIntent().getStringExtra("plot_template_id_extra");
        // The measurement form sends the dataset dimension meta id as an int.
        String dimName = String.valueOf(getIntent().getIntExtra("ddm_id_extra", 0));

        // The id reaches the loader as decimal text, which the loader parses back to an int; a
        // missing extra gives "0".
        return new PlotDetailsLoader(this, plotTemplateId, dimName);
    }

    @Override
    public void onLoadFinished(Loader loader, NewPlotViewModel data) {
        bindPlotData(loader, data);
    }

    @Override
    public void onLoaderReset(Loader loader) { }

    public void bindPlotData(Loader loader, NewPlotViewModel data) {
        plotData = data;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        adapter.addAll(plotData.getDimensionOptionNames());

        dimensionSpinner.setAdapter(adapter);

        // Reapplies a position restored after recreation, because the new adapter starts with
        // none.
        if (selectedPosition != null)
            dimensionSpinner.setSelection(selectedPosition);
        updateNameFieldState();

        numberLabel.setText(plotData.getNewPlotName());

        String dimName = plotData.getDatasetName();
        String dimLabel = getString(R.string.dimension_name_format, dimName);

        dimensionSpinner.setHint(dimLabel);
        dimensionSpinner.setFloatingLabelText(dimLabel);

        nameInput.setFloatingLabelText(dimName);
    }

    private void onDimensionSelected(AdapterView parent, View view, int position, long l) {
        selectedPosition = position;
        dimensionSpinner.setError(null);
        updateNameFieldState();
    }

    private void onSaveButtonClick(View view) { save(); }

    public void clearNameError() {
        nameInput.setError(null);
    }

    public void save(){
        if (selectedPosition == null) {
            dimensionSpinner.setError(getString(R.string.select_an_option));
            return;
        }

        // Comparing Integer with int unboxes, so values are compared; with options A, B and the
        // create entry, position 2 means a new dimension.
        if (selectedPosition == getNewDimensionPosition()) {
            String name = nameInput.getText().toString().trim();

            if (name.isEmpty()) {
                nameInput.setError(getString(R.string.name_empty));
                return;
            }

            // The limit applies to the trimmed name.
            if (name.length() > 191) {
                nameInput.setError(getString(R.string.max_len_exceeded));
                return;
            }

            // The dimension is written with the plot, in the view model's save.
            plotData.setName(name);
        }
        plotData.setSelectedIndex(selectedPosition);

        // Inputs are locked so a second tap cannot start another save; nothing here enables them
        // again, as the callback closes the screen.
        dimensionSpinner.setEnabled(false);
        nameInput.setEnabled(false);
        saveButton.setEnabled(false);

        // The view model hands back the new plot's id and the created dimension's id (null for an existing one);
        // a failed write hands back no plot, which the form ignores.
        plotData.save((plotId, dimensionId) -> {
            finishWithResult(dimensionId, plotId);
            return Unit.INSTANCE;
        });
    }

    /**
     * Puts the ids under "plot_id" and "dim_id" for the caller, then closes with RESULT_OK.
     */
    private void finishWithResult(String dimensionId, String plotId) {
        Intent res = new Intent();
        res.putExtra("plot_id", plotId);
        res.putExtra("dim_id", dimensionId);
        setResult(Activity.RESULT_OK, res);
        finish();
    }

    private void updateNameFieldState() {
        // The name field opens only for the last, "create" entry, and only once data is loaded.
        ViewUtils.setEnabled(nameInput, selectedPosition != null && plotData != null && selectedPosition == getNewDimensionPosition());
    }
}
