/*
 * Pairs a widget with the BrameTor it edits, which may be absent. hasHelp needs a BrameTor with
 * help text or at least one picture. canCopy excludes picture, signature and overview-only types.
 */
package com.belvania.fieldtrials.views.widgets.measurement;

import android.text.TextUtils;

import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;

public class MeasurementWidgetContainer {
    public final IMeasurementWidget<?> widget;
    final BrameTor mm;

    MeasurementWidgetContainer(IMeasurementWidget widget) {
        this(widget, null);
    }

    MeasurementWidgetContainer(IMeasurementWidget widget, BrameTor mm) {
        this.widget = widget;
        this.mm = mm;
    }

    boolean hasHelp() {
        return mm != null && (!TextUtils.isEmpty(mm.helpText) || mm.getPictures().size() > 0);
    }

    boolean canCopy() {
        // Reads mm.type, so it expects a container built with a BrameTor.
        return !BrameTorType.Companion.isPictureType(mm.type)
                && !BrameTorType.Companion.isSignatureType(mm.type)
                && !MeasurementWidgetFactory.isSupportedOnlyInOverview(mm);
    }
}
