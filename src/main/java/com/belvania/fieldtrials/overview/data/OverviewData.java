/*
 * Builds and holds the in-memory grid behind a trial overview: header rows for visits, dataset
 * repetitions, mm and non-plot dimensions, plot rows, and one value per cell addressed as plot row
 * times nCols plus column. The constructor does all the building in a fixed order: it fetches the
 * trial, datasets, units, dimension metas, facts and visits from SharedStore, lays out the
 * columns, filters plots and values together, and then sets up trait actions, derived traits and
 * the cells disabled by trait limits. The remaining methods answer view queries by mapping header,
 * row and value indices through grid, rows, headerRows and values. Edits change a cell through
 * setValue and persist through storeFact or bulkSetValues, which ensure a fact id and hand the
 * save to factSaver inside Dao.fact.runThrowing. Barcode trait actions, copy-and-fill, auto-fill,
 * and adding, duplicating or deleting visits and dataset repetitions all work on this same index
 * model.
 */
package com.belvania.fieldtrials.overview.data;

import android.text.TextUtils;

import androidx.core.util.Consumer;
import androidx.core.util.Pair;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.elberix.evrivel.quicktrialscore.derivedTraits.DerivedTraitViewModel;
import com.elberix.evrivel.quicktrialscore.grid.GridIndexGenerator;
import com.elberix.evrivel.quicktrialscore.traitLimit.DimensionWithOrder;
import com.elberix.evrivel.quicktrialscore.traitLimit.TraitLimitHandler;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.analytics.AnalyticEvents;
import com.belvania.fieldtrials.analytics.EvriVelAnalyticsInterface;
import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.models.AbstractMeasurableModel;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithId;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.GeoJSONShape;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.backend.db.models.RecordLogs;
import com.belvania.fieldtrials.backend.db.models.Treatment;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.backend.db.models.Validation;
import com.belvania.fieldtrials.backend.db.models.Visit;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;
import com.belvania.fieldtrials.backend.db.models.traitAction.PlaySoundProperties;
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction;
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitActionTrigger;
import com.belvania.fieldtrials.mvvm.base.ResourceProviderInterface;
import com.belvania.fieldtrials.overview.ChangeReason;
import com.belvania.fieldtrials.overview.StaticChangeReason;
import com.belvania.fieldtrials.overview.StaticChangeReasonItem;
import com.belvania.fieldtrials.overview.filters.model.PersistentFilters;
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface;
import com.belvania.fieldtrials.trials.ScheduledVisitDate;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.DatabaseUtils;
import com.belvania.fieldtrials.utils.StringUtils;
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Triple;

import kotlinx.coroutines.CoroutineScopeKt;

/**
 * Cells are addressed by a single value index, plot row times nCols plus column, and the methods
 * below split it back with / and %. For example, with nCols 12, index 30 is row 2, column 6.
 */
public class OverviewData {

    /**
     * When trial.requiredLocationAccuracy equals this value, getLocationAccuracyType returns
     * NORMAL whatever the measured accuracy is.
     */
    private static final int NO_LOCATION_ACCURACY = -1;

    private final String TAG = this.getClass().getSimpleName();

    private final EvriVelAnalyticsInterface analytics;
    private final ResourceProviderInterface resourceProvider;
    private final TraitActionHandlerInterface traitActionHandler;
    private final FactSaverInterface factSaver;
    private final GridIndexGenerator gridIndexGenerator;
    private final DerivedTraitViewModel derivedTraitViewModel;
    private final User user;
    /**
     * Holds one compacted row per header display row, built once from grid after confirmHeaders.
     * The header* methods index it by display row and header index, not by column.
     */
    private final CompactedHeaderRow[] headerRows;
    public final GridValues values;
    private final String[] headerIds;
    private final String[] headerNames;
    private final GridHeaders grid;
    private final GridPlots rows;
    /**
     * Holds the display row index of each distinct non-plot dimension meta, in dimension header
     * order. dimensionIds reads a column's dimension ids from these rows.
     */
    private final List<Integer> dimRowIdxs = new ArrayList<>();
    /**
     * These are the display rows of the three fixed header rows after
     * filters.headerRowOrderTransform reorders them. Methods compare their rowIdx argument with
     * these values to tell a visit header from a dataset repetition header or any other header.
     */
    public final int observationRowIdx;
    private final int visitRowIdx;
    private final int datasetRowIdx;
    private final List<OverviewVisit> visits;
    public final PersistentFilters filters;
    public final Trial trial;
    private final List<Dataset> datasets;
    private final Map<String, Unit> units;
    private final Dataset masterDataset;

    private boolean loading;
    /**
     * Holds the value index of the cell currently being edited, or null when there is none.
     * activate sets it and deactivate clears it.
     */
    private Integer activeValueIdx = null;
    private String errorMessage = null;

    public final String siteId;
    private final String filterVisitId;
    private final String siteName;
    public final boolean hasDerivedTraitsToCalculate;
    private final Set<String> derivedTraitIds = new HashSet<>();
    /**
     * Maps each dataset to its non-plot dimension metas paired with their internalOrder, as kept
     * by getNonPlotDms. A dataset with no such meta has no entry.
     */
    Map<Dataset, List<Pair<DimensionMeta, Integer>>> nonPlotDimensionMetasWithOrderPerDataset;
    /**
     * Maps each dataset to one dimension list per distinct non-plot dimension meta, from
     * getNonPlotDims. The cartesian product of these lists gives the dimension combinations of
     * each column group.
     */
    Map<Dataset, List<List<Dimension>>> nonPlotDimensionsPerDataset;
    /**
     * Maps each dataset id to its repetition count (maxCount) and is filled while the columns are
     * laid out. A later visit overwrites the entry an earlier visit wrote for the same dataset.
     */
    Map<String, Integer> repetitionPerDataset = new HashMap<>();
    /**
     * Holds the value indices of cells locked by trait limits. initDisabledCellIndices fills it
     * once and isDisabled reads it.
     */
    private final Set<Integer> disabledCellIndices = new HashSet<>();

