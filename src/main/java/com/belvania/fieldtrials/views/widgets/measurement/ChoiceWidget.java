/*
 * Shows a measurement's choices as a row of segmented radio buttons and turns the checked button
 * into a choice value. setChoices builds one button per Choice, so the choices list and the
 * choiceButtons list stay in the same order. bind and the check listener both use that shared
 * index to map between a Choice code and a button id. Button ids are generated at runtime, so bind
 * receives codes, not ids, and the listener reports codes too. Binding reports through the
 * listener only if one is already set.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;

import com.belvania.fieldtrials.utils.UnitUtils;

import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvania.fieldtrials.R;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class ChoiceWidget extends RelativeLayout implements MeasurementWidget {
	private SegmentedGroup choiceGroup;
	private TextView label;
	/**
	 * Held as given by setChoices; index i here corresponds to index i of choiceButtons.
	 */
	private List choices;
	private List choiceButtons = new ArrayList();
	private MeasurementWidget.SelectionChangedListener changeListener;

	public ChoiceWidget(Context c) {
		super(c);
		initViews();
	}

	@Override
	public boolean isValid() {
		// No rule is checked; any selection, including none, counts as valid.
		return true;
	}

	private void initViews() {
		inflate(getContext(), R.layout.widget_measurement_choice, this);
		label = (TextView)findViewById(R.id.choiceLabel);
		choiceGroup = (SegmentedGroup)findViewById(R.id.choiceGroup);
		// Converts 8dp of padding for each side and 16dp for the bottom to pixels;
		// setPaddingRelative applies the horizontal value to start and end, so it follows layout
		// direction.
		int hPadding = (int)UnitUtils.dpToPx(8);
		int topPadding = (int)UnitUtils.dpToPx(0);
		int bottomPadding = (int)UnitUtils.dpToPx(16);
		setPaddingRelative(hPadding, topPadding, hPadding, bottomPadding);
		choiceGroup.setOnCheckedChangeListener(this::onChoiceChecked);
	}

	/**
	 * The group calls this with the new checked id, or -1 when the selection is cleared; -1 is
	 * reported as a null value.
	 */
	private void onChoiceChecked(RadioGroup grp, int id) {
		if (changeListener == null) {
			return;
		}
		if (id == -1) {
			changeListener.onSelectionChanged(null);
		} else {
			for (int i = 0; i < choiceButtons.size(); i++) {
				RadioButton b = (RadioButton)choiceButtons.get(i);
				// The matching index in choiceButtons selects the Choice whose option id is reported
				// (as the synced values and the overview keep a choice).
				if (b.getId() == id && b.isChecked()) {
					Choice c = (Choice)choices.get(i);
					changeListener.onSelectionChanged(new FactMeasurementValue.ChoiceValueModel(c.getCode()));
					return;
				}
			}
		}
	}

	@Override
	public void setOptions(List unitTypes, UnitModel defaultUnit) {

	}

	@Override
	public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {
		bind(form, item, measurement, (FactMeasurementValue.ChoiceValueModel)value);
	}

	/**
	 * Inflates a segmented button without attaching it and gives it a fresh view id so the
	 * RadioGroup can track it. Adds it to both the group and choiceButtons, then refreshes the
	 * group's segment backgrounds for the new set of buttons.
	 */
	public RadioButton addChoiceButton(String title) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		RadioButton newButton = (RadioButton)inflater.inflate(R.layout.segmented_radio_button, choiceGroup, false);
		newButton.setText(title);
		newButton.setId(View.generateViewId());

		choiceGroup.addView(newButton);

		choiceButtons.add(newButton);
		choiceGroup.updateBackground();
		return newButton;
	}

	/**
	 * Finds the button whose Choice code equals the value's choice. With no value or no match the
	 * id stays -1, and check(-1) clears the group. Example: with codes A, B and C, a value of B
	 * checks the second button. RadioGroup calls onChoiceChecked when the checked id changes.
	 */
	public void bind(final PlotEditorState form, final MeasurementItem item, final BrameTorModel measurement, final FactMeasurementValue.ChoiceValueModel value) {
		int checkedButtonId = -1;
		for (int i = 0; i < choices.size(); i++) {
			Choice choice = (Choice)choices.get(i);
			if (value != null && value.getChoice().equals(choice.getCode())) {
				RadioButton checkedButton = (RadioButton)choiceButtons.get(i);
				checkedButtonId = checkedButton.getId();
				break;
			}
		}
		choiceGroup.check(checkedButtonId);
	}

	@Override
	public void setChoices(List<Choice> choices) {
		this.choices = choices;

		if (choices != null) {
			for (Choice choice : choices) {
				addChoiceButton(choice.name);
			}
		}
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
