package com.belvania.fieldtrials.overview.addplot;

import android.content.Context;

import androidx.core.util.Consumer;

import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.createplot.CreatePlotData;
import com.belvania.fieldtrials.overview.adddimension.AddDimension;
import com.belvania.fieldtrials.utils.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Form state for adding a plot: either one of the existing dimensions or a new dimension name,
 * plus the current validation error and a flag for a save in progress.
 */
class AddPlot {
    private CreatePlotData createPlotData;
    private Integer selectedOption;
    private String dimensionName = "";
    private String error;
    private boolean saving;

    static AddPlot fetch(String templatePlotId, String ddmId) throws SQLException {
        AddPlot it = new AddPlot();
        it.createPlotData = CreatePlotData.fetch(templatePlotId, ddmId);
        return it;
    }

    String name() {
        return FieldTrialsApplication.getInstance().getString(
                R.string.plot_with_number, createPlotData.plotTemplate.number + 1
        );
    }

    String dmName() {
        return createPlotData.ddm.getName().toLowerCase(Locale.getDefault());
    }

    String error() {
        return error;
    }

    /**
     * The "create new" option comes after all existing dimensions, so its index equals
     * dimensions.size(). For example, with 3 dimensions, index 3 means create new.
     */
    boolean showEditDimensionName() {
        return selectedOption != null && selectedOption.intValue() == createPlotData.dimensions.size();
    }

    List<String> selectionOptions() {
        Context ctx = FieldTrialsApplication.getInstance();
        List<String> options = new ArrayList<>();
        for (Dimension dimension : createPlotData.dimensions) {
            options.add(dimension.name);
        }
        // This must stay the last entry so that showEditDimensionName can find it by index.
        options.add(ctx.getString(R.string.create_new_s, dmName()));
        return options;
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
        Dao.plot.runThrowing(() -> {
            Dimension dimension = null;
            if (create) {
                dimension = Dao.dimension.createDraft(name, createPlotData.ddm.dimensionMeta.getId());
            } else {
                // Here selectedOption is an index into dimensions. This requires a prior
                // successful validate().
                dimension = createPlotData.dimensions.get(selectedOption);
            }
            if (create) {
                Dao.dimension.create(dimension);
            }
            // A new dimension must be stored before it is linked to the trial and used for the
            // plot.
            Dao.dimension.addToPlotDDMInTrial(dimension, createPlotData.plotTemplate.trial.getId());
            return Dao.plot.addPlot(createPlotData.masterDataset, createPlotData.plotTemplate, createPlotData.ddm, dimension);
        }, newPlotId -> {
            saving = false;
            onCreated.accept(newPlotId);
        });
    }
}
