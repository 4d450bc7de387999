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

  List findSessions(int item, Map<Integer, String> set, String mapOf, Map<Integer, Integer> map);

  Map buildSessionMap(int i, DatasetDimensionMetaModel meta, Map<Integer, String> object);

  /**
   * Returns two related values as one Pair2 for a dataset and plot model.
   */
  Pair createSessionResult(DatasetWithDetails dataset, PlotModel attr);

  void updateSession(int session, int i, String sessions, String s);

  int countSessions(int i, Map<Integer, String> visit);

  List getSessionsPage(int session, int i, Map<Integer, Integer> visit, String item);

  List syncSessions(DatasetWithDetails dataset, List<DatasetDimensionMetaModel> it, OverviewFilterModel plot, boolean overview, String sessions, int i);

  Collection loadSessions(int item, int i, PlotModel samples);

  void deleteSessions(Collection<PlotModel> collection);

  List getSession(int alpha);

  List getAllSessions();

  Collection getSessionRange(int list, int i);

  int insertSession(int i, String location, int item, Map<Integer, List<String>> set);

  Map mapSessions(Map<Integer, Integer> map);

  List getSessionsByFilter(int item, Map<Integer, List<String>> set);

  Map getSessionSummary();

}
