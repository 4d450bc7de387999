/*
 * Shows a titled row of segmented radio buttons, one per choice, and reports the chosen choice's
 * value as a String. setChoices stores the choice list and adds a button for each choice in the
 * same order. A button's index in buttons is therefore the index of its choice in choices, and
 * both the check listener and setSelection rely on that pairing. Selection changes go from the
 * group's check listener to the registered listener, with null when nothing is checked.
 * Validation, units and focus-next are ignored, and validate always passes.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.Validation;
import com.belvania.fieldtrials.measurement.MeasurementItem;
import com.belvania.fieldtrials.utils.UnitUtils;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

public class SegmentedChoiceWidget extends RelativeLayout implements IMeasurementWidget<String> {
    private TextView titleLabel;
    private SegmentedGroup segmentedGroup;
    private OnSelectionChangedListener<String> listener;
    /**
     * Set by setChoices and read by index alongside buttons.
     */
    private List<Choice> choices;
    /**
     * Buttons in the order they were added; index i pairs with choices.get(i).
     */
    private List<RadioButton> buttons = new ArrayList<>();

    public SegmentedChoiceWidget(Context context) {
        super(context);
        init();
    }

    public SegmentedChoiceWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SegmentedChoiceWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_mm_segmented_choice_widget, this);
        titleLabel = (TextView) findViewById(R.id.segmented_title);
        segmentedGroup = (SegmentedGroup) findViewById(R.id.segmented_group);
        // Padding in dp, converted to pixels: 8 start, 0 top, 8 end and 16 bottom.
        setPaddingRelative((int) UnitUtils.dpToPx(8.0F), (int) UnitUtils.dpToPx(0.0F), (int) UnitUtils.dpToPx(8.0F), (int) UnitUtils.dpToPx(16.0F));
        segmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (listener != null) {
                // An id of -1 means the group was cleared, which is reported as a null value.
                if (checkedId == -1) {
                    listener.onSelectionChanged(null);
                } else {
                    // Finds the checked button by id, then uses its position to pick the matching
                    // choice. For example, if the second button's id is checked,
                    // choices.get(1).value is sent.
                    for (int i = 0; i < buttons.size(); i++) {
                        RadioButton button = buttons.get(i);
                        if (button.getId() == checkedId && button.isChecked()) {
                            Choice choice = choices.get(i);
                            listener.onSelectionChanged(choice.value);
                            break;
                        }
                    }
                }
            }
        });
    }

    public RadioButton addButton(String text) {
        RadioButton button = (RadioButton) LayoutInflater.from(getContext())
                .inflate(R.layout.view_mm_segmented_choice_item, segmentedGroup, false);
        button.setText(text);
        // A generated unique id lets the check listener map checkedId back to this button.
        button.setId(generateViewId());
        segmentedGroup.addView(button);
        buttons.add(button);
        // Restyles the segments so that the new button gets its borders.
        segmentedGroup.updateBackground();
        return button;
    }

    @Override
    public void setLabel(String label) {
        titleLabel.setText(label);
    }

    @Override
    public void setChoices(List<Choice> choices) {
        this.choices = choices;
        if (choices != null) {
            for (Choice c : choices) {
                addButton(c.name);
            }
        }
    }

    @Override
    public void setValidation(Validation validation, Unit validationUnit) {
        // no-op
    }

    @Override
    public void setSelection(MeasurementItem item, BrameTor mm, String value) {
        // Stays -1 when no choice value equals value, including when value is null, so check
        // clears the group.
        int checked = -1;
        for (int i = 0; i < choices.size(); i++) {
            Choice choice = choices.get(i);
            if (choice.value.equals(value)) {
                checked = buttons.get(i).getId();
                break;
            }
        }
        // Checking through the group fires the check listener, so a registered listener also hears
        // this value.
        segmentedGroup.check(checked);
    }

    @Override
    public void setOnSelectionChangedListener(OnSelectionChangedListener<String> listener) {
        this.listener = listener;
    }

    @Override
    public void setOnUnitChangedListener(OnUnitChangedListener listener) {
        // no-op
    }

    @Override
    public void setOnFocusNextListener(OnFocusNextListener listener) {
        // no-op
    }

    @Override
    public void setUnits(List<Unit> units, Unit selected) {
        // no-op
    }

    @Override
    public boolean validate() {
        return true;
    }
}
