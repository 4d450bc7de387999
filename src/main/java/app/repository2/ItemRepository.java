/*
 * Declares data access for items: lookups by page, range, id or parent, queries for items since or
 * modified since a long value, creation, saving, deletion, merging and syncing against dataset
 * details and an overview filter, plus several map-building queries. Most parameters and results
 * are raw List, Map or Collection types with no element type, so callers cast elements themselves.
 */
package app.repository2;

import app.chart.DatasetWithDetails;
import app.models.DatasetDimensionMetaModel;
import app.models.FactModel;
import app.plot.filter.OverviewFilterModel;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ItemRepository {

  List getItemsByPage(int i);

  List getItemsRange(int i, int j);

  List getItemCount(int item);

  List getAllItems();

  FactModel createItem(int item, String key, String product, Map map);

  void deleteItems(Collection collection);

  List getItem(int item);

  void saveItems(Collection collection);

  List getChildItems(int item);

  List syncItems(DatasetWithDetails dataset, Collection collection, DatasetWithDetails visit, OverviewFilterModel overviewFilterModel, boolean transaction, String label);

  List getItemsSince(String list, long order);

  List mergeItems(Collection collection, DatasetWithDetails collect, Collection collection2);

  Map buildItemMap(Map map, List items, int item);

  Map updateItemFields(int item, Map map);

  Map resolveItem(DatasetWithDetails items, DatasetDimensionMetaModel meta, Map map, Map map2);

  List findItems(DatasetWithDetails items, Map map, String path, String date);

  void setItemState(String email, int item);

  List getItemsModifiedSince(String item, long order);

  Map queryItemMap(DatasetWithDetails dataset, OverviewFilterModel overview, boolean limit, String topic);

}
