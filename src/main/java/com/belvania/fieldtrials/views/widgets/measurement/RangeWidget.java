/*
 * Edits a whole-number measurement with a seek bar spanning the measurement's min to max, plus a
 * label showing the range and the current value. Seek bar progress 0 stands for no value; progress
 * p stands for min + p - 1. bind sets the bounds from the measurement before positioning the bar.
 * The change listener reports only moves made by the user. isValidRange is a static check of
 * whether a min and max fit this widget.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.belvania.fieldtrials.R;

import java.util.List;

public class RangeWidget extends RelativeLayout implements MeasurementWidget {
	TextView label;
	TextView valueLabel;
	AppCompatSeekBar seekBar;
	Spinner rangeSpinner;
	private int minValue = 0;
	private int maxValue = 0;
	private MeasurementWidget.SelectionChangedListener changeListener;

	public RangeWidget(Context c) {
		super(c);
		initViews();
	}

	@Override
	public boolean isValid() {
		return true;
	}

	private void initViews() {
		inflate(getContext(), R.layout.widget_measurement_range, this);
		label = findViewById(R.id.seekbarLabel);
		seekBar = findViewById(R.id.seekbar);
		valueLabel = findViewById(R.id.seekbarValue);
		rangeSpinner = findViewById(R.id.rangeSpinner);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {

				// Progress 0 means no value
				final FactMeasurementValue.IntegerValueModel v = value == 0 ? null : new FactMeasurementValue.IntegerValueModel("" + (value + minValue - 1), null);
				// Programmatic moves from bind still update the label but are not reported.
				if (fromUser && changeListener != null) {
					changeListener.onSelectionChanged(v);
				}
				setValueLabel(v == null ? null : Integer.valueOf(v.getValue())); //Update label
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Rounds the bounds outward and accepts a span of 2 to 10. Example: min 1.5 and max 4.2 give 5
	 * - 1 = 4, which is accepted; min 3 and max 4 give 1, which is rejected. A null bound is
	 * rejected.
	 */
	public static boolean isValidRange(Double min, Double max) {
		if (min == null || max == null) {
			return false;
		}
		final int c = (int)Math.ceil(max) - (int)Math.floor(min);
		if (c < 2 || c > 10) {
			return false;
		}
		return true;
	}

	/**
	 * Null shows the range prompt alone; a value is shown ahead of min and max.
	 */
	private void setValueLabel(Integer value) {
		if (value == null) {
			valueLabel.setText(getContext().getString(R.string.range_prompt, minValue, maxValue));
		} else {
			valueLabel.setText(getContext().getString(R.string.range_prompt_value, value, minValue, maxValue));
		}
	}

	@Override
	public void setOptions(List unitTypes, UnitModel defaultUnit) {

	}

	@Override
	public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {
		bind(form, item, measurement, (FactMeasurementValue.IntegerValueModel)value);
	}

	public void bind(final PlotEditorState form, final MeasurementItem item, final BrameTorModel measurement, final FactMeasurementValue.IntegerValueModel value) {
		// The bounds are the measurement's, rounded outward as isValidRange does; one step per value
		// after progress 0.
		minValue = (int) Math.floor(measurement.getNumberMinValue());
		maxValue = (int) Math.ceil(measurement.getNumberMaxValue());
		// Example: min 2 and max 5 give a maximum of 4, with progress 1 to 4 covering the values 2
		// to 5 and progress 0 meaning none.
		seekBar.setMax(maxValue - minValue + 1);
		//Set value
		setValueLabel(value == null ? null : Integer.valueOf(value.getValue()));

		// parseInt throws NumberFormatException if the stored text is not a whole number.
		final int newValue = value == null ? 0 : Integer.parseInt(value.getValue());//Convert values to int
		// setProgress runs onProgressChanged when the progress changes, which updates the label
		// again.
		seekBar.setProgress(value == null ? 0 : (newValue - minValue + 1));
	}

	@Override
	public void setChoices(List<Choice> choices) {

	}

	@Override
	public void setLabel(String label) {
		this.label.setText(label);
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
}
