/*
 * Caches per-trial master datasets and attribute metadata by id in plain hash maps, so repeated
 * lookups during one sync pass skip the database, and says whether a plot's trial is in the list
 * of unchanged trials given at construction. Because lookups test containsKey, a null result is
 * cached too and is never queried again. The maps are not synchronized.
 */
package com.belvania.fieldtrials.sync;

import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.dao.DatasetDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionMetaDao;
import com.belvania.fieldtrials.backend.db.models.AttributeMeta;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Plot;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for caching commonly used queries during local->server sync tasks
 */
public class SyncCache {

  private Map<String, Dataset> masterDsCache = new HashMap<>();
  private Map<String, AttributeMeta> amCache = new HashMap<>();
  private List<String> unchangedTrials;

  public SyncCache(List<String> unchangedTrials) {
    this.unchangedTrials = unchangedTrials;
  }

  public Dataset getMasterDataset(DatabaseOpenHelper database, String trialId) throws SQLException {
    if (!masterDsCache.containsKey(trialId)) {
      DatasetDao datasetDao = database.getDao(Dataset.class);
      DimensionMetaDao dimensionMetaDao = database.getDao(DimensionMeta.class);

      // Only a dataset that was found gets its related metadata loaded before caching; a missing
      // master is cached as null.
      Dataset dataset = datasetDao.getMaster(trialId);

      if (null != dataset) {
        dataset.fetchDatasetDimensionMetas();
        dataset.fetchTraitLimits();
        dimensionMetaDao.queryByDatasetDimensionMeta(dataset);
      }

      masterDsCache.put(trialId, dataset);
    }

    return masterDsCache.get(trialId);
  }

  public AttributeMeta getAttributeMeta(DatabaseOpenHelper database, String id)
    throws SQLException {
    if (!amCache.containsKey(id)) {
      Dao<AttributeMeta, String> amDao = database.getDao(AttributeMeta.class);
      amCache.put(id, amDao.queryForId(id));
    }

    return amCache.get(id);
  }

  /**
   * Checks the set of unchanged trials to see if the plot's trial is one of them.
   */
  public boolean plotMightExist(Plot plot) {
    // plot.trial must be non-null; the list lookup is a linear scan by trial id.
    return unchangedTrials.contains(plot.trial.getId());
  }
}
