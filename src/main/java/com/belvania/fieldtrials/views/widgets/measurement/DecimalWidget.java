/*
 * Numeric entry field for decimal measurements that accepts signed numbers with a fraction part
 * and turns typed text into a decimal value model.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.models.FactMeasurementValue;

import android.content.Context;
import android.text.InputType;

public class DecimalWidget extends AbstractMeasurementField {
    public DecimalWidget(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL |
                InputType.TYPE_NUMBER_FLAG_SIGNED);
    }

    @Override
    protected FactMeasurementValue.DecimalValueModel parseValue(String value) {
        // Commas become dots, so "3,5" is stored as "3.5".
        return new FactMeasurementValue.DecimalValueModel(value.replace(",", "."), null);
    }
}
