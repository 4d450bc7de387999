/*
 * Drives the cell editor. Spinner choices, typed names and filter text from CellEditorView become
 * updates to the shared DimensionGridModel, and each update is followed by a redraw. Saving
 * validates the grid, resolves an id for each create-mode cell through StringLookup, then asks
 * PlotGridModel to update the plot. handleCreateResult closes the screen when that update succeeds
 * and redraws the editor when it fails. The view is held weakly and is attached in createView.
 */
package app.fieldtrials.plots;

import screens.ActionListener;

import kotlin.Unit;

import app.core.EditableField;
import app.core.EntryMode;

import app.dataset.dimension.DatasetDimensionMeta2;
import app.dataset.dimension.DimensionMetaInfo;
import app.dataset.dimension.FieldDescriptor;

import app.plot.DimensionGridModel;
import app.plot.PlotGridModel;
import app.plot.StringLookup;

import com.belvania.fieldtrials.appbar.AppBarPresenter;

import model.field.DefaultField;

import com.belvania.fieldtrials.router.ScreenRouter;

import android.content.Context;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

public class CellEditorPresenter implements ActionListener, AppBarPresenter {

    private WeakReference<CellEditorView> viewRef;
    private final ScreenRouter router;
    private final DimensionGridModel grid;
    private final StringLookup lookup;
    private final String name;
    private final int position;
    /**
     * updatePlot receives endIndex first and startIndex second. PlotsLayoutPresenter fills
     * startIndex with the range and endIndex with the column.
     */
    private final int startIndex;
    private final int endIndex;
    private final PlotGridModel model;

    public CellEditorPresenter(
        ScreenRouter router,
        PlotGridModel model,
        DimensionGridModel grid,
        StringLookup lookup,
        String name,
        int position,
        int startIndex,
        int endIndex
    ) {
        this.router = router;
        this.model = model;
        this.grid = grid;
        this.lookup = lookup;
        this.name = name;
        this.position = position;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    private Unit handleCreateResult(Boolean success) {
        if (!success) {
            refreshView();
        } else {
            onBack();
        }
        return Unit.INSTANCE;
    }

    private void refreshView() {
        CellEditorView view = viewRef.get();
        if (view != null) {
            view.render(grid, model);
        }
    }

    @Override
    public void onBack() {
        router.goBack();
    }

    // optionIndex 0 is the placeholder entry, the one after the last option is "create"
    void onRowChosen(int index, int optionIndex) {
        List<FieldDescriptor> options = grid.getOptions(index);
        // Spinner positions run one ahead of the options list. With three options, position 2
        // selects options.get(1). Position 4 gives arrayIndex 3, equal to the size, so it is the
        // create entry and the cell's name is set to an empty string.
        int arrayIndex = optionIndex - 1;
        if (optionIndex == 0) {
            grid.clearCell(index);
        } else if (arrayIndex == options.size()) {
            grid.setCellName(index, "");
        } else {
            FieldDescriptor descriptor = options.get(arrayIndex);
            grid.selectCellValue(index, descriptor);
        }
        grid.resetCells();
        refreshView();
    }

    void onValueEdited(int index, String value) {
        EditableField selection = grid.getCell(index);
        FieldDescriptor rowOption = selection.getValue();
        // A non-blank text becomes the cell's name only if it differs from the selected option's
        // name, or if no option is selected. Blank input is ignored, so clearing the field leaves
        // the previous name in the grid.
        if ((rowOption == null) || !value.equals(rowOption.getName())) {
            if (!value.isBlank()) {
                grid.setCellName(index, value);
                refreshView();
            }
        }
    }

    void onFilterEdited(String filter) {
        // The equality check stops a loop. render writes the grid's filter into the input, and the
        // input's watcher then calls back here with the same text.
        if (!filter.equals(grid.getFilterText())) {
            grid.setFilterText(filter);
            grid.validate();
            refreshView();
        }
    }

    void saveCells() {
        grid.validate();
        grid.resetCells();
        // When hasAnyValue reports true after validation, the view is redrawn to show the
        // validation state and nothing is sent to the model.
        if (grid.hasAnyValue()) {
            refreshView();
            return;
        }
        for (int i = 0; i < grid.getCellCount(); i++) {
            EditableField field = grid.getCell(i);
            // A missing new name becomes an empty string; any other name is trimmed before the
            // lookup.
            String name = "";
            if (field.getNewName() != null) {
                name = field.getNewName().trim();
            }
            if (field.getFieldType() == EntryMode.CREATE) {
                // Relies on getNonSiteMetas() lining up with cell indices and holding
                // DatasetDimensionMeta2 entries.
                DatasetDimensionMeta2 dimensionMeta = (DatasetDimensionMeta2) grid.getNonSiteMetas().get(i);
                DimensionMetaInfo meta = dimensionMeta.getDimensionMetaValue();
                try {
                    // this.name and this.position are the trial name and the first dimension id,
                    // as passed in by PlotsLayoutPresenter.createPlot.
                    String id = lookup.lookup(name, meta, this.name, this.position);
                    FieldDescriptor descriptor = new DefaultField(id, name);
                    field.setValue(descriptor);
                } catch (Exception err) {
                    // the cell keeps no value when the lookup fails
                }
            }
        }
        model.updatePlot(grid, endIndex, startIndex, result -> handleCreateResult((Boolean) result));
    }

    @Override
    public View createView(Context context) {
        CellEditorView view = new CellEditorView(context, null);
        viewRef = new WeakReference<>(view);
        view.setPresenter(this);
        refreshView();
        return view;
    }
}
