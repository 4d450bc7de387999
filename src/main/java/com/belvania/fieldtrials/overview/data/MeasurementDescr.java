/*
 * Describes one measurable column of the overview. It gives identity, ordering, unit, validation,
 * choices and help content, and it formats, reads and writes the column's value on a Fact.
 * MMMeasurementDescr implements it for BrameTor definitions, and OverviewVisit collects
 * implementations per Dataset.
 */
package com.belvania.fieldtrials.overview.data;

import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.Validation;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import java.util.List;
import java.util.Map;

public interface MeasurementDescr {
    String dbId();

    String uniqueId();

    String name();

    String type();

    int order();

    boolean autoFillLocation();

    boolean autoFillDate();

    Unit unit();

    Validation validation();

    boolean canAddDimension();

    List<Choice> choices();

    DimensionMeta dmToAdd();

    List<BrameTorPicture> helpPictures();

    String helpText();

    int getDecimals(Unit forUnit);

    /**
     * Converts from the unit named by unitId to the one named by toUnitId, both looked up in
     * nameToUnit, when both are available.
     */
    String format(Object value, String unitId, String toUnitId, Map<String, Unit> nameToUnit);

    void setUnit(Fact fact, Unit unit);

    Object getValue(Fact fact);

    void setValue(Fact fact, Object value);

    boolean disableLocationAccuracyCheck();

    boolean isDerivedTrait();

    boolean shouldBeCalculated();
}