    /**
     * The steps below depend on each other in order: dimension metas come before facts, facts
     * before dimension lists, headers before column layout, columns before values, and final rows
     * and grid before trait actions and disabled cells. SQLException from the shared store fetches
     * propagates to the caller.
     */
    public OverviewData(
            TrialDetailProviderInterface trialDetailProvider,
            OverviewVisitDataProviderInterface overviewVisitDataProvider,
            EvriVelAnalyticsInterface analytics,
            ResourceProviderInterface resourceProvider,
            TraitActionHandlerInterface traitActionHandler,
            FactSaverInterface factSaver,
            GridIndexGenerator gridIndexGenerator,
            TraitLimitHandler traitLimitHandler,
            DerivedTraitViewModel derivedTraitViewModel,
            PersistentFilters filters,
            String trialId,
            String siteId,
            String filterVisitId) throws SQLException {

        this.analytics = analytics;
        this.resourceProvider = resourceProvider;
        this.traitActionHandler = traitActionHandler;
        this.factSaver = factSaver;
        this.gridIndexGenerator = gridIndexGenerator;
        this.derivedTraitViewModel = derivedTraitViewModel;

        // The current user is captured once here and stamped on every model that initModel fills.
        this.user = FieldTrialsApplication.getCurrentUser();
        this.filters = filters;
        // The trial as the shared store holds it (SharedStore loads what the OrmLite fetches loaded).
        this.trial = SharedStore.trial(trialId);
        this.datasets = SharedStore.datasets(trial);
        this.masterDataset = SharedStore.master(datasets);

        this.siteId = siteId;
        this.siteName = siteId == null
                ? null
                : SharedStore.dimensionName(siteId);
        this.filterVisitId = filterVisitId;

        // Only units that the filters select for some BrameTor of a dataset are loaded. unit() and
        // the mm header labels look them up by id, and a missing unit just leaves the unit out.
        List<String> unitIds = new ArrayList<>();
        for (Dataset ds : datasets)
            for (BrameTor mm : ds.getNonRankingMMs()) {
                String selectedUnitId = filters.selectedUnitId(new MMMeasurementDescr(mm));
                if (selectedUnitId != null)
                    unitIds.add(selectedUnitId);
            }

        if (unitIds.size() > 0) {
            this.units = SharedStore.units(unitIds);
        } else {
            this.units = new HashMap<>();
        }

        this.nonPlotDimensionMetasWithOrderPerDataset = getNonPlotDms(this.datasets, siteId);

        // dimension metas shared by several datasets are kept only once
        Collection<List<Pair<DimensionMeta, Integer>>> dmmLists = nonPlotDimensionMetasWithOrderPerDataset.values();
        // distinctDmmList and dimensionMetas stay parallel, because both get an entry only when
        // the set first sees a dimension meta. Index i in one therefore matches index i in the
        // other, and the order follows the map's iteration order.
        List<Pair<DimensionMeta, Integer>> distinctDmmList = new ArrayList<>();
        List<DimensionMeta> dimensionMetas = new ArrayList<>();

        Set<DimensionMeta> distinctDimensionMetaSet = new HashSet<>();
        for (List<Pair<DimensionMeta, Integer>> dmmList : dmmLists) { // aggregate all dimension metas to 1 list for grid plotting
            for (Pair<DimensionMeta, Integer> dmmAndOrder : dmmList) { // aggregate distinct dimension meta
                if (distinctDimensionMetaSet.add(dmmAndOrder.first)) {
                    distinctDmmList.add(dmmAndOrder);
                    dimensionMetas.add(dmmAndOrder.first);
                }
            }
        }

        // Fact records are fetched once and used twice. getNonPlotDims reads their dimension ids
        // to decide which optional dimensions get columns, and GridValues fills the cells from
        // them.
        Map<String, List<String[]>> factRecords = GridValues.fetchFacts(this.masterDataset, this.datasets, dimensionMetas, filters, siteId);
        this.nonPlotDimensionsPerDataset = getNonPlotDims(this.datasets, distinctDmmList, filters, siteId, factRecords);

        // With scheduled visits, visits are fetched grouped by site id. Without them, the grid has
        // exactly one visit, built from the trial itself.
        if (!SharedStore.scheduledVisits(trial).isEmpty()) {
            ScheduledVisitDate scheduledVisitDate = new ScheduledVisitDate(Collections.singletonList(trial));
            ArrayListMultimap<String, OverviewVisit> visitGroups = overviewVisitDataProvider.fetch(
                    this.trial,
                    this.datasets,
                    this.filters,
                    Sets.newHashSet(this.siteId),
                    this.filterVisitId,
                    scheduledVisitDate);

            // A selected site shows its own visits plus those stored under the null key. With no
            // site, both lookups would hit the null key, so that key is read only once.
            this.visits = Lists.newArrayList(visitGroups.get(this.siteId));
            if (this.siteId != null) {
                this.visits.addAll(visitGroups.get(null));
            }

            // Sorting by ascending order fixes the visit index stored per column, which
            // headerVisit uses to find the visit again.
            Collections.sort(this.visits, (v1, v2) -> v1.order - v2.order);

        } else {
            this.visits = Lists.newArrayList(new OverviewVisit(this.trial, this.datasets, this.filters));
        }

        final List<DimensionMeta> dmList = dimensionMetas;

        // Ids and names start with the three fixed rows, followed by one entry per distinct
        // dimension meta, so entry 3 + i belongs to dimensionMetas.get(i).
        List<String> headerIdList = Lists.newArrayList("visit", "dataset", "mm");
        List<String> headerNameList = Lists.newArrayList(
                FieldTrialsApplication.getInstance().getString(R.string.visit),
                FieldTrialsApplication.getInstance().getString(R.string.observation_group_short),
                FieldTrialsApplication.getInstance().getString(R.string.observation_short));
        for (int idx = 0; idx < dmList.size(); ++idx) {
            headerIdList.add(dmList.get(idx).id);
            headerNameList.add(dmList.get(idx).name);
        }

        // headerOrder maps a header's list position to its display row. For example, with one
        // dimension meta and a result of [1, 0, 2, 3], the dataset row is shown first and the
        // visit row second, and headerIds becomes dataset, visit, mm, then the meta id.
        int[] headerOrder = filters.headerRowOrderTransform(headerIdList);
        this.visitRowIdx = headerOrder[0];
        this.datasetRowIdx = headerOrder[1];
        this.observationRowIdx = headerOrder[2];
        for (int i = 0; i < dmList.size(); i++) {
            dimRowIdxs.add(headerOrder[3 + i]);
        }
        this.headerIds = new String[headerIdList.size()];
        this.headerNames = new String[headerNameList.size()];
        for (int i = 0; i < headerNameList.size(); i++) {
            headerIds[headerOrder[i]] = headerIdList.get(i);
            headerNames[headerOrder[i]] = headerNameList.get(i);
        }

        // This first pass only counts columns so GridHeaders can be sized. Each visit and dataset
        // contributes repetitions times dimension combinations times the size of visit.mms for
        // that dataset. For example, 2 repetitions, dimension lists of sizes 3 and 2, and 4 mm
        // entries give 2 * 6 * 4 = 48 columns.
        FactCounter counter = new FactCounter(this.datasets, this.filters, this.siteId);
        int nCols = 0;
        for (OverviewVisit visit : this.visits) {
            for (Dataset dataset : visit.datasets) {
                int nCartesianProducts = 1;
                for (List<Dimension> dimensionList : this.nonPlotDimensionsPerDataset.get(dataset)) {
                    nCartesianProducts *= dimensionList.size();
                }

                nCols += counter.maxCount(visit, dataset) * nCartesianProducts * visit.mms.get(dataset).size();
            }
        }
        this.grid = new GridHeaders(headerIdList.size(), nCols);

        // The second pass fills columns in the same nesting as the count (visit, dataset,
        // repetition, mm, dimension combination), so col advances exactly once per counted column.
        int col = 0;
        int visitIdx = 0;
        for (OverviewVisit visit : this.visits) {
            final String visitId = visit.id;
            final String visitName = visit.formattedName();
            HeaderCmp.VisitCmp visitCmp = new HeaderCmp.VisitCmp(col);
            for (Dataset dataset : visit.datasets) {
                final String datasetId = dataset.id;
                final int maxCount = counter.maxCount(visit, dataset);

                List<List<Dimension>> nonPlotDimensionsXYZ = this.nonPlotDimensionsPerDataset.get(dataset);
                if (nonPlotDimensionsXYZ == null) {
                    continue;
                }
                // This is every combination of one dimension per non-plot dimension meta. If any
                // of the dataset's lists is empty, the product is empty and the dataset gets no
                // columns.
                List<List<Dimension>> nonPlotDimensionsXYZcartProduct = Lists.cartesianProduct(nonPlotDimensionsXYZ);

                // dimensionIndices[i] is set once per repetition to that repetition's first column
                // plus i, and is not advanced per mm. For example, a repetition starting at column
                // 12 with 3 combinations passes 12, 13 and 14 for its first mm and again for every
                // later mm of that repetition.
                int[] dimensionIndices = new int[nonPlotDimensionsXYZcartProduct.size()];
                this.repetitionPerDataset.put(dataset.id, maxCount);
                // first column of the previous repetition group, -1 for the first group
                int prevRepCol = -1;
                for (int r = 0; r < maxCount; ++r) {
                    final int repStartCol = col;
                    // groupId keeps repetitions apart in the dataset header row even though they
                    // share a dataset. The visible name is numbered from 1 only when there is more
                    // than one repetition, so r = 0 and r = 1 give the dataset name followed by
                    // (1) and (2).
                    final String groupId = String.format(Locale.US, "%s-%d", datasetId, r);
                    String name = dataset.name;
                    if (maxCount > 1) {
                        name = String.format(Locale.getDefault(), "%s (%d)", dataset.name, r + 1);
                    }

                    HeaderCmp.DatasetCmp datasetCmp = new HeaderCmp.DatasetCmp(dataset, col);

                    for (int i = 0; i < nonPlotDimensionsXYZcartProduct.size(); i++) {
                        dimensionIndices[i] = col + i;
                    }

                    for (MeasurementDescr mm : visit.mms.get(dataset)) {
                        HeaderCmp.MMCmp mmCmp = new HeaderCmp.MMCmp(dataset, mm, col);
                        String header = mm.name();
                        // The mm header shows the selected unit's name in parentheses only when
                        // that unit was among those loaded into units.
                        final String unitId = filters.selectedUnitId(mm);
                        if (unitId != null) {
                            Unit unit = units.get(unitId);
                            if (unit != null) {
                                header = String.format(Locale.getDefault(), "%s (%s)", mm.name(), unit.name);
                            }
                        }
                        int productIdx = 0;
                        for (List<Dimension> dimensionListXYZ : nonPlotDimensionsXYZcartProduct) {
                            grid.setColumn(col, dataset, mm, r, prevRepCol, dimensionIndices[productIdx], visitIdx);
                            grid.setHeader(headerOrder[0], col, visitId, visitName, visitCmp);
                            grid.setHeader(headerOrder[1], col, groupId, name, datasetCmp);
                            grid.setHeader(headerOrder[2], col, mm.uniqueId(), header, mmCmp);

                            // Dimension headers start after the three fixed rows. dimIdx - 3
                            // indexes dmList because each combination holds one dimension per
                            // distinct meta, in that same order.
                            int dimIdx = 3;
                            for (Dimension dimension : dimensionListXYZ) {
                                String dimValue = "";
                                String dimId = "";
                                // The placeholder Dimension added by getNonPlotDims has no id, so
                                // its header gets an empty id and an empty label.
                                if (dimension.id != null) {
                                    dimValue = dataset.dimDisplayName(this.trial, dmList.get(dimIdx - 3), dimension);
                                    dimId = dimension.id;
                                }
                                HeaderCmp.DimCmp dimCmp = new HeaderCmp.DimCmp(dimValue, col);
                                grid.setHeader(headerOrder[dimIdx], col, dimId, dimValue, dimCmp);
                                dimIdx++;
                            }
                            productIdx++;
                            col++;
                        }
                    }

                    // This is recorded after the repetition is laid out, so the next repetition's
                    // columns point back to this repetition's first column through setColumn.
                    prevRepCol = repStartCol;
                }
            }
            visitIdx += 1;
        }

        // Headers are confirmed with the same order used to place them, before
        // CompactedHeaderRow.compact reads the grid below.
        grid.confirmHeaders(headerOrder);

        // Without a master dataset, the grid gets an empty plot set.
        GridPlots fullRows =
                this.masterDataset == null
                        ? new GridPlots()
                        : new GridPlots(this.masterDataset, filters, this.siteId);

        // The date is shown when the visit row is not the first display row or when the visits
        // come from scheduled visits.
        boolean showDate = this.visitRowIdx != 0 || this.hasScheduledVisits();
        this.headerRows = CompactedHeaderRow.compact(this.grid, showDate);

        GridValues fullValues = new GridValues(
                factRecords,
                this.grid,
                trialId,
                this.datasets,
                dimensionMetas,
                fullRows);

        // values are fetched for the full grid and then filtered together with the plots
        if (fullRows.shouldBeFiltered(this.filters)) {
            // The same map is passed to both GridPlots and GridValues, so the filtered rows and
            // the filtered values come from one selection and stay aligned row for row.
            int[] map = fullRows.filterBy(this.filters, this.grid, fullValues);
            this.rows = new GridPlots(fullRows, map);
            this.values = new GridValues(fullValues, this.datasets, this.rows, map);
        } else {
            this.rows = fullRows;
            this.values = fullValues;
        }

        // Trait actions are initialized with the final, possibly filtered rows, so the indices
        // they produce refer to the displayed grid.
        traitActionHandler.initialize(this.grid, this.rows, trialId);

        // This collects the database ids of columns whose mm must be calculated. Repeated columns
        // of the same mm collapse in the set, and hasDerivedTraitsToCalculate becomes true when
        // any id remains.
        for (int i = 0; i < grid.nCols; i++) {
            MeasurementDescr measurementDescriptor = grid.mm(i);
            if (measurementDescriptor.shouldBeCalculated()) {
                this.derivedTraitIds.add(measurementDescriptor.dbId());
            }
        }

        // This runs after rows and grid are final, because disabled cells are stored as displayed
        // row times nCols plus column.
        initDisabledCellIndices(traitLimitHandler);

        this.hasDerivedTraitsToCalculate = !derivedTraitIds.isEmpty();
    }

