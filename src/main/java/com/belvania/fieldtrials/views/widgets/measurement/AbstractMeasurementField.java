/*
 * Numeric measurement input built from a text field and a unit spinner inflated from a layout.
 * setValidation stores limits and precision in a base unit, and updateHelperAndInput converts them
 * into the selected unit, then rebuilds the helper text, validators and signed-input flag; it
 * reruns whenever the validation or the selected unit changes. When the spinner changes unit, the
 * typed value is converted to the new unit before the unit listener is told. Every text edit is
 * parsed by the subclass's parseValue and sent to the selection listener, or null is sent if
 * parsing throws NumberFormatException.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;
import app.conversion.UnitConverter;
import org.koin.java.KoinJavaComponent;
import app.measurement.items.MeasurementItem;
import app.measurement.items.PlotEditorState;
import app.models.FactMeasurementValue;
import app.models.BrameTorModel;
import app.models.UnitModel;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.Validation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Base class for the various measurement widgets.
 * It defines a common widget structure, validation and unit helpers.
 */
public abstract class AbstractMeasurementField extends LinearLayout implements MeasurementWidget {
    /**
     * Passes when the text parses as a double no greater than max; the error message shows max
     * through the widget's decimal format. Text that Double.valueOf rejects, such as empty text or
     * a comma decimal like "1,5", yields emptyAllowed.
     */
    static class MaxValueChecker extends com.rengwuxian.materialedittext.validation.METValidator {
        final Double max;

        MaxValueChecker(AbstractMeasurementField widget, Double max) {
            super(widget.getContext().getString(R.string.validation_max_value, widget.formatValue(max)));
            this.max = max;
        }

        @Override
        public boolean isValid(CharSequence input, boolean emptyAllowed) {
            try {
                return Double.valueOf(input.toString()) <= this.max;
            } catch (NumberFormatException e) {
                return emptyAllowed;
            }
        }
    }

    /**
     * Mirror of MaxValueChecker: passes when the parsed double is at least min, and unparsable
     * text yields emptyAllowed.
     */
    static class MinValueChecker extends com.rengwuxian.materialedittext.validation.METValidator {
        final Double min;

        MinValueChecker(AbstractMeasurementField widget, Double min) {
            super(widget.getContext().getString(R.string.validation_min_value, widget.formatValue(min)));
            this.min = min;
        }

        @Override
        public boolean isValid(CharSequence input, boolean emptyAllowed) {
            try {
                return Double.valueOf(input.toString()) >= this.min;
            } catch (NumberFormatException e) {
                return emptyAllowed;
            }
        }
    }

    /**
     * Checks that the value has no more precision than places; a negative places means whole steps
     * of 10^-places, and the message then names that step, for example 100 for places -2.
     */
    static class DecimalPlacesChecker extends com.rengwuxian.materialedittext.validation.METValidator {
        final int places;

        DecimalPlacesChecker(AbstractMeasurementField widget, int places) {
            super(places >= 0
                    ? widget.getContext().getString(R.string.validation_decimal_places, places)
                    : widget.getContext().getString(R.string.validation_number_to_n_units_precision, (int)Math.pow(10, -places)));
            this.places = places;
        }

        @Override
        public boolean isValid(CharSequence input, boolean emptyAllowed) {
            try {
                BigDecimal value = new BigDecimal(input.toString());
                // The text is valid only if rounding changes nothing: with places 2, "1.234"
                // rounds to 1.23 and fails, while "1.230" passes because compareTo ignores scale;
                // with places -2, 1250 rounds half up to 1300 and fails, while 1200 passes.
                BigDecimal roundedValue = value.setScale(this.places, RoundingMode.HALF_UP);
                return value.compareTo(roundedValue) == 0;
            } catch (NumberFormatException e) {
                // Unparsable text always passes here, leaving it to the min and max checkers.
                return true;
            }
        }
    }

    MaterialEditText editText;
    Spinner unitSpinner;
    private SpinnerAdapterHelper unitSelector;
    private SelectionChangedListener selectionListener;
    private FocusNextListener focusNextListener;

    /**
     * At least one integer digit, up to 15 fraction digits and no grouping; the symbols come from
     * the default locale, so the output may use a comma, which is why callers replace "," with
     * ".".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#0.###############");
    private UnitConverter valueConverter = (UnitConverter) KoinJavaComponent.inject(UnitConverter.class).getValue();

    /**
     * The selected unit; it stays null until setOptions gets a non-null unit or the spinner
     * reports a change, and while it is null the limits are used without conversion.
     */
    private UnitModel currentUnit = null;
    /**
     * Null until setValidation is called; while it is null, updateHelperAndInput removes the
     * helper text and the validators.
     */
    private Validation validation = null;
    /**
     * The unit in which the validation limits and precision are expressed; it is the source unit
     * of every limit conversion.
     */
    private UnitModel baseUnit = null;

