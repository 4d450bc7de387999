/*
 * Maps records that carry up to 64 dimension values in the string columns dim_0 to dim_63,
 * together with a reference dimension id and the owning dataset, and keeps two derived flags on
 * the fact table. Instance accessors read and write a dimension through the shared
 * DynamicValuesHelper, either by descriptor or by internal order. markOptionalFact and
 * markOptionalFacts gather, per dataset, the dimension ids marked optional, load facts with only
 * the needed columns, and let updateOptionalFacts write the optional flag where it changes.
 * siteIdExpr and plotSiteIdExpr build SQL CASE expressions that pick the site column for each
 * dataset or trial. ValidRecordFilter preloads trials, dataset-to-trial links and existing plot
 * keys, then judges records against them; markInvalidFacts uses it to rewrite the invalid flag.
 */
package com.belvania.fieldtrials.backend.db.models;

import lombok.SneakyThrows;

import androidx.core.util.Pair;

import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import com.belvania.fieldtrials.backend.db.dao.DatasetDao;
import com.belvania.fieldtrials.utils.CollectionUtils;
import app.messages.android.ChangeReasonLogs;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.DatabaseUtils;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DatabaseField;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;

import java.util.Objects;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractModelWithDimensions<IdType> extends AbstractModel<IdType> {
    /**
     * Equals the name of the referenceDimId field below, so it can name that column.
     */
    public static final String REFERENCE_DIM_ID = "referenceDimId";

    /**
     * Matches the 64 fields dim_0 to dim_63; internal orders index these columns (siteIdExpr
     * appends the order to dim_), so an order must be below 64 to have a column.
     */
    public static final int DIMENSION_COUNT = 64;
    private static final String TAG = AbstractModelWithDimensions.class.getSimpleName();
    /**
     * Static, so every subclass and instance goes through the same helper, configured with the
     * dim_%d pattern that the field names below follow.
     */
    protected static DynamicValuesHelper dimDynamicValuesHelper = new DynamicValuesHelper("dim_%d", false);

    /**
     * Delegates to the shared helper, so the returned name follows its dim_%d pattern.
     */
    public static String getDimensionAttr(DatasetDimensionMeta dimensionMeta) {
        return dimDynamicValuesHelper.getAttrName(dimensionMeta);
    }

    @DatabaseField
    public String referenceDimId;
    /**
     * Dimension values, one column each; the column index is the dimension's internal order, as
     * the raw queries below read it, so order 3 is dim_3.
     */
    @DatabaseField
    public String dim_0;
    @DatabaseField
    public String dim_1;
    @DatabaseField
    public String dim_2;
    @DatabaseField
    public String dim_3;
    @DatabaseField
    public String dim_4;
    @DatabaseField
    public String dim_5;
    @DatabaseField
    public String dim_6;
    @DatabaseField
    public String dim_7;
    @DatabaseField
    public String dim_8;
    @DatabaseField
    public String dim_9;
    @DatabaseField
    public String dim_10;
    @DatabaseField
    public String dim_11;
    @DatabaseField
    public String dim_12;
    @DatabaseField
    public String dim_13;
    @DatabaseField
    public String dim_14;
    @DatabaseField
    public String dim_15;
    @DatabaseField
    public String dim_16;
    @DatabaseField
    public String dim_17;
    @DatabaseField
    public String dim_18;
    @DatabaseField
    public String dim_19;
    @DatabaseField
    public String dim_20;
    @DatabaseField
    public String dim_21;
    @DatabaseField
    public String dim_22;
    @DatabaseField
    public String dim_23;
    @DatabaseField
    public String dim_24;
    @DatabaseField
    public String dim_25;
    @DatabaseField
    public String dim_26;
    @DatabaseField
    public String dim_27;
    @DatabaseField
    public String dim_28;
    @DatabaseField
    public String dim_29;
    @DatabaseField
    public String dim_30;
    @DatabaseField
    public String dim_31;
    @DatabaseField
    public String dim_32;
    @DatabaseField
    public String dim_33;
    @DatabaseField
    public String dim_34;
    @DatabaseField
    public String dim_35;
    @DatabaseField
    public String dim_36;
    @DatabaseField
    public String dim_37;
    @DatabaseField
    public String dim_38;
    @DatabaseField
    public String dim_39;
    @DatabaseField
    public String dim_40;
    @DatabaseField
    public String dim_41;
    @DatabaseField
    public String dim_42;
    @DatabaseField
    public String dim_43;
    @DatabaseField
    public String dim_44;
    @DatabaseField
    public String dim_45;
    @DatabaseField
    public String dim_46;
    @DatabaseField
    public String dim_47;
    @DatabaseField
    public String dim_48;
    @DatabaseField
    public String dim_49;
    @DatabaseField
    public String dim_50;
    @DatabaseField
    public String dim_51;
    @DatabaseField
    public String dim_52;
    @DatabaseField
    public String dim_53;
    @DatabaseField
    public String dim_54;
    @DatabaseField
    public String dim_55;
    @DatabaseField
    public String dim_56;
    @DatabaseField
    public String dim_57;
    @DatabaseField
    public String dim_58;
    @DatabaseField
    public String dim_59;
    @DatabaseField
    public String dim_60;
    @DatabaseField
    public String dim_61;
    @DatabaseField
    public String dim_62;
    @DatabaseField
    public String dim_63;

    /**
     * Stored as dataset_id; the raw-column queries below fill only its id, and equals and the
     * optional and validity checks read dataset.id, so it must be non-null there.
     */
    @DatabaseField(foreign = true)
    public Dataset dataset;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Call this to mark facts optional in batches
    // Limited to dsId if given

    private static String[] getOptionalFactColumns(int maxDimOrder) {
        // Column list for loading facts with only what the optional check needs. The length is 4 +
        // maxDimOrder because dims 0 to maxDimOrder inclusive take maxDimOrder + 1 slots after the
        // three fixed ones; for maxDimOrder 2 it is _id, dataset_id, optional, dim_0, dim_1,
        // dim_2.
        String[] ret = new String[4 + maxDimOrder];
        ret[0] = "_id";
        ret[1] = "dataset_id";
        ret[2] = "optional";
        for (int i = 0; i <= maxDimOrder; i++) {
            ret[3 + i] = "dim_" + i;
        }
        return ret;
    }

    /**
     * Recomputes the optional flag of one fact. The fact is loaded by id whatever its dataset;
     * dsId only narrows the optional-dimension map, so a fact of another dataset finds no entry
     * and is treated as having no optional dimension, which clears its flag if set.
     */
    @SneakyThrows
    public static void markOptionalFact(String dsId, UUID factId) {
        // Highest internal order over all dataset dimensions, or 0 when there are none; it bounds
        // which dim_N columns are loaded and scanned.
        int maxDimOrder = (int) ChangeReasonLogs.datasetDao.queryRawValue("SELECT COALESCE(MAX(internalOrder), 0) FROM datasetdimensionmeta");
        Map<String, Set<String>> optionalDimsByDs = optionalDimsByDs(dsId);
        String[] columns = getOptionalFactColumns(maxDimOrder);

        // Only the listed columns are selected, so the other fields of each returned Fact stay at
        // their defaults.
        List<Fact> facts = ChangeReasonLogs.factDao.queryBuilder()
                .selectColumns(columns)
                .where()
                .eq("_id", factId)
                .query();
        LogUtils.d(TAG, "Marking fact optional, id: " + factId);
        updateOptionalFacts(facts, maxDimOrder, optionalDimsByDs);
    }

    /**
     * Every fact is read in pages. With a dsId, only facts of that dataset get their flag
     * recomputed.
     */
    @SneakyThrows
    public static void markOptionalFacts(String dsId) {
        // The bound and the map are computed once and reused for every page.
        int maxDimOrder = (int) ChangeReasonLogs.datasetDao.queryRawValue("SELECT COALESCE(MAX(internalOrder), 0) FROM datasetdimensionmeta");
        Map<String, Set<String>> optionalDimsByDs = optionalDimsByDs(dsId);
        String[] columns = getOptionalFactColumns(maxDimOrder);

        // Counted once before paging; the count covers all facts, not just those of dsId.
        long factCount = ChangeReasonLogs.factDao.countOf();
        LogUtils.d(TAG, "Marking facts optional, count: " + factCount);

        int limit = 900;
        // Offsets run from 0 to factCount / 900 inclusive: 950 facts give pages 0 and 1 (900 and
        // 50 rows), while 1800 facts give a third, empty page.
        for (long offset = 0; offset <= factCount / limit; offset++) {
            List<Fact> facts = ChangeReasonLogs.factDao.queryBuilder()
                    .limit((long) limit)
                    .offset(offset * limit)
                    .selectColumns(columns)
                    .query();
            // Filtering by dataset happens in memory after each page is read, so every fact is
            // still fetched; facts with no dataset are dropped here.
            if (dsId != null) {
                facts = Lists.newArrayList(Iterables.filter(facts, f -> f.dataset != null && dsId.equals(f.dataset.id)));
            }
            updateOptionalFacts(facts, maxDimOrder, optionalDimsByDs);
        }
    }

    /**
     * Maps each dataset id to the dimension ids allowed for it through a limit-to row marked
     * optional, counting only dimensions that are required and not used for plots. Datasets
     * without such rows have no key. With dsId, a bound parameter keeps only that dataset.
     */
    @SneakyThrows
    private static Map<String, Set<String>> optionalDimsByDs(String dsId) {
        List<String> args = new ArrayList<>();
        String query = "SELECT\n" +
                "    ddm.dataset_id,\n" +
                "    l.dimension_id\n" +
                "FROM\n" +
                "    datasetdimensionmeta ddm\n" +
                "        JOIN\n" +
                "    ddmlimitto l ON l.datasetDimensionMeta_id = ddm._id\n" +
                "WHERE\n" +
                "    NOT ddm.useForPlot\n" +
                "    AND ddm.required\n" +
                "    AND l.optional";
        if (dsId != null) {
            query += "\n    AND ddm.dataset_id = ?";
            args.add(dsId);
        }

        Map<String, Set<String>> optionalDimsByDs = new HashMap<>();
        for (String[] result : ChangeReasonLogs.datasetDao.queryRaw(query, args.toArray(new String[0]))) {
            String ds = result[0];
            String optionalDim = result[1];
            // Creates the set on the first row of a dataset; the set drops duplicate dimension
            // ids.
            Set<String> dims = optionalDimsByDs.get(ds);
            if (dims == null) {
                dims = new HashSet<>();
                optionalDimsByDs.put(ds, dims);
            }
            dims.add(optionalDim);
        }
        return optionalDimsByDs;
    }

    /**
     * Builds an SQL expression that selects the site dimension of each dataset of the given trials
     *
     * @param trialIds Trial IDs
     * @return A pair of the SQL expression of the site ID and the list of its query arguments (dataset IDs)
     */
    @SneakyThrows
    public static Pair<String, List<String>> siteIdExpr(String[] trialIds) {
        // Finds, for each dataset of the given trials, the internal order of its dimension whose
        // meta has slug site, which tells which dim_N column holds the site.
        String query = "SELECT " +
                "    d._id, " +
                "    ddm.internalOrder " +
                "FROM " +
                "    datasetdimensionmeta ddm " +
                "        JOIN " +
                "    dimensionmeta dm ON dm._id = ddm.dimensionMeta_id " +
                "       JOIN " +
                "   dataset d ON d._id = ddm.dataset_id " +
                "WHERE " +
                "   dm.slug = 'site' " +
                "   AND d.trial_id IN (" + DatabaseUtils.placeholders(trialIds.length) + ")";
        List<String> args = new ArrayList<>();

        StringBuilder siteExprBuilder = new StringBuilder();
        // The never-true first branch keeps the CASE valid when no dataset matches; the expression
        // then always yields NULL.
        siteExprBuilder.append("(CASE WHEN 1 = 0 THEN NULL");

        // The results are closed when the block ends; trial ids are bound to the IN placeholders
        // in order.
        try (GenericRawResults<String[]> results = ChangeReasonLogs.trialDao.queryRaw(query, trialIds)) {
            for (String[] result : results) {
                String ds = result[0];
                String dimOrder = result[1];
                // One branch per dataset, with its id appended to args in the same order as the ?
                // marks; the caller must query facts under alias f and bind args at this position.
                // For datasets A at order 2 and B at order 5 the result is (CASE WHEN 1 = 0 THEN
                // NULL WHEN f.dataset_id = ? THEN f.dim_2 WHEN f.dataset_id = ? THEN f.dim_5 ELSE
                // NULL END) AS site_id with args [A, B].
                siteExprBuilder.append(" WHEN ").append("f.dataset_id").append(" = ? ");
                siteExprBuilder.append("THEN ").append("f.").append("dim_").append(dimOrder);
                args.add(ds);
            }
        } catch (SQLException | RuntimeException e) {
            throw e;
        } catch (Exception ignored) {
        }

        siteExprBuilder.append(" ELSE NULL END) AS site_id");

        return Pair.create(siteExprBuilder.toString(), args);
    }

    /**
     * Returns pairs of trial id and the internal order of the site dimension, looking only at the
     * dataset ids that masterIds returns as values for the trials. Orders are parsed as base-10
     * integers.
     */
    @SneakyThrows
    public static List<Pair<String, Integer>> plotSiteOrder(String... trialIds) {
        Map<String, String> dsIdsByTrial = ChangeReasonLogs.datasetDao.masterIds(Arrays.asList(trialIds));

        String query = "SELECT " +
                "    d.trial_id, " +
                "    ddm.internalOrder " +
                "FROM " +
                "    datasetdimensionmeta ddm " +
                "        JOIN " +
                "    dimensionmeta dm ON dm._id = ddm.dimensionMeta_id " +
                "       JOIN " +
                "   dataset d ON d._id = ddm.dataset_id " +
                "WHERE " +
                "    dm.slug = 'site' " +
                "    AND d._id IN (" + DatabaseUtils.placeholders(dsIdsByTrial.size()) + ")";
        List<Pair<String, Integer>> siteOrders = new ArrayList<>();
        for (String[] result : ChangeReasonLogs.trialDao.queryRaw(query, CollectionUtils.toStringArray(dsIdsByTrial.values())))
            siteOrders.add(new Pair<>(result[0], Integer.parseInt(result[1], 10)));
        return siteOrders;
    }

    /**
     * Like siteIdExpr but keyed on the trial of a plot row under alias p. Trial ids are appended
     * to the caller's args list in the same order as the ? marks, so args must already hold the
     * values for placeholders that come before this expression.
     */
    public static String plotSiteIdExpr(String[] trialIds, List<String> args) {
        StringBuilder siteExprBuilder = new StringBuilder();
        siteExprBuilder.append("(CASE WHEN 1 = 0 THEN NULL");

        for (Pair<String, Integer> trialSite : plotSiteOrder(trialIds)) {
            siteExprBuilder.append(" WHEN ").append("p.trial_id").append(" = ? ");
            siteExprBuilder.append("THEN ").append("p.").append("dim_").append(trialSite.second);
            args.add(trialSite.first);
        }

        siteExprBuilder.append(" ELSE NULL END) AS site_id");

        return siteExprBuilder.toString();
    }

    /**
     * Compares each fact's stored optional flag with whether any of its dim_0 to dim_maxDimOrder
     * values is in its dataset's optional set, and writes only the changes in at most two UPDATE
     * statements. Example: with set {X}, a fact with dim_1 = X and optional false gets optional =
     * 1; a fact with optional true and no value in the set gets optional = 0.
     */
    @SneakyThrows
    private static void updateOptionalFacts(List<Fact> facts, int maxDimOrder, Map<String, Set<String>> optionalDims) {
        List<String> factsNewOptional = new ArrayList<>();
        List<String> factsNewNonOptional = new ArrayList<>();

        for (Fact fact : facts) {
            boolean hasOptionalDim = false;
            // A dataset absent from the map means no optional dimension, so such a fact can only
            // be cleared.
            Set<String> ds = optionalDims.get(fact.dataset.id);
            if (ds != null) {
                // Stops at the first match; null values never match.
                for (int i = 0; i <= maxDimOrder; i++) {
                    String dim = fact.getDimensionForSync(i);
                    if (dim != null && ds.contains(dim)) {
                        hasOptionalDim = true;
                        break;
                    }
                }
            }

            boolean isOptional = fact.optional;
            if (!isOptional && hasOptionalDim) {
                factsNewOptional.add(fact.id.toString());
            } else if (isOptional && !hasOptionalDim) {
                factsNewNonOptional.add(fact.id.toString());
            }
        }

        // Ids are bound as strings through generated placeholders; with the 900-row pages above,
        // each IN list has at most 900 ids.
        if (factsNewOptional.size() > 0) {
            String updateFactQuery = "UPDATE fact SET optional = 1 WHERE _id IN (" + DatabaseUtils.placeholders(factsNewOptional.size()) + ")";
            ChangeReasonLogs.factDao.executeRaw(updateFactQuery, CollectionUtils.toStringArray(factsNewOptional));
        }
        if (factsNewNonOptional.size() > 0) {
            String updateFactQuery = "UPDATE fact SET optional = 0 WHERE _id IN (" + DatabaseUtils.placeholders(factsNewNonOptional.size()) + ")";
            ChangeReasonLogs.factDao.executeRaw(updateFactQuery, CollectionUtils.toStringArray(factsNewNonOptional));
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Clears empty values in the dimension map and stores the dimensions again
     */
    public void clean() {
        // The map is immutable, but its IdOrDate values are the objects written back below, so
        // clearing them in place changes what setDimensions stores.
        ImmutableMap<DatasetDimensionMeta, IdOrDate> map = getDimensions();
        for (IdOrDate vh : map.values())
            if (vh.isEmpty())
                vh.setId(null);
        // Writes every dimension of the dataset back, emptied ones with their cleared id;
        // referenceDimId is passed through unchanged.
        setDimensions(referenceDimId, map);
    }

    /**
     * Copies before sorting so the caller's list keeps its order; sorting by internal order makes
     * the list handed to fingerprint independent of the order the metas were given in.
     */
    public String dimensionFingerprint(List<DatasetDimensionMeta> dimDimensionMetas) {
        List<DatasetDimensionMeta> sorted = new ArrayList<>(dimDimensionMetas);
        Collections.sort(sorted, new DatasetDimensionMeta.InternalOrderComparator());
        List<Object> values = Lists.newArrayList();
        for (DatasetDimensionMeta dm : sorted)
            values.add(IdOrDate.with(getDimension(dm)).getString());
        return CollectionUtils.fingerprint(values);
    }

    /**
     * Reads through the shared helper by descriptor; getDimensions and dimensionFingerprint wrap
     * the result with IdOrDate.with.
     */
    public Object getDimension(DynamicValuesHelper.Descriptor dimensionMeta) {
        return dimDynamicValuesHelper.get(dimensionMeta, this);
    }

    // DatasetDimensionMeta based version!
    public Object getDimensionForSync(DatasetDimensionMeta dimensionMeta) {
        return dimDynamicValuesHelper.getForSync(dimensionMeta, this);
    }

    /**
     * Reads the dimension at the given internal order as a string; the optional and validity
     * checks call this with raw orders.
     */
    public String getDimensionForSync(int internalOrder) {
        return dimDynamicValuesHelper.getForSync(internalOrder, this);
    }

    /**
     * One entry per dimension meta of the dataset, so dataset and its metas must be loaded;
     * Guava's toMap keeps the metas' iteration order.
     */
    public ImmutableMap<DatasetDimensionMeta, IdOrDate> getDimensions() {
        return Maps.toMap(dataset.getDatasetDimensionMetas(), dimensionMeta -> IdOrDate.with(getDimension(dimensionMeta)));
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    /**
     * Writes through the shared helper onto this instance.
     */
    public void setDimension(DynamicValuesHelper.Descriptor dimensionMeta, Object value) {
        dimDynamicValuesHelper.set(dimensionMeta, this, value);
    }

    /**
     * Sets referenceDimId first, then writes each entry; dimensions not in the map keep their
     * current values.
     */
    public void setDimensions(String referenceDimId, Map<DatasetDimensionMeta, IdOrDate> map) {
        this.referenceDimId = referenceDimId;
        for (DatasetDimensionMeta dm : map.keySet())
            setDimension(dm, map.get(dm).getValue());
    }

    /**
     * Equal only for the exact same class, equal superclass state, the same dataset id,
     * referenceDimId and all 64 dimension values; both datasets must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        AbstractModelWithDimensions<?> other = (AbstractModelWithDimensions<?>) obj;
        return Objects.equals(dataset.id, other.dataset.id) &&
                Objects.equals(referenceDimId, other.referenceDimId) &&
                Objects.equals(dim_0, other.dim_0) &&
                Objects.equals(dim_1, other.dim_1) &&
                Objects.equals(dim_2, other.dim_2) &&
                Objects.equals(dim_3, other.dim_3) &&
                Objects.equals(dim_4, other.dim_4) &&
                Objects.equals(dim_5, other.dim_5) &&
                Objects.equals(dim_6, other.dim_6) &&
                Objects.equals(dim_7, other.dim_7) &&
                Objects.equals(dim_8, other.dim_8) &&
                Objects.equals(dim_9, other.dim_9) &&
                Objects.equals(dim_10, other.dim_10) &&
                Objects.equals(dim_11, other.dim_11) &&
                Objects.equals(dim_12, other.dim_12) &&
                Objects.equals(dim_13, other.dim_13) &&
                Objects.equals(dim_14, other.dim_14) &&
                Objects.equals(dim_15, other.dim_15) &&
                Objects.equals(dim_16, other.dim_16) &&
                Objects.equals(dim_17, other.dim_17) &&
                Objects.equals(dim_18, other.dim_18) &&
                Objects.equals(dim_19, other.dim_19) &&
                Objects.equals(dim_20, other.dim_20) &&
                Objects.equals(dim_21, other.dim_21) &&
                Objects.equals(dim_22, other.dim_22) &&
                Objects.equals(dim_23, other.dim_23) &&
                Objects.equals(dim_24, other.dim_24) &&
                Objects.equals(dim_25, other.dim_25) &&
                Objects.equals(dim_26, other.dim_26) &&
                Objects.equals(dim_27, other.dim_27) &&
                Objects.equals(dim_28, other.dim_28) &&
                Objects.equals(dim_29, other.dim_29) &&
                Objects.equals(dim_30, other.dim_30) &&
                Objects.equals(dim_31, other.dim_31) &&
                Objects.equals(dim_32, other.dim_32) &&
                Objects.equals(dim_33, other.dim_33) &&
                Objects.equals(dim_34, other.dim_34) &&
                Objects.equals(dim_35, other.dim_35) &&
                Objects.equals(dim_36, other.dim_36) &&
                Objects.equals(dim_37, other.dim_37) &&
                Objects.equals(dim_38, other.dim_38) &&
                Objects.equals(dim_39, other.dim_39) &&
                Objects.equals(dim_40, other.dim_40) &&
                Objects.equals(dim_41, other.dim_41) &&
                Objects.equals(dim_42, other.dim_42) &&
                Objects.equals(dim_43, other.dim_43) &&
                Objects.equals(dim_44, other.dim_44) &&
                Objects.equals(dim_45, other.dim_45) &&
                Objects.equals(dim_46, other.dim_46) &&
                Objects.equals(dim_47, other.dim_47) &&
                Objects.equals(dim_48, other.dim_48) &&
                Objects.equals(dim_49, other.dim_49) &&
                Objects.equals(dim_50, other.dim_50) &&
                Objects.equals(dim_51, other.dim_51) &&
                Objects.equals(dim_52, other.dim_52) &&
                Objects.equals(dim_53, other.dim_53) &&
                Objects.equals(dim_54, other.dim_54) &&
                Objects.equals(dim_55, other.dim_55) &&
                Objects.equals(dim_56, other.dim_56) &&
                Objects.equals(dim_57, other.dim_57) &&
                Objects.equals(dim_58, other.dim_58) &&
                Objects.equals(dim_59, other.dim_59) &&
                Objects.equals(dim_60, other.dim_60) &&
                Objects.equals(dim_61, other.dim_61) &&
                Objects.equals(dim_62, other.dim_62) &&
                Objects.equals(dim_63, other.dim_63);
    }

    /**
     * Combines the superclass hash, dataset, referenceDimId and all 64 dimension values.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), dataset, referenceDimId,
                dim_0, dim_1, dim_2, dim_3, dim_4, dim_5, dim_6, dim_7,
                dim_8, dim_9, dim_10, dim_11, dim_12, dim_13, dim_14, dim_15,
                dim_16, dim_17, dim_18, dim_19, dim_20, dim_21, dim_22, dim_23,
                dim_24, dim_25, dim_26, dim_27, dim_28, dim_29, dim_30, dim_31,
                dim_32, dim_33, dim_34, dim_35, dim_36, dim_37, dim_38, dim_39,
                dim_40, dim_41, dim_42, dim_43, dim_44, dim_45, dim_46, dim_47,
                dim_48, dim_49, dim_50, dim_51, dim_52, dim_53, dim_54, dim_55,
                dim_56, dim_57, dim_58, dim_59, dim_60, dim_61, dim_62, dim_63);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utilities
    ///////////////////////////////////////////////////////////////////////////

    public static class ValidRecordFilter {
        /**
         * Plot, required and valid-dimension data for every trial, built once in the constructor.
         */
        public final DatasetDao.DatasetDims dsDims;
        /**
         * Keys of existing plots in the form trialId-value-value-...-, compared against keys built
         * from records.
         */
        private final Set<String> validPlots;
        /**
         * Reused buffer for building keys; isValid rebuilds it on each call, so calls on one
         * instance must not overlap.
         */
        private final StringBuilder plotKeyBuilder = new StringBuilder();
        /**
         * Dataset id to trial id for all datasets; records of unknown datasets are rejected.
         */
        private final Map<String, String> dsTrialId;

        /**
         * Loads everything the checks need up front, so a filter reflects the database at
         * construction time and must be rebuilt to see later changes.
         */
        @SneakyThrows
        public ValidRecordFilter() {
            ArrayList<String> trialIds = Lists.newArrayList(Iterables.transform(
                    ChangeReasonLogs.trialDao.queryRaw("SELECT _id FROM trial"),
                    result -> result[0]));

            dsTrialId = new HashMap<>();
            for (String[] result : ChangeReasonLogs.datasetDao.queryRaw("SELECT _id, trial_id FROM dataset")) {
                String ds = result[0];
                String trialId = result[1];
                dsTrialId.put(ds, trialId);
            }

            dsDims = new DatasetDao.DatasetDims(trialIds);

            validPlots = new HashSet<>();
            int maxDimDsOrder = dsDims.maxPlotDDMOrder();
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT trial_id");
            // Selects trial_id then dim_0 to dim_max, so dim_N sits at record index N + 1.
            for (int i = 0; i <= maxDimDsOrder; i++)
                queryBuilder.append(", ").append("dim_").append(i);
            queryBuilder.append(" FROM plot");
            for (String[] record : ChangeReasonLogs.plotDao.queryRaw(queryBuilder.toString())) {
                // Example: a trial T whose master plot orders are 0 and 2, with values a and c,
                // gives the key T-a-c-.
                plotKeyBuilder.delete(0, plotKeyBuilder.length());
                plotKeyBuilder.append(record[0]).append("-");
                for (Pair<?, Integer> dim : dsDims.masterPlotDDMOrders(record[0]))
                    plotKeyBuilder.append(record[dim.second + 1]).append("-");
                validPlots.add(plotKeyBuilder.toString());
            }
        }

        /**
         * Rejects null records and records of unknown datasets, then checks plot and required
         * dimensions.
         */
        private <T extends AbstractMeasurableModel> boolean isValid(T record, boolean dimensionChanged) {
            if (record == null) return false;

            String trialId = dsTrialId.get(record.dataset.id);
            if (trialId == null) return false;

            plotKeyBuilder.delete(0, plotKeyBuilder.length());
            plotKeyBuilder.append(trialId).append("-");
            // Builds the record's key from its own dataset's plot orders; a match needs them
            // listed in the same sequence as the master orders used for plot keys. Null values are
            // appended as the text null.
            List<? extends Pair<Integer, ?>> currentDimDs = dsDims.plotDDMOrders(record.dataset.id);
            boolean hasCurrent = true;
            boolean minimalPlotValid = true;
            // hasCurrent turns false on any missing plot value; minimalPlotValid turns false on
            // the first present value not in the dataset's valid ids.
            for (Pair<Integer, ?> dim : currentDimDs) {
                String key = record.getDimensionForSync(dim.first);
                if (key == null) {
                    hasCurrent = false;
                } else if (minimalPlotValid && !dsDims.validDimIds(record.dataset.id).contains(key)) {
                    minimalPlotValid = false;
                }
                plotKeyBuilder.append(key).append("-");
            }

            // Without a matching plot, a record passes only if some plot dimensions are missing,
            // dimensionChanged is set and the given plot dimension values are known
            if (currentDimDs.size() > 0 && !validPlots.contains(plotKeyBuilder.toString())) {
                // Example: plot orders 1 and 4, dim_1 = a, dim_4 missing, key T-a-null- not
                // stored; this passes only if dimensionChanged is true and a is a valid id.
                if (hasCurrent || !dimensionChanged || !minimalPlotValid) {
                    return false;
                }
            }

            // Values of the dataset's other dimensions must be known
            for (int ord : dsDims.requiredDDMOrders(record.dataset.id)) {
                String key = record.getDimensionForSync(ord);
                // A missing value is tolerated only when dimensionChanged is set; a present value
                // must always be a valid id of the dataset.
                if ((key == null && !dimensionChanged) || (key != null && !dsDims.validDimIds(record.dataset.id).contains(key)))
                    return false;
            }

            return true;
        }

        /**
         * Rewrites the invalid flag of every fact with dimensionChanged false, so a missing plot
         * value without a matching plot, or a missing required value, marks the fact invalid.
         */
        @SneakyThrows
        public static void markInvalidFacts() {
            ValidRecordFilter validFilter = new ValidRecordFilter();

            int maxDimDsOrder = validFilter.dsDims.maxRequiredOrPlotDDMOrder();
            // Same layout as getOptionalFactColumns: 4 + max slots, with dims 0 to max after _id,
            // dataset_id and invalid.
            String[] columns = new String[4 + maxDimDsOrder];
            columns[0] = "_id";
            columns[1] = "dataset_id";
            columns[2] = "invalid";
            for (int i = 0; i <= maxDimDsOrder; i++) {
                columns[3 + i] = "dim_" + i;
            }

            long factCount = ChangeReasonLogs.factDao.countOf();
            // Same 900-row paging as markOptionalFacts, with one filter reused across all pages;
            // only facts whose flag changes are written.
            for (long offset = 0; offset <= factCount / 900; offset++) {
                List<Fact> facts = ChangeReasonLogs.factDao.queryBuilder()
                        .limit(900L)
                        .offset(offset * 900)
                        .selectColumns(columns)
                        .query();

                List<String> factsNewValid = new ArrayList<>();
                List<String> factsNewInvalid = new ArrayList<>();

                for (Fact fact : facts) {
                    boolean valid = validFilter.isValid(fact, false);
                    if (fact.invalid && valid) {
                        factsNewValid.add(fact.id.toString());
                    } else if (!fact.invalid && !valid) {
                        factsNewInvalid.add(fact.id.toString());
                    }
                }

                if (factsNewValid.size() > 0) {
                    String updateFactQuery = "UPDATE fact SET invalid = 0 WHERE _id IN (" + DatabaseUtils.placeholders(factsNewValid.size()) + ")";
                    ChangeReasonLogs.factDao.executeRaw(updateFactQuery, CollectionUtils.toStringArray(factsNewValid));
                }
                if (factsNewInvalid.size() > 0) {
                    String updateFactQuery = "UPDATE fact SET invalid = 1 WHERE _id IN (" + DatabaseUtils.placeholders(factsNewInvalid.size()) + ")";
                    ChangeReasonLogs.factDao.executeRaw(updateFactQuery, CollectionUtils.toStringArray(factsNewInvalid));
                }
            }
        }

        /**
         * Returns a lazy Guava view: isValid runs on each iteration, against this filter's state
         * at that time.
         */
        public <T extends AbstractMeasurableModel> Iterable<T> filterValid(Iterable<T> factOrRecords, boolean dimensionChanged) {
            return Iterables.filter(factOrRecords, record -> isValid(record, dimensionChanged));
        }
    }
}
