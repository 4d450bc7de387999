/*
 * Builds and holds the filter state of the trial overview: which header columns show and in what
 * order, which visits, measurements, dimensions, choice values and plot rows or columns are
 * selected, and which unit each measurement is shown in. The static fetch method is the only way
 * to create an instance. It queries the trial's visits, measurements, dimension metas, plots and
 * units, and fills parallel lists indexed by measurement position. UI code reads and toggles that
 * state through the public count, name and toggle methods and the SelectionAdapter fields, and
 * each change recomputes the derived lists (selectable measurements, selected measurements, unit
 * picker rows). Package-private pairs of selected* and select* methods export the state as ids and
 * restore it.
 */
package com.belvania.fieldtrials.overview.filters.model;

import android.util.Range;

import androidx.core.util.Pair;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.belvania.fieldtrials.FieldTrialsApplication;
import com.belvania.fieldtrials.R;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithId;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.Unit;
import com.belvania.fieldtrials.backend.db.models.UnitSystem;
import com.belvania.fieldtrials.overview.data.DDMMeasurementDescr;
import com.belvania.fieldtrials.overview.data.MMMeasurementDescr;
import com.belvania.fieldtrials.siteselection.TrialDetailProviderInterface;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.utils.LogUtils;
import com.belvania.fieldtrials.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class OverviewFilters {

    /**
     * Ids of the three fixed header columns. Dimension meta headers use their database id, so
     * headerIds mixes these strings with those ids.
     */
    public static final String HEADER_DATASET_ID = "dataset";
    public static final String HEADER_MM_ID = "mm";
    public static final String HEADER_VISIT_ID = "visit";

    public static final int VIEW_TYPE_GRID = 0;
    public static final int VIEW_TYPE_LINEAR = 1;

    /**
     * Reads the screen_type string resource: only the value "phone" selects the linear list, and
     * any other value selects the grid. It runs once per instance through the viewType field
     * initializer.
     */
    public static int getDefaultViewType() {
        boolean isPhone = FieldTrialsApplication.getInstance().getString(R.string.screen_type).equals("phone");
        return isPhone ? VIEW_TYPE_LINEAR : VIEW_TYPE_GRID;
    }

    private String trialId;
    private String siteId;

    /**
     * Default plot order. selectPlotOrder(int) and plotOrderAdapter map position 0 to NAME and
     * every other position to this value.
     */
    PlotOrder plotOrder = PlotOrder.WALKING_ORDER;

    public String plotName = "";

    int viewType = getDefaultViewType();

    private final List<String> headerIds = new ArrayList<>();
    private final List<String> headerNames = new ArrayList<>();
    private final Set<String> visibleHeaderIds = new HashSet<>();
    private boolean visibleHeadersExpanded = false;

    private final List<String> visitIds = new ArrayList<>();
    private final List<String> visitNames = new ArrayList<>();
    private final Set<String> selectedVisits = new HashSet<>();
    private boolean visitsExpanded = false;

    /**
     * Maps each measurement unique id, both observation-group entries and single measurements, to
     * the visit ids it belongs to, and mmInSelectedVisits reads it. When the trial has no visits,
     * entry keys hold null values, which still makes containsKey true.
     */
    private final Multimap<String, String> mmVisits = ArrayListMultimap.create();

    /**
     * A visit fixed by the caller: while it is non-null, canFilterVisits reports false. It is also
     * passed on to ChoiceFilters.fetch.
     */
    String filterVisitId;

    // all unique measurements - not filtered for search or visits yet
    private final List<String> mmUniqueIds = new ArrayList<>();
    /**
     * Index i in mmUniqueIds, mmNames, mmUnits, selectedUnits, visibleMMUnits and mmSelected
     * describes the same measurement. fetch appends to the first five together and sizes
     * mmSelected afterwards, which keeps every later index lookup aligned.
     */
    private final List<String> mmNames = new ArrayList<>();

    /**
     * Filter for selectableMMs, compared lower-cased as a substring. The empty default matches
     * every name.
     */
    private String mmSearchTerm = "";

    // current selected mm measurements
    private final List<Integer> selectedMMs = new ArrayList<>();
    // current selectable mms (taking into consideration search/filtering) - not necessarily selected yet - those are these with indices
    private final List<Integer> selectableMMs = new ArrayList<>();

    /**
     * dimFilters holds every relevant dimension meta and its dimensions. optDimFilters holds only
     * metas with at least one optional dimension, and within them only the optional dimensions.
     */
    public final DimFilters dimFilters = new DimFilters();
    public final DimFilters optDimFilters = new DimFilters();

    /**
     * Replaced by ChoiceFilters.fetch when a trial id is given, and stays empty otherwise, so
     * hasChoices then reports false.
     */
    private List<ChoiceFilters> choicesMMs = new ArrayList<>();

    public Date date = null;

    /** Unit selection relevant model properties */
    private String mmSearchTermForUnit = "";

    /**
     * Measurement indices shown in the unit picker. The public unit methods take positions in this
     * list and translate them to measurement indices.
     */
    private final List<Integer> visibleMMsForUnit = new ArrayList<>();

    // a list of all units available for each mm
    private final List<Collection<Unit>> mmUnits = new ArrayList<>();
    // the current selected units
    private final List<Unit> selectedUnits = new ArrayList<>();
    /**
     * Loaded in name order. The first entry is selected before the trial's stored system is looked
     * up, so it stays selected when no stored id matches.
     */
    private List<UnitSystem> unitSystems;
    private UnitSystem selectedUnitSystem;
    private final List<List<Unit>> visibleMMUnits = new ArrayList<>();
    /**
     * Built from all units and used to resolve stored unit ids. Maps.uniqueIndex throws
     * IllegalArgumentException if two units share an id.
     */
    private Map<String, Unit> unitById;
    /** end of Unit selection relevant filter properties */

    private List<Integer> selectedPlotRows = new ArrayList<>();
    /**
     * Row and column numbers and ranges entered in the filter UI. Getters hand out these same list
     * objects, and setters replace them.
     */
    private List<Range<Integer>> selectedPlotRowRanges = new ArrayList<>();
    private List<Integer> selectedPlotColumns = new ArrayList<>();
    private List<Range<Integer>> selectedPlotColumnRanges = new ArrayList<>();

    /**
     * Selection flag per measurement index, sized once all measurements are known. selectedMMs is
     * rebuilt from it.
     */
    private boolean[] mmSelected;
    /**
     * True when the trial has scheduled visits. When false, every measurement counts as inside the
     * selected visits and there is no visit header.
     */
    private boolean hasVisits;

    /**
     * Permutation from display position to index in headerIds and headerNames. Reordering only
     * changes entries here, so both lists keep their build order. Example: [2, 0, 1] shows the
     * third-built header first.
     */
    private int[] originalHeaderIdx;

    /**
     * Resolved lazily through Koin. fetch uses it only to ask whether the trial has scheduled
     * visits.
     */
    private Lazy<TrialDetailProviderInterface> trialDetailProvider = KoinJavaComponent.inject(TrialDetailProviderInterface.class);

    /**
     * Private so that instances come only from fetch, which fills all parallel lists and arrays
     * before use.
     */
    private OverviewFilters() {}

    // factory method
    public static OverviewFilters fetch(String trialId, List<Dataset> datasets, String siteId, String filterVisitId) throws SQLException {
        // Builds the model in a fixed order: headers, then measurements from visits, dimension
        // filters, the header permutation, derived selection lists, the unit system, and choices.
        // Later steps read what earlier ones filled; for example, updateSelectedMMs needs
        // mmSelected sized and mmVisits complete.
        OverviewFilters filters = new OverviewFilters();
        filters.trialId = trialId;
        filters.siteId = siteId;
        filters.filterVisitId = filterVisitId;

        // page headers
        if (filters.hasVisits = filters.trialDetailProvider.getValue().hasScheduledVisits(trialId)) {
            // The visit header comes first when present, ahead of the dataset and
            // single-observation headers. Dimension meta headers are appended after all three.
            filters.headerIds.add(HEADER_VISIT_ID);
            filters.headerNames.add(FieldTrialsApplication.getInstance().getString(R.string.visit));
        }

        filters.headerIds.add(HEADER_DATASET_ID);
        filters.headerNames.add(FieldTrialsApplication.getInstance().getString(R.string.observation_group));

        filters.headerIds.add(HEADER_MM_ID);
        filters.headerNames.add(FieldTrialsApplication.getInstance().getString(R.string.single_observation));

        // visits/mm's filters
        Multimap<String,Pair<String,String>> datasetDdms = ArrayListMultimap.create();
        // Collects, per dataset, the entries that are neither required nor plot attributes, with
        // the dimension meta name as display name, ordered by dataset order and then entry order.
        // The loop below lists them before the measurements of the first row of their dataset.
        for (String[] r : Dao.trial.queryRaw("SELECT\n" +
                "    d._id,\n" +
                "    ddm._id,\n" +
                "    dm.name\n" +
                "FROM\n" +
                "    datasetdimensionmeta ddm\n" +
                "        JOIN\n" +
                "    dimensionmeta dm ON ddm.dimensionMeta_id = dm._id\n" +
                "        JOIN\n" +
                "    dataset d ON d._id = ddm.dataset_id\n" +
                "WHERE\n" +
                "    NOT ddm.required\n" +
                "    AND NOT ddm.useForPlot\n" +
                "    AND d.trial_id = ? " +
                "ORDER BY " +
                "d.`order`, ddm.`order`", trialId)) {

            String dsId = r[0];
            String ddmId = DDMMeasurementDescr.asUniqueId(r[1]);
            String ddmName = r[2];

            datasetDdms.put(dsId, new Pair<>(ddmId, ddmName));
        }

        // Both queries return the same eight columns so one loop can read them, and without visits
        // the first two columns are NULL. Rows are ordered by visit order when visits exist, then
        // by dataset and measurement order, which fixes the order of visitIds and of the
        // measurement lists.
        String visitsSQL;
        if (filters.hasVisits) {
            visitsSQL = "SELECT " +
                    "    sv._id, sv.name, d._id, mm._id, mm.name, mm.unit_id, u.unitCategory, mm.type" +
                    " FROM" +
                    "     scheduledvisit sv" +
                    "         JOIN" +
                    "     scheduledvisitobservation o ON o.scheduledVisit_id = sv._id" +
                    "         JOIN" +
                    "     brametor mm ON mm._id = o.brameTor_id" +
                    "         LEFT JOIN" +
                    "     unit u ON u._id = mm.unit_id" +
                    "         JOIN" +
                    "     dataset d ON d._id = mm.dataset_id" +
                    " WHERE" +
                    "     sv.trial_id = ? " +
                    "ORDER BY " +
                    "sv.`order`, d.`order`, d._id, mm.`order`";
        } else {
            visitsSQL = "SELECT" +
                    "    NULL, NULL, d._id, mm._id, mm.name, mm.unit_id, u.unitCategory, mm.type FROM" +
                    "     brametor mm" +
                    "         LEFT JOIN" +
                    "     unit u ON u._id = mm.unit_id" +
                    "         JOIN" +
                    "     dataset d ON d._id = mm.dataset_id" +
                    " WHERE" +

                    "     d.trial_id = ? " +
                    "ORDER BY " +
                    "d.`order`, d._id, mm.`order`";
        }

        // units
        List<Unit> allUnits = Dao.unit.queryBuilder().orderBy("conversionFactor", true).orderBy("name", true).query();
        // Groups all units by category, keeping the query's conversionFactor-then-name order, so
        // each measurement's candidate list arrives already sorted.
        Multimap<String, Unit> unitsByType = Multimaps.index(allUnits, unit -> unit != null ? unit.unitCategory : "");
        filters.unitById = Maps.uniqueIndex(allUnits, AbstractModelWithId::getId);

        // Remembers which (visit, dataset) pairs have already linked the dataset's entries to a
        // visit. Without it, a dataset with several measurements in one visit would record that
        // visit once per row.
        Set<Pair<String, String>> added = new HashSet<>();
        String prevVisitId = "";
        for (String[] r : Dao.trial.queryRaw(visitsSQL, trialId)) {
            String visitId = r[0];
            String visitName = r[1];
            String dsId = r[2];
            String mmId = MMMeasurementDescr.asUniqueId(r[3]);
            String measName = r[4];
            String unitId = r[5];
            String unitCategory = r[6];
            String mmType = r[7];

            if (visitId != null) {
                // A visit is appended only when its id differs from the previous row's. This
                // relies on the ordering by visit order to keep a visit's rows together.
                if (!prevVisitId.equals(visitId)) {
                    filters.visitIds.add(visitId);
                    filters.visitNames.add(visitName);
                    prevVisitId = visitId;
                }
            }

            // Dataset entries are appended only the first time they are seen; they are registered
            // in mmVisits just below, so later rows of the same dataset skip them. The empty unit
            // lists and null selected unit keep the parallel lists aligned and keep these entries
            // out of the unit picker.
            for (Pair<String, String> ddm: datasetDdms.get(dsId)) {
                if (!filters.mmVisits.containsKey(ddm.first)) {
                    filters.mmUniqueIds.add(ddm.first);
                    filters.mmNames.add(ddm.second);
                    filters.mmUnits.add(new ArrayList<>());
                    filters.selectedUnits.add(null);
                    filters.visibleMMUnits.add(new ArrayList<>());
                }
            }

            Pair<String, String> visitDataset = new Pair<>(visitId, dsId);
            if (!added.contains(visitDataset)) {
                added.add(visitDataset);
                for (Pair<String, String> ddm: datasetDdms.get(dsId)) {
                    filters.mmVisits.put(ddm.first, visitId);
                }
            }

            // With visits, a measurement comes once per visit, and containsKey skips it after its
            // first visit is recorded below. Candidate units: with a unit and a category, all
            // units of that category, with the measurement's own unit preselected. For geo types,
            // the "area" units, with the unit from getSquareMeters preselected. Otherwise no
            // candidates and a null selection.
            if (!filters.mmVisits.containsKey(mmId)) {
                filters.mmUniqueIds.add(mmId);
                filters.mmNames.add(measName);

                if (unitId != null && unitCategory != null) {
                    filters.mmUnits.add(unitsByType.get(unitCategory));
                    filters.selectedUnits.add(filters.unitById.get(unitId));
                } else if (mmType != null && BrameTorType.Companion.isGeoType(mmType)) {
                    Unit m2 = Dao.unit.getSquareMeters();
                    if (m2 != null) {
                        filters.mmUnits.add(unitsByType.get("area"));
                        filters.selectedUnits.add(m2);
                    } else {
                        filters.mmUnits.add(new ArrayList<>());
                        filters.selectedUnits.add(null);
                    }
                } else {
                    filters.mmUnits.add(new ArrayList<>());
                    filters.selectedUnits.add(null);
                }

                filters.visibleMMUnits.add(new ArrayList<>());
            }

            // Only rows with a visit record a link, so in the no-visit query measurements are
            // never keyed here. mmInSelectedVisits returns true whenever hasVisits is false, so
            // the missing keys are not consulted.
            if (visitId != null) {
                filters.mmVisits.put(mmId, visitId);
            }

        }
        // Sized here, once the measurement lists are complete; all flags start false.
        filters.mmSelected = new boolean[filters.mmUniqueIds.size()];

        // dimension columns
        List<String> relevantDimensions = getRelevantDimensions(datasets, siteId);
        String inQuery = StringUtils.stringCollectionToSQLString(relevantDimensions);

        // Returns one row per (dimension meta, dimension) pair among entries that are required or
        // plot attributes, skipping metas whose slug is 'site'. MAX makes a meta count as a plot
        // attribute, and a dimension as optional, if any contributing row says so. Ordering by
        // meta name and id keeps each meta's rows consecutive, which the grouping loop below
        // relies on.
        String sqlQuery = "SELECT\n" +
                "    dm._id,\n" +
                "    dm.name,\n" +
                "    MAX(ddm.useForPlot),\n" +
                "    dim._id,\n" +
                "    dim.name,\n" +
                "    MAX(l.optional)\n" +
                "FROM\n" +
                "    datasetdimensionmeta ddm\n" +
                "    JOIN dataset d ON d._id = ddm.dataset_id\n" +
                "    JOIN dimensionmeta dm ON dm._id = ddm.dimensionMeta_id\n" +
                "    JOIN ddmlimitto l ON l.datasetDimensionMeta_id = ddm._id\n" +
                "    JOIN dimension dim ON dim._id = l.dimension_id\n" +
                "WHERE\n" +
                "    d.trial_id = ?\n" +
                "    AND dim._id IN ( " + inQuery + " )\n" +
                "    AND (ddm.required OR ddm.useForPlot)\n" +
                "    AND (dm.slug IS NULL OR dm.slug != 'site')\n" +
                "GROUP BY\n" +
                "    dm.name, dm._id, dim.name, dim._id " +
                "ORDER BY " +
                "    dm.name, dm._id, dim.name, dim._id";

        List<String[]> results = Dao.trial.queryRaw(sqlQuery, trialId).getResults();
        // First pass: finds the metas with at least one optional dimension. The second pass can
        // then add such a meta to optDimFilters before any of its dimensions, since
        // DimFilters.addDim appends to the most recently added meta.
        Set<String> optionalDimMetas = new HashSet<>();
        for (String[] r : results) {
            String dimMetaId = r[0];
            int isOptional = Integer.parseInt(r[5]);

            if (isOptional == 1) {
                optionalDimMetas.add(dimMetaId);
            }
        }

        String prevDimMetaId = "";
        for (String[] r : results) {
            String dimMetaId = r[0];
            // A new meta starts when the id changes. Plot-attribute metas (useForPlot 1) get a
            // filter row but no header column.
            if (!prevDimMetaId.equals(dimMetaId)) {
                String dimMetaName = r[1];
                int useForPlot = Integer.parseInt(r[2]);

                if (useForPlot != 1) {
                    filters.headerIds.add(dimMetaId);
                    filters.headerNames.add(dimMetaName);
                }
                filters.dimFilters.addDm(dimMetaId, dimMetaName);

                if (optionalDimMetas.contains(dimMetaId)) {
                    filters.optDimFilters.addDm(dimMetaId, dimMetaName);
                }

                prevDimMetaId = dimMetaId;
            }

            // Every dimension goes into dimFilters under the current meta, and only optional ones
            // also go into optDimFilters. Example: meta A with x (optional 0) and y (optional 1)
            // gives A:[x, y] in dimFilters and A:[y] in optDimFilters.
            String dimId = r[3];
            String dimName = r[4];
            int opt = Integer.parseInt(r[5]);
            filters.dimFilters.addDim(dimId, dimName);
            if (opt == 1) {
                filters.optDimFilters.addDim(dimId, dimName);
            }
        }

        // Identity permutation, built only after the last header is added so its length equals the
        // header count.
        filters.originalHeaderIdx = new int[filters.headerNames.size()];
        for (int i = 0; i < filters.originalHeaderIdx.length; ++i) {
            filters.originalHeaderIdx[i] = i;
        }

        // Sizes the expansion and selection arrays, so it must follow the last addDm and addDim
        // call.
        filters.dimFilters.finishInit();
        filters.optDimFilters.finishInit();

        // visits caused mm's - need to update current visibles now
        filters.updateSelectableMMs();
        // selected are not selected currently - but still need to be updated
        filters.updateSelectedMMs();

        // Needs at least one unit system: get(0) on an empty list throws.
        filters.unitSystems = Dao.unitSystem.queryBuilder().orderBy("name", true).query();
        filters.selectedUnitSystem = filters.unitSystems.get(0);

        String unitSystemId = null;
        // Reads the trial's stored unit system id. With no row it stays null, and selectUnitSystem
        // then keeps the first system by name.
        for (String[] row : Dao.trial.queryRaw("SELECT " +
            "    unitSystem_id " +
            "FROM " +
            "    trial " +
            "WHERE" +
            "    _id = ?", trialId)) {
            unitSystemId = row[0];
        }
        filters.selectUnitSystem(unitSystemId); // also: updates units + visible units
        filters.updateVisibleMMsForUnit();
        // Choices are loaded only for a non-null trial id; otherwise the error is logged and the
        // empty choice list remains.
        if (trialId != null) {
            filters.choicesMMs = ChoiceFilters.fetch(trialId, filterVisitId);
        } else {
            LogUtils.e("Overview-filters", "trial id is null", new Exception());
        }
        return filters;
    }

    private static List<String> getRelevantDimensions(List<Dataset> datasets, String siteId) throws SQLException {
        // Uses the first dataset as the source of plot attributes and of the trial, so datasets
        // must not be empty. The result combines dimension ids from the plots' attribute columns
        // with the dimensions of getNonPlotDdms, deduplicated through a HashSet and in no
        // particular order.
        Dataset dummyDs = datasets.get(0);
        // all ddms that are plot attributes
        List<DatasetDimensionMeta> plotDdms = dummyDs.getPlotDatasetDimensionMetas();

        // index of site dim meta
        int siteDMIdx = -1;
        // If several plot attributes are site metas, the last one's internalOrder wins. A value of
        // -1 means there is no site column, and then no site condition is added.
        for (DatasetDimensionMeta ddm: plotDdms) {
            if (ddm.dimensionMeta.isSite()) {
                siteDMIdx = ddm.internalOrder;
            }
        }

        Trial trial = dummyDs.getTrial();

        // selected columns leave out the site dimension when filtering by site
        List<DatasetDimensionMeta> relevantDdms;
        // Filtering by site drops the site attribute from the selected columns, so the site's own
        // dimension id is not collected from plots.
        if (siteId == null) {
            relevantDdms = plotDdms;
        } else {
            relevantDdms = Lists.newArrayList(Iterables.filter(plotDdms,
                    ddm -> ddm != null && !ddm.dimensionMeta.isSite()));
        }

        // set filters to include in query
        String query = "SELECT plot._id";
        String whereClause = " WHERE trial_id = ? AND deleted = 0";
        for (DatasetDimensionMeta ddm: relevantDdms) {
            query += ",d" + ddm.getId() + "._id";
        }

        query += " FROM plot LEFT JOIN dimension rd ON rd._id = plot.referenceDimId ";
        // Every plot attribute, site included, is joined with an inner JOIN, so a plot whose
        // attribute matches no dimension row yields no row.
        for (DatasetDimensionMeta ddm: plotDdms) {
            query += " JOIN dimension d" + ddm.getId() + " ON d" + ddm.getId() + "._id = " + Plot.getDimensionAttr(ddm);
        }

        List<String> plotArgs = new ArrayList<>();
        plotArgs.add(trial.getId());

        // The site column is addressed by the meta's internalOrder and bound to siteId. Example:
        // internalOrder 2 gives "plot.dim_2 = ?".
        if (siteDMIdx != -1 && siteId != null) {
            whereClause += " AND plot.dim_" + siteDMIdx + " = ?";
            plotArgs.add(siteId);
        }

        String finalQuery = query + whereClause;
        List<String[]> plotDimIdsList = Dao.plot.queryRaw(finalQuery, plotArgs.toArray(new String[0])).getResults();

        HashSet<String> dimIdSet = new HashSet<>();
        // Column 0 is the plot id, and columns 1 to n are the relevant attributes. Example: with 3
        // relevant attributes, row [p, a, b, c] contributes subList(1, 4) = [a, b, c].
        for (int plotDimIdsIdx = 0; plotDimIdsIdx < plotDimIdsList.size(); ++plotDimIdsIdx) {
            String[] plotDimIds = plotDimIdsList.get(plotDimIdsIdx);
            dimIdSet.addAll(Arrays.asList(plotDimIds).subList(1, relevantDdms.size() + 1));
        }


        // Non-plot entries contribute all their dimensions, whether or not any plot uses them.
        for (DatasetDimensionMeta ddm: getNonPlotDdms(datasets, siteId)) {
            for (Dimension dim: ddm.getDimensions()) {
                dimIdSet.add(dim.id);
            }
        }

        return new ArrayList<>(dimIdSet);
    }

    /**
     * Keeps entries that are required or plot attributes and whose master is absent or not a plot
     * attribute, skipping site metas when filtering by site. It keeps one entry per dimension
     * meta: the first one met in dataset order wins, compared through the dimensionMeta objects'
     * equality.
     */
    private static List<DatasetDimensionMeta> getNonPlotDdms(List<Dataset> datasets, String siteId) {
        List<DatasetDimensionMeta> ddms = new ArrayList<>();
        Set<Object> visitedDms = new HashSet<>();

        for (Dataset ds: datasets) {
            for (DatasetDimensionMeta ddm: ds.getDatasetDimensionMetas()) {

                if ((siteId == null || !ddm.dimensionMeta.isSite()) && (ddm.required || ddm.useForPlot)) {
                    if (ddm.master == null || !ddm.master.useForPlot) {
                        if (!visitedDms.contains(ddm.dimensionMeta)) {
                            visitedDms.add(ddm.dimensionMeta);
                            ddms.add(ddm);
                        }
                    }
                }
            }
        }

        return ddms;
    }

    /**
     * Visit filtering is offered only when the trial has visits and the caller did not fix one.
     */
    public boolean canFilterVisits() {
        return hasVisits && filterVisitId == null;
    }


    public String trialId() {
        return trialId;
    }

    public void selectViewType(int type) {
        viewType = type;
    }

    void selectPlotOrder(PlotOrder plotOrder) {
        this.plotOrder = plotOrder;
    }
    /**
     * Position 0 means by name and any other value means walking order, matching plotOrderAdapter.
     */
    public void selectPlotOrder(int which) {
        plotOrder = which == 0 ? PlotOrder.NAME : PlotOrder.WALKING_ORDER;
    }

    public int countHeaders() {
        return headerNames.size();
    }
    /**
     * idx is a display position, translated through originalHeaderIdx.
     */
    public String headerName(int idx) {
        return headerNames.get(originalHeaderIdx[idx]);
    }
    /**
     * Moves take display positions and swap permutation entries. The first position cannot move up
     * and the last cannot move down, so those calls do nothing.
     */
    public void moveHeaderUp(int idx) {
        if (idx > 0) {
            swapHeaders(idx, idx - 1);
        }
    }

    public void moveHeaderDown(int idx) {
        if (idx < headerNames.size() - 1) {
            swapHeaders(idx, idx + 1);
        }
    }
    /**
     * Restores a saved order: known ids are placed first in the given order, unknown ones are
     * skipped, and headers not mentioned follow in build order. Example: headers [visit, dataset,
     * mm, X] with saved [mm, Y, visit] give [2, 0, 1, 3].
     */
    void reorderHeaders(List<String> _orderedIds) {
        int top = 0;
        for (String id : _orderedIds) {
            int idx = headerIds.indexOf(id);
            if (idx == -1) {
                continue;
            }

            originalHeaderIdx[top] = idx;
            ++top;
        }

        int idx = 0;
        for (String id : headerIds) {
            if (!_orderedIds.contains(id)) {
                originalHeaderIdx[top] = idx;
                ++top;
            }
            ++idx;
        }
    }

    /**
     * Counterpart of reorderHeaders: returns header ids in display order for saving.
     */
    List<String> orderedHeaderIds() {
        List<String> orderedIds = new ArrayList<>();
        for (int idx : originalHeaderIdx) {
            orderedIds.add(headerIds.get(idx));
        }

        return orderedIds;
    }

    private void swapHeaders(int fromIdx, int toIdx) {
        int tmp = originalHeaderIdx[fromIdx];
        originalHeaderIdx[fromIdx] = originalHeaderIdx[toIdx];
        originalHeaderIdx[toIdx] = tmp;
    }

    public int countVisibleHeaders() { return visibleHeaderIds.size(); }

    /**
     * idx indexes headerIds in build order, not display order, matching visibleHeadersAdapter.
     */
    public void toggleVisibleHeader(int idx) {
        String id = headerIds.get(idx);
        if (visibleHeaderIds.contains(id)) {
            visibleHeaderIds.remove(id);
        } else {
            visibleHeaderIds.add(id);
        }
    }

    public void expandVisibleHeaders() {
        visibleHeadersExpanded = !visibleHeadersExpanded;
    }

    List<String> visibleHeaderIds() {
        return Lists.newArrayList(visibleHeaderIds);
    }

    /**
     * Adds to the current set without clearing it.
     */
    void selectVisibleHeaderIds(List<String> ids) {
        visibleHeaderIds.addAll(ids);
    }

    public int countSelectedVisits() {
        return selectedVisits.size();
    }

    /**
     * After a visit change the derived lists are recomputed: the selectable measurements, the
     * selection (which drops measurements now outside the visits), and the unit picker list.
     */
    public void toggleVisit(int idx) {
        String id = visitIds.get(idx);
        if (selectedVisits.contains(id)) {
            selectedVisits.remove(id);
        } else {
            selectedVisits.add(id);
        }

        updateSelectableMMs();
        updateSelectedMMs();
        updateVisibleMMsForUnit();
    }

    public void expandVisits() {
        visitsExpanded = !visitsExpanded;
    }

    List<String> selectedVisitIds() {
        return Lists.newArrayList(selectedVisits);
    }

    /**
     * Adds to the selection without clearing it, then refreshes the same three derived lists as
     * toggleVisit.
     */
    void selectVisits(List<String> visitIds) {
        selectedVisits.addAll(visitIds);

        updateSelectableMMs();
        updateSelectedMMs();
        updateVisibleMMsForUnit();
    }

    public int countSelectedMMs() {
        return selectedMMs.size();
    }
    /**
     * idx is a position in selectedMMs, which holds measurement indices.
     */
    public String selectedMM(int idx) {
        return mmNames.get(selectedMMs.get(idx));
    }

    public int countSelectableMMs() {
        return selectableMMs.size();
    }
    public String selectableMM(int idx) {
        return mmNames.get(selectableMMs.get(idx));
    }
    public boolean isSelectableMMSelected(int idx) {
        return mmSelected[selectableMMs.get(idx)];
    }

    /**
     * Both methods map a list position to a measurement index before toggling, so callers never
     * handle raw measurement indices.
     */
    public void removeSelectedMM(int idx) {
        toggleMM(selectedMMs.get(idx));
    }
    public void toggleSelectableMM(int idx) {
        toggleMM(selectableMMs.get(idx));
    }

    public String getMMSearchTerm() { return mmSearchTerm; }
    /**
     * Only the selectable list is refreshed, so selected measurements stay selected while the
     * search hides them.
     */
    public void setMMSearchTerm(String value) {
        mmSearchTerm = value;
        updateSelectableMMs();
    }

    /**
     * A measurement is selectable when it lies in the selected visits and its name contains the
     * search term, ignoring case.
     */
    private void updateSelectableMMs() {
        selectableMMs.clear();
        for (int i = 0; i < mmNames.size(); ++i) {
            if (mmInSelectedVisits(i) && mmNames.get(i).toLowerCase().contains(mmSearchTerm.toLowerCase())) {
                selectableMMs.add(i);
            }
        }
    }

    /**
     * With visits, a measurement passes if any of its visits is selected, or if it has at least
     * one visit and no visit is selected at all. Example: visits [v1, v2] pass with selection {v2}
     * and fail with {v3}. A measurement without a recorded visit never passes.
     */
    private boolean mmInSelectedVisits(int idx) {
        if (!hasVisits) {
            return true;
        }

        String id = mmUniqueIds.get(idx);
        Collection<String> visits = mmVisits.get(id);
        for (String visitId : visits) {
            // no filter means all visits selected
            if ((selectedVisits.size() == 0) || (selectedVisits.contains(visitId))) {
                return true;
            }
        }

        return false;
    }

    private void toggleMM(int idx) {
        mmSelected[idx] = !mmSelected[idx];
        updateSelectedMMs();
    }

    /**
     * Clears the flags of measurements outside the selected visits, then rebuilds selectedMMs in
     * measurement index order rather than toggle order.
     */
    private void updateSelectedMMs() {
        // deselect mm's that are not part of the selected visits anymore
        for (int i = 0; i < mmNames.size(); ++i) {
            if (!mmInSelectedVisits(i)) {
                mmSelected[i] = false;
            }
        }

        selectedMMs.clear();
        for (int idx = 0; idx < mmSelected.length; ++idx) {
            if (mmSelected[idx]) {
                selectedMMs.add(idx);
            }
        }
    }

    /**
     * Restores the selection by id: unknown ids are ignored, flags are only ever set, and
     * updateSelectedMMs then drops those outside the selected visits.
     */
    void selectMMIds(List<String> ids) {
        for (int i = 0; i < mmUniqueIds.size(); ++i) {
            if (ids.contains(mmUniqueIds.get(i))) {
                mmSelected[i] = true;
            }
        }

        updateSelectedMMs();
    }

    /**
     * Returns ids in measurement index order, the form selectMMIds reads back.
     */
    List<String> selectedMMIds() {
        List<String> toAdd = new ArrayList<>();
        for (int i = 0; i < mmUniqueIds.size(); ++i) {
            if (mmSelected[i]) {
                toAdd.add(mmUniqueIds.get(i));
            }
        }

        return toAdd;
    }

    public boolean hasChoices() {
        return countChoiceMMs() > 0;
    }
    public int countChoiceMMs() { return choicesMMs.size(); }

    /**
     * mmIdx indexes choicesMMs and choiceIdx that entry's values; the value object performs the
     * toggle itself.
     */
    public void toggleChoice(int mmIdx, int choiceIdx) { choicesMMs.get(mmIdx).values.get(choiceIdx).toggle(); }
    public void toggleExpanded(int mmIdx) { choicesMMs.get(mmIdx).isExpanded = !choicesMMs.get(mmIdx).isExpanded; }

    public int countSelectedChoices() {
        return ChoiceFilters.countSelected(choicesMMs);
    }
    public String choiceMM(int idx) { return choicesMMs.get(idx).name; }

    void selectChoices(Map<String, Collection<String>> selected) {
        ChoiceFilters.select(choicesMMs, selected);
    }
    Map<String, Collection<String>> selectedChoices() { return ChoiceFilters.selected(choicesMMs); }
    public SelectionAdapter choicesAdapter(int idx) {
        return choicesMMs.get(idx).adapter;
    }

    /**
     * idx is a position in unitSystems, as listed by unitSystemAdapter.
     */
    public void selectUnitSystem(int idx) {
        selectUnitSystem(unitSystems.get(idx).id);
    }
    /**
     * An id that matches no system, null included, leaves the previous system selected. Units are
     * recalculated either way.
     */
    void selectUnitSystem(String id) {
        for (UnitSystem system : unitSystems) {
            if (system.id.equals(id)) {
                selectedUnitSystem = system;
            }
        }

        updateSelectedUnits();
        updateVisibleMMUnits();
    }
    /**
     * Replaces each non-null selection with what Unit.closest returns for that measurement's
     * candidates and the selected system. Measurements without units keep null.
     */
    private void updateSelectedUnits() {
        for (int idx = 0; idx < selectedUnits.size(); ++idx) {
            Unit unit = selectedUnits.get(idx);
            if (unit != null) {
                selectedUnits.set(idx, unit.closest(mmUnits.get(idx), selectedUnitSystem));
            }
        }
    }
    /**
     * Rebuilds each measurement's picker list in place, keeping only non-deleted candidates of the
     * selected system in candidate order.
     */
    private void updateVisibleMMUnits() {
        for (int idx = 0; idx < mmUnits.size(); ++idx) {
            List<Unit> toModify = visibleMMUnits.get(idx);
            toModify.clear();

            for (Unit unit : mmUnits.get(idx)) {
                if (!unit.deleted && unit.unitSystem.equals(selectedUnitSystem)) {
                    toModify.add(unit);
                }
            }
        }
    }
    String selectedUnitSystemId() {
        return selectedUnitSystem.id;
    }

    public String getMMSearchTermForUnit() { return mmSearchTermForUnit; }
    public void setMMSearchTermForUnit(String value) {
        mmSearchTermForUnit = value;
        updateVisibleMMsForUnit();
    }

    // unit selection methods
    private void updateVisibleMMsForUnit() {
        // Shows measurements in the selected visits that have any candidate unit and whose name
        // contains the unit search term, ignoring case. The check counts all candidates, so a
        // measurement can be listed with an empty list for the current system.
        visibleMMsForUnit.clear();
        for (int i = 0; i < mmNames.size(); ++i) {
            if (mmInSelectedVisits(i) && mmUnits.get(i).size() > 0 && mmNames.get(i).toLowerCase().contains(mmSearchTermForUnit.toLowerCase())) {
                visibleMMsForUnit.add(i);
            }
        }
    }

    public int countVisibleMMsForUnit() {
        return visibleMMsForUnit.size();
    }

    public String visibleMMForUnit(int visibleIdx) {
        return mmNames.get(visibleMMsForUnit.get(visibleIdx));
    }

    /**
     * visibleIdx is a position in visibleMMsForUnit. It is turned into a measurement index (key)
     * that addresses visibleMMUnits and selectedUnits.
     */
    public int countUnits(int visibleIdx) {
        int key = visibleMMsForUnit.get(visibleIdx);
        return visibleMMUnits.get(key).size();
    }

    public String unit(int visibleIdx, int idx) {
        int key = visibleMMsForUnit.get(visibleIdx);
        return visibleMMUnits.get(key).get(idx).name;
    }

    public boolean isUnitSelected(int visibleIdx, int idx) {
        int key = visibleMMsForUnit.get(visibleIdx);
        // Compares with Unit.equals against the stored selection for that measurement.
        return visibleMMUnits.get(key).get(idx).equals(selectedUnits.get(key));
    }
    public void selectUnit(int visibleIdx, int idx) {
        int key = visibleMMsForUnit.get(visibleIdx);
        selectedUnits.set(key, visibleMMUnits.get(key).get(idx));
    }
    /**
     * Maps measurement id to selected unit id, leaving out measurements without a unit.
     */
    Map<String, String> selectedUnits() {
        Map<String, String> selected = new HashMap<>();
        for (int idx = 0; idx < mmUniqueIds.size(); ++idx) {
            Unit unit = selectedUnits.get(idx);
            if (unit != null) {
                selected.put(mmUniqueIds.get(idx), unit.id);
            }
        }

        return selected;
    }
    /**
     * Restores units by id, skipping unknown measurement or unit ids. Restored units are used as
     * stored, without passing through closest for the current system.
     */
    void selectUnits(Map<String, String> selected) {
        for (int idx = 0; idx < mmUniqueIds.size(); ++idx) {
            String unitId = selected.get(mmUniqueIds.get(idx));
            if (unitId != null) {
                Unit unit = unitById.get(unitId);
                if (unit != null) {
                    selectedUnits.set(idx, unit);
                }
            }
        }
    }

    /**
     * Two-level filter: rows are dimension metas and columns their dimensions, kept in parallel id
     * and name lists with boolean flags. Build it with addDm and addDim, then call finishInit
     * once; the flag arrays are sized there and do not grow afterwards.
     */
    public static class DimFilters {
        private final List<String> dmIds = new ArrayList<>();
        private final List<String> dmNames = new ArrayList<>();
        private final List<List<String>> dimIds = new ArrayList<>();
        private final List<List<String>> dimNames = new ArrayList<>();
        private boolean[] expanded;
        private boolean[][] dimSelected;


        void addDm(String id, String name) {
            dmIds.add(id);
            dmNames.add(name);
            dimIds.add(new ArrayList<>());
            dimNames.add(new ArrayList<>());

        }
        /**
         * Appends to the most recently added meta, so at least one addDm call must come first;
         * otherwise get(-1) throws.
         */
        void addDim(String id, String name) {
            dimIds.get(dimIds.size() - 1).add(id);
            dimNames.get(dimNames.size() - 1).add(name);

        }
        /**
         * All expansion and selection flags start false.
         */
        void finishInit() {
            expanded = new boolean[dmIds.size()];
            dimSelected = new boolean[dimIds.size()][];
            for (int i = 0; i < dimIds.size(); ++i) {
                dimSelected[i] = new boolean[dimIds.get(i).size()];
            }
        }

        public int countDimRows() {
            return dmIds.size();
        }
        public String dm(int row) {
            return dmNames.get(row);
        }
        int countDims(int row) {
            return dimNames.get(row).size();
        }
        boolean isExpanded(int row) {
            return expanded[row];
        }
        String dim(int row, int col) {
            return dimNames.get(row).get(col);
        }
        boolean isDimSelected(int row, int col) {
            return dimSelected[row][col];
        }
        public int countSelectedDims() {
            int cnt = 0;
            for (boolean[] row : dimSelected) {
                for (boolean a : row) {
                    if (a) {
                        ++cnt;
                    }
                }
            }
            return cnt;
        }

        public DimensionsSelectionAdapter dimAdapter(int row) {
            return new DimensionsSelectionAdapter(row, this);
        }

        public void toggleDim(int row, int col) {
            dimSelected[row][col] = !dimSelected[row][col];
        }
        public void toggleExpanded(int row) {
            expanded[row] = !expanded[row];
        }

        /**
         * Additive restore: marks the dimensions listed under their meta id and never clears a
         * flag. Ids not in the model are ignored.
         */
        void selectDimIds(Map<String, Collection<String>> selected) {
            for (int i = 0; i < dimSelected.length; ++i) {
                for (int j = 0; j < dimSelected[i].length; ++j) {
                    Collection<String> subList = selected.get(dmIds.get(i));
                    if (subList != null && subList.contains(dimIds.get(i).get(j))) {
                        dimSelected[i][j] = true;
                    }
                }
            }
        }

        /**
         * Maps meta id to selected dimension ids; metas without a selection get no key.
         */
        Map<String, Collection<String>> selectedDimIds() {
            Multimap<String, String> ids = ArrayListMultimap.create();
            for (int i = 0; i < dimSelected.length; ++i) {
                for (int j = 0; j < dimSelected[i].length; ++j) {
                    if (dimSelected[i][j]) {
                        ids.put(dmIds.get(i), dimIds.get(i).get(j));
                    }
                }
            }

            return ids.asMap();
        }
    }
    /**
     * New row inputs start at 0, and new range inputs at [0, 0]; the column methods below do the
     * same.
     */
    public void addRowNumberInput() {
        selectedPlotRows.add(0);
    }
    public void addRowRangeInput() {
        selectedPlotRowRanges.add(new Range<>(0, 0));
    }
    /**
     * index is an int, so List.remove removes by position, not by value.
     */
    public void deleteRowNumberInput(int index) {
        selectedPlotRows.remove(index);
    }
    public void deleteRowRangeInput(int index) {
        selectedPlotRowRanges.remove(index);
    }
    /**
     * Positions at or past the end are ignored instead of extending the list.
     */
    public void onRowValueChange(int index, Integer value) {
        if (selectedPlotRows.size() <= index) {
            return;
        }

        selectedPlotRows.set(index, value);
    }
    public void onRowValueRangeChange(int index, Range<Integer> value) {
        if (selectedPlotRowRanges.size() <= index) {
            return;
        }

        selectedPlotRowRanges.set(index, value);
    }
    public void addColumnNumberInput() {
        selectedPlotColumns.add(0);
    }
    public void addColumnRangeInput() {
        selectedPlotColumnRanges.add(new Range<>(0, 0));
    }
    public void deleteColumnNumberInput(int index) {
        selectedPlotColumns.remove(index);
    }
    public void deleteColumnRangeInput(int index) {
        selectedPlotColumnRanges.remove(index);
    }
    public void onColumnValueChange(int index, Integer value) {
        if (selectedPlotColumns.size() <= index) {
            return;
        }

        selectedPlotColumns.set(index, value);
    }
    public void onColumnValueRangeChange(int index, Range<Integer> value) {
        if (selectedPlotColumnRanges.size() <= index) {
            return;
        }

        selectedPlotColumnRanges.set(index, value);
    }
    /**
     * Returns the live list, so a caller's changes alter the filter directly.
     */
    public List<Integer> getSelectedPlotRows() {
        return selectedPlotRows;
    }
    public List<Range<Integer>> getSelectedPlotRowRanges() {
        return selectedPlotRowRanges;
    }
    public List<Integer> getSelectedPlotColumns() {
        return selectedPlotColumns;
    }
    public List<Range<Integer>> getSelectedPlotColumnRanges() {
        return selectedPlotColumnRanges;
    }
    /**
     * Replaces the list reference, so later add, delete and change calls modify the list passed
     * in.
     */
    public void setSelectedPlotRows(List<Integer> selectedPlotRows) {
        this.selectedPlotRows = selectedPlotRows;
    }
    public void setSelectedPlotRowRanges(List<Range<Integer>> selectedPlotRowRanges) {
        this.selectedPlotRowRanges = selectedPlotRowRanges;
    }
    public void setSelectedPlotColumns(List<Integer> selectedPlotColumns) {
        this.selectedPlotColumns = selectedPlotColumns;
    }
    public void setSelectedPlotColumnRanges(List<Range<Integer>> selectedPlotColumnRanges) {
        this.selectedPlotColumnRanges = selectedPlotColumnRanges;
    }
    // adapters
    public final SelectionAdapter plotOrderAdapter = new SelectionAdapter() {
        @Override
        public String name(int which) {
            // Two fixed entries, 0 by name and 1 by walking order, the same mapping as
            // selectPlotOrder(int).
            if (which == 0) {
                return FieldTrialsApplication.getInstance().getString(R.string.by_name);
            } else {
                return FieldTrialsApplication.getInstance().getString(R.string.by_walking_order);
            }
        }

        @Override
        public boolean isSelected(int which) {
            if (which == 0) {
                return plotOrder.equals(PlotOrder.NAME);
            } else {
                return plotOrder.equals(PlotOrder.WALKING_ORDER);
            }
        }

        @Override
        public int count() {
            return 2;
        }

        @Override
        public boolean isExpanded() {
            return true;
        }
    };
    /**
     * Lists headers in build order, not display order, and reports visibility by header id.
     */
    public final SelectionAdapter visibleHeadersAdapter = new SelectionAdapter() {
        @Override
        public String name(int which) {
            return headerNames.get(which);
        }

        @Override
        public boolean isSelected(int which) {
            return visibleHeaderIds.contains(headerIds.get(which));
        }

        @Override
        public int count() {
            return headerNames.size();
        }

        @Override
        public boolean isExpanded() {
            return visibleHeadersExpanded;
        }
    };

    /**
     * Visits appear in query order, and selection is checked by visit id.
     */
    public final SelectionAdapter visitsAdapter = new SelectionAdapter() {
        @Override
        public String name(int which) {
            return visitNames.get(which);
        }

        @Override
        public boolean isSelected(int which) {
            return selectedVisits.contains(visitIds.get(which));
        }

        @Override
        public int count() {
            return visitNames.size();
        }

        @Override
        public boolean isExpanded() {
            return visitsExpanded;
        }
    };

    /**
     * Lists only selected measurements, so every entry reports itself as selected.
     */
    public final SelectionAdapter selectedMMsAdapter = new SelectionAdapter() {
        @Override
        public String name(int which) {
              return selectedMM(which);
        }

        @Override
        public int count() {
              return countSelectedMMs();
        }

        @Override
        public boolean isExpanded() {
            return true;
        }

        @Override
        public boolean isSelected(int which) {
              return true;
        }
    };

    /**
     * Unit systems appear in name order, and selection is decided by UnitSystem.equals against
     * selectedUnitSystem.
     */
    public final SelectionAdapter unitSystemAdapter = new SelectionAdapter() {
        @Override
        public String name(int which) {
            return unitSystems.get(which).name;
        }

        @Override
        public boolean isSelected(int which) {
            return unitSystems.get(which).equals(selectedUnitSystem);
        }

        @Override
        public int count() {
            return unitSystems.size();
        }

        @Override
        public boolean isExpanded() {
            return true;
        }
    };
}
