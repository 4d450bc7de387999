/*
 * Stores one fact record as a persisted model with eighty measurement columns (mes_0 to mes_79)
 * and eighty matching unit columns (mes_unit_0 to mes_unit_79), read and written through
 * DynamicValuesHelper instances that pick a column from a descriptor's order. Measurement metas
 * come from the attached dataset, so init or the copy constructor must set dataset before any
 * measurement or dimension method runs. setMeasurement and setMeasurementUnit skip writes that
 * change nothing; otherwise they mark the server attribute as changed, write the column and set
 * needsSave. equals and hashCode cover the lazily created ephemeral id plus every measurement and
 * unit column, on top of the superclass state.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.belvania.fieldtrials.utils.ObjectUtils;

import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.google.common.base.Predicates;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import com.j256.ormlite.field.DatabaseField;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;

import java.util.Objects;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Concrete subclasses supply the type itself; this base keeps the column layout, the measurement
 * accessors and the equality rules they all share.
 */
public abstract class AbstractFact extends AbstractMeasurableModel
    implements DatasetDimensionContainer {

    private UUID ephemeralID;

    /* Plain in-memory values behind the accessors of mvvm/mapper/datatoapi (not stored) */
    public transient Integer country_id;
    public transient Integer trial_id;
    public transient String country_name;
    /**
     * A primitive, so it reads 0 until set, unlike the Integer fields above, which read null.
     */
    public transient long cycle;
    /**
     * A primitive, so it reads false until set.
     */
    public transient boolean original;
    public transient String facility_code;
    public transient String trial_name;
    public transient String trackable_code;
    public transient String date;
    public transient String time;

    /* Measurements */
    @DatabaseField
    public String mes_0;
    /**
     * Columns run from mes_0 to mes_79, so only descriptors whose order is between 0 and 79 have a
     * matching field here; adding a column means adding it to equals and hashCode as well.
     */
    @DatabaseField
    public String mes_1;
    @DatabaseField
    public String mes_2;
    @DatabaseField
    public String mes_3;
    @DatabaseField
    public String mes_4;
    @DatabaseField
    public String mes_5;
    @DatabaseField
    public String mes_6;
    @DatabaseField
    public String mes_7;
    @DatabaseField
    public String mes_8;
    @DatabaseField
    public String mes_9;
    @DatabaseField
    public String mes_10;
    @DatabaseField
    public String mes_11;
    @DatabaseField
    public String mes_12;
    @DatabaseField
    public String mes_13;
    @DatabaseField
    public String mes_14;
    @DatabaseField
    public String mes_15;
    @DatabaseField
    public String mes_16;
    @DatabaseField
    public String mes_17;
    @DatabaseField
    public String mes_18;
    @DatabaseField
    public String mes_19;
    @DatabaseField
    public String mes_20;
    @DatabaseField
    public String mes_21;
    @DatabaseField
    public String mes_22;
    @DatabaseField
    public String mes_23;
    @DatabaseField
    public String mes_24;
    @DatabaseField
    public String mes_25;
    @DatabaseField
    public String mes_26;
    @DatabaseField
    public String mes_27;
    @DatabaseField
    public String mes_28;
    @DatabaseField
    public String mes_29;
    @DatabaseField
    public String mes_30;
    @DatabaseField
    public String mes_31;
    @DatabaseField
    public String mes_32;
    @DatabaseField
    public String mes_33;
    @DatabaseField
    public String mes_34;
    @DatabaseField
    public String mes_35;
    @DatabaseField
    public String mes_36;
    @DatabaseField
    public String mes_37;
    @DatabaseField
    public String mes_38;
    @DatabaseField
    public String mes_39;
    @DatabaseField
    public String mes_40;
    @DatabaseField
    public String mes_41;
    @DatabaseField
    public String mes_42;
    @DatabaseField
    public String mes_43;
    @DatabaseField
    public String mes_44;
    @DatabaseField
    public String mes_45;
    @DatabaseField
    public String mes_46;
    @DatabaseField
    public String mes_47;
    @DatabaseField
    public String mes_48;
    @DatabaseField
    public String mes_49;
    @DatabaseField
    public String mes_50;
    @DatabaseField
    public String mes_51;
    @DatabaseField
    public String mes_52;
    @DatabaseField
    public String mes_53;
    @DatabaseField
    public String mes_54;
    @DatabaseField
    public String mes_55;
    @DatabaseField
    public String mes_56;
    @DatabaseField
    public String mes_57;
    @DatabaseField
    public String mes_58;
    @DatabaseField
    public String mes_59;
    @DatabaseField
    public String mes_60;
    @DatabaseField
    public String mes_61;
    @DatabaseField
    public String mes_62;
    @DatabaseField
    public String mes_63;
    @DatabaseField
    public String mes_64;
    @DatabaseField
    public String mes_65;
    @DatabaseField
    public String mes_66;
    @DatabaseField
    public String mes_67;
    @DatabaseField
    public String mes_68;
    @DatabaseField
    public String mes_69;
    @DatabaseField
    public String mes_70;
    @DatabaseField
    public String mes_71;
    @DatabaseField
    public String mes_72;
    @DatabaseField
    public String mes_73;
    @DatabaseField
    public String mes_74;
    @DatabaseField
    public String mes_75;
    @DatabaseField
    public String mes_76;
    @DatabaseField
    public String mes_77;
    @DatabaseField
    public String mes_78;
    @DatabaseField
    public String mes_79;

    /* Measurements Units*/
    @DatabaseField
    public String mes_unit_0;
    /**
     * Unit columns share the numbering of the measurement columns, so mes_unit_N holds the unit id
     * for the value in mes_N.
     */
    @DatabaseField
    public String mes_unit_1;
    @DatabaseField
    public String mes_unit_2;
    @DatabaseField
    public String mes_unit_3;
    @DatabaseField
    public String mes_unit_4;
    @DatabaseField
    public String mes_unit_5;
    @DatabaseField
    public String mes_unit_6;
    @DatabaseField
    public String mes_unit_7;
    @DatabaseField
    public String mes_unit_8;
    @DatabaseField
    public String mes_unit_9;
    @DatabaseField
    public String mes_unit_10;
    @DatabaseField
    public String mes_unit_11;
    @DatabaseField
    public String mes_unit_12;
    @DatabaseField
    public String mes_unit_13;
    @DatabaseField
    public String mes_unit_14;
    @DatabaseField
    public String mes_unit_15;
    @DatabaseField
    public String mes_unit_16;
    @DatabaseField
    public String mes_unit_17;
    @DatabaseField
    public String mes_unit_18;
    @DatabaseField
    public String mes_unit_19;
    @DatabaseField
    public String mes_unit_20;
    @DatabaseField
    public String mes_unit_21;
    @DatabaseField
    public String mes_unit_22;
    @DatabaseField
    public String mes_unit_23;
    @DatabaseField
    public String mes_unit_24;
    @DatabaseField
    public String mes_unit_25;
    @DatabaseField
    public String mes_unit_26;
    @DatabaseField
    public String mes_unit_27;
    @DatabaseField
    public String mes_unit_28;
    @DatabaseField
    public String mes_unit_29;
    @DatabaseField
    public String mes_unit_30;
    @DatabaseField
    public String mes_unit_31;
    @DatabaseField
    public String mes_unit_32;
    @DatabaseField
    public String mes_unit_33;
    @DatabaseField
    public String mes_unit_34;
    @DatabaseField
    public String mes_unit_35;
    @DatabaseField
    public String mes_unit_36;
    @DatabaseField
    public String mes_unit_37;
    @DatabaseField
    public String mes_unit_38;
    @DatabaseField
    public String mes_unit_39;
    @DatabaseField
    public String mes_unit_40;
    @DatabaseField
    public String mes_unit_41;
    @DatabaseField
    public String mes_unit_42;
    @DatabaseField
    public String mes_unit_43;
    @DatabaseField
    public String mes_unit_44;
    @DatabaseField
    public String mes_unit_45;
    @DatabaseField
    public String mes_unit_46;
    @DatabaseField
    public String mes_unit_47;
    @DatabaseField
    public String mes_unit_48;
    @DatabaseField
    public String mes_unit_49;
    @DatabaseField
    public String mes_unit_50;
    @DatabaseField
    public String mes_unit_51;
    @DatabaseField
    public String mes_unit_52;
    @DatabaseField
    public String mes_unit_53;
    @DatabaseField
    public String mes_unit_54;
    @DatabaseField
    public String mes_unit_55;
    @DatabaseField
    public String mes_unit_56;
    @DatabaseField
    public String mes_unit_57;
    @DatabaseField
    public String mes_unit_58;
    @DatabaseField
    public String mes_unit_59;
    @DatabaseField
    public String mes_unit_60;
    @DatabaseField
    public String mes_unit_61;
    @DatabaseField
    public String mes_unit_62;
    @DatabaseField
    public String mes_unit_63;
    @DatabaseField
    public String mes_unit_64;
    @DatabaseField
    public String mes_unit_65;
    @DatabaseField
    public String mes_unit_66;
    @DatabaseField
    public String mes_unit_67;
    @DatabaseField
    public String mes_unit_68;
    @DatabaseField
    public String mes_unit_69;
    @DatabaseField
    public String mes_unit_70;
    @DatabaseField
    public String mes_unit_71;
    @DatabaseField
    public String mes_unit_72;
    @DatabaseField
    public String mes_unit_73;
    @DatabaseField
    public String mes_unit_74;
    @DatabaseField
    public String mes_unit_75;
    @DatabaseField
    public String mes_unit_76;
    @DatabaseField
    public String mes_unit_77;
    @DatabaseField
    public String mes_unit_78;
    @DatabaseField
    public String mes_unit_79;

    /**
     * Adapts a BrameTor so the unit field is addressed like its measurement. The order is
     * shared, so a meta of order 7 maps to both mes_7 and mes_unit_7.
     */
    private static class UnitDescriptor implements DynamicValuesHelper.Descriptor {
        /**
         * The wrapped measurement meta; every descriptor value is read from it on each call.
         */
        private BrameTor mm;

        UnitDescriptor(BrameTor mm) {
            this.mm = mm;
        }

        @Override
        public String getServerSuffix() {
            // Uses the meta's id as the server suffix, so the unit attribute is keyed by the same
            // id as its measurement.
            return mm.getId();
        }

        @Override
        public String getType() {
            // Always "string", whatever the measurement's own type, because unit columns hold unit
            // ids; getMeasurementUnitId casts the read value to String on that basis.
            return "string";
        }

        @Override
        public int getOrder() {
            // Passing the meta's order through unchanged makes the unit helper pick the unit
            // column with the same number as the measurement column.
            return mm.getOrder();
        }
    }

    /**
     * Static, so one helper serves every instance; the pattern receives the descriptor's order as
     * its number.
     */
    protected static DynamicValuesHelper mesDynamicValuesHelper = new DynamicValuesHelper("mes_%d", false);
    /**
     * Private, so subclasses reach unit columns only through the methods below.
     */
    private static DynamicValuesHelper mesUnitDynamicValuesHelper = new DynamicValuesHelper("mes_unit_%d", false);

    /**
     * Resolves the field name through the "mes_%d" pattern and the meta's order.
     */
    public static String getMeasurementAttrName(BrameTor mm) {
        return mesDynamicValuesHelper.getAttrName(mm);
    }

    /**
     * Wraps the meta so that its order is applied to the "mes_unit_%d" pattern instead.
     */
    public static String getUnitAttrName(BrameTor mm) {
        return mesUnitDynamicValuesHelper.getAttrName(new UnitDescriptor(mm));
    }

    @Override
    public boolean equals(Object o) {
        // Identity short-cut; it also covers the case where the ephemeral id is still null on both
        // sides.
        if (this == o) return true;
        // Compares exact classes, so two different subclasses are never equal even with identical
        // columns.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AbstractFact that = (AbstractFact) o;
        // The ephemeral id counts toward equality: two facts with the same columns differ once
        // each has drawn its own id through getEphemeralID, and a fact whose id is still null
        // equals only facts whose id is also null. The transient fields are not compared.
        return Objects.equals(ephemeralID, that.ephemeralID) &&
                Objects.equals(mes_0, that.mes_0) && Objects.equals(mes_1, that.mes_1) &&
                Objects.equals(mes_2, that.mes_2) && Objects.equals(mes_3, that.mes_3) &&
                Objects.equals(mes_4, that.mes_4) && Objects.equals(mes_5, that.mes_5) &&
                Objects.equals(mes_6, that.mes_6) && Objects.equals(mes_7, that.mes_7) &&
                Objects.equals(mes_8, that.mes_8) && Objects.equals(mes_9, that.mes_9) &&
                Objects.equals(mes_10, that.mes_10) && Objects.equals(mes_11, that.mes_11) &&
                Objects.equals(mes_12, that.mes_12) && Objects.equals(mes_13, that.mes_13) &&
                Objects.equals(mes_14, that.mes_14) && Objects.equals(mes_15, that.mes_15) &&
                Objects.equals(mes_16, that.mes_16) && Objects.equals(mes_17, that.mes_17) &&
                Objects.equals(mes_18, that.mes_18) && Objects.equals(mes_19, that.mes_19) &&
                Objects.equals(mes_20, that.mes_20) && Objects.equals(mes_21, that.mes_21) &&
                Objects.equals(mes_22, that.mes_22) && Objects.equals(mes_23, that.mes_23) &&
                Objects.equals(mes_24, that.mes_24) && Objects.equals(mes_25, that.mes_25) &&
                Objects.equals(mes_26, that.mes_26) && Objects.equals(mes_27, that.mes_27) &&
                Objects.equals(mes_28, that.mes_28) && Objects.equals(mes_29, that.mes_29) &&
                Objects.equals(mes_30, that.mes_30) && Objects.equals(mes_31, that.mes_31) &&
                Objects.equals(mes_32, that.mes_32) && Objects.equals(mes_33, that.mes_33) &&
                Objects.equals(mes_34, that.mes_34) && Objects.equals(mes_35, that.mes_35) &&
                Objects.equals(mes_36, that.mes_36) && Objects.equals(mes_37, that.mes_37) &&
                Objects.equals(mes_38, that.mes_38) && Objects.equals(mes_39, that.mes_39) &&
                Objects.equals(mes_40, that.mes_40) && Objects.equals(mes_41, that.mes_41) &&
                Objects.equals(mes_42, that.mes_42) && Objects.equals(mes_43, that.mes_43) &&
                Objects.equals(mes_44, that.mes_44) && Objects.equals(mes_45, that.mes_45) &&
                Objects.equals(mes_46, that.mes_46) && Objects.equals(mes_47, that.mes_47) &&
                Objects.equals(mes_48, that.mes_48) && Objects.equals(mes_49, that.mes_49) &&
                Objects.equals(mes_50, that.mes_50) && Objects.equals(mes_51, that.mes_51) &&
                Objects.equals(mes_52, that.mes_52) && Objects.equals(mes_53, that.mes_53) &&
                Objects.equals(mes_54, that.mes_54) && Objects.equals(mes_55, that.mes_55) &&
                Objects.equals(mes_56, that.mes_56) && Objects.equals(mes_57, that.mes_57) &&
                Objects.equals(mes_58, that.mes_58) && Objects.equals(mes_59, that.mes_59) &&
                Objects.equals(mes_60, that.mes_60) && Objects.equals(mes_61, that.mes_61) &&
                Objects.equals(mes_62, that.mes_62) && Objects.equals(mes_63, that.mes_63) &&
                Objects.equals(mes_64, that.mes_64) && Objects.equals(mes_65, that.mes_65) &&
                Objects.equals(mes_66, that.mes_66) && Objects.equals(mes_67, that.mes_67) &&
                Objects.equals(mes_68, that.mes_68) && Objects.equals(mes_69, that.mes_69) &&
                Objects.equals(mes_70, that.mes_70) && Objects.equals(mes_71, that.mes_71) &&
                Objects.equals(mes_72, that.mes_72) && Objects.equals(mes_73, that.mes_73) &&
                Objects.equals(mes_74, that.mes_74) && Objects.equals(mes_75, that.mes_75) &&
                Objects.equals(mes_76, that.mes_76) && Objects.equals(mes_77, that.mes_77) &&
                Objects.equals(mes_78, that.mes_78) && Objects.equals(mes_79, that.mes_79) &&
                Objects.equals(mes_unit_0, that.mes_unit_0) && Objects.equals(mes_unit_1, that.mes_unit_1) &&
                Objects.equals(mes_unit_2, that.mes_unit_2) && Objects.equals(mes_unit_3, that.mes_unit_3) &&
                Objects.equals(mes_unit_4, that.mes_unit_4) && Objects.equals(mes_unit_5, that.mes_unit_5) &&
                Objects.equals(mes_unit_6, that.mes_unit_6) && Objects.equals(mes_unit_7, that.mes_unit_7) &&
                Objects.equals(mes_unit_8, that.mes_unit_8) && Objects.equals(mes_unit_9, that.mes_unit_9) &&
                Objects.equals(mes_unit_10, that.mes_unit_10) && Objects.equals(mes_unit_11, that.mes_unit_11) &&
                Objects.equals(mes_unit_12, that.mes_unit_12) && Objects.equals(mes_unit_13, that.mes_unit_13) &&
                Objects.equals(mes_unit_14, that.mes_unit_14) && Objects.equals(mes_unit_15, that.mes_unit_15) &&
                Objects.equals(mes_unit_16, that.mes_unit_16) && Objects.equals(mes_unit_17, that.mes_unit_17) &&
                Objects.equals(mes_unit_18, that.mes_unit_18) && Objects.equals(mes_unit_19, that.mes_unit_19) &&
                Objects.equals(mes_unit_20, that.mes_unit_20) && Objects.equals(mes_unit_21, that.mes_unit_21) &&
                Objects.equals(mes_unit_22, that.mes_unit_22) && Objects.equals(mes_unit_23, that.mes_unit_23) &&
                Objects.equals(mes_unit_24, that.mes_unit_24) && Objects.equals(mes_unit_25, that.mes_unit_25) &&
                Objects.equals(mes_unit_26, that.mes_unit_26) && Objects.equals(mes_unit_27, that.mes_unit_27) &&
                Objects.equals(mes_unit_28, that.mes_unit_28) && Objects.equals(mes_unit_29, that.mes_unit_29) &&
                Objects.equals(mes_unit_30, that.mes_unit_30) && Objects.equals(mes_unit_31, that.mes_unit_31) &&
                Objects.equals(mes_unit_32, that.mes_unit_32) && Objects.equals(mes_unit_33, that.mes_unit_33) &&
                Objects.equals(mes_unit_34, that.mes_unit_34) && Objects.equals(mes_unit_35, that.mes_unit_35) &&
                Objects.equals(mes_unit_36, that.mes_unit_36) && Objects.equals(mes_unit_37, that.mes_unit_37) &&
                Objects.equals(mes_unit_38, that.mes_unit_38) && Objects.equals(mes_unit_39, that.mes_unit_39) &&
                Objects.equals(mes_unit_40, that.mes_unit_40) && Objects.equals(mes_unit_41, that.mes_unit_41) &&
                Objects.equals(mes_unit_42, that.mes_unit_42) && Objects.equals(mes_unit_43, that.mes_unit_43) &&
                Objects.equals(mes_unit_44, that.mes_unit_44) && Objects.equals(mes_unit_45, that.mes_unit_45) &&
                Objects.equals(mes_unit_46, that.mes_unit_46) && Objects.equals(mes_unit_47, that.mes_unit_47) &&
                Objects.equals(mes_unit_48, that.mes_unit_48) && Objects.equals(mes_unit_49, that.mes_unit_49) &&
                Objects.equals(mes_unit_50, that.mes_unit_50) && Objects.equals(mes_unit_51, that.mes_unit_51) &&
                Objects.equals(mes_unit_52, that.mes_unit_52) && Objects.equals(mes_unit_53, that.mes_unit_53) &&
                Objects.equals(mes_unit_54, that.mes_unit_54) && Objects.equals(mes_unit_55, that.mes_unit_55) &&
                Objects.equals(mes_unit_56, that.mes_unit_56) && Objects.equals(mes_unit_57, that.mes_unit_57) &&
                Objects.equals(mes_unit_58, that.mes_unit_58) && Objects.equals(mes_unit_59, that.mes_unit_59) &&
                Objects.equals(mes_unit_60, that.mes_unit_60) && Objects.equals(mes_unit_61, that.mes_unit_61) &&
                Objects.equals(mes_unit_62, that.mes_unit_62) && Objects.equals(mes_unit_63, that.mes_unit_63) &&
                Objects.equals(mes_unit_64, that.mes_unit_64) && Objects.equals(mes_unit_65, that.mes_unit_65) &&
                Objects.equals(mes_unit_66, that.mes_unit_66) && Objects.equals(mes_unit_67, that.mes_unit_67) &&
                Objects.equals(mes_unit_68, that.mes_unit_68) && Objects.equals(mes_unit_69, that.mes_unit_69) &&
                Objects.equals(mes_unit_70, that.mes_unit_70) && Objects.equals(mes_unit_71, that.mes_unit_71) &&
                Objects.equals(mes_unit_72, that.mes_unit_72) && Objects.equals(mes_unit_73, that.mes_unit_73) &&
                Objects.equals(mes_unit_74, that.mes_unit_74) && Objects.equals(mes_unit_75, that.mes_unit_75) &&
                Objects.equals(mes_unit_76, that.mes_unit_76) && Objects.equals(mes_unit_77, that.mes_unit_77) &&
                Objects.equals(mes_unit_78, that.mes_unit_78) && Objects.equals(mes_unit_79, that.mes_unit_79);
    }

    public UUID getEphemeralID() {
        // Reuses the stored id, so every later call returns the same value.
        if (ephemeralID != null) return ephemeralID;

        // Assigned only on the first call; this assignment also changes the result of hashCode and
        // equals from then on.
        ephemeralID = UUID.randomUUID();

        return ephemeralID;
    }

    /**
     * Builds a comma-separated text of this fact's dimension values in the order of the dataset's
     * dimension list, leaving out the excluded dimension dsd. For example, with required
     * dimensions A (value "x"), B (no value) and C (value "y"), the output is A's display text for
     * "x", then ", , ", then C's display text for "y": a missing value still gets its separator.
     */
    public SpannableString getMandatoryDimensionString(Trial trial, Plot plot, DatasetDimensionMeta dsd) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        // Looks up each value by its meta, so a dimension that has no entry in this map reads as
        // null.
        final Map<DatasetDimensionMeta, IdOrDate> sets = getDimensions();
        // Reads the dataset field, which must already be set, as init does.
        final List<DatasetDimensionMeta> datasetDimensions = dataset.getDatasetDimensionMetas();
        boolean first = true;
        for (DatasetDimensionMeta d : datasetDimensions) {
            // A dimension is listed only if it is used for plots or is required; the one passed in
            // as dsd is always skipped.
            if (d.equals(dsd) || (!d.useForPlot && !d.isRequired()))
                continue;
            // The separator goes before every listed dimension except the first, whether or not
            // that earlier dimension had text.
            if (!first) {
                sb.append(", ");
            }

            final IdOrDate vh = sets.get(d);
            // A null holder and an empty string are treated alike, and both add nothing after the
            // separator.
            if (vh != null && !TextUtils.isEmpty(vh.getString())) {
                sb.append(d.getFullDisplayName(vh.getString()));
            }
            // Set only after a dimension is actually listed, so dimensions that are skipped never
            // cause a leading comma.
            first = false;
        }

        // Returns a snapshot of the builder, including any spans that getFullDisplayName adds.
        return SpannableString.valueOf(sb);
    }

    /**
     * Accepts any descriptor, not just a BrameTor, and reads the column chosen by its
     * order.
     */
    public Object getMeasurement(DynamicValuesHelper.Descriptor mm) {
        // The same reader backs getMeasurements, isEmpty and the no-op check in setMeasurement.
        return mesDynamicValuesHelper.get(mm, this);
    }

    public Object getMeasurementForSync(BrameTor mm) {
        // Reads the same measurement column through the helper's sync path rather than the plain
        // getter.
        return mesDynamicValuesHelper.getForSync(mm, this);
    }

    public Object getMeasurementUnitForSync(BrameTor mm) {
        // Does the same for the unit column, using the wrapper so the unit column with the same
        // order is read.
        return mesUnitDynamicValuesHelper.getForSync(new UnitDescriptor(mm), this);
    }

    public String getMeasurementUnitId(BrameTor mm) {
        // Returns null when no unit has been stored, even if the meta declares a default unit;
        // setMeasurement and setMeasurementUnit both rely on that null to decide whether to fall
        // back to the default.
        return (String) mesUnitDynamicValuesHelper.get(new UnitDescriptor(mm), this);
    }

    /**
     * Returns true when every measurement that is not derived is null. Derived values are ignored,
     * so a fact that holds only computed values still counts as having no user input; a dataset
     * with no measurement metas also gives true.
     */
    public boolean hasNoUserGivenMeasurement() {
        Map<BrameTor, Object> mesList = getMeasurements();

        for (BrameTor mm : mesList.keySet()) {
            // Skips derived metas so their values never count as user input.
            if (mm.derived)
                continue;

            final Object o = mesList.get(mm);
            if (o != null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), ephemeralID, mes_0, mes_1, mes_2, mes_3, mes_4, mes_5, mes_6, mes_7, mes_8,
                mes_9, mes_10, mes_11, mes_12, mes_13, mes_14, mes_15, mes_16, mes_17, mes_18, mes_19,
                mes_20, mes_21, mes_22, mes_23, mes_24, mes_25, mes_26,
                mes_27, mes_28, mes_29, mes_30, mes_31, mes_32, mes_33, mes_34, mes_35, mes_36,
                mes_37, mes_38, mes_39, mes_40, mes_41, mes_42, mes_43, mes_44, mes_45, mes_46,
                mes_47, mes_48, mes_49, mes_50, mes_51, mes_52, mes_53, mes_54, mes_55, mes_56,
                mes_57, mes_58, mes_59, mes_60, mes_61, mes_62, mes_63, mes_64, mes_65, mes_66,
                mes_67, mes_68, mes_69, mes_70, mes_71, mes_72, mes_73, mes_74, mes_75, mes_76,
                mes_77, mes_78, mes_79,
                mes_unit_0, mes_unit_1, mes_unit_2, mes_unit_3, mes_unit_4, mes_unit_5, mes_unit_6, mes_unit_7, mes_unit_8, mes_unit_9,
                mes_unit_10, mes_unit_11, mes_unit_12, mes_unit_13, mes_unit_14, mes_unit_15, mes_unit_16, mes_unit_17, mes_unit_18, mes_unit_19,
                mes_unit_20, mes_unit_21, mes_unit_22, mes_unit_23, mes_unit_24, mes_unit_25, mes_unit_26,
                mes_unit_27, mes_unit_28, mes_unit_29, mes_unit_30, mes_unit_31, mes_unit_32, mes_unit_33, mes_unit_34, mes_unit_35, mes_unit_36,
                mes_unit_37, mes_unit_38, mes_unit_39, mes_unit_40, mes_unit_41, mes_unit_42, mes_unit_43, mes_unit_44, mes_unit_45, mes_unit_46,
                mes_unit_47, mes_unit_48, mes_unit_49, mes_unit_50, mes_unit_51, mes_unit_52, mes_unit_53, mes_unit_54, mes_unit_55, mes_unit_56,
                mes_unit_57, mes_unit_58, mes_unit_59, mes_unit_60, mes_unit_61, mes_unit_62, mes_unit_63, mes_unit_64, mes_unit_65, mes_unit_66,
                mes_unit_67, mes_unit_68, mes_unit_69, mes_unit_70, mes_unit_71, mes_unit_72, mes_unit_73, mes_unit_74, mes_unit_75, mes_unit_76,
                mes_unit_77, mes_unit_78, mes_unit_79
        );
    }

    /**
     * Starts a fresh draft: both timestamps are set to the current time, the state becomes
     * "draft", and the dataset and user are attached. The copy constructor relies on this too, so
     * a copy never keeps the source's timestamps or state.
     */
    public void init(Dataset ds, User user) {
        createdTimestamp = new Date();
        timestamp = new Date();
        state = "draft";
        dataset = ds;
        setUser(user);
    }

    /**
     * Unlike hasNoUserGivenMeasurement, derived values count here, so one computed value makes the
     * fact non-empty; with no measurement metas, Iterables.all returns true.
     */
    @Override
    public boolean isEmpty() {
        return Iterables.all(getMeasurements().values(), Predicates.isNull());
    }

    /**
     * Collects one entry for each measurement meta of the dataset. The map is a HashMap, so its
     * iteration order does not follow the dataset's order, and metas that are equal to each other
     * collapse into one entry.
     */
    private Map<BrameTor, Object> getMeasurements() {
        List<BrameTor> mesList = dataset.getMeasurementMetas();

        Map<BrameTor, Object> values = Maps.newHashMap();
        for (BrameTor mm : mesList) {
            values.put(mm, getMeasurement(mm));
        }
        return values;
    }

    /**
     * Writes one measurement value and records the change. Equal values return early without
     * marking anything, so needsSave stays as it was.
     */
    public void setMeasurement(
        BrameTor mm,
        Object obj
    ) {
        //
        // not force write when value is the same
        //
        if (ObjectUtils.equal(getMeasurement(mm), obj)) {
            return;
        }

        // When the meta has a default unit and no unit is stored yet, the default unit's id is
        // written and marked as changed alongside the value; a unit that is already stored is left
        // untouched.
        if (mm.unit != null && getMeasurementUnitId(mm) == null) {
            UnitDescriptor unitDescriptor = new UnitDescriptor(mm);
            markAttributeChanged(mesUnitDynamicValuesHelper.getServerAttrName(unitDescriptor));
            mesUnitDynamicValuesHelper.set(unitDescriptor, this, mm.unit.getId());
        }

        // Marks the server attribute name derived from the meta, not the local mes_N field name.
        markAttributeChanged(mesDynamicValuesHelper.getServerAttrName(mm));

        mesDynamicValuesHelper.set(mm, this, obj);

        // For picture, signature, multi-picture, file and video metas, a new value resets that
        // order's upload flag to false, so the new content counts as not yet uploaded.
        if (BrameTorType.Companion.isPictureType(mm.type) ||
                BrameTorType.Companion.isSignatureType(mm.type) ||
                BrameTorType.Companion.isMultiPicturesType(mm.type) ||
                BrameTorType.Companion.isFileType(mm.type) ||
                BrameTorType.Companion.isVideoType(mm.type)
        ) {
            // Locale.US keeps the order formatted with ASCII digits, so it matches a field named
            // like mes_uploaded_7 whatever the device locale.
            DynamicValuesHelper.dynamicSet(String.format(Locale.US, "mes_uploaded_%d", mm.getOrder()), this, false);
        }

        // Set last, after every column write and change mark has been made.
        needsSave = true;
    }

    /**
     * Treats the effective current unit as the stored one or, when none is stored, the meta's
     * default unit. For example, with nothing stored, a default of "kg" and an incoming "kg", the
     * call returns early and the column stays null. unit must not be null, because its id is read
     * without a check.
     */
    public void setMeasurementUnit(BrameTor mm, Unit unit) {
        String unitId = getMeasurementUnitId(mm);
        if (unitId == null && mm.unit != null) {
            unitId = mm.unit.getId();
        }

        // Compares ids, not Unit objects. When both the stored unit and the default unit are
        // missing, unitId is null here and the write always goes ahead.
        if(unit.getId().equals(unitId)) {
            return;
        }

        UnitDescriptor unitDescriptor = new UnitDescriptor(mm);
        // Marks the unit's server attribute, built from the meta's id through UnitDescriptor,
        // before the column is written.
        markAttributeChanged(mesUnitDynamicValuesHelper.getServerAttrName(unitDescriptor));
        mesUnitDynamicValuesHelper.set(unitDescriptor, this, unit.getId());

        needsSave = true;
    }

    /**
     * A no-argument constructor for the persistence library, which builds instances reflectively
     * before filling in their columns.
     */
    AbstractFact() {
    }

    /**
     * Creates a new draft in the given dataset with the source's user and dimension values. No
     * measurement or unit column is copied, and the copy gets its own ephemeral id when one is
     * first asked for.
     */
    AbstractFact(AbstractFact copyFrom, Dataset ds) {
        init(ds, copyFrom.dimUser);

        // Dimensions are set after init so that the dataset the copy belongs to is already
        // attached.
        setDimensions(copyFrom.referenceDimId, copyFrom.getDimensions());
    }
}
