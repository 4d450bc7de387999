/*
 * Holds a dataset-dimension-meta record from sync JSON together with its limit_tos list, and
 * writes both into local tables: one DatasetDimensionMeta row plus one DDMLimitTo row per limit
 * entry. createDatasetDimensionMeta builds the parent, and each DDMLimitTo built by
 * createDDMLimitTo points at that same parent object, so the parent is stored before its limit
 * rows. save inserts a single record, saveAll upserts parents for a list, and
 * deletePreservingTrials prunes both tables by trial.
 */
package com.belvania.fieldtrials.sync.api.data;

import com.belvania.fieldtrials.backend.db.dao.DeletableByTrialEntity;
import app.sync.core.MetaCache;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.mvvm.network.models.sync.DatasetDimensionMetaLimit;

import java.util.Objects;

import java.util.List;

import lombok.SneakyThrows;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncDatasetDimensionMeta implements SyncObject {
    public String id;
    public String dataset_id;
    public String dimension_meta_id;
    public int order;
    public int internal_order;
    /**
     * Must not be null when saved, since save and saveAll iterate it directly; an empty list
     * yields a parent with no limit rows.
     */
    public List<DatasetDimensionMetaLimit> limit_tos;
    public String visibility;
    public boolean use_for_plot;
    public boolean required;
    public boolean allow_create;
    public String trial_id;

    @Override
    @SneakyThrows
    public void save(DatabaseOpenHelper helper, MetaCache metaCache) {
        Dao<DatasetDimensionMeta, String> dao = helper.getDao(DatasetDimensionMeta.class);
        Dao<DDMLimitTo, String> ddmLimitToDao = helper.getDao(DDMLimitTo.class);
        DatasetDimensionMeta datasetDimensionMeta = createDatasetDimensionMeta();
        // The parent is inserted before the loop, so each limit row references a stored
        // DatasetDimensionMeta.
        dao.create(datasetDimensionMeta);
        for (DatasetDimensionMetaLimit ddml : this.limit_tos) {
            String dimensionId = ddml.getDimensionId();
            // String.valueOf turns the limit's id into a string, which becomes the DDMLimitTo id;
            // the optional flag and name override pass through unchanged.
            DDMLimitTo limitTo = createDDMLimitTo(String.valueOf(ddml.getId()), ddml.getOptional(), datasetDimensionMeta, dimensionId, ddml.getNameOverride());
            ddmLimitToDao.create(limitTo);
        }
    }

    private DatasetDimensionMeta createDatasetDimensionMeta() {
        DatasetDimensionMeta ddm = new DatasetDimensionMeta();
        ddm.id = this.id;
        ddm.dataset = new Dataset(this.dataset_id);
        ddm.dimensionMeta = new DimensionMeta(this.dimension_meta_id);
        ddm.order = this.order;
        ddm.internalOrder = this.internal_order;
        ddm.visibility = this.visibility;
        ddm.useForPlot = this.use_for_plot;
        ddm.required = this.required;
        ddm.allowCreate = this.allow_create;
        // trial_id becomes an id-only Trial reference, in the same way as dataset_id and
        // dimension_meta_id above.
        ddm.trial = new Trial(this.trial_id);
        return ddm;
    }

    private DDMLimitTo createDDMLimitTo(String id, Boolean optional, DatasetDimensionMeta ddm, String dimensionId, String nameOverride) {
        DDMLimitTo sl = new DDMLimitTo();
        sl.id = id;
        // Links to the parent model object passed in, not to a fresh id-only copy.
        sl.datasetDimensionMeta = ddm;
        sl.dimension = new Dimension(dimensionId);
        sl.nameOverride = nameOverride;
        sl.optional = optional;
        return sl;
    }

    @SneakyThrows
    public static void saveAll(List<SyncDatasetDimensionMeta> dims, DatabaseOpenHelper helper, MetaCache metaCache) {
        Dao<DatasetDimensionMeta, String> dao = helper.getDao(DatasetDimensionMeta.class);
        Dao<DDMLimitTo, String> ddmLimitToDao = helper.getDao(DDMLimitTo.class);
        // Reused across iterations; each pass replaces it with the parent just built for that
        // record.
        DatasetDimensionMeta ddm;
        for (SyncDatasetDimensionMeta dim : dims) {
            ddm = dim.createDatasetDimensionMeta();
            // Parents are upserted, but the limit rows below use create, so a limit id already in
            // the table makes the call throw.
            dao.createOrUpdate(ddm);
            for (DatasetDimensionMetaLimit ddmsl : dim.limit_tos) {
                String dimensionId = ddmsl.getDimensionId();
                DDMLimitTo sl = dim.createDDMLimitTo(String.valueOf(ddmsl.getId()), ddmsl.getOptional(), ddm, dimensionId, ddmsl.getNameOverride());
                ddmLimitToDao.create(sl);
            }
        }
    }

    /**
     * Parents are pruned before their limit rows. Both DAOs must implement DeletableByTrialEntity, and each gets
     * the same trial id list.
     */
    @SneakyThrows
    public static void deletePreservingTrials(DatabaseOpenHelper helper, List<String> pruneTrialIds) {
        Dao<DatasetDimensionMeta, String> dao = helper.getDao(DatasetDimensionMeta.class);
        ((DeletableByTrialEntity) dao).deletePreservingTrials(pruneTrialIds);
        Dao<DDMLimitTo, String> ddmLimitToDao = helper.getDao(DDMLimitTo.class);
        ((DeletableByTrialEntity) ddmLimitToDao).deletePreservingTrials(pruneTrialIds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncDatasetDimensionMeta that = (SyncDatasetDimensionMeta) o;
        // limit_tos is compared with List.equals, element by element in order, using
        // DatasetDimensionMetaLimit's own equals.
        return order == that.order && internal_order == that.internal_order && use_for_plot == that.use_for_plot && required == that.required && allow_create == that.allow_create && Objects.equals(id, that.id) && Objects.equals(dataset_id, that.dataset_id) && Objects.equals(dimension_meta_id, that.dimension_meta_id) && Objects.equals(limit_tos, that.limit_tos) && Objects.equals(visibility, that.visibility) && Objects.equals(trial_id, that.trial_id);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Objects.hash(id, dataset_id, dimension_meta_id, order, internal_order, limit_tos, visibility, use_for_plot, required, allow_create, trial_id);
    }
}
