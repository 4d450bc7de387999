/*
 * Caches attribute metadata by id and master datasets by trial id for the life of the instance,
 * loading each through the DatabaseOpenHelper DAOs on first request. Null results are cached too,
 * so a missing record is not queried again. isPlotInTrials checks a plot's trial id against the
 * list given to the constructor.
 */
package app.sync.core;

import lombok.SneakyThrows;

import com.j256.ormlite.dao.Dao;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.models.AttributeMeta;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Plot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belvania.fieldtrials.backend.db.dao.DatasetDao;
import com.belvania.fieldtrials.backend.db.dao.DimensionMetaDao;

public class MetaCache {
    private Map datasetCache = new HashMap();
    private Map attributeCache = new HashMap();
    private List trialIds;

    public MetaCache(List trialIds) {
        this.trialIds = trialIds;
    }

    @SneakyThrows
    public AttributeMeta getAttributeMeta(DatabaseOpenHelper db, String id) {
        if (!attributeCache.containsKey(id)) {
            Dao<AttributeMeta, String> attributeMetaDao = db.getDao(AttributeMeta.class);
            attributeCache.put(id, attributeMetaDao.queryForId(id));
        }
        return (AttributeMeta) attributeCache.get(id);
    }

    @SneakyThrows
    public Dataset getDataset(DatabaseOpenHelper db, String trialId) {
        Dataset dataset;
        // A dataset found here has its dimension metas, trait limits and related dimension
        // metadata loaded before it is cached.
        if (!datasetCache.containsKey(trialId)) {
            DatasetDao datasetDao = (DatasetDao) db.getDao(Dataset.class);
            DimensionMetaDao dimensionMetaDao = (DimensionMetaDao) db.getDao(DimensionMeta.class);
            dataset = datasetDao.getMaster(trialId);
            if (dataset != null) {
                dataset.fetchDatasetDimensionMetas();
                dataset.fetchTraitLimits();
                dimensionMetaDao.queryByDatasetDimensionMeta(dataset);
            }
            datasetCache.put(trialId, dataset);
        }
        return (Dataset) datasetCache.get(trialId);
    }

    public boolean isPlotInTrials(Plot plot) {
        return trialIds.contains(plot.trial.getId());
    }
}
