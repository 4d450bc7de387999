package com.belvania.fieldtrials.overview.addplot;

import android.content.Context;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.overview.adddimension.AddDimension;

import app.measurement.items.MeasurementItemsBuilder;
import app.plot.NewPlotViewModel;

import org.koin.java.KoinJavaComponent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Form state for adding a plot: either one of the existing dimensions or a new dimension name,
 * plus the current validation error and a flag for a save in progress. The template plot, its
 * dimension options and the writes come from the shared store's new-plot form (NewPlotViewModel,
 * as CreatePlotActivity uses it).
 */
class AddPlot {
    private NewPlotViewModel createPlotData;
    private Integer selectedOption;
    private String dimensionName = "";
    private String error;
    private boolean saving;

    static AddPlot fetch(String templatePlotId, String ddmId) throws SQLException {
        AddPlot addPlot = new AddPlot();
        MeasurementItemsBuilder builder = KoinJavaComponent.get(MeasurementItemsBuilder.class);
        addPlot.createPlotData = builder.loadNewPlot(templatePlotId, Integer.parseInt(ddmId));
        return addPlot;
    }

    String name() {
        return createPlotData.getNewPlotName();
    }

    String dmName() {
        return createPlotData.getDatasetName().toLowerCase(Locale.getDefault());
    }

    String error() {
        return error;
    }

    /**
     * The "create new" option comes after all existing dimensions, so its index equals
     * dimensions.size(). For example, with 3 dimensions, index 3 means create new.
     */
    boolean showEditDimensionName() {
        return selectedOption != null && selectedOption.intValue() == createPlotData.getDimensionOptionNames().size() - 1;
    }

    List<String> selectionOptions() {
        // The view model's names end with the "create new" entry, so that showEditDimensionName
        // can find it by index.
        return new ArrayList<>(createPlotData.getDimensionOptionNames());
    }

    Integer selectedOption() {
        return selectedOption;
    }

    void updateSelectedOption(int selectedOption) {
        this.selectedOption = selectedOption;
        validateSelection();
    }

    String dimensionName() {
        return dimensionName;
    }

    void updateDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
        validate();
    }

    boolean validate() {
        validateSelection();
        // The name is checked only when the selection is valid and "create new" is chosen. It is
        // trimmed, so a name of only spaces is judged as empty.
        if (showEditDimensionName() && error == null) {
            error = AddDimension.validateName(dmName(), dimensionName.trim());
        }
        return error == null;
    }

    private void validateSelection() {
        Context ctx = FieldTrialsApplication.getInstance();
        // The error is cleared first, so each validation starts fresh and an earlier name error
        // does not stick.
        error = null;
        if (selectedOption == null) {
            error = ctx.getString(R.string.selection_required_s, dmName());
        }
    }

    void createPlot(Consumer<String> onCreated) {
        // Repeated taps are ignored while a save is in progress, so only one plot is inserted.
        if (saving) {
            return;
        }
        saving = true;
        // These are captured before the async work, so later edits to the form do not change what
        // gets saved.
        boolean create = showEditDimensionName();
        String name = dimensionName.trim();
        // Here selectedOption is an index into dimensions, or the "create new" entry. This
        // requires a prior successful validate().
        createPlotData.setSelectedIndex(selectedOption);
        if (create) {
            createPlotData.setName(name);
        }
        // The view model stores a new dimension, links it to the trial's plot dataset dimension
        // metas and stores the plot in one transaction, then calls back on the main thread.
        createPlotData.save((newPlotId, dimensionId) -> {
            saving = false;
            onCreated.accept(newPlotId);
            return kotlin.Unit.INSTANCE;
        });
    }
}
