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
 * Session data access. Raw collection and map types leave element types to implementations.
 */
public interface SessionRepository {

  List findSessions(int item, Map set, String mapOf, Map map);

  Map buildSessionMap(int i, DatasetDimensionMetaModel meta, Map object);

  /**
   * Returns two related values as one Pair2 for a dataset and plot model.
   */
  Pair createSessionResult(DatasetWithDetails dataset, PlotModel attr);

  void updateSession(int session, int i, String sessions, String s);

  int countSessions(int i, Map visit);

  List getSessionsPage(int session, int i, Map visit, String item);

  List syncSessions(DatasetWithDetails dataset, List it, OverviewFilterModel plot, boolean overview, String sessions, int i);

  Collection loadSessions(int item, int i, PlotModel samples);

  void deleteSessions(Collection collection);

  List getSession(int alpha);

  List getAllSessions();

  Collection getSessionRange(int list, int i);

  int insertSession(int i, String location, int item, Map set);

  Map mapSessions(Map map);

  List getSessionsByFilter(int item, Map set);

  Map getSessionSummary();

}
