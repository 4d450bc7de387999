/*
 * Renders the create-plot form: a plot name field with its error, a save button, and one row per
 * dimension field with a selection spinner and, in create mode, a name input. It keeps no form
 * state; update copies everything from PlotCreationDataProvider and PlotCreator. Edits, selections
 * and save taps go to the attached CreatePlotPresenter, and the text and save listeners drop
 * events while no presenter is attached. Dimension rows are inflated on the first update and then
 * refreshed in place by index.
 */
package com.belvania.fieldtrials.overview.plotslayout;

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

import com.elberix.evrivel.quicktrialscore.models.interfaces.GenericFieldRepresentation;
import com.elberix.evrivel.quicktrialscore.plot.PlotCreationDataProvider;
import com.elberix.evrivel.quicktrialscore.utils.EditableField;
import com.elberix.evrivel.quicktrialscore.utils.EditableFieldType;
import com.elberix.evrivel.quicktrialscore.utils.FieldValidationError;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.createplot.PlotCreator;
import com.belvania.fieldtrials.utils.SelectionOption;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.belvania.fieldtrials.views.widgets.SelectionOptionSpinner;

import java.util.ArrayList;
import java.util.List;

public class CreatePlotView extends FrameLayout {

	private final EditText plotName;
	private final TextView plotNameError;
	private final Button save;
	private final ViewGroup fieldsContainer;

	private CreatePlotPresenter presenter;

	/**
	 * One holder per dimension field, index-aligned with the provider's fields; filled on the
	 * first update and never rebuilt.
	 */
	private final List<VH> dimensionViews = new ArrayList<>();

