/*
 * Wraps one BrameTor measurement definition so the overview can treat it as a MeasurementDescr.
 * Nearly every accessor reads a field or getter of the wrapped object. Fact reads and writes are
 * keyed by that same object. format() turns a parsed value into display text: it resolves source
 * and target units from the supplied map, then picks a branch by the measurement type and the
 * value's runtime class.
 */
package com.belvania.fieldtrials.overview.data;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.GeoJSONShape;
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.backend.db.models.MultiPicture;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.Validation;
import com.belvania.fieldtrials.utils.DateUtils;
import com.belvania.fieldtrials.utils.FormattingUtils;
import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Adapts one BrameTor to MeasurementDescr. Most accessors pass straight through to the
 * wrapped meta, which is fixed at construction.
 */
public class MMMeasurementDescr implements MeasurementDescr {
    private final BrameTor mm;
    /**
     * Computed once in the constructor from mm.id, so later changes to mm.id do not change it.
     */
    private final String uniqueId;

    public MMMeasurementDescr(BrameTor mm) {
        this.mm = mm;
        this.uniqueId = asUniqueId(mm.id);
    }

    /**
     * Static, so callers can build the id from a raw id without wrapping a BrameTor; for example,
     * id "42" gives "mm_42".
     */
    public static String asUniqueId(String mmId) {
        return "mm_" + mmId;
    }

    @Override
    public String dbId() {
        return mm.id;
    }

    @Override
    public String uniqueId() {
        return uniqueId;
    }

    @Override
    public String name() {
        return mm.name;
    }

    @Override
    public String type() {
        return mm.type;
    }

    @Override
    public int order() {
        return mm.order;
    }

    @Override
    public boolean autoFillLocation() {
        // True only when the type is a location type and the autoFill flag is also set;
        // autoFillDate follows the same rule for date types.
        return BrameTorType.Companion.isLocationType(mm.type) && mm.autoFill;
    }

    @Override
    public boolean autoFillDate() {
        return BrameTorType.Companion.isDateType(mm.type) && mm.autoFill;
    }

    @Override
    public Unit unit() {
        // Geo types always report square meters from SharedStore, whatever mm.unit holds.
        if (BrameTorType.Companion.isGeoType(mm.type)) {
            return SharedStore.squareMeters();
        } else {
            return mm.unit;
        }
    }

    @Override
    public Validation validation() {
        return mm.getValidation();
    }

    @Override
    public boolean canAddDimension() {
        return BrameTorType.Companion.isEntityType(mm.type) && mm.allowCreateDimension;
    }

    @Override
    public List<Choice> choices() {
        return mm.getChoices();
    }

    @Override
    public DimensionMeta dmToAdd() {
        return mm.dimensionMeta;
    }

    @Override
    public List<BrameTorPicture> helpPictures() {
        return mm.getPictures();
    }

    @Override
    public String helpText() {
        return mm.helpText;
    }

    @Override
    public int getDecimals(Unit forUnit) {
        return mm.getDecimals(forUnit);
    }

