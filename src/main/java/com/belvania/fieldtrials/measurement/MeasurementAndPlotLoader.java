/*
 * Loads what the measurement screen needs for one dataset: the dataset with its dimension metas
 * and measurement metas, its plots, the non-deleted facts matching the selected dimension values,
 * and those facts' extras. load() runs the sequence. It gets the DAOs and the dataset, fills in
 * missing dimension values, and queries plots and facts. It then groups facts by plot through a
 * raw SQL join, adds draft facts for missing dimension combinations, sets the dataset and
 * dimension values on the facts, and builds one item per fact. The DAO fields are set only inside
 * load(), and createMissingDraftFacts changes the fact list and the plot multimap passed to it.
 */
package com.belvania.fieldtrials.measurement;

import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.belvania.fieldtrials.activities.base.BaseActivity;
import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.dao.BaseFactDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionMetaDao;
import com.belvania.fieldtrials.backend.db.dao.ExtraDao;
import com.belvania.fieldtrials.backend.db.models.AbstractFact;
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithId;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.FactRanking;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.utils.CollectionUtils;
import com.belvania.fieldtrials.utils.Dao;
import com.belvania.fieldtrials.views.loaders.DatabaseLoader;
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class MeasurementAndPlotLoader extends DatabaseLoader<MeasurementAndPlotData> {

    /**
     * The four DAO fields stay null until load() assigns them, so fetchDataset, searchFacts,
     * searchFactExtras and computeFactsByPlot work only when called from load().
     */
    private BaseDao<Dataset, String> datasetDao;

    private DimensionMetaDao dmDao;

    private BaseFactDao<Fact> factDao;

    private ExtraDao extraDao;

    private final User user;

    private final String datasetId;

    /**
     * Identifiers (or dates for {@link DatasetDimensionMeta#isDate()}), one per dataset
     * dimension meta
     */
    private List<IdOrDate> dimensionIds;

    /**
     * When non-null and the dataset uses plots, restricts the facts to this reference dimension;
     * it is also passed to the plot query.
     */
    private String referenceDimId;

    /**
     * When set, only this one fact is queried and no draft facts are created.
     */
    private String factId;

    private boolean canAdd;

    MeasurementAndPlotLoader(
            BaseActivity context, User user, String datasetId, List<IdOrDate> dimensionIds,
            String referenceDimId, String factId, boolean canAdd) {
        super(context);
        this.user = user;
        this.datasetId = datasetId;

        this.dimensionIds = dimensionIds;
        this.referenceDimId = referenceDimId;

        this.factId = factId;
        this.canAdd = canAdd;
    }

    /**
     * Loads the dataset row and then fills in its trial, dataset dimension metas, trait limits,
     * dimensions and measurement metas. load() relies on these, for example on
     * getDatasetDimensionMetas() and getMeasurementMetas().
     */
    private Dataset fetchDataset() throws SQLException {
        Dataset dataset = datasetDao.queryForId(datasetId);

        Dao.dataset.fetchTrial(dataset);

        dataset.fetchDatasetDimensionMetas();
        dataset.fetchTraitLimits();
        dmDao.queryByDatasetDimensionMeta(dataset);
        Dao.mm.fetchMeasurementMetas(dataset);
        return dataset;
    }

    /**
     * Plots for the selected dimension values and reference dimension, sorted by ascending plot
     * number.
     */
    static List<Plot> searchPlots(
            Dataset dataset, List<IdOrDate> dimensionIds, String referenceDimId) throws
            SQLException {
        return Dao.plot
                .queryPlots(dataset, dimensionIds, referenceDimId)
                .orderBy("number", true)
                .query();
    }

    /**
     * Builds one AND query over the fact table. Each restriction is pushed on the ORMLite Where
     * stack and also kept in whereList, and where.and(whereList.size()) then joins exactly that
     * many clauses, so any clause added here must also go into whereList. Example: with no mm, no
     * plot and no factId but one selected dimension, the query ANDs deleted, dataset_id, that
     * dimension filter and one IN clause per required or plot dimension meta.
     */
    private <T extends AbstractFact> List<T> searchFacts(
            BaseFactDao<T> factDao, Dataset dataset, BrameTor mm) throws SQLException {
        Map<DatasetDimensionMeta, IdOrDate> valuesByDDM = dataset
                .mapDimensionValues(dimensionIds);

        QueryBuilder<T, UUID> queryBuilder = factDao.queryBuilder();
        Where<T, UUID> where = queryBuilder.where();
        List<Where<T, UUID>> whereList = Lists.newArrayList(
                where.eq("deleted", false),
                where.eq("dataset_id", datasetId));

        if (mm != null) {
            // fetch all facts for user/plot/dataset/mm (which include possibly differentiating
            // dimensions)
            whereList.add(where.eq("brameTor_id", mm.getId()));
        }

        // Fetch facts with the supplied dimension values
        for (DatasetDimensionMeta ddm : valuesByDDM.keySet()) {
            IdOrDate value = valuesByDDM.get(ddm);
            if (mm == null || !ddm.equals(mm.datasetDimensionMeta)) {
                // ignore the DDM of the measurement meta
                whereList.add(factDao.whereClauseFilterDimension(where, ddm, value));
            }
        }

        // Restrict required and plot dimension meta to their known dimensions
        for (DatasetDimensionMeta ddm : dataset.getDatasetDimensionMetas()) {
            if (ddm.required || ddm.useForPlot) {
                if (mm == null || !ddm.equals(mm.datasetDimensionMeta)) {
                    // ignore the DDM of the measurement meta
                    whereList.add(where
                            .in(AbstractFact.getDimensionAttr(ddm),
                                    Iterables.transform(ddm.getDimensions(),
                                            AbstractModelWithId::getId)));
                }
            }
        }

        // Fetch facts for a Plot if supplied and the trial uses plots
        if (referenceDimId != null && dataset.hasPlots()) {
            whereList.add(where.eq("referenceDimId", referenceDimId));
        }

        String factId = this.factId;
        if (factId != null) {
            // UUID.fromString throws IllegalArgumentException if factId is not a UUID string.
            whereList.add(where.eq("_id", UUID.fromString(factId)));
        }

        where.and(whereList.size());
        List<T> facts = queryBuilder.query();
        for (T fact : facts) {
            // Assign dataset without a new query
            fact.dataset = dataset;
        }
        return facts;
    }

    /**
     * Makes sure a fact exists for each combination of dimension values the user must specify,
     * adding drafts where none exists. Each dimension to specify gives either its selected id or
     * all ids of its dimensions, and the cartesian product of these lists gives the combinations.
     * Example: A selected as a1 and B unset with b1, b2 give [a1, b1] and [a1, b2]. If a stored
     * fact already has the [a1, b1] fingerprint, only [a1, b2] gets a draft. Returns every
     * combination, including those that already had facts.
     */
    private <T extends AbstractFact> List<Map<DatasetDimensionMeta, String>> createMissingDraftFacts(
            Class<T> clazz, BaseFactDao<T> factDao, Dataset dataset,
            List<Plot> plots, List<T> dbFactsToComplete, Multimap<Plot, T> factsByPlot,
            boolean datasetHasPlots, DatasetDimensionMeta excludedDimension) {

        List<Map<DatasetDimensionMeta, String>> dimCombinaisonsCreated = new ArrayList<>();
        Map<DatasetDimensionMeta, IdOrDate> valuesByDDM = dataset
                .mapDimensionValues(dimensionIds);

        // Keep the DDM that the draft facts have to specify: with plots, the required DDM not
        // used for plots; without plots, the required DDM and those used for plots.
        // A DDM without a selected value gets a draft fact for each of its possible values.
        Map<DatasetDimensionMeta, IdOrDate> filteredValuesByDDM = Maps.filterKeys(valuesByDDM,
                ddm -> !ddm.equals(excludedDimension) && (
                        datasetHasPlots && ddm.isRequired() &&
                                !ddm.useForPlot || !datasetHasPlots
                                && (ddm.isRequired() || ddm.useForPlot)));

        // To keep it consistent, sort dimension meta by ascending internalOrder
        List<DatasetDimensionMeta> dimsToSpecify = Lists.newArrayList(filteredValuesByDDM.keySet());
        // The order must stay fixed because the fact fingerprints and the cartesian product below
        // are both computed over dimsToSpecify in this order.
        Collections.sort(dimsToSpecify, new DatasetDimensionMeta.InternalOrderComparator());

        List<List<String>> dimensionChoices = Lists.newArrayList();

        for (DatasetDimensionMeta ddm : dimsToSpecify) {
            IdOrDate dim = filteredValuesByDDM.get(ddm);
            // An unset value expands to every dimension id of the meta, so a meta with no
            // dimensions gives an empty choice list, and the product then has no combinations at
            // all.
            dimensionChoices.add(!dim.isNull() ?
                    Collections.singletonList(dim.getId()) :
                    Lists.transform(ddm.getDimensions(), AbstractModelWithId::getId));
        }

        // Keep track of facts by dimension fingerprint
        Multimap<Plot, String> plotDimensionFingerprints = datasetHasPlots ?
                Multimaps.transformValues(factsByPlot,
                        (fact) -> fact.dimensionFingerprint(dimsToSpecify)) : null;
        Set<String> dimensionFingerprints = null;
        if (!datasetHasPlots) {
            dimensionFingerprints = FluentIterable.from(dbFactsToComplete)
                    .transform((fact) -> fact.dimensionFingerprint(dimsToSpecify)).toSet();
        }

        // Generate fingerprints of possible dimension combinations
        List<List<String>> dimensionPerms = Lists.cartesianProduct(dimensionChoices);

        for (List<String> dims : dimensionPerms) {
            String fingerprint = CollectionUtils.fingerprint(dims);

            Map<DatasetDimensionMeta, String> ddmToDim = CollectionUtils.zip(dimsToSpecify, dims);

            dimCombinaisonsCreated.add(ddmToDim);

            if (!datasetHasPlots) {
                if (!dimensionFingerprints.contains(fingerprint)) {
                    // No existing facts for this dimension combination
                    dbFactsToComplete.add(factDao.createDraft(clazz, dataset, user, ddmToDim, null));
                }
            } else {
                // We have to generate new facts for every plot
                for (Plot p : plots) {
                    // Each plot lacking this fingerprint gets its own draft, so three plots and
                    // two missing combinations can add up to six drafts.
                    if (!plotDimensionFingerprints.containsEntry(p, fingerprint)) {
                        factsByPlot.put(p, factDao.createDraft(clazz, dataset, user, ddmToDim, p));
                    }
                }
            }
        }

        // With plots, the flat list is rebuilt from the multimap, so it holds stored and draft
        // facts in the multimap's plot and fact order.
        if (datasetHasPlots) {
            dbFactsToComplete.clear();
            dbFactsToComplete.addAll(factsByPlot.values());
        }
        return dimCombinaisonsCreated;
    }

    /**
     * Loads the non-deleted extras of the stored facts and groups them by the fact's ephemeral ID,
     * the key populateItems looks up. Each extra's fact reference is replaced with the loaded
     * instance, so the extra and the item share one fact object. Facts without extras get no
     * entry, so lookups for them return null.
     */
    private Map<UUID, List<Extra>> searchFactExtras(List<Fact> dbFactsToComplete)
            throws SQLException {
        Map<UUID, List<Extra>> extrasForFacts = new HashMap<>();
        Map<UUID, Fact> factById = getFactById(dbFactsToComplete);

        List<Extra> extras = fetchExtrasByFacts("fact_id", factById.keySet());

        for (Extra extra : extras) {
            extra.fact = factById.get(extra.fact.id);
            extra.dataset = extra.fact.dataset;
            UUID id = extra.fact.getEphemeralID();
            if (!extrasForFacts.containsKey(id)) {
                extrasForFacts.put(id, new ArrayList<>());
            }
            extrasForFacts.get(id).add(extra);
        }
        return extrasForFacts;
    }

    /**
     * Indexes facts by database id and skips those with a null id. uniqueIndex throws
     * IllegalArgumentException if two facts share an id. The result is copied into a HashMap.
     */
    private <T extends AbstractFact> Map<UUID, T> getFactById(List<T> dbFactsToComplete) {
        return Maps.newHashMap(Maps
                .uniqueIndex(Iterables.filter(dbFactsToComplete, input -> input.id != null),
                        input -> input.id));
    }

    /**
     * Non-deleted extras whose factColumnFilter column holds one of factIds.
     */
    private List<Extra> fetchExtrasByFacts(String factColumnFilter, Collection<UUID> factIds)
            throws SQLException {
        return extraDao.queryBuilder().where().eq("deleted", false).and()
                .in(factColumnFilter, factIds).query();
    }

    /**
     * Attaches the dataset to every fact and ranking, and writes the selected values of optional,
     * non-plot dimensions onto them, so stored and draft facts carry the current selection. Facts
     * in dbFacts and in factsByPlot are both processed, so either collection can be used
     * afterwards.
     */
    private void prepareFactsAndExtras(
            Dataset dataset, List<Fact> dbFactsToComplete,
            Map<BrameTor, List<FactRanking>> rankings,
            Multimap<Plot, Fact> factsByPlot) {
        // Prepare the dimensions for faster access
        Map<DatasetDimensionMeta, IdOrDate> valuesByDDM = dataset
                .mapDimensionValues(dimensionIds);

        // Only the non-required, non-plot dimensions that have a value are set on the facts
        Map<DatasetDimensionMeta, IdOrDate> noneRequiredDimension = Maps
                .filterEntries(valuesByDDM,
                        input -> !input.getKey().isRequired() &&
                                !input.getKey().useForPlot && !input.getValue().isEmpty());

        for (Fact f : dbFactsToComplete) {
            f.dataset = dataset;
            f.setDimensions(f.referenceDimId, noneRequiredDimension);
        }

        for (Map.Entry<BrameTor, List<FactRanking>> entry : rankings.entrySet()) {
            // Ignore the DDM of the ranking's measurement meta
            Map<DatasetDimensionMeta, IdOrDate> filteredDimension = Maps
                    .filterKeys(noneRequiredDimension, (ddm) ->
                            !ddm.equals(entry.getKey().datasetDimensionMeta));
            for (FactRanking fr : entry.getValue()) {
                fr.dataset = dataset;
                fr.setDimensions(fr.referenceDimId, filteredDimension);
            }
        }

        for (Fact f : factsByPlot.values()) {
            f.dataset = dataset;
            f.setDimensions(f.referenceDimId, noneRequiredDimension);
        }
    }

    private void preparePlots(Dataset dataset, List<Plot> plots) {
        for (Plot p : plots) {
            p.dataset = dataset;
        }
    }

    /**
     * The order matters here. Facts are grouped by plot before drafts are created, because
     * createMissingDraftFacts adds drafts to that multimap and, with plots, rebuilds dbFacts from
     * it. Extras are searched after that, and prepareFactsAndExtras runs on the final fact lists
     * before the items are built.
     */
    @Override
    protected MeasurementAndPlotData load() throws Exception {
        datasetDao = getDao(Dataset.class);
        dmDao = getDao(DimensionMeta.class);
        factDao = getDao(Fact.class);
        extraDao = getDao(Extra.class);

        final Dataset dataset = fetchDataset();

        List<DatasetDimensionMeta> ddms = dataset.getDatasetDimensionMetas();

        // A null selection becomes one value per dataset dimension meta, in the same order, so
        // positions in dimensionIds line up with getDatasetDimensionMetas().
        if (dimensionIds == null) {
            dimensionIds = new ArrayList<>(ddms.size());
            // Default to the current date for date dimension meta, no value otherwise
            for (int i = 0; i < ddms.size(); i++) {
                DatasetDimensionMeta ddm = ddms.get(i);
                if (ddm.isDate()) {
                    dimensionIds.add(IdOrDate.with(new Date()));
                } else {
                    dimensionIds.add(IdOrDate.noValue());
                }
            }
        }

        List<BrameTor> nonRankingMeasurements = dataset.getMeasurementMetas();

        List<Plot> dbPlots = searchPlots(dataset, dimensionIds, referenceDimId);

        List<Fact> dbFacts = searchFacts(factDao, dataset, null);

        Multimap<Plot, Fact> factsByPlot = computeFactsByPlot(dataset, dbPlots, dbFacts);

        boolean hasPlots = dataset.hasPlots();

        List<Map<DatasetDimensionMeta, String>> reqDimCombinations;
        if (factId == null) {
            // Fill in missing facts as blank drafts, this way every measurement made has an
            // associated fact.
            reqDimCombinations = createMissingDraftFacts(
                    Fact.class, factDao, dataset, dbPlots, dbFacts, factsByPlot, hasPlots, null);
        } else {
            // When matching a factId, we are only interested in editing existing data
            reqDimCombinations = new ArrayList<>();
        }

        // Runs after draft creation, so dbFacts may hold drafts; any fact without a database id is
        // skipped by getFactById.
        Map<UUID, List<Extra>> extrasByFact = searchFactExtras(dbFacts);

        preparePlots(dataset, dbPlots);

        MeasurementAndPlotData measurementAndPlotData = new MeasurementAndPlotData(dbHelper,
                canAdd);

        measurementAndPlotData.user = user;

        measurementAndPlotData.reqDimCombinations = reqDimCombinations;

        measurementAndPlotData.trial = Dao.trial.queryForId(dataset.trial.id);
        measurementAndPlotData.dataset = dataset;

        // Every measurement meta starts out visible.
        measurementAndPlotData.measurementsVisibility = Maps
                .toMap(nonRankingMeasurements, (mm) -> true);
        measurementAndPlotData.preferredUnitSystem = measurementAndPlotData.dataset.trial.unitSystem;

        measurementAndPlotData.plots = dbPlots;
        measurementAndPlotData.nonRankingMeasurementMetas = new ArrayList<>();
        Map<BrameTor, List<FactRanking>> rankings = new HashMap<>();

        Map<UUID, List<Extra>> extrasByFactRanking = new HashMap<>();

        measurementAndPlotData.nonRankingMeasurementMetas.addAll(nonRankingMeasurements);

        // One scrolling position is kept when there is a main tab, none otherwise.
        int mainTab = (measurementAndPlotData.hasMainTab() ? 1 : 0);
        measurementAndPlotData.scrollingPositions = new int[mainTab];

        prepareFactsAndExtras(dataset, dbFacts, rankings, factsByPlot);

        populateItems(hasPlots, dbPlots, factsByPlot, dbFacts, rankings, extrasByFact,
                extrasByFactRanking, measurementAndPlotData);

        return measurementAndPlotData;
    }

    /**
     * Groups facts under the plot they belong to. A raw SQL join pairs each non-deleted fact of
     * this dataset with non-deleted plots that share its reference dimension (IS also matches two
     * nulls) and trial. For each plot dimension meta, both sides must have the same value or both
     * no value. The multimap orders plots by number then id, and facts by creation time then
     * ephemeral ID, which sets the item order.
     */
    private Multimap<Plot, Fact> computeFactsByPlot(Dataset dataset, List<Plot> plots,
            List<Fact> facts) throws SQLException {
        List<DatasetDimensionMeta> dimensionKeys = dataset.getPlotDatasetDimensionMetas();
        final Map<String, Plot> plotsById = Maps.uniqueIndex(plots, (p) -> p.id);

        Multimap<Plot, Fact> factsByPlot = TreeMultimap.create(
                Ordering.natural().onResultOf((Plot p) -> p.number)
                        .compound(Ordering.natural().onResultOf(p -> p.id)),
                Ordering.natural().onResultOf((Fact f) -> f.createdTimestamp)
                        .compound(Ordering.natural().onResultOf(f -> f.getEphemeralID())));

        // With no plots or no facts the query is skipped and an empty multimap is returned.
        if (!plots.isEmpty() && !facts.isEmpty()) {
            List<String> conditions = Lists.transform(dimensionKeys, (ddm) -> {
                String dimensionRef = Fact.getDimensionAttr(ddm);
                String plotDim = Plot.getDimensionAttr(ddm.master);
                // Fact dimension matches Plot dimension, or both have no dimension
                return String.format("(" +
                                        "dataset.`%s` = plot.`%s` AND " +
                                        "    (" +
                                        "fact.`%s` = plot.`%s` OR " +
                                        "    (fact.`%s` IS NULL AND plot.`%s` IS NULL)" +
                                        ")" +
                                        ")",
                                "trial_id", "trial_id",
                                dimensionRef, plotDim,
                                dimensionRef, plotDim);
            });

            // Facts should match their dataset plots and reference dimension

            // Also since ordering is performed using Multimap we have to group them by
            // in Java.
            String intersect = String.format(
                    "SELECT fact.`%s`, plot.`%s` FROM fact " +
                            "JOIN dataset ON dataset._id = fact.dataset_id " +
                            "JOIN plot ON plot.referenceDimId IS fact.referenceDimId AND %s " +
                            "WHERE plot.deleted = 0 AND fact.deleted = 0 AND fact.`%s` = ?",
                    "_id", "_id",
                    Joiner.on(" AND ").join(conditions),
                    "dataset_id"
            );

            // (FactId, PlotId) rows pairs
            Map<UUID, String> matchingFacts = new HashMap<>();
            GenericRawResults<String[]> factPlotsRawResults = factDao.queryRaw(intersect, datasetId);
            for (String[] factPlotPair : factPlotsRawResults.getResults()) {
                // If a fact matches several plots, a later row overwrites an earlier one, so each
                // fact ends up under one plot.
                matchingFacts.put(UUID.fromString(factPlotPair[0]), factPlotPair[1]);
            }

            // Facts without a match, or matched to a plot not among the loaded plots, are left out
            // of the multimap.
            factsByPlot.putAll(Multimaps.index(
                    Iterables.filter(facts, (input) -> {
                        String plotId = matchingFacts.get(input.id);
                        return plotId != null && plotsById.containsKey(plotId);
                    }),
                    (f) -> {
                        String plotId = matchingFacts.get(f.id);
                        return plotsById.get(plotId);
                    }));
        }
        return factsByPlot;
    }

    /**
     * Builds one FactMeasurementItem per fact, but only when the dataset has non-ranking
     * measurement metas. The replicate flag is false for the first fact and true for the rest: per
     * plot when plots are used, across the whole list otherwise. Example: a plot with facts f1, f2
     * gives f1 replicate=false and f2 replicate=true, and the next plot starts again at false.
     */
    private void populateItems(
            boolean hasPlots, List<Plot> dbPlots, Multimap<Plot, Fact> factsByPlot,
            List<Fact> dbFacts, Map<BrameTor, List<FactRanking>> rankings,
            Map<UUID, List<Extra>> extrasByFact,
            Map<UUID, List<Extra>> extrasByFactRanking, MeasurementAndPlotData data)
            throws SQLException {

        data.nonRankingItems = new ArrayList<>(dbPlots.size());
        if (data.nonRankingMeasurementMetas.size() > 0) {
            if (hasPlots) {
                for (Plot p : dbPlots) {
                    boolean replicate = false;
                    for (Fact f : factsByPlot.get(p)) {
                        // Null when the fact has no stored extras.
                        List<Extra> itemExtras = extrasByFact.get(f.getEphemeralID());
                        FactMeasurementItem factItem = new FactMeasurementItem(
                                data.trial, f, itemExtras, p, replicate);
                        data.assignStableId(factItem);
                        data.nonRankingItems.add(factItem);
                        replicate = true;
                    }
                }
            } else {
                boolean replicate = false;
                for (Fact f : dbFacts) {
                    List<Extra> itemExtras = extrasByFact.get(f.getEphemeralID());
                    FactMeasurementItem factItem = new FactMeasurementItem(
                            data.trial, f, itemExtras, null, replicate);
                    data.assignStableId(factItem);
                    data.nonRankingItems.add(factItem);
                    replicate = true;
                }
            }
        }
    }
}
