package app.inappmessaging.storage;

import app.chart.DatasetWithDetails;
import app.filter.store.ResultsSink;
import app.models.DatasetDimensionMetaModel;
import app.models.PlotModel;
import app.plot.filter.OverviewFilterModel;
import kotlinx.datetime.Instant;

import kotlin.Pair;
import kotlin.Triple;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestPlotAPIModel;

/**
 * Extends only ResultsSink, unlike most stores here.
 */
public interface AnalyticsDao extends ResultsSink
{
    List queryAnalytics(int id, Map values, String query, Map extras);

    Map mapAnalytics(int id, DatasetDimensionMetaModel dimension, Map values);

    /**
     * The plot's trial id, dataset id and site id, in that order; null when no plot has this id.
     */
    Triple<Integer, Integer, String> getAnalyticsByName(String name);

    /**
     * The next free (columnPosition, number) in the template plot's row, on the template's site.
     */
    Pair<Integer, Integer> getAnalyticsHandle(DatasetWithDetails dataset, PlotModel plot);

    /**
     * Two ints then two Strings, so a swap within either pair compiles.
     */
    void recordAnalytics(int id, int value, String name, String data);

    int countAnalytics(int id, Map values);

    List listAnalyticsPage(int id, int page, Map values, String query);

    /**
     * limit comes last, after query. The list and maps are raw types.
     */
    List queryAnalyticsList(DatasetWithDetails dataset, List items, OverviewFilterModel filter, boolean flag, String query, int limit);

    Collection collectAnalytics(int id, int value, PlotModel plot);

    /**
     * Three int parameters, so any order compiles.
     */
    void setAnalyticsFlags(int id, int value, int flags);

    boolean matches(Instant timestamp);

    boolean isAnalyticsReady();

    List listAnalyticsById(int id);

    /**
     * The trial's plots at one site: siteDatasetDimensionMetaId is the order (dim column) of the
     * site's dataset dimension meta, dimensionMetaIds maps each dimension order to its dimension meta id.
     */
    List<PlotModel> listAnalyticsById(int trialId, int siteDatasetDimensionMetaId, Map<Integer, Integer> dimensionMetaIds, String siteId);

    /**
     * Stores new plots.
     */
    void addAll(Collection<PlotModel> plots);

    List listAnalyticsKeys();

    List listAnalyticsEntries();

    void clearAnalytics();

    void removeAnalytics(Collection items);

    void deleteAnalyticsById(int id);

    void closeAnalytics();

    void removeAnalyticsByIds(Collection ids);

    int countAnalyticsById(int id);

    void trimAnalytics(int id);

    /**
     * start and end are both ints, so a swap compiles.
     */
    Collection listAnalyticsRange(int start, int end);

    /**
     * Mixes int, String, int and Map. Swapping id and value compiles.
     */
    int sumAnalytics(int id, String name, int value, Map values);

    Map mapAnalyticsByKey(Map values);

    List listAnalyticsFiltered(int id, Map values);

    Map mapAnalyticsAll();

    /**
     * Deletes the plots of the given trials (the v1 sync's synced trials, written again after).
     */
    void deleteByTrialIds(List<Integer> trialIds);

    /**
     * Drops what the store keeps of its table so the next reads go back to it (the v1 sync's answer).
     */
    void clearCache();

    /**
     * The plots of every trial that wait in preparing_for_sync, as the v1 request sends them (listAnalyticsById(int)
     * reads one trial's for the v2 request).
     */
    List<SyncDataRequestPlotAPIModel> getForSync();
}
