/*
 * Presents one dataset dimension meta of a trial as a measurement column of entity type, so the
 * overview can treat a dimension like any other measurement. Values are read from and written to
 * the fact's dimension for that meta, and are displayed through the meta's choice list. The
 * remaining traits are fixed: never calculated or derived, no auto-filled date or location, and no
 * unit, help text or validation.
 */
package com.belvania.fieldtrials.overview.data;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.Validation;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DDMMeasurementDescr implements MeasurementDescr {
    private final Trial trial;
    private final DatasetDimensionMeta ddm;
    private final String uniqueId;
    private final List<BrameTorPicture> helpPictures = new ArrayList<>();

    DDMMeasurementDescr(Trial trial, DatasetDimensionMeta ddm) {
        super();
        this.trial = trial;
        this.ddm = ddm;
        this.uniqueId = asUniqueId(ddm.id);
    }

    /**
     * Static so that a caller holding only a ddm id gets the same key that uniqueId() returns for
     * that meta.
     */
    public static String asUniqueId(String ddmId) {
        return "ddm_" + ddmId;
    }

    @Override
    public String dbId() {
        return ddm.id;
    }

    @Override
    public String uniqueId() {
        return uniqueId;
    }

    @Override
    public String name() {
        return ddm.dimensionMeta.name;
    }

    @Override
    public String type() {
        return BrameTorType.ENTITY.getStringValue();
    }

    @Override
    public boolean shouldBeCalculated() {
        return false;
    }

    @Override
    public boolean isDerivedTrait() {
        return false;
    }

    @Override
    public int order() {
        // Subtracts a fixed 65536 from the meta's order; for example, order 3 gives -65533, so any
        // order below 65536 comes out negative.
        return ddm.order - 65536;
    }

    @Override
    public boolean autoFillDate() {
        return false;
    }

    @Override
    public boolean autoFillLocation() {
        return false;
    }

    @Override
    public boolean disableLocationAccuracyCheck() {
        return false;
    }

    @Override
    public int getDecimals(Unit forUnit) {
        return 0; // Doesn't matter
    }

    @Override
    public boolean canAddDimension() {
        // A new dimension can be added only when the meta allows creation; dmToAdd gives the
        // dimension meta it would belong to.
        return ddm.allowCreate;
    }

    @Override
    public List<Choice> choices() {
        return ddm.getChoices();
    }

    @Override
    public DimensionMeta dmToAdd() {
        return ddm.dimensionMeta;
    }

    @Override
    public String helpText() {
        return null;
    }

    @Override
    public List<BrameTorPicture> helpPictures() {
        // Always the same empty list, since nothing in this class adds to it.
        return helpPictures;
    }

    @Override
    public Validation validation() {
        return null;
    }

    @Override
    public String format(Object value, String defaultUnitId, String currentValueDefaultUnitId, Map<String, Unit> units) {
        // The first non-null choice whose value equals the given value supplies the label, and the
        // unit arguments are ignored. A value that matches no choice, including null, shows as an
        // empty string.
        Optional<Choice> mathingChoice = Iterables.tryFind(ddm.getChoices(), (choice) -> choice != null && choice.value.equals(value));
        if (!mathingChoice.isPresent()) {
            return "";
        }
        return mathingChoice.get().name;
    }

    @Override
    public Object getValue(Fact fact) {
        return fact.getDimension(ddm);
    }

    @Override
    public void setValue(Fact fact, Object value) {
        // Stored as a free dimension value on the fact for this meta.
        fact.setFreeDimension(ddm, value);
    }

    @Override
    public Unit unit() {
        return null;
    }

    @Override
    public void setUnit(Fact fact, Unit unit) {
        // Nothing to do
    }
}
