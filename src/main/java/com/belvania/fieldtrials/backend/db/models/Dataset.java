/*
 * Holds one dataset of a trial: naming, image resolution, ordering and flags, plus lazy OrmLite
 * collections of dataset dimension metas and measurement metas. fetchDatasetDimensionMetas and
 * fetchMeasurementMetas must run first to fill the cached lists, because the getters and most
 * queries read those caches through checkFetched. Queries then pick out plot, free, site and
 * test-subject metas and build display names. They also map a list of dimension values onto the
 * metas by position, or across to another dataset by shared dimension meta id.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.belvania.fieldtrials.utils.CollectionUtils;

import android.util.Pair;

import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import com.elberix.evrivel.quicktrialscore.traitLimit.TraitLimitHandler;
import com.elberix.evrivel.quicktrialscore.utils.TraitLimitQueryResult;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import org.koin.java.KoinJavaComponent;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belvania.fieldtrials.backend.db.dao.DatasetDao;

@DatabaseTable(daoClass = DatasetDao.class)
public class Dataset extends AbstractModelWithId {
    /**
     * ORDER sorts both foreign collections below; TRIAL_ID is the OrmLite column of the trial
     * link.
     */
    public static final String ORDER = "order";
    public static final String TRIAL_ID = "trial_id";

    @DatabaseField
    public String name;
    @DatabaseField
    public String code;
    @DatabaseField(foreign = true)
    public Trial trial;
    @DatabaseField
    public int imageResolutionWidth;
    @DatabaseField
    public int imageResolutionHeight;
    @DatabaseField
    public int order;
    @DatabaseField(canBeNull = false)
    public boolean skipDimensionSelection;
    @DatabaseField(canBeNull = false)
    public boolean forceSiteSelection;
    /**
     * With eager false, nothing is loaded with the dataset row; the fetch methods below fill the
     * cached lists from these collections.
     */
    @ForeignCollectionField(orderColumnName = ORDER, eager = false)
    public ForeignCollection<DatasetDimensionMeta> datasetDimensionMetas;
    @ForeignCollectionField(orderColumnName = ORDER, eager = false)
    public ForeignCollection<BrameTor> measurementMetas;
    @DatabaseField(canBeNull = false)
    public boolean canAddFact;
    /**
     * This is not a column, so it is never persisted and is null after loading.
     */
    public Integer plotCount;

    /**
     * These runtime caches are not columns. They stay null until their fetch method runs.
     */
    public List<DatasetDimensionMeta> cachedDatasetDimensionMetas;
    public List<BrameTor> cachedMeasurementMetas;
    public Map<String, List<Pair<String, Integer>>> cachedTraitLimits;

    public Dataset() {
    }

    public Dataset(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Dataset dataset = (Dataset) o;
        // Compares the stored columns and the trial's id but no collections or caches; trial must
        // be non-null on both sides.
        return imageResolutionWidth == dataset.imageResolutionWidth
                && imageResolutionHeight == dataset.imageResolutionHeight
                && order == dataset.order
                && skipDimensionSelection == dataset.skipDimensionSelection
                && forceSiteSelection == dataset.forceSiteSelection
                && canAddFact == dataset.canAddFact
                && Objects.equals(name, dataset.name)
                && Objects.equals(code, dataset.code)
                && Objects.equals(trial.id, dataset.trial.id);
    }

    public List<DatasetDimensionMeta> fetchDatasetDimensionMetas() {
        // Each call replaces the cache with a fresh read.
        cachedDatasetDimensionMetas = fetchForeignCollection(datasetDimensionMetas);

        return cachedDatasetDimensionMetas;
    }

    /**
     * Caches the list and then checks that exactly the loaded list is not null.
     */
    public List<BrameTor> fetchMeasurementMetas() {
        cachedMeasurementMetas = fetchForeignCollection(measurementMetas);
        Objects.requireNonNull(cachedMeasurementMetas);

        return cachedMeasurementMetas;
    }

    public void fetchTraitLimits() {
        // The handler is resolved from Koin on every call.
        TraitLimitHandler traitLimitHandler = (TraitLimitHandler) KoinJavaComponent.inject(TraitLimitHandler.class).getValue();
        // Each measurement meta id maps to its (dimension id, internal order) limits.
        List<TraitLimitQueryResult> traitLimits = traitLimitHandler.getTraitLimits(id);
        HashMap<String, List<Pair<String, Integer>>> limits = new HashMap<>();

        // Groups the flat results by measurement meta id. For example, rows (m1,d1,0), (m1,d2,1)
        // and (m2,d1,0) give m1 → [(d1,0),(d2,1)] and m2 → [(d1,0)].
        for (TraitLimitQueryResult traitLimit : traitLimits) {
            List<Pair<String, Integer>> dimensionLimits = limits.get(traitLimit.getBrameTorId());
            // The first row seen for a measurement meta id creates its list.
            if (dimensionLimits == null) {
                dimensionLimits = new ArrayList<>();
                limits.put(traitLimit.getBrameTorId(), dimensionLimits);
            }
            dimensionLimits.add(new Pair<>(traitLimit.getDimensionId(), traitLimit.getOrder()));
        }

        cachedTraitLimits = limits;
    }

    public Optional<DatasetDimensionMeta> findDDM(DimensionMeta dm) {
        // Matches on dimension meta id and skips null entries; the dimension metas must already be
        // fetched.
        return Iterables.tryFind(getDatasetDimensionMetas(), o -> o != null && o.dimensionMeta.id.equals(dm.id));
    }

    /**
     * The overview's header name of a dimension: through this dataset's meta for dm (name
     * override, anonymization), or the dimension's own name where the dataset has no such meta.
     */
    public String dimDisplayName(Trial trial, DimensionMeta dm, Dimension dimension) {
        Optional<DatasetDimensionMeta> ddm = findDDM(dm);
        if (!ddm.isPresent()) {
            return dimension.name;
        }
        // The inner call applies the name override; the outer call then applies the meta's
        // anonymization. For example, a partially anonymized meta returns dimension.anonymizedCode
        // even when an override exists.
        return ddm.get().getDimensionDisplayName(trial, ddm.get().getDimensionDisplayName(dimension), dimension.anonymizedCode);
    }

    public List<DatasetDimensionMeta> getDatasetDimensionMetas() {
        // Reads the cache only, so fetchDatasetDimensionMetas must have run.
        return checkFetched(cachedDatasetDimensionMetas);
    }

    public ArrayList<IdOrDate> getDimensionIdsFilteredBySite(String siteId) {
        // Builds one filter per dimension meta, in the same order as the metas. For example, metas
        // [site, variety] with siteId "s1" give [with("s1"), all()]; with siteId null, every entry
        // is all().
        ArrayList<IdOrDate> filters = new ArrayList<>();
        for (DatasetDimensionMeta ddm : getDatasetDimensionMetas()) {
            if (ddm.dimensionMeta.isSite() && siteId != null) {
                filters.add(IdOrDate.with(siteId));
            } else {
                filters.add(IdOrDate.all());
            }
        }
        return filters;
    }

    public DatasetDimensionMeta getFirstTestSubject() {
        List<DatasetDimensionMeta> plotDDMs = getPlotDatasetDimensionMetas();
        // Sorts a freshly filtered copy, so the cached order is untouched. For example, plot metas
        // site(0), replication(1), variety(2) return variety.
        Collections.sort(plotDDMs, Ordering.natural().onResultOf((DatasetDimensionMeta ddm) -> ddm.internalOrder));

        for (DatasetDimensionMeta dm : plotDDMs) {
            if (dm.dimensionMeta.isSite() || dm.dimensionMeta.isReplication())
                continue;
            return dm;
        }
        // Reached when there are no plot metas or every one is a site or replication.
        throw new RuntimeException("no test subjects");
    }

    public List<DatasetDimensionMeta> getFreeDatasetDimensionMetas(DatasetDimensionMeta withoutThisDimension) {
        // A meta is free when it is neither used for plots nor required. The excluded meta is
        // matched by equals, so a null argument excludes nothing.
        return Lists.newArrayList(Iterables.filter(getDatasetDimensionMetas(), (ddm) -> !ddm.useForPlot && !ddm.isRequired() && !ddm.equals(withoutThisDimension)));
    }

    public List<BrameTor> getMeasurementMetas() {
        return checkFetched(cachedMeasurementMetas);
    }

    public Iterable<BrameTor> getNonRankingMMs() {
        // Only null entries are dropped.
        return Iterables.filter(getMeasurementMetas(), (mm) -> mm != null);
    }

    public List<DatasetDimensionMeta> getPlotDatasetDimensionMetas() {
        return Lists.newArrayList(Iterables.filter(getDatasetDimensionMetas(), (ddm) -> ddm.useForPlot));
    }

    public Trial getTrial() {
        return trial;
    }

    public boolean hasPlots() {
        return Iterables.any(cachedDatasetDimensionMetas, (ddm) -> ddm.useForPlot);
    }

    public boolean hasSites() {
        // A site meta counts only if it is required or used for plots.
        return Iterables.any(getDatasetDimensionMetas(), ddmMeta -> (ddmMeta.required || ddmMeta.useForPlot) && ddmMeta.dimensionMeta.isSite());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, code, trial, imageResolutionWidth, imageResolutionHeight, order,
                skipDimensionSelection, forceSiteSelection, canAddFact, datasetDimensionMetas, measurementMetas,
                plotCount, cachedDatasetDimensionMetas, cachedMeasurementMetas);
    }

    public ImmutableMap<DatasetDimensionMeta, IdOrDate> mapDimensionValues(List<IdOrDate> dimensionValues) {
        // ImmutableMap.copyOf throws NullPointerException if any key or value in the zipped map is
        // null.
        return ImmutableMap.copyOf(CollectionUtils.zip(getDatasetDimensionMetas(), dimensionValues));
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper db, MetaCache mc) {
        db.getDao(Dataset.class).createOrUpdate(this);
    }

    public void setTrial(Trial trial) {
        this.trial = trial;
    }

    @Override
    public String toString() {
        // trial must be non-null here.
        return "Dataset{" +
                "id='" + id + '\'' +
                ", trial=" + trial.id +
                '}';
    }

    /**
     * Translates values laid out for fromDataset's metas into this dataset's metas. They are first
     * keyed by fromDataset's metas, then matched across by dimension meta id; both datasets must
     * have their metas fetched.
     */
    public Map<DatasetDimensionMeta, IdOrDate> mapDimensionValues(List<IdOrDate> dimensionValues, Dataset fromDataset) {
        ImmutableMap<DatasetDimensionMeta, IdOrDate> dimensions = fromDataset.mapDimensionValues(dimensionValues);

        return mapDimensionValues(dimensions, fromDataset);
    }

    private Map<DatasetDimensionMeta, IdOrDate> mapDimensionValues(Map<DatasetDimensionMeta, IdOrDate> ddmDimensionMap, Dataset fromDataset) {
        // Indexes the source metas by dimension meta id; a later meta with the same id replaces an
        // earlier one.
        Map<String, DatasetDimensionMeta> dmFromDds = new HashMap<>();
        for (DatasetDimensionMeta ddmFrom : fromDataset.getDatasetDimensionMetas()) {
            dmFromDds.put(ddmFrom.getDimensionMeta().getId(), ddmFrom);
        }

        // A meta with no counterpart, or whose counterpart has no value, is left out. For example,
        // from {site=s1, variety=v2} to a dataset with [variety, rep] the result is {variety=v2}.
        Map<DatasetDimensionMeta, IdOrDate> dimensionValues = new HashMap<>();
        for (DatasetDimensionMeta ddmTo : this.getDatasetDimensionMetas()) {
            if (dmFromDds.containsKey(ddmTo.getDimensionMeta().getId())) {
                DatasetDimensionMeta ddmFrom = dmFromDds.get(ddmTo.getDimensionMeta().getId());
                if (ddmDimensionMap.containsKey(ddmFrom)) {
                    dimensionValues.put(ddmTo, ddmDimensionMap.get(ddmFrom));
                }
            }
        }
        return dimensionValues;
    }
}