    /**
     * Collects the indices of the cells which are disabled by the cached trait limits of each measurement meta
     * in every visit and dataset, and stores them in disabledCellIndices.
     *
     * @param traitLimitHandler handler which resolves the disabled plot ids for the trait limits
     */
    private void initDisabledCellIndices(TraitLimitHandler traitLimitHandler) {
        for (OverviewVisit visit : visits) {
            for (Dataset dataset : visit.datasets) {
                for (BrameTor currentBrameTor : dataset.getNonRankingMMs()) {
                    // Missing cached limits for a BrameTor count as an empty limit list, and the
                    // handler is still asked for disabled plots with that empty list.
                    List<android.util.Pair<String, Integer>> activeDimensionLimitValues = dataset.cachedTraitLimits.get(currentBrameTor.id);
                    if (activeDimensionLimitValues == null) {
                        activeDimensionLimitValues = new ArrayList<>();
                    }
                    List<DimensionWithOrder> traitLimits = new ArrayList<>();
                    for (android.util.Pair<String, Integer> dimensionMetaIdAndRelativeOrder : activeDimensionLimitValues) {
                        traitLimits.add(new DimensionWithOrder(dimensionMetaIdAndRelativeOrder.first, dimensionMetaIdAndRelativeOrder.second));
                    }

                    for (String disabledPlotId : traitLimitHandler.getDisabledPlotIds(dataset.id, traitLimits)) {
                        // Plots that filtering removed give null here, and they are skipped below.
                        Integer disabledPlotIndex = rows.plotIdx(disabledPlotId);
                        List<List<Dimension>> dimensionList = this.nonPlotDimensionsPerDataset.get(dataset);
                        if (dimensionList == null) {
                            dimensionList = new ArrayList<>();
                        }

                        if (!dimensionList.isEmpty()) {
                            // dimensionIds holds the id lists of every dimension meta for the key.
                            // Each combination of the cartesian product then gives one column key,
                            // and the cell of that column in the disabled plot row is marked. For
                            // example, plot row 4, column 7 and nCols 20 give index 87.
                            List<List<String>> dimensionIds = new ArrayList<>();
                            for (List<Dimension> dimensions : dimensionList) {
                                List<String> dimensionMetaIds = new ArrayList<>();
                                for (Dimension dimension : dimensions) {
                                    dimensionMetaIds.add(dimension.id);
                                }
                                dimensionIds.add(dimensionMetaIds);
                            }
                            for (List<Dimension> combination : Lists.cartesianProduct(dimensionList)) {
                                List<String> combinationIds = new ArrayList<>();
                                for (Dimension dim : combination) {
                                    combinationIds.add(dim.id);
                                }

                                // A visit without an id is keyed by an empty string. A key the
                                // grid does not know, or a plot that is not shown, adds nothing.
                                String key = gridIndexGenerator.getColumnKey(visit.id == null ? "" : visit.id, dataset.id, 1, currentBrameTor.id, true, dimensionIds, combinationIds);
                                Integer index = grid.colIdx(key);
                                if (index == null || disabledPlotIndex == null) {
                                    continue;
                                }
                                Integer compatibleKey = disabledPlotIndex * grid.nCols + index;
                                disabledCellIndices.add(compatibleKey);
                            }
                        } else {
                            // Datasets without non-plot dimensions use a key with empty dimension
                            // lists, which gives one cell per disabled plot.
                            String key = gridIndexGenerator.getColumnKey(visit.id == null ? "" : visit.id, dataset.id, 1, currentBrameTor.id, false, new ArrayList<>(), new ArrayList<>());
                            Integer index = grid.colIdx(key);
                            if (index == null || disabledPlotIndex == null) {
                                continue;
                            }
                            Integer compatibleKey = disabledPlotIndex * grid.nCols + index;
                            disabledCellIndices.add(compatibleKey);
                        }

                    }

                }
            }
        }
    }

    /**
     * For each dataset, this picks the dimension metas that get header rows. Site metas are
     * dropped when a site is already chosen, metas that are neither required nor used for plots
     * are dropped, and metas whose master is used for plots are dropped. Each kept meta is paired
     * with its internalOrder.
     */
    private static Map<Dataset, List<Pair<DimensionMeta, Integer>>> getNonPlotDms(List<Dataset> datasets, String selectedSiteId) {
        Map<Dataset, List<Pair<DimensionMeta, Integer>>> sortedMetas = new HashMap<>();

        for (Dataset dataset : datasets) {
            for (DatasetDimensionMeta meta : dataset.getDatasetDimensionMetas()) {
                if (selectedSiteId != null && meta.dimensionMeta.isSite()) {
                    continue;
                }
                if (!meta.required && !meta.useForPlot) {
                    continue;
                }
                if (meta.master != null && meta.master.useForPlot) {
                    continue;
                }

                // The list is created on first use and put back each time, so a dataset without
                // qualifying metas never gets a key.
                List<Pair<DimensionMeta, Integer>> dmList = sortedMetas.get(dataset);
                if (dmList == null) {
                    dmList = new ArrayList<>();
                }
                dmList.add(new Pair(meta.dimensionMeta, meta.internalOrder));
                sortedMetas.put(dataset, dmList);
            }
        }

        return sortedMetas;
    }

