/*
 * Maps a field trial to an ORMLite table, with columns for layout, plot sizes, flags and dates
 * stored as text, plus foreign Dimension and UnitSystem references. The customerDimensions and
 * customers lists are not columns. save writes the trial row and then replaces the trial's rows in
 * the TrialCustomerDimension and TrialCustomer tables with these lists, so the lists must be
 * complete before saving. Equality and hashing add the plain scalar fields to the inherited check,
 * leaving out the foreign references, the dates and both lists.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.util.Objects;

import com.belvania.fieldtrials.backend.db.dao.TrialDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable(daoClass = TrialDao.class)
public class Trial extends AbstractModelWithId {
    /**
     * Spelled the same as the two boolean fields shouldEnforceReasonForEditingObservations and
     * shouldShowWarningWhenRequiredMeasurementsNotEntered below.
     */
    public static final String SHOULD_ENFORCE_REASON_FOR_EDITING_OBSERVATION = "shouldEnforceReasonForEditingObservations";
    public static final String SHOULD_SHOW_WARNING_WHEN_REQUIRED_MEASUREMENTS_NOT_ENTERED = "shouldShowWarningWhenRequiredMeasurementsNotEntered";
    /**
     * Values meant for startingCorner, but that column is a free string, so nothing here limits it
     * to these four.
     */
    public static final String STARTING_CORNER_TOP_LEFT = "top_left";
    public static final String STARTING_CORNER_TOP_RIGHT = "top_right";
    public static final String STARTING_CORNER_BOTTOM_LEFT = "bottom_left";
    public static final String STARTING_CORNER_BOTTOM_RIGHT = "bottom_right";
    /**
     * Values meant for walkOrder, which is likewise a plain string with no check against this
     * list.
     */
    public static final String WALK_ORDER_LEFT_RIGHT = "left_right";
    public static final String WALK_ORDER_TOP_DOWN = "top_down";
    public static final String WALK_ORDER_ZIG_ZAG_HORIZONTAL = "zig_zag_horizontal";
    public static final String WALK_ORDER_ZIG_ZAG_VERTICAL = "zig_zag_vertical";
    public static final String WALK_ORDER_2ROWS_HORIZONTAL = "2rows_horizontal";

    /**
     * canBeNull = false makes these NOT NULL columns, so save fails when name, code, state or
     * stage is null.
     */
    @DatabaseField(canBeNull = false)
    public String name;
    @DatabaseField(canBeNull = false)
    public String code;
    @DatabaseField(canBeNull = false)
    public String state;
    @DatabaseField(canBeNull = false)
    public Integer stage;
    /**
     * foreignAutoRefresh makes ORMLite load the whole Dimension when the trial is read, at the
     * cost of one extra query per such field.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Dimension stageDim;
    @DatabaseField
    public String description;
    @DatabaseField
    public Integer plants;
    @DatabaseField
    public Double spaceBetweenRows;
    @DatabaseField
    public Double spaceInsideRows;
    @DatabaseField
    public Double squareMetersPerPlot;
    @DatabaseField
    public Integer rowsPerPlot;
    @DatabaseField
    public String border;
    @DatabaseField
    public String fieldSelection;
    @DatabaseField
    public Double plotLength;
    @DatabaseField
    public Double plotWidth;

    /**
     * DATE_STRING with this pattern keeps only the day, so any time of day is lost after a save
     * and reload.
     */
    @DatabaseField(dataType= DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date fieldPreparationDate;
    @DatabaseField(dataType= DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date sowingDate;
    @DatabaseField(dataType= DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date transplantingDate;
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    public Date scheduledPlantingDate;
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date actualPlantingDate;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public Dimension crop;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Dimension partner;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Dimension cultivationType;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Dimension previousCrop;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Dimension fieldPreparationType;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Dimension irrigationType;

    @DatabaseField
    public boolean customPlotNumbers;
    @DatabaseField(canBeNull = false)
    public boolean skipDimensionSelection;
    @DatabaseField(canBeNull = false)
    public String plotDesign;
    @DatabaseField(canBeNull = false)
    public boolean enableBidirSync;
    @DatabaseField(canBeNull = false)
    public boolean disablePicturesFromGallery;
    /**
     * This is a primitive, so an unset value is stored as 0 rather than null.
     */
    @DatabaseField(canBeNull = false)
    public int requiredLocationAccuracy;
    @DatabaseField(canBeNull = false)
    public boolean warnLocationAccuracy;
    @DatabaseField
    public String version;
    @DatabaseField
    public String permissionHash;
    @DatabaseField
    public boolean canEdit;

    /**
     * This is not a DatabaseField, so ORMLite does not fill it from the trial row. save writes its
     * entries to the TrialCustomerDimension table, and customers below goes to the TrialCustomer
     * table.
     */
    public List<TrialCustomerDimension> customerDimensions = new ArrayList<>();

    public List<TrialCustomer> customers = new ArrayList<>();

    @DatabaseField
    public boolean shouldEnforceReasonForEditingObservations;

    @DatabaseField
    public boolean shouldShowWarningWhenRequiredMeasurementsNotEntered;

    /**
     * Unlike the Dimension references, this has no foreignAutoRefresh, so after a query the object
     * carries only its id.
     */
    @DatabaseField(foreign = true)
    public UnitSystem unitSystem;

    @DatabaseField
    public boolean manualAllowCreateDimension;

    @DatabaseField
    public String startingCorner;

    @DatabaseField
    public String walkOrder;

    /**
     * Putting the literal first keeps these checks false, instead of throwing, when plotDesign or
     * state is null.
     */
    public boolean isCustomerTrial() {
        return "customer".equals(plotDesign);
    }

    public boolean isManualLayoutTrial() {
        return "manual".equals(plotDesign);
    }

    public boolean isPreview() {
        return "preview".equals(state);
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper helper, MetaCache metaCache) {
        helper.getDao(Trial.class).createOrUpdate(this);
        DeleteBuilder<TrialCustomerDimension, ?> customerDimensionBuilder = helper.getDao(TrialCustomerDimension.class).deleteBuilder();
        customerDimensionBuilder.where().eq(TrialCustomerDimension.TRIAL_ID, this.id);
        customerDimensionBuilder.delete();
        for (TrialCustomerDimension customerDimension : customerDimensions) {
            helper.getDao(TrialCustomerDimension.class).create(customerDimension);
        }
        DeleteBuilder<TrialCustomer, ?> customerBuilder = helper.getDao(TrialCustomer.class).deleteBuilder();
        // "trial_id" is the same column name as TrialCustomerDimension.TRIAL_ID, which is
        // ORMLite's default for a foreign field named trial.
        customerBuilder.where().eq("trial_id", this.id);
        customerBuilder.delete();
        for (TrialCustomer customer : customers) {
            helper.getDao(TrialCustomer.class).create(customer);
        }
    }

    public Trial() {
    }

    public Trial(String id) {
        this();
        this.id = id;
    }

    /**
     * Checks super.equals first, then the flags and scalar columns. Foreign references such as
     * crop, all dates, unitSystem and both lists are ignored, so two trials that differ only there
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Trial trial = (Trial) o;
        return skipDimensionSelection == trial.skipDimensionSelection && customPlotNumbers == trial.customPlotNumbers && manualAllowCreateDimension == trial.manualAllowCreateDimension && enableBidirSync == trial.enableBidirSync && disablePicturesFromGallery == trial.disablePicturesFromGallery && requiredLocationAccuracy == trial.requiredLocationAccuracy && warnLocationAccuracy == trial.warnLocationAccuracy && canEdit == trial.canEdit && shouldEnforceReasonForEditingObservations == trial.shouldEnforceReasonForEditingObservations && shouldShowWarningWhenRequiredMeasurementsNotEntered == trial.shouldShowWarningWhenRequiredMeasurementsNotEntered && Objects.equals(name, trial.name) && Objects.equals(code, trial.code) && Objects.equals(state, trial.state) && Objects.equals(stage, trial.stage) && Objects.equals(description, trial.description) && Objects.equals(plants, trial.plants) && Objects.equals(spaceBetweenRows, trial.spaceBetweenRows) && Objects.equals(spaceInsideRows, trial.spaceInsideRows) && Objects.equals(squareMetersPerPlot, trial.squareMetersPerPlot) && Objects.equals(rowsPerPlot, trial.rowsPerPlot) && Objects.equals(border, trial.border) && Objects.equals(fieldSelection, trial.fieldSelection) && Objects.equals(plotLength, trial.plotLength) && Objects.equals(plotWidth, trial.plotWidth) && Objects.equals(plotDesign, trial.plotDesign) && Objects.equals(walkOrder, trial.walkOrder) && Objects.equals(startingCorner, trial.startingCorner) && Objects.equals(version, trial.version) && Objects.equals(permissionHash, trial.permissionHash);
    }

    /**
     * Hashes the same fields that equals compares, plus super.hashCode, so equal trials hash
     * alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, code, state, stage, description, plants, spaceBetweenRows, spaceInsideRows, squareMetersPerPlot, rowsPerPlot, border, fieldSelection, plotLength, plotWidth, skipDimensionSelection, plotDesign, walkOrder, startingCorner, customPlotNumbers, manualAllowCreateDimension, enableBidirSync, disablePicturesFromGallery, requiredLocationAccuracy, warnLocationAccuracy, version, permissionHash, canEdit, shouldEnforceReasonForEditingObservations, shouldShowWarningWhenRequiredMeasurementsNotEntered);
    }
}
