/*
 * Declares session operations over plot data for a trial: filtered lookups, paging, counting,
 * inserting, updating, deleting and syncing against dataset details and an overview filter.
 * Filters arrive as maps from dimension order to a value string, a meta id or a list of strings.
 */
package app.repository2;

import app.chart.DatasetWithDetails;
import app.models.DatasetDimensionMetaModel;
import app.models.PlotModel;
import app.plot.filter.OverviewFilterModel;

import kotlin.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Session data access: the plot table's filtered and paged queries, keyed by dimension order.
 */
public interface SessionRepository {

  List findSessions(int trialId, Map<Integer, String> orderToDimensionIds, String referenceDimensionMetaIds, Map<Integer, Integer> orderToDimensionMetaIds);

  Map buildSessionMap(int trialId, DatasetDimensionMetaModel datasetDimensionMeta, Map<Integer, String> dimensionsOrderToValueFilters);

  /**
   * Returns two related values as one Pair for a dataset and plot model.
   */
  Pair createSessionResult(DatasetWithDetails datasetWithDetails, PlotModel templatePlot);

  void updateSession(int trialId, int plotIndex, String sourceSiteId, String newSiteId);

  /**
   * Counts with the same order-to-value filter map that buildSessionMap takes.
   */
  int countSessions(int trialId, Map<Integer, String> dimensionsOrderToValueFilters);

  List getSessionsPage(int trialId, int plotIndex, Map<Integer, Integer> orderToDimensionMetaIds, String referenceDimensionMetaIds);

  List syncSessions(DatasetWithDetails plotDatasetDetails, List<DatasetDimensionMetaModel> visibleDatasetDimensionMetas, OverviewFilterModel filter, boolean shouldLoadDatasetDetails, String fillReferenceId, int trialId);

  Collection loadSessions(int trialId, int plotIndex, PlotModel templatePlot);

  /**
   * Deletion takes a typed PlotModel collection, unlike the raw collections returned elsewhere.
   */
  void deleteSessions(Collection<PlotModel> plots);

  List getSession(int trialId);

  List getAllSessions();

  Collection getSessionRange(int trialId, int plotIndex);

  /**
   * Takes, per dimension order, a list of strings that its parameter names as values to exclude,
   * and returns an int.
   */
  int insertSession(int trialId, String siteId, int plotIndex, Map<Integer, List<String>> dimensionsToExclude);

  Map mapSessions(Map<Integer, Integer> siteOrderPerTrial);

  List getSessionsByFilter(int trialId, Map<Integer, List<String>> dimensionsPerOrder);

  Map getSessionSummary();

}
