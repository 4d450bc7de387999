/*
 * Builds the cell editor screen: a toolbar, a filter field, a status line, a save button, and one
 * row per grid cell. Each row pairs an option dropdown with a field for typing a new name. render
 * copies the grid's filter, its validation error and the model's loading state into the view,
 * creates the rows on its first call, and posts bindRows to refresh each row from its cell. User
 * input goes to CellEditorPresenter, which updates the grid and calls render again. Equality
 * checks before each setText keep that cycle from feeding itself.
 */
package app.fieldtrials.plots;

import app.chart.DropDownSelectionItem;

import app.core.EditableField;
import app.core.EntryMode;
import app.core.FieldError;

import app.dataset.dimension.FieldDescriptor;

import com.belvania.fieldtrials.utils.ViewUtils;

import app.plot.DimensionGridModel;
import app.plot.PlotGridModel;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.SelectionOptionSpinner;

import java.util.ArrayList;
import java.util.List;

public class CellEditorView extends FrameLayout {

    private final EditText filterInput;
    private final TextView statusText;
    private final Button actionButton;
    private final ViewGroup rowContainer;
    /**
     * Filled once, on the first render, with one holder per grid cell; holder i is always bound to
     * cell i.
     */
    private final List<CellEditorView.OptionRowHolder> rows = new ArrayList<>();

    /**
     * Set through setPresenter after the view is built. The filter, value, selection and save
     * callbacks skip their work while it is null.
     */
    private CellEditorPresenter presenter;