    /**
     * For each dataset, this builds one dimension list per entry of dimensionMetas, in that order,
     * so every dataset's lists line up with the dimension header rows. Each fact record holds the
     * dimension ids from position 3 onward, in the same order as dimensionMetas.
     */
    private static Map<Dataset, List<List<Dimension>>> getNonPlotDims(
            List<Dataset> datasets,
            List<Pair<DimensionMeta, Integer>> dimensionMetas,
            PersistentFilters filters,
            String siteId,
            Map<String, List<String[]>> facts) {

        Map<Dataset, List<List<Dimension>>> nonPlotDimsPerDataset = new HashMap<>();

        for (Dataset dataset : datasets) {
            // These are the ids referenced by this dataset's facts or chosen in the filters. An
            // optional dimension appears only when its id is in this set.
            Set<String> dimensionIdsOfReferenceRow = new HashSet<>();
            List<String[]> fixedFacts = facts.get(dataset.id);
            if (fixedFacts != null) {
                for (String[] fact : fixedFacts) {
                    for (int dimensionIndex = 0; dimensionIndex < dimensionMetas.size(); dimensionIndex++) {
                        String dimensionId = fact[3 + dimensionIndex];
                        if (dimensionId == null) {
                            continue;
                        }
                        dimensionIdsOfReferenceRow.add(dimensionId);
                    }
                }
            }

            for (Pair<DimensionMeta, Integer> dimensionMetaPair : dimensionMetas) {

                Collection<String> selected = filters.selectedOptDimIds.get(dimensionMetaPair.first.id);
                if (selected != null) {
                    dimensionIdsOfReferenceRow.addAll(selected);
                }
            }

            List<List<Dimension>> dimension = new ArrayList<>();
            for (Pair<DimensionMeta, Integer> dimensionMetaPair : dimensionMetas) {

                // A dataset without this meta gets an empty list and then a placeholder. A meta
                // whose filtered list is non-empty, but whose dimensions are all optional and
                // unreferenced, ends empty without a placeholder, which empties the dataset's
                // cartesian product and so its columns.
                Optional<DatasetDimensionMeta> optDDM = dataset.findDDM(dimensionMetaPair.first);
                boolean isPlotDimension = false;
                if (optDDM.isPresent()) {
                    final DatasetDimensionMeta ddm = optDDM.get();
                    List<Dimension> dims = ddm.getDimensions();

                    final Collection<String> selected = filters.forDDM(optDDM.get(), siteId);
                    // A non-empty filter selection narrows dims, while an empty selection keeps
                    // them all.
                    if (selected.size() > 0) {
                        dims = Lists.newArrayList(Iterables.filter(dims, d -> d != null && selected.contains(d.id)));
                    }
                    isPlotDimension = dims.size() > 0;

                    dims = Lists.newArrayList(Iterables.filter(dims, d -> d != null && (!ddm.isOptional(d) || dimensionIdsOfReferenceRow.contains(d.id))));
                    dimension.add(dims);
                } else {
                    dimension.add(new ArrayList<>());
                }
                // The placeholder gives the list one entry, so the cartesian product is not
                // emptied by a meta that the dataset lacks or that has no dimensions.
                if (!isPlotDimension && dimension.get(dimension.size() - 1).size() == 0) {
                    dimension.get(dimension.size() - 1).add(new Dimension()); // empty dummy dimension
                }
            }
            nonPlotDimsPerDataset.put(dataset, dimension);
        }

        return nonPlotDimsPerDataset;
    }