    public AbstractMeasurementField(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // The layout must be inflated into this view before the findViewById calls below can find
        // the input and the spinner.
        View.inflate(getContext(), R.layout.field_number, this);

        editText = findViewById(R.id.measurement_input);
        unitSpinner = findViewById(R.id.unit_selection);

        unitSelector = new SpinnerAdapterHelper(getContext(), unitSpinner);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                dispatchTextChanged(AbstractMeasurementField.this, s);
            }
        });
        // Separators and the sign do not count towards the character limit
        editText.setLengthChecker(new com.rengwuxian.materialedittext.validation.METLengthChecker() {
            @Override
            public int getLength(CharSequence charSequence) {
                // Strips dots, commas and minus signs before counting, so "-1,234.5" counts as 5
                // characters against the 17-character limit.
                return charSequence.toString().replace(".", "").replace(",", "").replace("-", "").length();
            }
        });
        // With this on, the validators run when the field loses focus, as well as through isValid.
        editText.setValidateOnFocusLost(true);
        editText.setOnEditorActionListener((view, actionId, event) -> onEditorAction(view, actionId, event));
        editText.setMinBottomTextLines(2);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
        // focusNextListener has no null check here, so setOnFocusNextListener must be called
        // before the user can press Next; any other action returns false and is left to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT)
            return focusNextListener.onFocusNext();
        return false;
    }

    /**
     * Runs only when the unit really changes, or when there was no previous unit. The old text is
     * parsed first, with commas read as dots, so it can be converted after currentUnit and the
     * validators switch to the new unit; unparsable text leaves the field unchanged.
     */
    private void onUnitChanged(UnitChangedListener listener, UnitModel previous, UnitModel next) {
        if (previous == null || !previous.equals(next)) {
            BigDecimal value = null;
            try {
                value = new BigDecimal(editText.getText().toString().replace(",", "."));
            } catch (NumberFormatException ignored) {

            }
            currentUnit = next;
            updateHelperAndInput();
            if (value != null) {
                // Example: 1.5 with previous m and next cm becomes "150". setText fires the text
                // watcher, so the selection listener sees the converted value before the unit
                // listener is called.
                editText.setText(decimalFormat.format(valueConverter.convertUnit(value, previous, next)).replace(",", "."));
            }
            if (listener != null) {
                listener.onUnitChanged(previous, next);
            }
        }
    }

    /**
     * A parse failure is reported as a null value rather than being skipped, so the listener also
     * learns when the field has been cleared.
     */
    private void notifySelectionChanged(Editable editable) {
        if (selectionListener != null) {
            FactMeasurementValue m = null;
            try {
                m = parseValue(editable.toString());
            } catch (NumberFormatException ex) {
            }
            selectionListener.onSelectionChanged(m);
        }
    }

    /**
     * Converts the limits from baseUnit to currentUnit, then builds the helper text as min and
     * max, min only, or max only, and adds the precision sentence if the subclass allows it.
     */
    private void updateHelperAndInput() {
        if (validation != null) {
            // getValidationDecimals reads validation without a null check, so it is only called
            // inside this branch.
            int decimals = getValidationDecimals();

            Double minValue = validation.number_min_value;
            Double maxValue = validation.number_max_value;

            if (minValue != null && currentUnit != null) {
                minValue = valueConverter.convertUnit(minValue, baseUnit, currentUnit);
            }
            if (maxValue != null && currentUnit != null) {
                maxValue = valueConverter.convertUnit(maxValue, baseUnit, currentUnit);
            }

            String helperText = "";
            if (minValue != null && maxValue != null) {
                helperText = getContext().getString(R.string.validation_number_min_max_value,
                        formatValue(minValue),
                        formatValue(maxValue));
            } else if (minValue != null) {
                helperText = getContext().getString(R.string.validation_number_min_value,
                        formatValue(minValue));
            } else if (maxValue != null) {
                helperText = getContext().getString(R.string.validation_number_max_value,
                        formatValue(maxValue));
            }
            // The limit is counted with the length checker set in initViews, so signs and
            // separators are free.
            editText.setMaxCharacters(17);
            if (showsDecimalHelper()) {
                if (!TextUtils.isEmpty(helperText)) {
                    helperText += ". ";
                }
                if (decimals >= 0) {
                    helperText += getContext().getString(R.string.validation_number_to_n_decimals_precision, decimals);
                } else {
                    helperText += getContext().getString(R.string.validation_number_to_n_units_precision, (int) Math.pow(10, -decimals));
                }
            }
            editText.setHelperText(helperText);
            // Validators are cleared before they are added again, so repeated calls never stack
            // duplicate checkers.
            editText.clearValidators();
            if (minValue != null) {
                editText.addValidator(new MinValueChecker(this, minValue));
            }
            if (maxValue != null) {
                editText.addValidator(new MaxValueChecker(this, maxValue));
            }
            editText.addValidator(new DecimalPlacesChecker(this, decimals));

            int inputType = editText.getInputType();
            boolean allowNegative = (inputType & InputType.TYPE_NUMBER_FLAG_SIGNED) > 0;
            // Negative input is allowed only when there is no minimum or the minimum is below
            // zero; for example, a minimum of 0 clears the signed flag, so the keyboard no longer
            // offers a minus sign.
            boolean shouldAllowNegative = minValue == null || minValue < 0;
            // The input type is written only when the flag has to change, which avoids resetting
            // the field's input type when nothing differs.
            if (allowNegative != shouldAllowNegative) {
                if (shouldAllowNegative) {
                    inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
                } else {
                    inputType &= ~InputType.TYPE_NUMBER_FLAG_SIGNED;
                }
                editText.setInputType(inputType);
            }
        } else {
            editText.setHelperText(null);
            editText.setMaxCharacters(0);
            editText.clearValidators();
        }
    }

    /**
     * The trait's limits and precision, in its own unit (validationUnit), for the helper text and
     * the checkers.
     */
    public void setValidation(BrameTorModel brameTor, UnitModel validationUnit) {
        // Each call replaces any earlier validation with a new object, then rebuilds the helper
        // text and checkers for the current unit.
        validation = new Validation();
        validation.number_min_value = brameTor.getNumberMinValue();
        validation.number_max_value = brameTor.getNumberMaxValue();
        validation.precision = new Validation.ValidationPrecision();
        validation.precision.digits = brameTor.getPrecisionDigits();
        validation.precision.decimals = brameTor.getPrecisionDecimals();
        baseUnit = validationUnit;
        updateHelperAndInput();
    }

    protected String formatValue(Double value) {
        return decimalFormat.format(value);
    }

    /**
     * Subclasses turn the raw text into a value; throwing NumberFormatException makes the
     * selection listener receive null.
     */
    protected abstract FactMeasurementValue parseValue(String str);

    @Override
    public boolean isValid() {
        // validate runs every checker added in updateHelperAndInput; because && short-circuits,
        // the character count is checked only if those pass.
        return editText.validate() && editText.isCharactersCountValid();
    }

    protected int getValidationDecimals() {
        // Six decimals is the default when no precision is set, and it is also the upper cap after
        // a unit conversion.
        int decimals = 6;
        if (validation.precision != null && validation.precision.decimals != null) {
            decimals = validation.precision.decimals;
        }
        if (currentUnit != null) {
            // The smallest step allowed in the base unit is converted to the current unit, and its
            // decimal count is ceil(-log10(step)). Example with 2 decimals in m: 0.01 m becomes 1
            // cm, giving 0; 10 mm gives -1, meaning steps of 10; 0.00001 km gives 5.
            double valueDiff = Math.pow(10, -decimals);
            valueDiff = valueConverter.convertUnit(valueDiff, baseUnit, currentUnit);
            decimals = Math.min(6, (int)Math.ceil(-Math.log10(valueDiff)));
        }
        return decimals;
    }

    /**
     * A hook for subclasses: returning false drops the precision sentence from the helper text,
     * but the DecimalPlacesChecker is still added.
     */
    protected boolean showsDecimalHelper() {
        return true;
    }

    @Override
    public void bindValue(PlotEditorState form, MeasurementItem item, BrameTorModel measurement, FactMeasurementValue value) {
        // A null value clears the field; setText then fires the text watcher, so binding also
        // notifies the selection listener.
        String text = "";
        if (value != null) {
            text = value.getValue();
        }
        editText.setText(text);
    }

    @Override
    public void setOptions(List options, UnitModel initialUnit) {
        this.unitSelector.setOptions(options, initialUnit);
        // The limits are recomputed only for a new, non-null unit; a null initialUnit keeps the
        // unit already selected.
        if (initialUnit != null && (currentUnit == null || !currentUnit.equals(initialUnit))) {
            currentUnit = initialUnit;
            updateHelperAndInput();
        }
    }

    /**
     * Unit-based number fields offer no choices, so this is a no-op.
     */
    @Override
    public void setChoices(List<Choice> choices) {

    }

    @Override
    public void setLabel(String label) {
        editText.setFloatingLabelText(label);
    }

    @Override
    public void setOnUnitChangedListener(UnitChangedListener listener) {
        AbstractMeasurementField widget = this;
        // The wrapper sends spinner changes through onUnitChanged, so the value and validators are
        // converted before the caller's listener runs; a null listener is allowed because
        // onUnitChanged checks for it.
        unitSelector.setOnUnitChangedListener((previous, next) -> widget.onUnitChanged(listener, previous, next));
    }

    @Override
    public void setOnSelectionChangedListener(SelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void setOnFocusNextListener(FocusNextListener listener) {
        this.focusNextListener = listener;
    }

    /**
     * A static bridge used by the anonymous TextWatcher to reach the private
     * notifySelectionChanged.
     */
    static void dispatchTextChanged(final AbstractMeasurementField widget, final Editable editable) {
        widget.notifySelectionChanged(editable);
    }
}