    public CellEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.fragment_model_selection, this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.cell_editor_app_name);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        filterInput = findViewById(R.id.mainFilterInput);
        statusText = findViewById(R.id.mainStatusText);
        actionButton = findViewById(R.id.mainActionButton);
        rowContainer = findViewById(R.id.mainContainer);
        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable filter) {
                // This fires on every edit, including text written by render. onFilterEdited
                // ignores text that equals the current filter.
                if (presenter != null) {
                    presenter.onFilterEdited(filter.toString());
                }
            }
        });
        actionButton.setOnClickListener(this::onActionClicked);
    }

    private void onBackClicked(View view) {
        presenter.onBack();
    }

    private void onActionClicked(View view) {
        if (presenter != null) {
            presenter.saveCells();
        }
    }

    /**
     * Runs from a post in render, so it sees the rows created there. The grid's cell count must
     * not exceed the number of rows built on the first render.
     */
    private void bindRows(DimensionGridModel grid) {
        for (int i = 0; i < grid.getCellCount(); i++) {
            CellEditorView.OptionRowHolder holder = rows.get(i);
            holder.bind(grid, i);
        }
    }

    private class OptionRowHolder implements SelectionOptionSpinner.OnSelectionChangedListener {

        private final View newNameContainer;
        private final TextView title;
        private final EditText valueInput;
        private final TextView newNameErrorText;
        private final TextView cellLabel;
        private final TextView errorText;
        private final SelectionOptionSpinner spinner;
        /**
         * The cell index this holder was last bound to; spinner changes are reported for this
         * cell.
         */
        private int selectedIndex;
        private boolean bound;

        public OptionRowHolder(View root) {
            newNameContainer = root.findViewById(R.id.selectionAddNew);
            title = root.findViewById(R.id.selectionNewName);
            valueInput = root.findViewById(R.id.selectionNewValue);
            newNameErrorText = root.findViewById(R.id.selectionNewValueError);
            cellLabel = root.findViewById(R.id.cellLabel);
            spinner = root.findViewById(R.id.optionSelectSpinner);
            errorText = root.findViewById(R.id.errorText);
        }

        /**
         * Maps a field error to its message. A null error or any other error type gives an empty
         * string, which clears the error text.
         */
        private String labelFor(FieldError error) {
            if (error instanceof FieldError.RequiredFieldError) {
                return getResources().getString(R.string.required_field_error);
            } else if (error instanceof FieldError.NameTooLongError){
                return getResources().getString(R.string.name_too_long_error);
            }
           return "";
        }

        @Override
        public void onSelectionChanged(int spinnerIndex, int optionIndex) {
            if (presenter == null) {
                return;
            }
            // spinnerIndex is unused. optionIndex counts the placeholder as 0, which matches the
            // item list built in bind.
            presenter.onRowChosen(selectedIndex, optionIndex);
        }

        void bind(DimensionGridModel grid, int index) {
            // The watcher captures the index from the first bind. It stays correct because
            // bindRows always binds holder i to cell i.
            if (!bound) {
                valueInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable input) {
                        if (presenter != null) {
                            presenter.onValueEdited(index, input.toString());
                        }
                    }
                });
                spinner.listener = this;
                bound = true;
            }
            selectedIndex = index;
            boolean allowCreate = grid.isEditable(index);
            cellLabel.setText(grid.getLabel(index));
            // Item order is fixed: the placeholder first, then the grid options, then the create
            // entry only when the cell is editable. With two options and an editable cell the
            // spinner holds four items, and position 3 is create.
            List<DropDownSelectionItem> items = new ArrayList<>();
            items.add(new DropDownSelectionItem(null, getContext().getString(R.string.options_placeholder)));
            for (FieldDescriptor descriptor : grid.getOptions(index)) {
                items.add(new DropDownSelectionItem(descriptor.getIdValue(), descriptor.getName()));
            }
            if (allowCreate) {
                items.add(new DropDownSelectionItem("create", getContext().getString(R.string.add_new_option)));
            }
            EditableField selection = grid.getCell(index);
            // The selected id is "create" in create mode and the option's id when an option is
            // selected. Otherwise it is null, the same id the placeholder item carries.
            String selectedId = null;
            if (selection.getFieldType().equals(EntryMode.CREATE)) {
                selectedId = "create";
            } else if (selection.getFieldType().equals(EntryMode.SELECT) && (selection.getValue() != null)){
                selectedId = selection.getValue().getIdValue();
            }
            spinner.setItems(items, selectedId);
            errorText.setText(labelFor(selection.getError()));
            boolean newNameNeeded = selection.getFieldType().equals(EntryMode.CREATE);
            ViewUtils.setVisible(newNameContainer, newNameNeeded);
            ViewUtils.setVisible(newNameErrorText, newNameNeeded);
            title.setText(getContext().getString(R.string.add_cell_name, grid.getLabel(index)));
            newNameErrorText.setText(labelFor(selection.getNewNameError()));
            // An unchanged value is skipped because setText fires the watcher, which would call
            // onValueEdited and start another render.
            if (valueInput.getText().toString().equals(selection.getNewName())) {
                return;
            }
            valueInput.setText(selection.getNewName());
        }
    }

    void setPresenter(CellEditorPresenter presenter) {
        this.presenter = presenter;
    }

    void render(DimensionGridModel grid, PlotGridModel model) {
        // The filter is written only when it differs, so a redraw does not fire the filter
        // watcher.
        if (!filterInput.getText().toString().equals(grid.getFilterText())) {
            filterInput.setText(grid.getFilterText());
        }
        String statusError = "";
        if (grid.getValidationError() != null) {
            if (grid.getValidationError() instanceof FieldError.RequiredFieldError) {
                statusError = getResources().getString(R.string.required_field_error);
            } else {
                statusError = getResources().getString(R.string.name_too_long_error);
            }
        }
        statusText.setText(statusError);
        // While the loading flow is true, the button shows its progress label and is disabled, so
        // save clicks do nothing until loading ends.
        actionButton.setText(getContext().getString(model.getLoadingFlow().getValue() ? R.string.primary_action_progress : R.string.primary_action_button));
        actionButton.setEnabled(!model.getLoadingFlow().getValue());
        if (rows.isEmpty()) {
            for (int i = 0; i < grid.getCellCount(); i++) {
                View root = LayoutInflater.from(getContext()).inflate(R.layout.list_item_new_name, rowContainer, false);
                rowContainer.addView(root);
                rows.add(new CellEditorView.OptionRowHolder(root));
            }
        }
        // Binding is posted to the view's message queue, so rows are bound after this call returns
        // rather than during it.
        this.post(() -> bindRows(grid));

    }
}