    public void startLoading() {
        this.loading = true;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setErrorMessage(String text) {
        this.errorMessage = text;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean showPicturesFromGallery() {
        return !trial.disablePicturesFromGallery;
    }

    public boolean isPreview() {
        return trial.isPreview();
    }

    /**
     * Falls back to the localized no-sites string when the grid was built without a site.
     */
    public String siteName() {
        if (siteName != null)
            return siteName;

        return FieldTrialsApplication.getInstance().getString(R.string.no_sites);
    }

    /**
     * There is one display row per header id: the three fixed rows plus one per distinct dimension
     * meta.
     */
    public int headerHeight() {
        return headerNames.length;
    }

    /**
     * A row is hidden when the filters hide its header id. The visit row is also hidden when
     * hasScheduledVisits is false.
     */
    public boolean isHeaderRowVisible(int idx) {
        if (!this.filters.isHeaderVisible(headerIds[idx]))
            return false;
        if (idx == this.visitRowIdx && !this.hasScheduledVisits())
            return false;
        return true;
    }

    /**
     * This is decided by the first visit alone, and an empty visit list counts as having no
     * scheduled visits.
     */
    private boolean hasScheduledVisits() {return this.visits.size() > 0 && !TextUtils.isEmpty(this.visits.get(0).scheduledVisitId);}

    public String headerRowName(int idx) {
        return headerNames[idx];
    }

    public int countHeaders(int idx) {
        return headerRows[idx].count();
    }

    public int headerRowSpanCount(int rowIdx, int headerIdx) {
        return headerRows[rowIdx].spanCount(headerIdx);
    }
    public String headerByCol(int rowIdx, int colIdx) { return grid.header(rowIdx, colIdx); }

    public String headerLabel(int rowIdx, int idx) {
        return headerRows[rowIdx].label(idx);
    }

    public int headerColorNumber(int rowIdx, int headerIdx) {
        return headerRows[rowIdx].colorNumber(headerIdx);
    }

    /**
     * Every column under one visit header belongs to the same visit, so any one of its columns is
     * enough to find the visit's index in visits.
     */
    OverviewVisit headerVisit(int headerIdx) {
        final int col = headerRows[this.visitRowIdx].anyColIdx(headerIdx);
        return this.visits.get(grid.visitIdx(col));
    }

    private Dataset headerDataset(int rowIdx, int headerIdx) {
        final int col = headerRows[rowIdx].anyColIdx(headerIdx);
        return dataset(col);
    }

    public boolean headerHasMenu(int rowIdx, int headerIdx) {
        return headerCanAdd(rowIdx, headerIdx) || headerCanDelete(rowIdx, headerIdx) || headerCanChangeDate(rowIdx);
    }

    /**
     * Adding needs an editable trial with at least one plot. A visit can be added only when the
     * grid is not limited to one visit, and a dataset header only when its dataset allows adding
     * facts. Any other row returns false.
     */
    public boolean headerCanAdd(int rowIdx, int headerIdx) {
        if (this.isPreview())
            return false;
        if (this.countPlots() == 0)
            return false;

        if(rowIdx == this.visitRowIdx)
            return this.headerVisit(headerIdx).canAdd && this.filterVisitId == null;
        if(rowIdx == this.datasetRowIdx)
            return this.headerDataset(rowIdx, headerIdx).canAddFact;

        return false;
    }

    /**
     * A dataset header can be deleted only for repetitions after the first, so repetition 0 of
     * each dataset always stays.
     */
    public boolean headerCanDelete(int rowIdx, int headerIdx) {
        final boolean enoughPlots = this.countPlots() != 0;
        if (this.isPreview() || !enoughPlots)
            return false;

        if (rowIdx == this.visitRowIdx)
            return this.headerVisit(headerIdx).canDelete && this.filterVisitId == null;

        if (rowIdx == this.datasetRowIdx) {
            final int col = headerRows[rowIdx].anyColIdx(headerIdx);
            return grid.rep(col) > 0;
        }

        return false;
    }

    /**
     * A date change is offered on the visit row of any editable grid, whatever the header index.
     */
    public boolean headerCanChangeDate(int rowIdx) {
        return !this.isPreview() && rowIdx == visitRowIdx;
    }

    public int countPlots() { return rows.count(); }

    /**
     * Customer trials show one extra detail after the dimension details, at index countDms, which
     * holds the reference. For example, with 3 dimension metas, details 0 to 2 are dimensions and
     * detail 3 is the reference name.
     */
    public int countPlotDetails() {
        return this.trial.isCustomerTrial() ? rows.countDms() + 1: rows.countDms();
    }

    public String plotId(int rowIdx) { return rows.id(rowIdx); }

    /**
     * The plot length is appended only when it is greater than 1.
     */
    public String plot(int rowIdx) {
        if (showPlotLength(rowIdx)) {
            return rows.name(rowIdx) + " " + FieldTrialsApplication.getInstance().getString(R.string.length) + " " + rows.length(rowIdx);
        } else {
            return rows.name(rowIdx);
        }
    }

    public String plotLength(int rowIdx) {
        return FieldTrialsApplication.getInstance().getString(R.string.length) + " " + rows.length(rowIdx);
    }

    public boolean showPlotLength(int rowIdx) {return rows.length(rowIdx) > 1;}

    public int plotLengthCount(int rowIdx) {return rows.length(rowIdx);}

    public String treatmentName(int rowIdx) {return rows.getTreatmentName(rowIdx);}

    public String plotDetail(int rowIdx, int idx) {
        return this.trial.isCustomerTrial() && idx == rows.countDms() ? rows.referenceName(rowIdx) : rows.dimName(idx, rowIdx);
    }

    public String plotDMId(int idx) {
        return this.trial.isCustomerTrial() && idx == rows.countDms() ? rows.referenceDMId() : rows.dmId(idx);
    }

    public String plotDMName(int idx) {
        return this.trial.isCustomerTrial() && idx == rows.countDms() ? null : rows.dmName(idx);
    }

    /**
     * In customer trials, the reference detail is highlighted, and so is any dimension detail that
     * rows marks as a custom reference for that plot.
     */
    public boolean highlightPlotDetail(int rowIdx, int detailIdx) {
        return this.trial.isCustomerTrial() && (detailIdx == rows.countDms() || rows.isCustomReference(detailIdx, rowIdx));
    }

    public boolean canAddPlot() {
        return !this.isPreview() && this.trial.isCustomerTrial() && this.masterDataset != null;
    }

    public String referenceDDMId() {
        return this.masterDataset == null ? null : this.masterDataset.getFirstTestSubject().getId();
    }

    /**
     * The argument is divided by nCols to get the plot row, so value index 45 with 20 columns is
     * row 2, and that row's reference id is returned.
     */
    public String referenceDimId( int colIdx) {return rows.referenceId( colIdx / grid.nCols);}

    public Integer plotRowFromId(String id) {return rows.plotIdx(id);}

    /**
     * Matching uses a set of ids, so the order and any duplicates in dimIds do not matter.
     */
    public Integer plotRowFromDimensions(List<String> dimIds) {return rows.bestMatchIdx(new HashSet<>(dimIds));}

    public int nCols() {return grid.nCols;}

    public int countValues() { return values.count(); }

    /**
     * Because && binds tighter than ||, the first clause reads: a repetition after the first whose
     * cell has no fact and whose previous repetition has no fact either. The other reasons are a
     * filter on the cell's mm, a derived trait, a BrameTor the trait action handler does not allow
     * editing, and a cell disabled by trait limits.
     */
    public boolean cantEdit(int valueIdx) {
        return this.grid.rep(valueIdx) != 0 && this.values.id(valueIdx) == null && this.values.prevRepId(valueIdx) == null ||
                this.filters.isFilteredOnValue(mm(valueIdx)) ||
                grid.mm(valueIdx).isDerivedTrait() ||
                !traitActionHandler.canEditBrameTor(grid.mm(valueIdx).dbId(), this.trial.id) ||
                isDisabled(valueIdx);
    }

    public boolean isDisabled(int index) {return disabledCellIndices.contains(index);}

    /**
     * Passes the grid's dimension layout to the helper, which runs in a new main scope. The first
     * lambda turns a plot id and column key into a value index, and the second writes each result
     * into the cell as a raw value with no unit.
     */
    public void calculateDerivedTraits(Runnable onSuccess) {

        // Maps each dataset id to the internalOrder of its non-plot metas, in the order
        // getNonPlotDms kept them.
        Map<String, List<Integer>> mapOfDimensionMetadIndexes = new HashMap<>();

        for (Map.Entry<Dataset, List<Pair<DimensionMeta, Integer>>> datasetEntry : this.nonPlotDimensionMetasWithOrderPerDataset.entrySet()) {
            final String datasetId = datasetEntry.getKey().id;
            List<Pair<DimensionMeta, Integer>> dmList = datasetEntry.getValue();

            List<Integer> dimensionMetaIdIndexes = new ArrayList<>();
            for (Pair<DimensionMeta, Integer> dimMetaAndIdx : dmList) {
                dimensionMetaIdIndexes.add(dimMetaAndIdx.second);
            }
            mapOfDimensionMetadIndexes.put(datasetId, dimensionMetaIdIndexes);

        }

        // siteIds and visitIds are parallel, with one entry per visit in display order, and either
        // may contain nulls.
        List<String> siteIds = new ArrayList<>();
        List<String> visitIds = new ArrayList<>();

        for (OverviewVisit visit : visits) {
            siteIds.add(visit.siteId);
            visitIds.add(visit.id);
        }

        DerivedTraitHelper.Companion.calculateDerivedTraits(
                CoroutineScopeKt.MainScope(),
                this.derivedTraitViewModel,
                this.derivedTraitIds,
                this.nonPlotDimensionsPerDataset,
                this.grid.headSize > 3,
                siteIds,
                visitIds,
                gridIndexGenerator,
                (plotId, columnKey) -> {
                    // A plot missing from the displayed rows, or a key missing from the grid,
                    // gives null instead of an index.
                    Integer plotIdx = rows.plotIdx(plotId);
                    Integer colIdx = grid.colIdx(columnKey);
                    return plotIdx != null && colIdx != null ? plotIdx * grid.nCols + colIdx : null;
                },
                (value, valueIdx) -> {
                    values.setRawValue(valueIdx, value, null);
                    return null;
                },
                onSuccess,
                analytics);
    }

    /**
     * A null is returned both when no unit is selected and when the selected id is not among the
     * loaded units.
     */
    public Unit unit(int rowIdx) {
        String selectedUnitId = this.filters.selectedUnitId(mm(rowIdx));

        if (selectedUnitId != null)
            return this.units.get(selectedUnitId);

        return null;
    }

    public Dataset dataset(int colIdx) { return grid.dataset(colIdx); }

    public MeasurementDescr mm(int colIdx) {return grid.mm(colIdx);}

    public String helpText(int colIdx) {return mm(colIdx).helpText();}

    public boolean hasHelpText(int colIdx) {return !TextUtils.isEmpty(helpText(colIdx)) || countHelpPictures(colIdx) > 0;}

    public int countHelpPictures(int colIdx) {return mm(colIdx).helpPictures().size();}

    public String factId(int valueIdx) { return this.values.id(valueIdx); }

    public Object parsedValue(int valueIdx) { return this.values.parsedValue(valueIdx); }

    /**
     * Formats the cell for the unit currently selected for its mm.
     */
    public String value(int valueIdx) { return this.values.value(valueIdx, this.filters.selectedUnitId(mm(valueIdx))); }

    /**
     * This changes only the in-memory cell, and location is not used here; storeFact is what
     * persists the value.
     */
    public void setValue(int valueIdx, Object value, GeoJSONPoint location) {
        String text = DynamicValuesHelper.objectToString(mm(valueIdx).type(), value);
        this.values.setRawValue(valueIdx, text, filters.selectedUnitId(mm(valueIdx)));
    }

    /**
     * Nothing is written in preview, or when a null value meets a cell that never had a fact, so
     * clearing an empty cell creates no fact. The id is ensured before the save, so the cell and
     * the saved fact share it.
     */
    public void storeFact(int valueIdx, Object value, GeoJSONPoint location, String changeReason) {
        if (!this.isPreview() && (value != null || factId(valueIdx) != null)) {
            final String factId = ensureFactId(valueIdx);
            final Dataset ds = dataset(valueIdx);
            final Unit unit = unit(valueIdx);
            final MeasurementDescr mm = mm(valueIdx);
            final FactSavingData factSavingData = new FactSavingData(
                    valueIdx,
                    factId,
                    ds,
                    mm,
                    changeReason,
                    unit,
                    location,
                    value
            );
            if (this.isPreview()) {
                return;
            }
            Dao.fact.runThrowing(() -> {
                ensureAndSaveFact(factSavingData);
            });
        }
    }

    /**
     * Gathers the ids that place a cell: the selected site, the dimension header ids of its
     * column, and the plot row's own dimensions. Then, for each dataset dimension meta, it keeps
     * the first of that meta's dimensions found in the set, so each meta yields at most one pair.
     */
    private List<Pair<DatasetDimensionMeta, String>> dimensionIds(int valueIdx) {
        final Dataset ds = dataset(valueIdx);
        final Set<String> ids = new HashSet<>();
        if (!TextUtils.isEmpty(this.siteId)) {
            ids.add(this.siteId);
        }

        for (final int idx : this.dimRowIdxs) {
            final String id = grid.headerId(idx, valueIdx % grid.nCols);
            if (!TextUtils.isEmpty(id)) {
                ids.add(id);
            }
        }

        rows.addDimIds(ids, valueIdx / grid.nCols);

        List<Pair<DatasetDimensionMeta, String>> dimensionIds = new ArrayList<>();
        for (DatasetDimensionMeta ddm : ds.getDatasetDimensionMetas()) {
            for (Dimension dim : ddm.getDimensions()) {
                if (ids.contains(dim.getId())) {
                    dimensionIds.add(new Pair(ddm, dim.getId()));
                    break;
                }
            }
        }

        return dimensionIds;
    }

    /**
     * On the visit row, the visit is copied. On the dataset row, a new fact is created at one
     * column of that repetition, and because that column is below nCols, the fact is placed on
     * plot row 0.
     */
    public void duplicate(int rowIdx, int idx, GeoJSONPoint location, Runnable onSuccess) {
        if (rowIdx == this.visitRowIdx) {
            final OverviewVisit model = headerVisit(idx);
            Dao.visit.runThrowing(() -> {
                duplicateVisit(model);
            }, onSuccess);
        } else if (rowIdx == this.datasetRowIdx) {
            // If the repetition has no facts yet, its own fact is created first under the id from
            // ensureFactId, before the new fact with a random id.
            final int col = headerRows[rowIdx].anyColIdx(idx);
            final Set<UUID> ids = datasetFactIds(idx);
            String factId = null;

            if (ids.size() == 0) {
                factId = ensureFactId(col);
            }

            final String fid = factId;
            Dao.fact.runThrowing(() -> {
                if (fid != null) {
                    factSaver.ensureFact(col, fid, location, this::initModel, this::findVisitById);
                }
                factSaver.ensureFact(col, UUID.randomUUID().toString(), location, this::initModel, this::findVisitById);
            }, onSuccess);
        }
    }

    /**
     * For a visit without an id, the listener is never called. Dataset counts come from the
     * in-memory fact ids and are reported at once.
     */
    public void countDelete(int rowIdx, int idx, Consumer<Integer> listener) {
        if (rowIdx == this.visitRowIdx) {
            final OverviewVisit model = headerVisit(idx);
            if (model.id != null) {
                Dao.fact.runThrowing(() -> SharedStore.countFacts(model.id), listener::accept);
            }
        } else if (rowIdx == this.datasetRowIdx ) {
            listener.accept(datasetFactIds(idx).size());
        }
    }

    /**
     * Deleting a dataset header removes that repetition's facts in the displayed rows only,
     * because datasetFactIds reads the filtered values.
     */
    public void delete( int rowIdx, int idx) throws SQLException {
        if (rowIdx == this.visitRowIdx) {
            final OverviewVisit model = headerVisit(idx);
            deleteVisit(model);
        } else if (this.datasetRowIdx == rowIdx) {
            final Set<UUID> ids = datasetFactIds(idx);

            deleteFacts( ids);
        }
    }

    /**
     * Finds every column that shares the header column's visit index, dataset instance and
     * repetition. It then collects the fact ids of all plot rows in those columns, skipping cells
     * without a fact.
     */
    private Set<UUID> datasetFactIds(int idx) {
        final Set<UUID> ids = new HashSet<>();
        final int col = headerRows[this.datasetRowIdx].anyColIdx(idx);

        final int visitIdx = grid.visitIdx(col);
        Dataset dataset = grid.dataset(col);
        int rep = grid.rep(col);
        for (int c = 0; c < grid.nCols; ++c) {
            if (grid.visitIdx(c) == visitIdx && grid.dataset(c) == dataset && grid.rep(c) == rep) {
                for (int r = 0; r < rows.count(); ++r) {
                    final String fid = this.factId(r * grid.nCols + c);
                    if (fid != null) {
                        ids.add(UUID.fromString(fid));
                    }
                }
            }
        }
        return ids;
    }

    /**
     * A null model is ignored.
     */
    private static void ensureVisit(OverviewVisit model, String id) throws SQLException {
        if (model != null) {
            SharedStore.ensureVisit(model, id);
        }
    }

    /**
     * The id is created lazily and stored in values, so later calls for the same cell reuse it.
     */
    public String ensureFactId( int valueIdx) {
        String id = factId(valueIdx);
        if (id == null) {
            id = newFactId( valueIdx);
            this.values.setId(valueIdx, id);
        }
        return id;
    }

    /**
     * In the first repetition of a trial with bidirectional sync, or of a dataset that cannot add
     * facts, the id comes from Dao.fact.bidirId, built from the dataset, dimension ids, reference
     * dimension and visit header id. Every other case gets a random UUID.
     */
    private String newFactId( int valueIdx) {
        if ((this.trial.enableBidirSync || !this.dataset(valueIdx).canAddFact) && this.grid.rep(valueIdx) == 0) {
            List<String> myIds = new ArrayList<>();
            final String visitId = grid.headerId(visitRowIdx, valueIdx % grid.nCols);

            for (Pair<DatasetDimensionMeta, String> idp : dimensionIds( valueIdx)) {
                myIds.add(idp.second);
            }

            return Dao.fact.bidirId(dataset(valueIdx), myIds, referenceDimId( valueIdx), visitId).toString();
        } else {
            return UUID.randomUUID().toString();
        }
    }

    public void ensureFact( int valueIdx, String id, GeoJSONPoint location) {
        factSaver.ensureFact(valueIdx, id, location, this::initModel, this::findVisitById);
    }

    /**
     * A null visitId matches a visit without an id, because Objects.equal treats two nulls as
     * equal.
     */
    private OverviewVisit findVisitById(String visitId) {
        for (OverviewVisit v : this.visits) {
            if (Objects.equal(v.id, visitId)) {
                return v;
            }
        }
        return null;
    }

    /**
     * The cell must already have a fact id, because UUID.fromString needs a non-null string.
     */
    public Extra makeExtra( int idx, GeoJSONPoint location) {
        Extra extra = (Extra) initModel(new Extra(), idx, location);
        extra.id = UUID.randomUUID();
        extra.fact = new Fact( UUID.fromString(factId(idx)));
        extra.brameTor = new BrameTor(mm(idx).dbId());
        extra.createdLocally = true;
        return extra;
    }

    /**
     * Fills the fields shared by facts and extras from the cell position: the visit from its
     * column's visit header, the treatment and reference from its plot row, and the dimensions
     * from dimensionIds. For example, idx 45 with nCols 20 is row 2, column 5.
     */
    private AbstractMeasurableModel initModel(AbstractMeasurableModel model, int idx, GeoJSONPoint location) {
        final int colIdx = idx % grid.nCols;
        final int rowIdx = idx / grid.nCols;
        final String visitId = grid.headerId( visitRowIdx, colIdx);
        model.historyId = UUID.randomUUID();
        model.deleted = false;
        // Both timestamps get the same Date instance.
        model.timestamp = model.createdTimestamp =  new Date();
        model.setLocation(location);
        model.dimUser = user;
        model.visit = TextUtils.isEmpty(visitId) ? null : new Visit(visitId);
        model.dataset = dataset(idx);
        model.referenceDimId = referenceDimId(idx);
        // A plot without treatment (Treatment's id is non-null) stores none, as a foreign object without id does.
        final String treatmentId = rows.getTreatmentId(rowIdx);
        model.treatment = treatmentId == null ? null : new Treatment(treatmentId);

        for (Pair<DatasetDimensionMeta, String> idp : dimensionIds(idx)) {
            model.setDimension(idp.first, idp.second);
        }
        return model;
    }

    /**
     * A visit that has an id is first ensured under that id and then again under a fresh uuid. A
     * visit without an id is ensured only under the fresh uuid.
     */
    public static void duplicateVisit(OverviewVisit model) throws SQLException {
        if (model.id != null) {
            ensureVisit(model, model.id);
        }
        ensureVisit(model, StringUtils.uuid());
    }

    public static void deleteVisit(OverviewVisit model) throws SQLException {
        if (model.id == null)
            return;

        // The shared store's visit delete, with the visit's facts and extras, each logged.
        SharedStore.deleteVisit(model.id);
    }

    public static void markVisitCompleted(OverviewVisit model, boolean completed) throws SQLException {
        if (model.id == null)
            return;

        // The row is made to exist first, since the update below changes nothing when no row
        // matches the id.
        // (SharedStore.markVisitCompleted stores it first when absent.)
        SharedStore.markVisitCompleted(model, completed);
    }

    /**
     * An empty set does nothing.
     */
    private void deleteFacts(Set<UUID> ids) throws SQLException {
        if (ids.size() == 0)
            return;

        // Flagged deleted through the shared store's delete path (FactDeleteHandler), their extras with them.
        SharedStore.deleteFacts(Lists.newArrayList(Iterables.transform(ids, UUID::toString)), datasets);
    }

    public void activate(int valueIdx) {
        this.activeValueIdx = valueIdx;
    }

    public void deactivate() {
        this.activeValueIdx = null;
    }

    /**
     * activeValueIdx is unboxed only after the null check.
     */
    public boolean active(int valueIdx) {
        return this.activeValueIdx != null && this.activeValueIdx == valueIdx;
    }

    /**
     * Visits without an id change nothing. The header text of every column of the visit is updated
     * in memory even in preview, and only the store update is skipped there.
     */
    void updateVisitDate(int idx, Date date) {
        final OverviewVisit visit = headerVisit(idx);
        if (visit.id == null) {
            return;
        }
        visit.visitDate = date;
        final String header = visit.formattedName();

        final int col = headerRows[visitRowIdx].anyColIdx(idx);
        for (int c = 0; c < grid.nCols; ++c) {
            if (grid.visitIdx(c) == grid.visitIdx(col)) {
                grid.updateHeader(visitRowIdx, c, header);
            }
        }

        if (this.isPreview()) {
            return;
        }
        Dao.visit.runThrowing(() -> {
            SharedStore.updateVisitDate(visit, date);
        });
    }

    /**
     * Adds the dimension to the caches of every free dataset dimension meta, and of every
     * entity-type BrameTor of the same dimension meta, in all datasets.
     */
    public void addDimension(Dimension dim) {
        for (Dataset ds : datasets) {
            for (DatasetDimensionMeta ddm: ds.getFreeDatasetDimensionMetas(null)) {
                if (ddm.dimensionMeta.equals(dim.dimensionMeta))
                    ddm.addDimensionToCache(dim);
            }
            for (BrameTor mm : ds.getMeasurementMetas()) {
                if (BrameTorType.Companion.isEntityType(mm.type) && mm.dimensionMeta.equals(dim.dimensionMeta))
                    mm.addDimensionToCache(dim);
            }
        }
    }

    /**
     * Scans the value indices after the given one in row-major order, so it finishes the current
     * row before moving to the next. It returns -1 when no later cell is both empty and editable.
     */
    public int nextEmptyIdx(int colIdx) {
        for (int valueIdx = colIdx + 1; valueIdx < countValues(); ++valueIdx) {
            if (isEmptyEditable(valueIdx)) {
                return valueIdx;
            }
        }
        return -1;
    }

    public boolean isEmptyEditable(int idx) {
        return values.isEmpty(idx) && !cantEdit(idx);
    }

    public void setHasExtras(int valueIdx, boolean value) { this.values.setHasExtras( valueIdx, value);}

    public boolean hasExtras(int valueIdx) { return this.values.hasExtras(valueIdx);}

    public int countFilters() { return this.filters == null ? 0 : this.filters.count(); }

    /* Location stuff */

    public int requiredLocationAccuracy() {
        return this.trial.requiredLocationAccuracy;
    }

    public boolean warnLocationAccuracy(int idx) {
        boolean disableLocationAccuracyCheck = grid.mm(idx).disableLocationAccuracyCheck();
        return this.trial.warnLocationAccuracy && !disableLocationAccuracyCheck;
    }

    /**
     * Rounds to whole units, so 4.5 gives 5 and 4.4 gives 4, and returns null when there is no
     * accuracy.
     */
    public Integer getLocationAccuracy(GeoJSONPoint location) {
        if (location == null || location.horizontal_accuracy == null) {
            return null;
        }
        return (int) Math.round(location.horizontal_accuracy.doubleValue());
    }

    public enum LocationAccuracyType {
        NORMAL,
        WARNING;
    }

    /**
     * For example, required 10 with accuracy 12 gives WARNING, required 10 with no accuracy also
     * gives WARNING, and required -1 gives NORMAL whatever the accuracy.
     */
    public LocationAccuracyType getLocationAccuracyType(GeoJSONPoint location) {
        int required = this.trial.requiredLocationAccuracy;
        Integer current = getLocationAccuracy(location);

        if (required == NO_LOCATION_ACCURACY || current != null && current <= required) {
            return LocationAccuracyType.NORMAL;
        }

        return LocationAccuracyType.WARNING;
    }

    /* Copy & fill */

    public void copyAndFill(int valueIdx, GeoJSONPoint location, Runnable onNext) {
        // Copies the cell's value into every empty cell of the same column across all plot rows.
        // An empty source only calls onNext.
        final MeasurementDescr mm = mm(valueIdx);
        final Object orval = parsedValue(valueIdx);

        if (orval == null) {
            onNext.run();
            return;
        }

        final Map<Integer, Pair<Object, GeoJSONPoint>> copyValueLocationPair = new HashMap<>();

        // The loop starts at row 0 of the column and steps by nCols, so valueIdx 47 with nCols 20
        // visits 7, 27, 47, 67 and so on.
        for (int c = valueIdx % grid.nCols; c < countValues(); c += grid.nCols) {
            if (mm(c).equals(mm) && parsedValue(c) == null) {
                copyValueLocationPair.put(c, new Pair<Object, GeoJSONPoint>(orval, location));
            }
        }

        // The source cell is added too, so it is saved together with the copies.
        copyValueLocationPair.put(valueIdx, new Pair<Object, GeoJSONPoint>(orval, location));
        try {
            analytics.logTask(new AnalyticEvents.TaskEvent("copy_and_fill", new HashMap<String, Object>(){{
                put("measurement_meta_id", mm.dbId());
            }}), () -> {
                try {
                    bulkSetValues(copyValueLocationPair, onNext);
                } catch (SQLException exception) {
                    // The SQLException is rethrown unchecked so it can leave the lambda. The catch
                    // below handles any exception that reaches it by setting the error message and
                    // calling onNext.
                    throw new RuntimeException(exception);
                }
                return null;
            });

        } catch (Exception e) {
            this.setErrorMessage(resourceProvider.getString(R.string.error_during_copy_and_fill));
            onNext.run();
        }
    }

    /**
     * All cells are updated in memory first, and their saves then run in a single
     * Dao.fact.runThrowing call that is given onSuccess. Null values on cells without a fact are
     * skipped. In preview, ids are still assigned but nothing is saved.
     */
    private void bulkSetValues(Map<Integer, Pair<Object, GeoJSONPoint>> inputValues, Runnable onSuccess) throws SQLException {
        final List<FactSavingData> datas = new ArrayList<>();

        for (final Map.Entry<Integer, Pair<Object, GeoJSONPoint>> inputValue : inputValues.entrySet()) {
            Integer valueIdx = inputValue.getKey();
            Object value = inputValue.getValue().first;
            GeoJSONPoint location = inputValue.getValue().second;
            MeasurementDescr mm = mm(valueIdx);
            String text = DynamicValuesHelper.objectToString(mm.type(), value);
            values.setRawValue(valueIdx, text, filters.selectedUnitId(mm));
            if (value == null && factId(valueIdx) == null) {
                continue;
            }
            final String factId = ensureFactId(valueIdx);
            final Dataset ds = dataset(valueIdx);
            final Unit unit = unit(valueIdx);
            final FactSavingData data = new FactSavingData(valueIdx, factId, ds, mm, null, unit, location, value);

            if (this.isPreview()) {
                continue;
            }
            datas.add(data);
        }

        Dao.fact.runThrowing(() -> {
            for (final FactSavingData data : datas) {
                ensureAndSaveFact(data);
            }
        }, onSuccess);
    }

    // ## dao

    public Fact getFact(int valueIdx) throws SQLException { return SharedStore.fact(factId(valueIdx), dataset(valueIdx)); }

    /**
     * The fact is ensured first and then read back from the store, so saveFact works on the stored
     * instance.
     */
    private void ensureAndSaveFact(FactSavingData factSavingData) throws SQLException {
        final int valueIdx = factSavingData.idx;
        final String factId = factSavingData.factId;
        final GeoJSONPoint location = factSavingData.location;
        factSaver.ensureFact(valueIdx, factId, location, this::initModel, this::findVisitById);
        final Fact fact = SharedStore.fact(factId, factSavingData.dataset);
        factSaver.saveFact(fact, factSavingData.measurementDescriptor, factSavingData.unit, factSavingData.location, factSavingData.value, factSavingData.changeReason);
    }

    /**
     * Checks every cell's formatted value, and the first cell of a required mm that is empty makes
     * the result true.
     */
    public boolean shouldShowMissingMeasurementWarning() {
        if (!this.trial.shouldShowWarningWhenRequiredMeasurementsNotEntered) {
            return false;
        }

        for (int i = 0; i < this.values.count(); i++) {
            MeasurementDescr mm = this.grid.mm(i);
            Validation validation = mm.validation();

            if (validation != null && validation.required && this.value(i).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs every barcode action of the trial in order and returns one result per set_value or
     * play_sound action, while other action types add nothing. When the trial has no barcode
     * actions, a single failure is returned.
     */
    public List<TraitActionResult<?>> onBarcodeRead(String barcode, GeoJSONPoint location) {
        this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read"));
        List<TraitActionResult<?>> barcodeResults = new ArrayList<>();
        if (!this.traitActionHandler.hasActionForTrial(this.trial.id, TraitActionTrigger.BARCODE)) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_failed", new HashMap<String, Object>(){{
                put("reason", "no_actions_for_trial");
                put("trigger", "barcode");
            }}));
            barcodeResults.add(TraitActionResult.failure(null, R.string.barcode_reader_unexpected_error));
            return barcodeResults;
        }

        for (TraitAction action : this.traitActionHandler.getActionsForTrial(this.trial.id, TraitActionTrigger.BARCODE)) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_action", new HashMap<String, Object>(){{
                put("action_type", action.type);
                put("action_id", action.id);
            }}));
            if (action.type.equals("set_value")) {
                barcodeResults.add(this.performSetValueAction(action, barcode, location));
            }

            if (action.type.equals("play_sound")) {
                barcodeResults.add(this.performPlaySoundAction(action, barcode));
            }
        }
        return barcodeResults;
    }

    /**
     * The sound plays only when the target cell already holds the action's target value. Otherwise
     * the result is a success with no resource.
     */
    private TraitActionResult<Integer> performPlaySoundAction(TraitAction action, String sourceMeasurementValue) {
        TraitActionResult<Integer> targetIndexResult = getTargetIndex(action, sourceMeasurementValue);
        if (targetIndexResult.getErrorMessage() != null) {
            return targetIndexResult;
        }
        int targetIndex = targetIndexResult.getValue();

        if (!java.util.Objects.equals(this.values.rawValue(targetIndex), action.targetMeasurementValue)) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_success", new HashMap<String, Object>(){{
                put("note", "target_value_not_matching");
            }}));
            return TraitActionResult.success(action, null);
        }

        PlaySoundProperties properties = (PlaySoundProperties) action.getAdditionalProperties();
        if (properties == null) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_failed", new HashMap<String, Object>(){{
                put("reason", "no_sound_properties");
            }}));
            return TraitActionResult.failure(action, null);
        }

        String soundName = properties.getSoundName();
        // A sound name missing from the map has no resource and leads to a failure.
        Integer resource = PlaySoundProperties.Companion.getValueToResourceMap().get(soundName);

        if (resource == null) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_failed", new HashMap<String, Object>(){{
                put("reason", "invalid_sound_property");
            }}));
            return TraitActionResult.failure(action, null);
        }

        this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_success"));
        return TraitActionResult.success(action, resource);
    }

    /**
     * A target that already holds the value succeeds without writing. Otherwise the value is shown
     * and stored like a user edit with no change reason.
     */
    private TraitActionResult<Integer> performSetValueAction(
            TraitAction action,
            String sourceMeasurementValue,
            GeoJSONPoint location) {

        TraitActionResult<Integer> targetIndexResult = getTargetIndex(action, sourceMeasurementValue);
        if (targetIndexResult.getErrorMessage() != null) {
            return targetIndexResult;
        }
        int targetIndex = targetIndexResult.getValue();

        if (java.util.Objects.equals(this.values.rawValue(targetIndex), action.targetMeasurementValue)) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_success", new HashMap<String, Object>(){{
                put("note", "target_value_already_set");
            }}));

            return TraitActionResult.success(action, null);
        }

        this.setValue(targetIndex, action.targetMeasurementValue, location);
        this.storeFact(targetIndex, action.targetMeasurementValue, location, null);

        this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_success"));
        return TraitActionResult.success(action, null);
    }

    /**
     * Checks, in order: the target BrameTor, a visit filter, a fact in that visit whose source
     * value equals the barcode, a dataset of this grid for that fact, and a grid index. The first
     * check that fails returns its failure.
     */
    private TraitActionResult<Integer> getTargetIndex(TraitAction action, String sourceMeasurementValue) {
        BrameTor targetMeasurement = action.getTargetBrameTor();
        if (targetMeasurement == null) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_failed", new HashMap<String, Object>(){{
                put("reason", "no_target_measurement_meta");
            }}));

            return TraitActionResult.failure(action, R.string.barcode_reader_unexpected_error);
        }

        if (this.filterVisitId == null) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_failed", new HashMap<String, Object>(){{
                put("reason", "no_visit_selected");
            }}));

            return TraitActionResult.failure(action, R.string.barcode_reader_no_visit_selected);
        }

        // Obtain fact with the same value as barcode for the current trait action
        Fact fact = this.traitActionHandler.getFactForSourceValue(
                sourceMeasurementValue,
                action.sourceBrameTor.id,
                this.filterVisitId
        );

        if (fact == null) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_failed", new HashMap<String, Object>(){{
                put("reason", "matching_fact_not_found");
            }}));
            return TraitActionResult.failure(action, R.string.barcode_reader_no_match_found);
        }

        Dataset targetDataset = this.getDataset(fact.dataset.id);
        if (targetDataset == null) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_failed", new HashMap<String, Object>(){{
                put("reason", "no_dataset_for_target_fact");
            }}));
            return TraitActionResult.failure(action, R.string.barcode_reader_unexpected_error);
        }

        // The fact's dataset is replaced with this grid's instance before its dimensions and id
        // are read.
        fact.dataset = targetDataset;

        // Get dimension IDs for fact and find corresponding index in values array
        List<String> dimensionIds = new ArrayList<>();
        // Each dimension value is an IdOrDate, and only its id is passed on.
        for (Map.Entry<?, ?> item : fact.getDimensions().entrySet()) {
            dimensionIds.add(((IdOrDate) item.getValue()).getId());
        }

        Integer targetIndex = traitActionHandler.getTargetIndex(
                this.grid.nCols,
                this.filterVisitId,
                fact.dataset.id,
                action.getTargetBrameTor().id,
                this.grid.headSize > 3,
                this.nonPlotDimensionsPerDataset,
                dimensionIds
        );

        if (targetIndex == null) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("barcode_read_failed", new HashMap<String, Object>(){{
                put("reason", "no_target_index_found");
            }}));
            return TraitActionResult.failure(action, R.string.barcode_reader_unexpected_error);
        }

        return TraitActionResult.success(action, targetIndex);
    }

    /**
     * Returns whether to store, whether a change reason is needed, and the previous value. For
     * example, a stored 5 and a new 6 in an enforcing trial give (true, true, 5). No fact and a
     * null value give (false, false, null), and equal values also give (false, false, null).
     */
    public Triple<Boolean, Boolean, Object> shouldStoreAndAskForChangeReason(int idx, Object value) throws SQLException {
        MeasurementDescr md = mm(idx);
        Fact fact = getFact(idx);
        Object previousValue = null;

        boolean shouldStoreValue = false;
        boolean changesRequirePermission = false;

        // if there's no fact yet, store fact if value is not null
        if (fact == null) {
            shouldStoreValue = value != null;
        } else {
            try {
                previousValue = md.getValue(fact);
            } catch (Exception e) {
                // A failed read is logged and treated as having no previous value, so no reason is
                // asked for.
                this.analytics.logEvent(new AnalyticEvents.ErrorEvent("get_measurement_value_error", new HashMap<String, Object>(){{
                    put("reason", e.getMessage());
                }}));
            }
            if (java.util.Objects.equals(previousValue, value)) {
                return new Triple<>(false, false, null);
            }
            shouldStoreValue = true;
            changesRequirePermission = trial.shouldEnforceReasonForEditingObservations && previousValue != null;
        }
        return new Triple<>(shouldStoreValue, changesRequirePermission, previousValue);
    }

    /**
     * Builds one reason per StaticChangeReasonItem, in declaration order, each with its localized
     * text and code.
     */
    public List<ChangeReason> getChangeReasons() {
        List<ChangeReason> changeReasons = new ArrayList<>();

        for (StaticChangeReasonItem reasonItem : StaticChangeReasonItem.values()) {
            changeReasons.add(
                    new StaticChangeReason(
                            resourceProvider.getString(reasonItem.getTextResource()),
                            reasonItem.getCode()
                    )
            );
        }

        return changeReasons;
    }

    /**
     * Only location and date types auto-fill, and every other type does nothing.
     */
    public void autoFillValue(int idx, GeoJSONPoint location) {
        final MeasurementDescr mm = mm(idx);
        final BrameTorType type = BrameTorType.Companion.fromString(mm.type());

        switch (type) {
            case LOCATION:
                autoFillLocation(idx, mm, location);
                break;
            case DATE:
                autoFillDate(idx, mm, location);
                break;
        }
    }

    /**
     * Fills only an mm that asks for it, and never overwrites an existing shape. A missing GPS fix
     * is only logged.
     */
    private void autoFillLocation(int idx, MeasurementDescr mm, GeoJSONPoint gpsLocation) {
        if (!mm.autoFillLocation()) {
            return;
        }

        Object currentValue = parsedValue(idx);

        // Do not fill shape if there is already a shape
        if (currentValue instanceof GeoJSONShape) {
            return;
        }

        if (gpsLocation != null) {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("auto_fill_location", new HashMap<String, Object>(){{
                put("mm_id", mm.dbId());
            }}));
            GeoJSONShape shape = shapeFromPoint(gpsLocation);
            setValue(idx, shape, gpsLocation);
            storeFact(idx, shape, gpsLocation, null);
        } else {
            this.analytics.logEvent(new AnalyticEvents.TaskEvent("auto_fill_location_error", new HashMap<String, Object>(){{
                put("mm_id", mm.dbId());
                put("reason", "location_us_null");
            }}));
        }
    }

    /**
     * Builds a single-point shape whose accuracy list keeps one entry per coordinate, null when
     * the fix has no accuracy. It returns null when setCoords leaves no coordinates.
     */
    private GeoJSONShape shapeFromPoint(GeoJSONPoint point) {
        GeoJSONShape shape = new GeoJSONShape();
        shape.setCoords(new ArrayList<>(Collections.singletonList(point.toMapLatLng())));

        if (point.horizontal_accuracy != null) {
            shape.geometry.horizontalAccuracies = new ArrayList<>(Collections.singletonList(point.horizontal_accuracy));
        } else {
            shape.geometry.horizontalAccuracies = new ArrayList<>(Collections.singletonList(null));
        }

        return shape.coords().isEmpty() ? null : shape;
    }

    /**
     * An existing date is kept. Otherwise the current date and time are set and stored.
     */
    private void autoFillDate(int idx, MeasurementDescr mm, GeoJSONPoint location) {
        if (!mm.autoFillDate()) {
            return;
        }

        Object currentValue = parsedValue(idx);

        if (currentValue instanceof Date) {
            return;
        }

        this.analytics.logEvent(new AnalyticEvents.TaskEvent("auto_fill_date", new HashMap<String, Object>(){{
            put("mm_id", mm.dbId());
        }}));

        Date currentDate = new Date();
        setValue(idx, currentDate, location);
        storeFact(idx, currentDate, location, null);
    }

    public boolean hasPlotWithId(String plotId) {
        return rows.hasPlotWithId(plotId);
    }

    public Dataset getMasterDataset() {
        return masterDataset;
    }

    public List<Dataset> getDatasets() {
        return datasets;
    }

    /**
     * A linear search by id that returns null when no dataset of this grid matches.
     */
    public Dataset getDataset(String id) {
        for (Dataset dataset : this.datasets) {
            if (dataset.id.equals(id)) {
                return dataset;
            }
        }

        return null;
    }

    /**
     * Captures everything one save needs on the calling side, so the save lambda works with these
     * fixed values.
     */
    private static class FactSavingData {
        int idx;
        String factId;
        Dataset dataset;
        MeasurementDescr measurementDescriptor;
        String changeReason;
        Unit unit;
        GeoJSONPoint location;
        Object value;

        FactSavingData(
                int idx,
                String factId,
                Dataset dataset,
                MeasurementDescr measurementDescriptor,
                String changeReason,
                Unit unit,
                GeoJSONPoint location,
                Object value) {
            this.idx = idx;
            this.factId = factId;
            this.dataset = dataset;
            this.measurementDescriptor = measurementDescriptor;
            this.changeReason = changeReason;
            this.unit = unit;
            this.location = location;
            this.value = value;
        }
    }
}
