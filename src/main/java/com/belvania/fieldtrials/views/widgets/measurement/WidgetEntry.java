/*
 * Pairs a form widget with the field it edits and that field's choice list; an entry made from a
 * widget alone stands for a dimension section and has no field.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import app.models.BrameTorModel;
import app.models.MeasurementType2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class WidgetEntry {
    public final MeasurementWidget widget;
    final BrameTorModel field;
    final List choices;

    WidgetEntry(MeasurementWidget widget) {
        this(widget, null, new ArrayList());
    }

    WidgetEntry(MeasurementWidget widget, BrameTorModel metaInfo, List choices) {
        this.widget = widget;
        this.field = metaInfo;
        this.choices = choices;
    }

    boolean isEditable() {
        // A section entry (no field) is editable: its row menu applies the dimension to all rows.
        return field == null || field.getType() != MeasurementType2.PICTURE && field.getType() != MeasurementType2.SIGNATURE && !WidgetFactory.isFileType(field);
    }

    boolean hasValue() {
        // True only for a field entry whose help text is set or whose choice list is empty;
        // section entries never have a value.
        return field != null && (!TextUtils.isEmpty(field.getHelpText()) || choices.isEmpty());
    }
}
