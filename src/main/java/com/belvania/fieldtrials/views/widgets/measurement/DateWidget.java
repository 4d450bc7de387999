/*
 * Edits a date measurement with a date picker and an optional "all dates" checkbox that stands for
 * no specific date. Checking the box disables the picker and reports a null value. Picking a date
 * reports a DateValueModel built from the chosen Date. The picker's effective enabled state
 * combines two flags: the widget's own enabled state and whether the box is unchecked. setEnabled
 * and applyAllDatesState both go through that same computation.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;

import app.messages.android.DateConverter;
import com.belvania.fieldtrials.utils.ViewUtils;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.views.widgets.MaterialDatePicker;

import java.util.Date;
import java.util.List;

public class DateWidget extends RelativeLayout implements MeasurementWidget {
	private CheckBox allDatesCheckBox;
	/**
	 * False while all dates is checked; setEnabled combines it with enabledFlag.
	 */
	private boolean datePickerEnabled = true;
	/**
	 * The last value given to setEnabled, kept so that toggling the checkbox can recompute the
	 * picker state.
	 */
	private boolean enabledFlag = true;
	private MaterialDatePicker datePicker;

	private MeasurementWidget.SelectionChangedListener changeListener;

	public DateWidget(Context c) {
		super(c);
		initViews();
	}

	@Override
	public boolean isValid() {
		// Valid when all dates is checked or when the picker's own validation passes.
		return (allDatesCheckBox.isChecked() || datePicker.validate());
	}

	private void initViews() {
		inflate(getContext(), R.layout.widget_measurement_date, this);
		allDatesCheckBox = (CheckBox)findViewById(R.id.allDates);
		allDatesCheckBox.setOnCheckedChangeListener(this::onAllDatesToggled);
		datePicker = (MaterialDatePicker)findViewById(R.id.datePicker);
		datePicker.setOnDateSetListener(this::onDateSelected);
	}

	private void onAllDatesToggled(CompoundButton v, boolean isChecked) {
		applyAllDatesState(isChecked);
	}

	private void onDateSelected(Date newDate) {
		if (changeListener != null) {
			changeListener.onSelectionChanged(new FactMeasurementValue.DateValueModel(DateConverter.fromDate(newDate)));
		}
	}

	/**
	 * Reports whether the checkbox is visible, which is how setAllDatesEnabled switches the
	 * feature on or off.
	 */
	public boolean getAllDatesEnabled() {
		return allDatesCheckBox.getVisibility() == View.VISIBLE;
	}

	/**
	 * Null means either all dates or no date picked; callers cannot tell these apart from the
	 * result.
	 */
	FactMeasurementValue.DateValueModel getValue() {
		if (allDatesCheckBox.isChecked()) {
			return null;
		}
		if (datePicker.getValue() == null) {
			return null;
		}
		return new FactMeasurementValue.DateValueModel(DateConverter.fromDate(datePicker.getValue()));
	}

	/**
	 * Routing through setEnabled keeps the picker disabled while all dates is checked. The change
	 * is then reported with the value getValue derives after the toggle.
	 */
	private void applyAllDatesState(boolean shouldHideDatePicker) {
		datePickerEnabled = !shouldHideDatePicker;
		setEnabled(enabledFlag);
		if (changeListener != null) {
			changeListener.onSelectionChanged(getValue());
		}
	}

	@Override
	public void setOptions(List unitTypes, UnitModel defaultUnit) {

	}

	@Override
	public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {
		bind(form, item, measurement, (FactMeasurementValue.DateValueModel)value);
	}

	public void bind(final PlotEditorState form, final MeasurementItem item, final BrameTorModel measurement, final FactMeasurementValue.DateValueModel value) {
		if (getAllDatesEnabled()) {
			// setChecked fires onAllDatesToggled when the state changes, so binding can report
			// through the listener.
			allDatesCheckBox.setChecked(value == null);
		}
		if (value == null && getAllDatesEnabled()) {
			return;
		}//No need to set the date picker value then
		// A null value reaches this line only when the checkbox is hidden, and it clears the
		// picker.
		datePicker.setValue(value == null ? null : DateConverter.toDate(value.getDate()));
	}

	public void setAllDatesEnabled(boolean enabled) {
		ViewUtils.setVisible(allDatesCheckBox, enabled);
	}

	@Override
	public void setChoices(List<Choice> choices) {

	}

	@Override
	public void setEnabled(boolean enabled) {
		enabledFlag = enabled;
		// Example: enabled true with all dates checked still leaves the picker disabled.
		datePicker.setEnabled(datePickerEnabled && enabled);
	}

	@Override
	public void setLabel(String label) {
		datePicker.setFloatingLabelText(label);
		datePicker.setHint(getContext().getString(R.string.item_date_picker_hint, label));
	}

	@Override
	public void setOnFocusNextListener(FocusNextListener listener) {

	}

	@Override
	public void setOnSelectionChangedListener(SelectionChangedListener listener) {
		changeListener = listener;
	}

	@Override
	public void setOnUnitChangedListener(UnitChangedListener listener) {
	}

	/**
	 * Constructor for inflation from XML; it sets up the same child views.
	 */
	public DateWidget(Context c, AttributeSet attrs) {
		super(c, attrs);
		initViews();
	}
}