	public CreatePlotView(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflate(context, R.layout.view_create_plot, this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.add_new_plot);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(view -> {
			presenter.onBack();
		});

		plotName = (EditText) findViewById(R.id.plot_name);
		plotNameError = (TextView) findViewById(R.id.plot_name_error);
		save = (Button) findViewById(R.id.save);
		fieldsContainer = (ViewGroup) findViewById(R.id.fields_container);

		plotName.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable editable) {
				if (presenter != null) {
					presenter.onSetName(editable.toString());
				}
			}
		});

		save.setOnClickListener((view) -> {
			if (presenter != null) {
				presenter.save();
			}
		});
	}

	void attach(CreatePlotPresenter presenter) {
		this.presenter = presenter;
	}

	void update(PlotCreationDataProvider dataProvider, PlotCreator plotCreator) {

		// Text is set only when it differs, since setText fires the TextWatcher and would send the
		// name back to the presenter.
		if (!plotName.getText().toString().equals(dataProvider.getName())) {
			plotName.setText(dataProvider.getName());
		}

		String error = "";
		// Any name error other than RequiredFieldError is shown as too long; a null error clears
		// the message.
		if (dataProvider.getNameError() != null) {
			if (dataProvider.getNameError() instanceof FieldValidationError.RequiredFieldError) {
				error = getResources().getString(R.string.this_field_is_required);
			}
			else {
				error = getResources().getString(R.string.name_too_long);
			}
		}
		plotNameError.setText(error);

		// While plotCreator is saving, the button shows the saving label and is disabled, so it
		// cannot be tapped again.
		save.setText(getContext().getString(plotCreator.getSaving() ? R.string.saving : R.string.save));
		save.setEnabled(!plotCreator.getSaving());

		// Rows are built once; later updates index dimensionViews directly, so the field count is
		// assumed fixed afterwards.
		if (dimensionViews.isEmpty()) {

			for (int i = 0; i < dataProvider.numberOfFields(); i++) {
				View v = LayoutInflater.from(getContext()).inflate(R.layout.view_select_plot_dimension, fieldsContainer, false);
				fieldsContainer.addView(v);
				dimensionViews.add(new VH(v));
			}
		}

		// Rows are refreshed in a posted runnable, so they read the provider's state when it runs
		// on the UI thread, after this call returns.
		post(() -> {
			for (int i = 0; i < dataProvider.numberOfFields(); i++) {
				dimensionViews.get(i).update(dataProvider, i);
			}
		});
	}

	/**
	 * Holds one dimension row and turns its spinner selection and name input into presenter calls
	 * for the row's field index.
	 */
	private class VH implements SelectionOptionSpinner.Listener {

		/**
		 * Spinner id for the create-new entry; selected whenever the field is in CREATE mode.
		 */
		private static final String CREATE_OPTION_ID = "create";

		private final TextView nameLabel, nameError, selectionLabel, error;
		private final EditText name;
		private final SelectionOptionSpinner selection;
		private final View nameContainer;


		/**
		 * Field index of this row, refreshed on each update and sent with spinner selections.
		 */
		private int dmIdx;
		/**
		 * Keeps the TextWatcher and spinner listener from being added more than once across
		 * updates.
		 */
		private boolean listenerSet;

		public VH(View itemView) {
			super();

			nameContainer = itemView.findViewById(R.id.name_container);
			nameLabel = itemView.findViewById(R.id.name_label);
			name = itemView.findViewById(R.id.name);
			nameError = itemView.findViewById(R.id.name_error);
			selectionLabel = itemView.findViewById(R.id.selection_label);
			selection = itemView.findViewById(R.id.selection);
			error = itemView.findViewById(R.id.error);
		}

		@Override
		public void onSelected(int id, int position) {
			// The raw spinner position is passed; the presenter subtracts one for the placeholder
			// entry.
			if (presenter == null) return;

			presenter.onSelectDimension(dmIdx, position);
		}

		void update(PlotCreationDataProvider dataProvider, int dmIdx) {

			if (!listenerSet) {
				// The watcher uses the index passed on this first call, which stays valid because
				// each row keeps its index.
				name.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

					@Override
					public void afterTextChanged(Editable editable) {
						if (presenter != null) {
							presenter.onSetDimensionName(dmIdx, editable.toString());
						}
					}
				});

				selection.listener = this;
				listenerSet = true;
			}

			this.dmIdx = dmIdx;

			boolean canCreateDimension = dataProvider.canCreateDimension(dmIdx);

			selectionLabel.setText(dataProvider.fieldName(dmIdx));

			// Option order must match onSelectDimension's arithmetic: placeholder with null id
			// first, then provider options, then the create entry only when creation is allowed.
			List<SelectionOption> options = new ArrayList<>();
			options.add(new SelectionOption(null, CreatePlotView.this.getContext().getString(R.string.select)));

			for (GenericFieldRepresentation o : dataProvider.dimensionOptions(dmIdx)) {
				options.add(new SelectionOption(o.getIdValue(), o.getNameValue()));
			}

			if (canCreateDimension) {
				options.add(new SelectionOption(CREATE_OPTION_ID, CreatePlotView.this.getContext().getString(R.string.create_new)));
			}

			EditableField inputValue = dataProvider.getInputValue(dmIdx);

			// Selected id is the create entry in CREATE mode, the chosen value's id in SELECT
			// mode, otherwise null.
			String id = null;
			if (inputValue.getFieldType().equals(EditableFieldType.CREATE)) {
				id = CREATE_OPTION_ID;
			}
			else if (inputValue.getFieldType().equals(EditableFieldType.SELECT) && inputValue.getValue() != null) {
				id = inputValue.getValue().getIdValue();
			}
			selection.update(options, id);

			error.setText(getError(inputValue.getError()));

			// The name input and its error are shown only while the field is creating a new value.
			boolean canCreate = inputValue.getFieldType().equals(EditableFieldType.CREATE);

			ViewUtils.setVisible(nameContainer, canCreate);
			ViewUtils.setVisible(nameError, canCreate);

			nameLabel.setText(getContext().getString(R.string.s_name, dataProvider.fieldName(dmIdx)));
			nameError.setText(getError(inputValue.getNewNameError()));

			// Same guard as the plot name: identical text would only echo back through the
			// watcher.
			if (!name.getText().toString().equals(inputValue.getNewName())) {
				name.setText(inputValue.getNewName());
			}
		}

		/**
		 * Maps a validation error to its message; null or any other error type yields an empty
		 * string, which clears the TextView.
		 */
		private String getError(FieldValidationError inputValue) {

			String error = "";

			if (inputValue instanceof FieldValidationError.RequiredFieldError) {
				error = getResources().getString(R.string.this_field_is_required);
			}
			else if (inputValue instanceof FieldValidationError.NameTooLongError) {
				error = getResources().getString(R.string.name_too_long);
			}

			return error;
		}
	}
}
