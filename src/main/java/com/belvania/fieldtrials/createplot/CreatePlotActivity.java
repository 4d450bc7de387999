package com.belvania.fieldtrials.createplot;

import app.messages.android.ViewUtils;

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

import collections.CollectionUtils;
import collections.ListUtils;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.views.widgets.MaterialBestSpinner;

import java.sql.SQLException;

import com.belvania.fieldtrials.backend.db.dao.DimensionDao;
import com.belvania.fieldtrials.backend.db.dao.PlotDao;

import base.BaseActivity;

import model.Key;

public class CreatePlotActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Key> {

    private MaterialBestSpinner dimensionSpinner;
    private MaterialEditText nameInput;
    private TextView numberLabel;
    private Button saveButton;

    // State
    private Integer selectedPosition = null;
    private Key plotData = null;
    /**
     * Index of the "create dimension" entry, which bindPlotData appends after all existing
     * dimensions.
     */
    private int getNewDimensionPosition() { return plotData.dimensions.size(); }

    @Override
    protected void configureLayout(ActivityConfig config) {
        config.layoutResId = R.layout.fc_activity_create_plot;
        config.showHomeUp = true;
        config.fullScreen = false;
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

        dimensionSpinner.setOnItemClickListener((parent, view, position, l) -> onDimensionSelected(parent, view, position, l));

        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("selectedPosition"))
            selectedPosition = savedInstanceState.getInt("selectedPosition");

        updateNameFieldState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when set, so after restore a missing key still means nothing is chosen.
        if (selectedPosition != null)
            outState.putInt("selectedPosition", selectedPosition);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String plotTemplateId = getIntent().getStringExtra("plot_template_id_extra");
        String dimName = getIntent().getStringExtra("ddm_id_extra");

        return new PlotDetailsLoader(this, plotTemplateId, dimName);
    }

    @Override
    public void onLoadFinished(Loader loader, Key o) {
        bindPlotData(loader, o);
    }

    @Override
    public void onLoaderReset(Loader loader) { }

    public void bindPlotData(Loader loader, Key o) {
        plotData = o;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        adapter.addAll(ListUtils.toList(CollectionUtils.map(plotData.dimensions, p -> p.name)));
        adapter.add(getString(R.string.create_dimension));

        dimensionSpinner.setAdapter(adapter);

        // Applied after the adapter is set so the position refers to its items.
        if (selectedPosition != null)
            dimensionSpinner.setSelection(selectedPosition);

        // Shows the plot number plus one, for example 4 when the number is 3.
        numberLabel.setText(getString(R.string.number, plotData.plot.number + 1));

        String dimName = plotData.datasetDimensionMeta.dimensionMeta.name;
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
        DimensionDao dimensionDao;
        PlotDao plotDao;
        try {
            dimensionDao = daoFor(Dimension.class);
            plotDao = daoFor(Plot.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        if (selectedPosition == null) {
            dimensionSpinner.setError(getString(R.string.select_an_option));
            return;
        }

        Dimension dimension;
        boolean shouldCreateDimension;
        // Choosing the last entry means a new dimension is made from the typed name. Any other
        // position picks an existing dimension.
        if (selectedPosition == getNewDimensionPosition()) {
            String name = nameInput.getText().toString().trim();

            if (name.isEmpty()) {
                nameInput.setError(getString(R.string.name_empty));
                return;
            }

            // Names longer than 191 characters after trimming are rejected before anything is
            // saved.
            if (name.length() > 191) {
                nameInput.setError(getString(R.string.max_len_exceeded));
                return;
            }

            // This only builds the dimension; it is written in savePlotAndDimension.
            dimension = dimensionDao.createDimension(name, plotData.datasetDimensionMeta.dimensionMeta.getId());
            shouldCreateDimension = true;
        } else {
            dimension = plotData.dimensions.get(selectedPosition);
            shouldCreateDimension = false;
        }

        // Input is locked only after validation passes, so a second tap cannot submit again while
        // the save runs. The shown code never unlocks it again.
        dimensionSpinner.setEnabled(false);
        nameInput.setEnabled(false);
        saveButton.setEnabled(false);

        // The String returned by savePlotAndDimension is passed to finishWithResult as the plot
        // id. Failures are rethrown as RuntimeException.
        dimensionDao.submitWithCallbacks(() -> savePlotAndDimension(shouldCreateDimension, dimensionDao, dimension, plotDao),
                r -> finishWithResult(dimension, (String) r),
                e -> { throw new RuntimeException(e); }
        );
    }

    private String savePlotAndDimension(boolean shouldCreateDimension, DimensionDao dimensionDao, Dimension dimension, PlotDao plotDao) {
        // An existing dimension is not written again; it is still linked to the plot's trial.
        if (shouldCreateDimension) {
            dimensionDao.create(dimension);
        }
        dimensionDao.linkDimensionToTrial(dimension, plotData.plot.trial.getId());

        return plotDao.createPlot(plotData.dataset, plotData.plot, plotData.datasetDimensionMeta, dimension);
    }

    private void finishWithResult(Dimension dimension, String plotId) {
        Intent res = new Intent();
        res.putExtra("plot_id", plotId);
        res.putExtra("dim_id", dimension.getId());
        setResult(Activity.RESULT_OK, res);
        finish();
    }

    private void updateNameFieldState() {
        // The name field is enabled only while the "create dimension" entry is selected.
        ViewUtils.setEnabled(nameInput, selectedPosition != null && selectedPosition == getNewDimensionPosition());
    }
}
