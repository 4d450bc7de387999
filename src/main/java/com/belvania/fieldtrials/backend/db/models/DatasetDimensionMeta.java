/*
 * Links a dataset to one dimension meta and records how that dimension is used there: ordering,
 * required, creation allowed, visibility and plot use. Besides the stored columns, it carries
 * runtime-only state: the cached dimensions, optional dimension ids, a master meta, and a limitTo
 * list that save writes out. Display names come from a name override in the limits if there is
 * one, else from the cached dimension's name. Visibility decides whether a name is replaced by an
 * anonymized code or a generic label. Several methods need the dimension meta loaded with its
 * name, and the dimensions list set first.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import app.sync.core.MetaCache;

import com.belvania.fieldtrials.views.widgets.helpers.Choice;

import app.dataset.dimension.DatasetDimensionMeta2;
import app.dataset.dimension.DimensionMetaInfo;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;

import java.util.Objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.belvania.fieldtrials.backend.db.dao.DatasetLinkedEntityDao;

@DatabaseTable(daoClass = DatasetLinkedEntityDao.class)
public class DatasetDimensionMeta extends AbstractModelWithId implements DynamicValuesHelper.Descriptor, DatasetDimensionMeta2 {
    /**
     * Column names for dao queries; ANONYMIZE and ANONYMIZE_PARTIAL are the visibility values that
     * turn on anonymization.
     */
    public static final String DATASET_ID = "dataset_id";
    public static final String ORDER = "order";
    public static final String INTERNAL_ORDER = "internal_order";
    public static final String DIMENSION_META_ID = "dimensionMeta_id";
    public static final String TRIAL_ID = "trial_id";
    public static final String VISIBLE = "visible";
    private static final String ANONYMIZE = "anonymize";
    private static final String ANONYMIZE_PARTIAL = "anonymize_partial";

    @DatabaseField
    public int order;
    @DatabaseField
    public int internalOrder;
    @DatabaseField
    public boolean required = false;
    @DatabaseField
    public boolean allowCreate = false;
    /**
     * The column defaults to the VISIBLE string; any value other than the two anonymize strings
     * shows names plainly.
     */
    @DatabaseField(defaultValue = VISIBLE)
    public String visibility;
    @DatabaseField
    public boolean useForPlot;
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    public Dataset dataset;
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = false)
    public DimensionMeta dimensionMeta;
    @DatabaseField(foreign = true)
    public Trial trial;
    /**
     * _limitTo is OrmLite's lazy collection filled on load; limitTo is an in-memory list that save
     * inserts.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<DDMLimitTo> _limitTo;
    public List<DDMLimitTo> limitTo = new ArrayList<>();

    /* not present in dao synced */
    private List<Dimension> dimensions;

    public DatasetDimensionMeta master;
    private Set<String> optionalDimIds = new HashSet<>();

    public DatasetDimensionMeta() {
    }

    public DatasetDimensionMeta(String id) {
        this.id = id;
    }

    /**
     * A bare foreign reference without auto-refresh has no name, so this also rejects unloaded
     * metas with IllegalStateException.
     */
    private DimensionMeta ensureDimensionMeta() {
        DimensionMeta dm = dimensionMeta;
        if (dm == null
                || dm.name == null) {
            throw new IllegalStateException("Dimension meta cached in dataset dimension meta required for this functionality");
        }
        return dm;
    }

    private String getDimensionNameOverride(String dimensionId) {
        // A meta loaded from the shared store has no OrmLite collection; its limits are in limitTo.
        if (_limitTo != null && _limitTo.isEmpty()) {
            fetchForeignCollection(_limitTo);
        }
        /* check if there is a name override */
        String nameOverride = null;
        // Prefers the OrmLite collection when it exists, else the in-memory list. The first limit
        // for the id ends the search. For example, limits [d1:"", d2:"Early"] give null for d1 and
        // "Early" for d2.
        for (DDMLimitTo limit : _limitTo != null ? _limitTo : limitTo) {
            if (limit.dimension.id.equals(dimensionId)) {
                if (limit.nameOverride != null && !limit.nameOverride.isBlank()) {
                    nameOverride = limit.nameOverride;
                }
                break;
            }
        }
        return nameOverride;
    }

    public void addDimensionToCache(Dimension dimension) {
        // A dimension whose id is already cached is skipped; dimensions must be set, or tryFind
        // throws.
        if (Iterables.tryFind(dimensions, (d) -> d.id.equals(dimension.id)).isPresent())
            return;

        dimensions.add(dimension);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        DatasetDimensionMeta that = (DatasetDimensionMeta) obj;
        // dataset, dimensionMeta and trial must be non-null on both sides.
        return order == that.order
                && internalOrder == that.internalOrder
                && required == that.required
                && allowCreate == that.allowCreate
                && useForPlot == that.useForPlot
                && Objects.equals(visibility, that.visibility)
                && Objects.equals(dataset.id, that.dataset.id)
                && Objects.equals(dimensionMeta.id, that.dimensionMeta.id)
                && Objects.equals(trial.id, that.trial.id);
    }

    /**
     * The third value, the stable id, is the position, following getDimensions order. For
     * example, the third dimension gets 2.
     */
    public List<Choice> getChoices() {
        // Fails early when the dimension meta is not loaded.
        ensureDimensionMeta();

        List<Choice> choices = Lists.newArrayList();

        int i = 0;
        for (Dimension dim : getDimensions()) {
            String name = getDimensionDisplayName(dim.id);
            choices.add(new Choice(name, dim.id, i++));
        }

        return choices;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public String getDimensionDisplayName(String dimensionId) {
        // The override comes first, then the cached dimension's name; if the id is not among the
        // cached dimensions, the result is an empty string.
        String nameOverride = getDimensionNameOverride(dimensionId);
        if (nameOverride != null) {
            return nameOverride;
        }

        for (Dimension dim : getDimensions()) {
            if (dim.id.equals(dimensionId)) {
                return dim.name;
            }
        }

        return "";
    }

    public DimensionMeta getDimensionMeta() {
        return dimensionMeta;
    }

    @Override
    public DimensionMetaInfo getDimensionMetaValue() {
        return dimensionMeta;
    }

    public List<Dimension> getDimensions() {
        return checkFetched(dimensions);
    }

    String getFullDisplayName(String dimensionId) {
        // For example, meta "Variety" and dimension name "V1" give "Variety: V1".
        return getName() + ": " + getDimensionDisplayName(dimensionId);
    }

    public String getName() {
        DimensionMeta dm = ensureDimensionMeta();
        return dm.name;
    }

    @Override
    public int getOrder() {
        return internalOrder;
    }

    @Override
    public String getServerSuffix() {
        // Uses the dimension meta's id, so every dataset meta for the same dimension meta gets the
        // same suffix.
        return dimensionMeta.getId();
    }

    @Override
    public String getType() {
        DimensionMeta dm = ensureDimensionMeta();
        // Only two types come out: "date" for date dimension metas, "string" otherwise.
        if (dm.isDate) {
            return "date";
        } else {
            return "string";
        }
    }

    public boolean hasOptionalDimensions() {
        return !optionalDimIds.isEmpty();
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), order, internalOrder, visibility, required,
                allowCreate, useForPlot, dataset == null ? "null" : dataset.id, dimensionMeta, trial,
                master == null ? "null" : master.id, dimensions, optionalDimIds, _limitTo);
    }

    public boolean isAnonymized() {
        return ANONYMIZE.equals(visibility);
    }

    public boolean isAnonymizedPartial() {
        return ANONYMIZE_PARTIAL.equals(visibility);
    }

    public boolean isDate() {
        ensureDimensionMeta();
        return "date".equals(getType());
    }

    public boolean isOptional(Dimension dimension) {
        return optionalDimIds.contains(dimension.id);
    }

    public boolean isRequired() {
        return required;
    }

    @SneakyThrows
    public void save(DatabaseOpenHelper db, MetaCache mc) {
        // The meta row is written before its limits, which refer to it; limits are always
        // inserted, never updated.
        db.getDao(DatasetDimensionMeta.class).createOrUpdate(this);
        for (DDMLimitTo limit : limitTo) {
            db.getDao(DDMLimitTo.class).create(limit);
        }
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    public void setDimensionMeta(DimensionMeta dimensionMeta) {
        this.dimensionMeta = dimensionMeta;
    }

    public void setDimensions(List<Dimension> newDimensions) {
        // Copies the list, so later changes to the caller's list do not reach the cache.
        dimensions = new ArrayList<>(newDimensions);
    }

    public void setOptionalDimensions(Set<String> dimensionIds) {
        // Keeps the caller's set itself, not a copy.
        optionalDimIds = dimensionIds;
    }

    @Override
    public String toString() {
        DimensionMeta dm = dimensionMeta;
        return "DatasetDimensionMeta{" +
                "dimensionMeta=" + (dm == null ? "<no dimension meta>" : dm.name) +
                ", internalOrder=" + internalOrder +
                '}';
    }

    public String getDimensionDisplayName(Dimension dim) {
        String nameOverride = getDimensionNameOverride(dim.id);
        if (nameOverride != null) {
            return nameOverride;
        }
        return dim.name;
    }

    /**
     * The name a plot's dimension shows in the overview, from its override-or-name and its
     * anonymized code, as in Dimension.getDisplayName: partial anonymization shows the code, full
     * anonymization the generic label. The anonymization is this meta's own; trial is the trial
     * the overview shows.
     */
    public String getDimensionDisplayName(Trial trial, String name, String anonymizedCode) {
        // Partial anonymization is checked first and returns the code even when name holds an
        // override.
        if (isAnonymizedPartial()) {
            return anonymizedCode;
        }
        if (isAnonymized()) {
            return FieldTrialsApplication.getAppContext().getString(R.string.anonymized);
        }
        return name;
    }

    /**
     * Sorts ascending by internalOrder, the same key getOrder reports.
     */
    public static class InternalOrderComparator implements Comparator<DatasetDimensionMeta> {
        @Override
        public int compare(DatasetDimensionMeta lhs, DatasetDimensionMeta rhs) {
            return Ints.compare(lhs.internalOrder, rhs.internalOrder);
        }
    }
}
