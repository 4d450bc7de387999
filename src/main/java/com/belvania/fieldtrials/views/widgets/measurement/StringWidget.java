/*
 * Wraps a single MaterialEditText as a String measurement widget. The constructors call init,
 * which inflates the layout from getLayoutRes, so subclasses can swap the layout as long as it
 * still holds a MaterialEditText with id text_input. Every text change is passed on to the
 * selection listener, and the keyboard's Next action is handed to the focus-next listener.
 * Choices, units and validation are ignored, and validate always passes.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.Validation;
import com.belvania.fieldtrials.measurement.MeasurementItem;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import java.util.List;

public class StringWidget extends RelativeLayout implements IMeasurementWidget<String> {

    private IMeasurementWidget.OnSelectionChangedListener<String> listener;
    private MaterialEditText textInput;
    private OnFocusNextListener onFocusNextListener;

    public StringWidget(Context context) {
        super(context);
        init();
    }

    public StringWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StringWidget(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init();
    }

    /**
     * Runs inside the constructors, so getLayoutRes is invoked before any subclass fields are set.
     */
    void init() {
        inflate(getContext(), getLayoutRes(), this);
        textInput = (MaterialEditText) findViewById(R.id.text_input);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reporting after the edit means the listener gets the full current text, not a
                // partial change.
                onAfterTextChanged(s);
            }
        });
        textInput.setOnEditorActionListener((view, actionId, event) -> {
            // Only the Next action is forwarded, and the listener's return value decides whether
            // the event counts as handled. Other actions return false so that the default
            // behaviour still runs.
            if (actionId == EditorInfo.IME_ACTION_NEXT && onFocusNextListener != null) {
                return onFocusNextListener.onFocusNext();
            }
            return false;
        });
    }

    /**
     * Does nothing until a listener is set, so text typed before that is not reported.
     */
    private void onAfterTextChanged(Editable editable) {
        if (listener != null) listener.onSelectionChanged(editable.toString());
    }

    @Override
    public void setLabel(String label) {
        textInput.setFloatingLabelText(label);
    }

    @Override
    public void setChoices(List<Choice> choices) {
        // no-op
    }

    @Override
    public void setValidation(Validation validation, Unit validationUnit) {
        // no-op
    }

    @Override
    public void setSelection(MeasurementItem item, BrameTor mm, String value) {
        // setText also triggers the text watcher, so a registered listener is notified of this
        // value.
        textInput.setText(value);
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
        onFocusNextListener = listener;
    }

    int getLayoutRes() {
        return R.layout.view_mm_string_widget;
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
