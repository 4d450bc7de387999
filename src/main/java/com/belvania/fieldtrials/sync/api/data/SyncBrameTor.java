/*
 * Turns one BrameTor record from sync JSON into database rows: a BrameTor row plus its two kinds
 * of limit rows. Jackson fills the public fields. save builds the BrameTor through createBrameTor,
 * inserts it, then inserts one MMLimitTo for each limit_to entry and one TrialLimitTo for each
 * trial_limit_to entry, each pointing at that BrameTor. The static deletePreservingTrials works on
 * the same three tables, so the delete and save paths cover the same set of rows.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.MMLimitTo;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.MeasurementType;
import com.belvania.fieldtrials.backend.db.models.TrialLimitTo;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.Validation;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

/**
 * Unknown JSON keys are skipped, so the payload may carry more fields than are declared here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncBrameTor implements SyncObject {
    public String id;
    public String dataset_id;
    public String name;
    public String code;
    public int order;
    public int internal_order;
    public String type;
    public String unit;
    public Validation validation;
    public String measurement_type;
    public String dataset_dimension_meta_id;
    public String help_text;
    public String dimension_meta_id;
    public List<String> limit_to;
    public List<String> trial_limit_to;
    public boolean allow_create_dimension;
    public boolean auto_fill;
    public boolean use_for_planting_date;
    public boolean disable_gps_precision_check;
    public boolean derived;
    /**
     * The formula tree is read from the JSON key ast. Only whether it is present reaches the
     * database, through shouldBeCalculated in createBrameTor.
     */
    @JsonProperty("ast")
    public SyncAbstractSyntaxTree derivedTraitFormula;
    /**
     * Read from the JSON key unit_ast. createBrameTor does not copy it onto the BrameTor.
     */
    @JsonProperty("unit_ast")
    public SyncAbstractSyntaxTree derivedTraitUnit;

    /**
     * Builds one dimension link for the BrameTor. The dimension is a reference made from its id
     * alone, and the order is the position of that id in limit_to, counted from 0.
     */
    private MMLimitTo createMMLimitTo(Integer mmLimitToOrder, BrameTor brameTor, String dimensionId) {
        MMLimitTo newMMLimitTo = new MMLimitTo();
        newMMLimitTo.brameTor = brameTor;
        newMMLimitTo.dimension = new Dimension(dimensionId);
        newMMLimitTo.order = mmLimitToOrder;
        return newMMLimitTo;
    }

    /**
     * Copies the JSON fields onto a new BrameTor without saving it. Each foreign key becomes an
     * entity built from just its id, so nothing is looked up here, and a null id is passed on as
     * it is.
     */
    private BrameTor createBrameTor() {
        BrameTor brameTor = new BrameTor();
        brameTor.id = id;
        brameTor.dataset = new Dataset(dataset_id);
        brameTor.name = name;
        brameTor.code = code;
        brameTor.order = order;
        brameTor.internalOrder = internal_order;
        brameTor.type = type;
        brameTor.unit = new Unit(unit);
        brameTor.setValidation(validation);
        brameTor.measurementType = new MeasurementType(measurement_type);
        brameTor.datasetDimensionMeta = new DatasetDimensionMeta(dataset_dimension_meta_id);
        brameTor.helpText = help_text;
        brameTor.dimensionMeta = new DimensionMeta(dimension_meta_id);
        brameTor.allowCreateDimension = allow_create_dimension;
        brameTor.autoFill = auto_fill;
        brameTor.useForPlantingDate = use_for_planting_date;
        brameTor.disableGpsPrecisionCheck = disable_gps_precision_check;
        brameTor.derived = derived;
        // Calculation is switched on by the presence of an ast alone, whatever the derived flag
        // says.
        brameTor.shouldBeCalculated = derivedTraitFormula != null;
        // The file fields start as empty strings, not null.
        brameTor.fileName = "";
        brameTor.filePublicURL = "";

        return brameTor;
    }

    /**
     * Unlike MMLimitTo, the trial link carries no order.
     */
    private TrialLimitTo createTrialLimitTo(BrameTor brameTor, String dimensionId) {
        return new TrialLimitTo(brameTor, new Dimension(dimensionId));
    }

    /**
     * Prunes the meta table and both limit tables with the same trial ids. Each DAO must implement
     * DeletableByTrialEntity, or its cast throws ClassCastException.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper databaseOpenHelper, List<String> trialIds) {
        ((DeletableByTrialEntity) databaseOpenHelper.getDao(BrameTor.class))
                .deletePreservingTrials(trialIds);
        ((DeletableByTrialEntity) databaseOpenHelper.getDao(MMLimitTo.class))
                .deletePreservingTrials(trialIds);
        ((DeletableByTrialEntity) databaseOpenHelper.getDao(TrialLimitTo.class))
                .deletePreservingTrials(trialIds);
    }

    /**
     * hashCode below hashes exactly the fields compared here, which keeps the equals/hashCode
     * contract. A field added to one must be added to the other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncBrameTor that = (SyncBrameTor) o;
        return order == that.order &&
                internal_order == that.internal_order &&
                allow_create_dimension == that.allow_create_dimension &&
                auto_fill == that.auto_fill &&
                use_for_planting_date == that.use_for_planting_date &&
                disable_gps_precision_check == that.disable_gps_precision_check &&
                derived == that.derived &&
                Objects.equals(id, that.id) &&
                Objects.equals(dataset_id, that.dataset_id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(type, that.type) &&
                Objects.equals(unit, that.unit) &&
                Objects.equals(validation, that.validation) &&
                Objects.equals(measurement_type, that.measurement_type) &&
                Objects.equals(dataset_dimension_meta_id, that.dataset_dimension_meta_id) &&
                Objects.equals(help_text, that.help_text) &&
                Objects.equals(dimension_meta_id, that.dimension_meta_id) &&
                Objects.equals(limit_to, that.limit_to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, dataset_id, name, order, internal_order, type, unit,
                validation, measurement_type, dataset_dimension_meta_id, help_text, dimension_meta_id,
                limit_to, allow_create_dimension, auto_fill, use_for_planting_date,
                disable_gps_precision_check, derived);
    }

    /**
     * Inserts with create rather than createOrUpdate. The MetaCache argument is not read.
     */
    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper databaseOpenHelper, MetaCache unused) {
        Dao<BrameTor, String> brameTorDao = databaseOpenHelper.getDao(BrameTor.class);
        Dao<MMLimitTo, String> mmLimitToDao = databaseOpenHelper.getDao(MMLimitTo.class);
        Dao<TrialLimitTo, String> trialLimitToDao = databaseOpenHelper.getDao(TrialLimitTo.class);

        BrameTor brameTor = createBrameTor();

        // The BrameTor goes in before the limit rows that reference it.
        brameTorDao.create(brameTor);
        // limit_to and trial_limit_to must not be null, since a for-each over a null list throws
        // NullPointerException; an empty list adds no rows. Example: limit_to [d7, d2] gives an
        // MMLimitTo with order 0 for d7 and one with order 1 for d2.
        int mmLimitToOrder = 0;
        for (String dimensionId : limit_to)
            mmLimitToDao.create(createMMLimitTo(mmLimitToOrder++, brameTor, dimensionId));

        for (String dimensionId : trial_limit_to)
            trialLimitToDao.create(createTrialLimitTo(brameTor, dimensionId));
    }
}