    @Override
    public String format(final Object parsedValue, String unitId, String toUnitId, Map<String, Unit> nameToUnit) {
        // If unitId is null or missing from nameToUnit, the stored unit mm.unit is used. A missing
        // toUnitId leaves toUnit null, which turns off conversion in the numeric branches below.
        Unit mmUnit  = unitId != null && nameToUnit.containsKey(unitId) ? nameToUnit.get(unitId) : mm.unit;
        Unit toUnit  = toUnitId != null && nameToUnit.containsKey(toUnitId) ? nameToUnit.get(toUnitId) : null;

        // Integer formatting requires a BigInteger value; any other value falls through to the
        // later type checks.
        if (BrameTorType.Companion.isIntegerType(mm.type) && parsedValue instanceof BigInteger) {
            if (toUnit != null && mmUnit != null) {
                // The converted value is rounded to the nearest long, so 2.6 becomes 3.
                long convertedValue = Math.round(toUnit.convert((Number) parsedValue, mmUnit));
                return FormattingUtils.formatNumber(convertedValue);
            } else {
                return FormattingUtils.formatNumber((BigInteger) parsedValue);
            }

        } else if (BrameTorType.Companion.isDecimalType(mm.type)) {
            if (toUnit != null && mmUnit != null) {
                BigDecimal convertedValue = BigDecimal.valueOf(toUnit.convert((Number) parsedValue, mmUnit));
                // Scale is the larger of the two units' decimal counts. For example, 1 and 3
                // decimals give 3, so HALF_UP turns 1.2345 into 1.235.
                int maxDecimals = Math.max(mm.getDecimals(mm.unit), this.mm.getDecimals(toUnit));
                return FormattingUtils.decimalFormat.format(
                        convertedValue.setScale(maxDecimals, RoundingMode.HALF_UP)
                );

            } else {
                // The pattern shows at most six fraction digits with no trailing zeros. The
                // maximum is then reset to the decimal count for toUnit, which is null on this
                // path.
                DecimalFormat formatter = new DecimalFormat("#0.######");
                formatter.setMaximumFractionDigits(getDecimals(toUnit));
                return formatter.format((BigDecimal) parsedValue);
            }

        } else if (BrameTorType.Companion.isDateType(mm.type) && parsedValue instanceof Date) {
            return DateUtils.formatDate((Date) parsedValue);

        } else if (BrameTorType.Companion.isChoiceType(mm.type)) {
            // Matches the parsed value against the ids of the measurement type's choices and
            // ignores null entries.
            Optional<MeasurementChoice> meas = Iterables.tryFind(mm.getMeasurementType().getMeasurementChoices(), new Predicate<MeasurementChoice>() {
                @Override
                public boolean apply(MeasurementChoice choice) {
                    return choice != null && choice.id.equals(parsedValue);
                }
            });
            // An id with no matching choice gives an empty string.
            if (meas.isPresent()) {
                return meas.get().name;
            }
            return "";
        } else if (BrameTorType.Companion.isEntityType(mm.type)) {
            // Entity values are dimension ids and must be Strings; an unknown id gives an empty
            // string.
            Optional<Dimension> dim = mm.findDimension((String)parsedValue);
            if (dim.isPresent()) {
                return dim.get().name;
            }
            return "";
        } else if (BrameTorType.Companion.isStringType(mm.type) ||
                BrameTorType.Companion.isStringLongType(mm.type) ||
                BrameTorType.Companion.isBarcodeType(mm.type)) {
            return (String) parsedValue;
        } else if (BrameTorType.Companion.isPictureType(mm.type) ||
                BrameTorType.Companion.isSignatureType(mm.type) ||
                BrameTorType.Companion.isGeoType(mm.type) ||
                BrameTorType.Companion.isFileType(mm.type)) {
            // These types display only a localized "ok" marker, not their contents.
            return FieldTrialsApplication.getInstance().getString(R.string.ok);
        } else if (BrameTorType.Companion.isLocationType(mm.type)) {
            return ((GeoJSONShape) parsedValue).formattedPoint();
        } else if (BrameTorType.Companion.isMultiPicturesType(mm.type)) {
            MultiPicture pictures = (MultiPicture) parsedValue;
            // An empty MultiPicture shows nothing, and a non-empty one shows the "ok" marker.
            return pictures.isEmpty() ? "" : FieldTrialsApplication.getInstance().getString(R.string.ok);
        }
        // Any type not matched above formats as an empty string.
        return "";
    }

    @Override
    public void setUnit(Fact fact, Unit unit) {
        // Fact keys the unit and value by the wrapped BrameTor, so getValue and setValue use the
        // same slot.
        fact.setMeasurementUnit(mm, unit);
    }

    @Override
    public Object getValue(Fact fact) {
        return fact.getMeasurement(mm);
    }

    @Override
    public void setValue(Fact fact, Object value) {
        fact.setMeasurement(mm, value);
    }

    @Override
    public boolean disableLocationAccuracyCheck() {
        return mm.disableGpsPrecisionCheck;
    }

    @Override
    public boolean isDerivedTrait() {
        return mm.derived;
    }

    @Override
    public boolean shouldBeCalculated() {
        return mm.shouldBeCalculated;
    }


}
