/*
 * Numeric entry field for whole-number measurements: the keyboard allows a sign but no decimal
 * point, the decimal helper is hidden and values are shown and parsed as integers.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.models.FactMeasurementValue;

import android.content.Context;
import android.text.InputType;

import java.math.BigDecimal;

public class IntegerWidget extends AbstractMeasurementField {
    public IntegerWidget(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    @Override
    protected int getValidationDecimals() {
        // Caps the inherited decimal count at 0, so a parent value of 2 gives 0.
        return Math.min(0, super.getValidationDecimals());
    }

    @Override
    protected boolean showsDecimalHelper() {
        return false;
    }

    @Override
    protected String formatValue(Double value) {
        // Drops the fraction toward zero: 7.9 shows as 7 and -7.9 as -7.
        return BigDecimal.valueOf(value).toBigInteger().toString();
    }

    @Override
    protected FactMeasurementValue.IntegerValueModel parseValue(String value) {
        return new FactMeasurementValue.IntegerValueModel(value, null);
    }
}
