/*
 * Holds the in-memory state behind a measurement list: the trial and dataset, the ordered
 * non-ranking measurement items with their plots, which measurement metas are shown, and filters
 * that hide completed values or non-matching plot names. Items get stable numeric ids keyed by
 * their fact's ephemeral id. New plots become one draft fact per required dimension combination,
 * placed after the last item with the same range and site. Saving and refreshing go through the
 * fact DAO's inTransactionAsync, with the caller's callback run from its success handler. A
 * refresh collects ids first, queries them inside the transaction, then copies state back onto the
 * local items.
 */
package com.belvania.fieldtrials.measurement;

import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.dao.BaseFactDao;
import com.belvania.fieldtrials.backend.db.dao.ExtraDao;
import com.belvania.fieldtrials.backend.db.dao.FactDao;
import com.belvania.fieldtrials.backend.db.models.AbstractMeasurableModel;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Extra;
import com.belvania.fieldtrials.backend.db.models.Fact;
import com.belvania.fieldtrials.backend.db.models.FactRanking;
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint;
import com.belvania.fieldtrials.backend.db.models.BrameTor;
import com.belvania.fieldtrials.backend.db.models.BrameTorType;
import com.belvania.fieldtrials.backend.db.models.Plot;
import com.belvania.fieldtrials.backend.db.models.Trial;
import com.belvania.fieldtrials.backend.db.models.UnitSystem;
import com.belvania.fieldtrials.backend.db.models.User;
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;
import com.belvania.fieldtrials.utils.Callback;
import com.belvania.fieldtrials.utils.LogUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MeasurementAndPlotData {
    private static final String TAG = "MeasurementAndPlotData";

    public Trial trial;
    public Dataset dataset;
    public UnitSystem preferredUnitSystem;

    User user;

    /**
     * Each map is one set of required dimension values; insertPlot creates one draft fact per
     * entry for a new plot.
     */
    List<Map<DatasetDimensionMeta, String>> reqDimCombinations;

    List<MeasurementItem> nonRankingItems;
    List<BrameTor> nonRankingMeasurementMetas;
    /**
     * Per-meta display flag: hideCompleted only checks metas mapped to true, and isVisible(item,
     * mm) treats a null or empty map as all metas visible.
     */
    Map<BrameTor, Boolean> measurementsVisibility;

    List<Plot> plots;

    int[] scrollingPositions;

    /**
     * Starts at 1 and only grows, so ids handed out by this instance are not reused.
     */
    private long nextStableId = 1;
    /**
     * Keyed by ephemeral id rather than database id, since a fact's database id may still be null
     * (RecordRefresh skips null ids).
     */
    private Map<UUID, Long> factStableIds = new HashMap<>();

    boolean showCompleted = true;
    /**
     * Both sets are filled only by hideCompleted and emptied only by showCompleted.
     */
    private Set<MeasurementItem> completedItems = new HashSet<>();
    private Set<Pair<MeasurementItem, BrameTor>> completedMeasurements = new HashSet<>();

    private String plotNameFilter = null;

    private boolean canAdd;
    DatabaseOpenHelper databaseHelper;

    MeasurementAndPlotData(DatabaseOpenHelper databaseHelper, boolean canAdd) {
        this.databaseHelper = databaseHelper;
        this.canAdd = canAdd;
    }

    /**
     * Assigns an id lazily on first lookup, so repeated calls for the same fact return the same
     * value.
     */
    long getStableId(MeasurementItem item) {
        Long stableId = factStableIds.get(item.fact.getEphemeralID());
        return stableId == null ? assignStableId(item) : stableId.longValue();
    }

    long assignStableId(MeasurementItem item) {
        long stableId = nextStableId++;
        factStableIds.put(item.fact.getEphemeralID(), stableId);
        return stableId;
    }

    public boolean canInsertPlot(MeasurementItem item) {
        // Both positions are required because insertPlot places the new items by matching range
        // position.
        boolean hasRangeCol = item.plot != null && item.plot.rangePosition != null && item.plot.columnPosition != null;
        return canAdd && hasRangeCol && item instanceof FactMeasurementItem && dataset.getTrial().isCustomerTrial() && !dataset.getTrial().isPreview();
    }

    void insertPlot(Plot p) {
        FactDao factDao;
        try {
            factDao = (FactDao) databaseHelper.getDao(Fact.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // create one draft fact for the new plot per required dimension combination
        List<MeasurementItem> newItems = new ArrayList<>();
        // With no combinations, no items are created, though the plot may still be added to plots.
        for (Map<DatasetDimensionMeta, String> nrDims : reqDimCombinations) {
            Fact fact = factDao.createDraft(Fact.class, dataset, user, nrDims, p);
            newItems.add(new FactMeasurementItem(trial, fact, null, p, false));
        }

        // Picks the first dataset dimension meta used for plots and marked as site, then switches
        // to its master, whose value is read from each plot; a null master leaves site matching
        // off.
        DatasetDimensionMeta siteDdm = Iterables.find(dataset.getDatasetDimensionMetas(), (ddm) -> ddm != null && ddm.useForPlot && ddm.dimensionMeta.isSite(), null);
        if (siteDdm != null) siteDdm = siteDdm.master;

        // Missing site values become "" so plots without a site compare equal to each other.
        String siteValueOfP = siteDdm == null ? "" : (String) p.getDimension(siteDdm);
        if (siteValueOfP == null) siteValueOfP = "";

        // find the position right after the last item with the same range and site as the new plot
        boolean foundPlot = false;
        // i ends at the first item after the run of matching items; e.g. ranges [1,1,2,2,3] with a
        // new range-2 plot on the same site set foundPlot at index 2 and break at index 4, so new
        // items go at 4. A run that reaches the list end leaves i at size, appending.
        int i = 0;
        for (MeasurementItem item : nonRankingItems) {
            String plotSiteValue = null;
            if (item.plot != null && siteDdm != null) plotSiteValue = (String) item.plot.getDimension(siteDdm);
            if (plotSiteValue == null) plotSiteValue = "";
            if (item.plot != null && item.plot.rangePosition != null && item.plot.rangePosition.equals(p.rangePosition) && siteValueOfP.equals(plotSiteValue)) {
                foundPlot = true;
            }
            // Can only break after a match, since the item that set foundPlot also fails this
            // mismatch test.
            if (foundPlot && (item.plot == null || item.plot.rangePosition == null || !item.plot.rangePosition.equals(p.rangePosition) || !siteValueOfP.equals(plotSiteValue))) {
                break;
            }
            i++;
        }
        // If no item shares the range and site, foundPlot stays false and neither the new items
        // nor the plot are added to the lists.
        if (foundPlot) {
            nonRankingItems.addAll(i, newItems);

            plots.add(p);
        }
    }

    void refreshPlotPositions(List<Plot> plots) {
        // Guava's uniqueIndex throws IllegalArgumentException on duplicate ids; plots unknown to
        // this.plots are ignored, and only number and positions are copied onto the existing
        // objects.
        Map<String, Plot> plotsById = Maps.uniqueIndex(plots, (p) -> p.id);
        for (Plot plot : this.plots) {
            if (plotsById.containsKey(plot.id)) {
                Plot updatedPlot = plotsById.get(plot.id);
                plot.number = updatedPlot.number;
                plot.rangePosition = updatedPlot.rangePosition;
                plot.columnPosition = updatedPlot.columnPosition;
            }
        }
    }

    boolean canAddFact() {
        return canAdd && dataset.canAddFact;
    }

    void insert(FactMeasurementItem afterThis, FactMeasurementItem newItem) {
        // If afterThis is absent, indexOf gives -1 and the new item goes to position 0.
        int pos = nonRankingItems.indexOf(afterThis);
        nonRankingItems.add(pos + 1, newItem);
    }

    void remove(FactMeasurementItem item) {
        nonRankingItems.remove(item);
    }

    /**
     * Returns -1 both when afterThis is not in the list and when it is the last item.
     */
    int nextNonRankingItem(MeasurementItem afterThis) {
        int index = nonRankingItems.indexOf(afterThis);
        if (index < 0) return -1;
        index += 1;
        if (index >= nonRankingItems.size()) return -1;
        return index;
    }

    /**
     * itemPosition must be a valid index, such as a non-negative result of nextNonRankingItem.
     */
    void markFocusNext(int itemPosition) {
        nonRankingItems.get(itemPosition).focusNext = true;
    }

    /**
     * A BrameTor descriptor is written as a measurement value; any other descriptor is written as
     * a free dimension.
     */
    void setAllNonRankingItems(DynamicValuesHelper.Descriptor dimension, Object value) {
        for (MeasurementItem item : nonRankingItems) {
            if (dimension instanceof BrameTor) {
                item.setMeasurement((BrameTor) dimension, value);
            } else {
                item.setFreeDimension(dimension, value);
            }
        }
    }

    /**
     * An item counts as completed when every visible meta has a non-null value; with no visible
     * metas every item counts as completed. Each filled pair is recorded even on items that are
     * not completed, and the sets are not cleared first, so repeated calls add to them.
     */
    void hideCompleted() {
        showCompleted = false;
        for (MeasurementItem item : nonRankingItems) {
            boolean completed = true;

            for (Map.Entry<BrameTor, Boolean> entry : measurementsVisibility.entrySet()) {
                BrameTor mm = entry.getKey();
                if (!entry.getValue()) {
                    continue;
                }
                Object value = item.getMeasurement(mm);
                if (value != null) {
                    completedMeasurements.add(new Pair<>(item, mm));
                } else {
                    completed = false;
                }
            }

            if (completed) {
                completedItems.add(item);
            }
        }
    }

    void showCompleted() {
        showCompleted = true;
        completedMeasurements.clear();
        completedItems.clear();
    }

    String getPlotNameFilter() {
        return plotNameFilter;
    }

    void setPlotNameFilter(String plotNameFilter) {
        this.plotNameFilter = plotNameFilter;
    }

    /**
     * Hides items that hideCompleted marked complete or that fail the plot name filter.
     */
    boolean isVisible(MeasurementItem item) {
        return !completedItems.contains(item) && plotNameMatches(item);
    }

    private boolean plotNameMatches(MeasurementItem item) {
        // Case-insensitive substring match; a null or empty filter matches everything, while an
        // item without a plot never matches a non-empty filter.
        if (TextUtils.isEmpty(plotNameFilter)) return true;
        if (item.plot == null) return false;
        return item.plot.name.toLowerCase().contains(plotNameFilter.toLowerCase());
    }

    public boolean isVisible(MeasurementItem item, BrameTor mm) {
        if (measurementsVisibility != null && !measurementsVisibility.isEmpty() && !measurementsVisibility.get(mm)) return false;
        return !completedMeasurements.contains(new Pair<>(item, mm));
    }

    boolean hasMainTab() {
        return nonRankingMeasurementMetas.size() > 0;
    }

    DatasetDimensionMeta findDDM(String id) {
        return Iterables.find(dataset.getDatasetDimensionMetas(), (ddm) -> ddm != null && ddm.getId().equals(id), null);
    }

    /**
     * Matches the dataset dimension meta by dimension meta id and replaces the dimension's meta
     * with that dataset's instance before caching; with no match, nothing is cached.
     */
    void addToDimensionCache(Dimension dimension) {
        DatasetDimensionMeta ddm = Iterables.find(dataset.getDatasetDimensionMetas(),
                (candidate) -> candidate != null && candidate.getDimensionMeta().id.equals(dimension.getDimensionMeta().getId()), null);
        if (ddm == null) return;
        dimension.dimensionMeta = ddm.getDimensionMeta();
        ddm.addDimensionToCache(dimension);
    }

    BrameTor findMM(String id) {
        return Iterables.find(dataset.getMeasurementMetas(), (mm) -> mm != null && mm.getId().equals(id), null);
    }

    /**
     * The save runs inside a transaction; onSaved may be null, and an error in the transaction is
     * rethrown as RuntimeException.
     */
    void saveItem(MeasurementItem item, GeoJSONPoint geoPoint, Callback onSaved) {
        if (item == null) {
            LogUtils.d(TAG, "not saving item, it's null");
            return;
        }
        LogUtils.i(TAG, "saving item: " + item.fact.getId());
        try {
            BaseFactDao factDao = (BaseFactDao) databaseHelper.getDao(Fact.class);
            factDao.inTransactionAsync(() -> {
                item.save(this, geoPoint);
                LogUtils.i(TAG, "saved item: " + item.fact.getId());
                return null;
            }, dummy -> {
                if (onSaved != null) onSaved.call();

            }, e -> {
                throw new RuntimeException(e);
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * All items are saved in one transaction; errors there are logged rather than rethrown, unlike
     * saveItem.
     */
    void saveAllItems(GeoJSONPoint coords, Callback onSaved) {
        try {
            BaseFactDao factDao = (BaseFactDao) databaseHelper.getDao(Fact.class);
            factDao.inTransactionAsync(() -> {
                for (MeasurementItem item : nonRankingItems) {
                    item.save(this, coords);
                }
                return null;
            }, dummy -> {
                if (onSaved != null) onSaved.call();
            }, e -> {
                LogUtils.e(TAG, "Unable to save measurement drafts", e);
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * RecordRefresh is built before the transaction so its id lists reflect the current items;
     * onRefreshed is called without a null check.
     */
    void refreshState(Callback onRefreshed) {
        RecordRefresh recordRefresh = new RecordRefresh();

        try {
            BaseFactDao factDao = (BaseFactDao) databaseHelper.getDao(Fact.class);
            factDao.inTransactionAsync(() -> {
                recordRefresh.fetchRefreshedData();
                return null;
            }, dummy -> {
                recordRefresh.refreshState();
                onRefreshed.call();
            }, e -> {
                throw new RuntimeException(e);
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Two-phase refresh: fetchRefreshedData queries by collected ids, then refreshState copies
     * fields onto local objects; refreshState relies on the maps filled by fetchRefreshedData.
     */
    private class RecordRefresh {
        private List<UUID> factIds = new ArrayList<>();
        private List<UUID> factRankingIds = new ArrayList<>();
        private List<UUID> extraIds = new ArrayList<>();

        private Map<UUID, Fact> refreshedFacts;
        private Map<UUID, FactRanking> refreshedFactRankings;
        private Map<UUID, Extra> refreshedExtras;

        /**
         * Only facts and extras that already have a database id are collected.
         */
        RecordRefresh() {
            for (MeasurementItem localItem : nonRankingItems) {
                UUID id = localItem.fact.getId();
                if (id != null) factIds.add(id);
                addExtras(localItem.extras);
            }
        }

        private void addExtras(List<Extra> extras) {
            for (Extra extra : extras) {
                UUID id = extra.getId();
                if (id != null) extraIds.add(id);
            }
        }

        void fetchRefreshedData() throws SQLException {
            BaseFactDao factDao = (BaseFactDao) databaseHelper.getDao(Fact.class);
            BaseFactDao factRankingDao = (BaseFactDao) databaseHelper.getDao(FactRanking.class);

            ExtraDao extraDao = (ExtraDao) databaseHelper.getDao(Extra.class);

            // uniqueIndex keys the query results by id for lookup in refreshState.
            refreshedFacts = Maps.uniqueIndex(factDao.queryBuilder().where().in("_id", factIds).query(), AbstractMeasurableModel::getId);
            refreshedFactRankings = Maps.uniqueIndex(factRankingDao.queryBuilder().where().in("_id", factRankingIds).query(), AbstractMeasurableModel::getId);
            refreshedExtras = Maps.uniqueIndex(extraDao.queryBuilder().where().in("_id", extraIds).query(), AbstractMeasurableModel::getId);
        }

        void refreshState() {
            for (MeasurementItem localItem : nonRankingItems) {
                // Requires every non-ranking item's fact to be a Fact; the cast fails otherwise.
                Fact localFact = (Fact) localItem.fact;
                Fact refreshedFact = refreshedFacts.get(localFact.getId());

                // Only state, updatedAttributes and upload flags are copied, so locally entered
                // measurement values are kept.
                if (refreshedFact != null) {
                    localItem.fact.state = refreshedFact.state;
                    localItem.fact.updatedAttributes = refreshedFact.updatedAttributes;

                    for (BrameTor mm : nonRankingMeasurementMetas) {
                        // Upload flags are tracked only for picture, signature, multi-picture and
                        // file metas, addressed by the meta's order.
                        if (BrameTorType.Companion.isPictureType(mm.type) || BrameTorType.Companion.isSignatureType(mm.type)
                                || BrameTorType.Companion.isMultiPicturesType(mm.type) || BrameTorType.Companion.isFileType(mm.type)) {
                            localFact.setUploaded(mm.getOrder(), refreshedFact.getUploaded(mm.getOrder()));
                        }
                    }
                }

                // Extras are refreshed even when the item's fact was not found in the query
                // results.
                refreshExtras(localItem.extras);
            }
        }

        private void refreshExtras(List<Extra> extras) {
            for (Extra localExtra : extras) {
                Extra refreshedExtra = refreshedExtras.get(localExtra.getId());
                if (refreshedExtra != null) {
                    localExtra.state = refreshedExtra.state;
                    localExtra.updatedAttributes = refreshedExtra.updatedAttributes;
                    // Extras without a refreshed match, including those with a null id, keep their
                    // local fields.
                    localExtra.fileUploaded = refreshedExtra.fileUploaded;
                }
            }
        }
    }

}
