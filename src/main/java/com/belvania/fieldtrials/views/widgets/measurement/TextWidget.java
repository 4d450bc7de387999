/*
 * Edits a free-text measurement in a single MaterialEditText. Every edit reports the whole current
 * text as a LongTextValueModel to the change listener. The keyboard's Next action asks the
 * focus-next listener to move on. bind fills the field from a stored value, or empties it when
 * there is none.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;

import java.util.List;

public class TextWidget extends RelativeLayout implements MeasurementWidget {
	private MaterialEditText input;

	private SelectionChangedListener changeListener;
	private FocusNextListener focusNextListener;

	public TextWidget(Context context) {
		super(context);
		initViews();
	}

	@Override
	public boolean isValid() {
		// No rule is checked; any text, including empty text, counts as valid.
		return true;
	}

	void initViews() {
		// initViews runs from the constructor, so a getLayoutRes override runs before subclass
		// fields are set. The layout must contain a MaterialEditText with the id input.
		inflate(getContext(), getLayoutRes(), this);
		this.input = (MaterialEditText)findViewById(R.id.input);
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reports on each change; empty text is reported as an empty string, not as null.
				notifyTextChanged(s);

			}
		});
		input.setOnEditorActionListener(this::onEditorAction);
	}

	/**
	 * Package-private and non-final, so a subclass in this package can supply another layout.
	 */
	int getLayoutRes() {
		return R.layout.widget_measurement_textfield;
	}

	private boolean onEditorAction(TextView tv, int actionID, KeyEvent event) {
		if (actionID == EditorInfo.IME_ACTION_NEXT) {
			// Returns true only when a listener exists and handles the move; false lets the
			// keyboard's default handling run.
			return focusNextListener != null && focusNextListener.onFocusNext();
		}
		return false;
	}

	private void notifyTextChanged(Editable s) {
		if (changeListener != null) {
			changeListener.onSelectionChanged(new FactMeasurementValue.LongTextValueModel(s.toString()));
		}
	}

	@Override
	public void setOptions(List unitTypes, UnitModel defaultUnit) {

	}

	@Override
	public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {
		bind(form, item, measurement, (FactMeasurementValue.LongTextValueModel)value);
	}

	public void bind(final PlotEditorState form, final MeasurementItem item, final BrameTorModel measurement, final FactMeasurementValue.LongTextValueModel value) {
		if (value == null) {
			// setText fires the text watcher, so binding reports through the change listener if
			// one is set.
			this.input.setText("");
		} else {
			this.input.setText(value.getValue());
		}
	}

	@Override
	public void setChoices(List<Choice> choices) {

	}

	@Override
	public void setLabel(String label) {
		input.setFloatingLabelText(label);
	}

	@Override
	public void setOnFocusNextListener(FocusNextListener listener) {
		this.focusNextListener = listener;
	}

	@Override
	public void setOnSelectionChangedListener(SelectionChangedListener listener) {
		changeListener = listener;
	}

	@Override
	public void setOnUnitChangedListener(UnitChangedListener listener) {

	}
}
