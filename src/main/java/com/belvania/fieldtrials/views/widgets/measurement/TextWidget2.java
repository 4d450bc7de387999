/*
 * A free-text measurement input. Each edit sends a TextValueModel with the whole text to the
 * selection listener, and the keyboard's Next action asks the focus listener to move on. bindValue
 * writes the stored text, or an empty string when none is stored, into the edit field. It has no
 * choices or units and always counts as valid.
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

public class TextWidget2 extends RelativeLayout implements MeasurementWidget {
    private MaterialEditText editText;
    private FocusNextListener focusNextListener;
    private SelectionChangedListener selectionListener;

    public TextWidget2(Context context) {
        super(context);

        initViews();
    }

    @Override
    public void setChoices(List<Choice> choices) {}

    @Override
    public void setLabel(String str) {
        editText.setFloatingLabelText(str);
    }

    @Override
    public void setOnFocusNextListener(FocusNextListener listener) {
        focusNextListener = listener;
    }

    @Override
    public void setOnSelectionChangedListener(SelectionChangedListener listener) {
        selectionListener = listener;
    }

    @Override
    public void setOnUnitChangedListener(UnitChangedListener listener) {}

    @Override
    public void setOptions(List<UnitModel> options, UnitModel option) {

    }

    @Override
    public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {
        // Narrows to TextValueModel by casting. Any other value type throws ClassCastException,
        // while null passes the cast and clears the field.
        bindValue(form, item, measurement, (FactMeasurementValue.TextValueModel) value);
    }

    @Override
    public boolean isValid() {
        // Always valid, so an empty text never marks this widget as unfilled.
        return true;
    }

    void initViews() {
        // getLayoutRes can be overridden within the package. Any replacement layout must still
        // contain R.id.field_value.
        inflate(getContext(), getLayoutRes(), this);
        editText = findViewById(R.id.field_value);
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            public void afterTextChanged(Editable editable) {
                TextWidget2.this.onAfterTextChanged(editable);
            }
        });
        // Routes the IME action through onEditorAction, so Next can hand focus to the owner.
        editText.setOnEditorActionListener((sender, operation, event) -> TextWidget2.this.onEditorAction(sender, operation, event));
    }

    private void onAfterTextChanged(Editable editable) {
        notifySelectionChanged(editable);
    }

    private boolean onEditorAction(TextView sender, int operation, KeyEvent event) {
        if (operation == EditorInfo.IME_ACTION_NEXT && focusNextListener != null) {
            // Returns the owner's result, so a false answer lets the keyboard perform its default
            // Next handling.
            return focusNextListener.onFocusNext();
        }
        // Actions other than Next, or Next with no listener set, are left unhandled.
        return false;
    }

    private void notifySelectionChanged(Editable editable) {
        if (selectionListener != null) {
            // The whole current text is reported on each change, so an empty field yields a
            // TextValueModel holding "".
            FactMeasurementValue.TextValueModel valueModel = new FactMeasurementValue.TextValueModel(editable.toString());
            selectionListener.onSelectionChanged(valueModel);
        }
    }

    int getLayoutRes() {
        return R.layout.widget_text_2;
    }

    public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue.TextValueModel value) {
        // setText fires the TextWatcher, so binding also reports the bound text to any selection
        // listener already set.
        if (value == null) {
            editText.setText("");
        } else {
            editText.setText(value.getValue());
        }
    }
}
