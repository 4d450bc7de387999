/*
 * Shows a label and a preview of the current value. While enabled, a click opens a selection
 * activity chosen by the subclass and starts it for a result under the subclass's request code.
 * BaseMeasurementSelectActivity.prepareIntent fills the intent from the item and BrameTor stored
 * by the last setSelection, so setSelection must run before a click. Subclasses supply only the
 * activity class, the request code and the preview text; the other widget calls do nothing here.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.activities.BaseMeasurementSelectActivity;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.Validation;
import com.belvania.fieldtrials.measurement.MeasurementItem;
import com.belvania.fieldtrials.utils.ViewUtils;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import java.util.List;

abstract class BaseSelectWidget<T> extends LinearLayout implements IMeasurementWidget<T> {
    private TextView label;
    private TextView preview;
    /**
     * Gates clicks in the listener; setEnabled changes it together with the preview colour.
     */
    private boolean enabled = true;

    MeasurementItem item;
    BrameTor mm;

    public BaseSelectWidget(Context context) {
        super(context);
        init();
    }

    public BaseSelectWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseSelectWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflates into this layout, so label and preview can be found right after.
        inflate(getContext(), R.layout.view_mm_select, this);

        label = findViewById(R.id.label);
        preview = findViewById(R.id.preview);

        setClickable(true);

        setOnClickListener(v -> {
            if (enabled) {
                startActivity();
            }
        });
    }

    private void startActivity() {
        Intent intent = new Intent(getContext(), getActivityClass());
        BaseMeasurementSelectActivity.prepareIntent(intent, item, mm);

        Activity activity = ViewUtils.getActivity(this);
        // If no activity is behind this view, nothing is started.
        if (activity != null) {
             activity.startActivityForResult(intent, getRequestCode());
        }
    }

    abstract Class<? extends Activity> getActivityClass();

    abstract int getRequestCode();

    @Override
    public void setLabel(String text) {
        label.setText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only this flag and the preview colour change; while the flag is false, the click
        // listener refuses clicks.
        this.enabled = enabled;
        if (enabled) {
            preview.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        } else {
            preview.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));
        }
    }

    @Override
    public void setSelection(MeasurementItem item, BrameTor mm, T value) {
        this.item = item;
        this.mm = mm;

        // A null value shows the select_value prompt instead of asking the subclass for a preview.
        if (value == null) {
            preview.setText(R.string.select_value);
        } else {
            preview.setText(getValuePreview(value));
        }
    }

    /**
     * This widget ignores choices, validation, units and listeners.
     */
    @Override
    public void setChoices(List<Choice> choices) {
    }

    @Override
    public void setValidation(Validation validation, Unit validationUnit) {
    }

    @Override
    public void setUnits(List<Unit> units, Unit selectedUnit) {

    }

    @Override
    public void setOnUnitChangedListener(OnUnitChangedListener listener) {

    }

    @Override
    public void setOnSelectionChangedListener(OnSelectionChangedListener<T> listener) {
    }

    @Override
    public void setOnFocusNextListener(OnFocusNextListener listener) {

    }

    @Override
    public boolean validate() {
        // Always passes without checking the value.
        return true;
    }

    abstract String getValuePreview(T value);
}
