/*
 * Prunes dimension meta rows and loads the object graph around a dataset's dimension metas.
 * attachDimensionMetas first replaces each DDM's bare dimension meta with a loaded one. It then
 * calls attachDimensions to fill each DDM's listed and optional dimensions. Finally it links each
 * DDM to the matching DDM of the trial's master dataset. The steps must run in this order, because
 * the dimensions and the master DDMs both receive the meta instance set in the first step.
 */
package app.db.dao;

import app.collect.ListUtils;
import app.collect.MapUtils;
import app.messages.android.ChangeReasonLogs;

import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.DimensionMeta;

import lombok.SneakyThrows;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DimensionMetaDao extends BaseDao implements Pruner {
    public DimensionMetaDao(ConnectionSource connectionSource, Class<DimensionMeta> clazz) throws SQLException {
        super(connectionSource, (Class) clazz);
    }

    @Override
    @SneakyThrows
    public void prune(List<String> trialIds) {
        // Builds one ? per trial id, so three ids give ?,?,?. The same string fills both IN lists.
        String placeholders = String.join(",", Collections.nCopies(trialIds.size(), "?"));

        // Keeps a dimension meta if a kept trial's DDM uses it, or if a brameTor on a kept trial's
        // datasets references it; all others are deleted.
        String sql = "WITH trialDimensionMetas AS ( " +
                "SELECT dimensionMeta_id FROM datasetDimensionMeta WHERE trial_id IN (" + placeholders + ") " +
                "), " +
                "referencedDimensionMetas AS ( " +
                "SELECT DISTINCT brameTor.dimensionMeta_id " +
                "FROM brameTor " +
                "JOIN dataset ON dataset._id = brameTor.dataset_id " +
                "WHERE dataset.trial_id IN (" + placeholders + ") " +
                "AND brameTor.dimensionMeta_id IS NOT NULL " +
                ") " +
                "DELETE FROM dimensionMeta " +
                "WHERE _id NOT IN ( " +
                "SELECT dimensionMeta_id FROM trialDimensionMetas " +
                "UNION " +
                "SELECT dimensionMeta_id FROM referencedDimensionMetas " +
                ")";

        // Holds the ids twice in list order: the first half for trialDimensionMetas and the second
        // for referencedDimensionMetas. Ids [a, b] become [a, b, a, b].
        String[] args = new String[trialIds.size() * 2];
        for (int i = 0; i < trialIds.size(); i++) {
            args[i] = trialIds.get(i);
            args[trialIds.size() + i] = trialIds.get(i);
        }

        executeRaw(sql, args);
    }

    @SneakyThrows
    public void attachDimensionMetas(Dataset dataset) {
        List<DatasetDimensionMeta> dims = dataset.getDatasetDimensionMetas();

        List<String> dimensionMetaIds = ListUtils.transform(dims, d -> d.dimensionMeta.id);
        QueryBuilder dsdmQb = ChangeReasonLogs.datasetDimensionMetaDao.queryBuilder();
        dsdmQb.where().eq("dataset_id", dataset.id);

        // Loads the referenced metas, joined to this dataset's DDMs and made distinct, and indexes
        // them by id. The map keeps no trace of the ORDER BY.
        Map<String, DimensionMeta> dimensionMetaMap = MapUtils.indexBy(queryBuilder()
                .distinct()
                .join(dsdmQb)
                .orderByRaw("datasetdimensionmeta.`order` ASC")
                .where()
                .in("_id", dimensionMetaIds)
                .query(), dm -> ((DimensionMeta) dm).id);

        for (DatasetDimensionMeta datasetDimensionMeta : dims) {
            // A meta id missing from the loaded set leaves the DDM with a null meta.
            datasetDimensionMeta.setDimensionMeta(dimensionMetaMap.get(datasetDimensionMeta.dimensionMeta.id));
        }

        attachDimensions(dims);

        // The master is the dataset that findByTrial picks for this dataset's trial.
        Dataset masterDataset = ChangeReasonLogs.datasetDao.findByTrial(dataset.getTrial().getId());
        if (masterDataset != null) {
            masterDataset.fetchDatasetDimensionMetas();
            masterDataset.fetchTraitLimits();
            Map<String, DatasetDimensionMeta> masterDimensionMetas = MapUtils.indexBy(masterDataset.getDatasetDimensionMetas(), dm -> dm.dimensionMeta.getId());

            for (DatasetDimensionMeta ddm : dims) {
                // Only DDMs whose meta also appears in the master get a master, and that master
                // then shares this DDM's meta instance.
                if (masterDimensionMetas.containsKey(ddm.dimensionMeta.getId())) {
                    ddm.master = masterDimensionMetas.get(ddm.dimensionMeta.getId());
                    ddm.master.setDimensionMeta(ddm.getDimensionMeta());
                }
            }
        }
    }

    @SneakyThrows
    public void attachDimensions(List<DatasetDimensionMeta> datasetDimensionMetas) {
        // Runs two queries for each DDM.
        for (DatasetDimensionMeta dm : datasetDimensionMetas) {
            // Limit rows marked optional give the set of dimension ids that are optional for this
            // DDM.
            List<DDMLimitTo> ddmLimitToList = ChangeReasonLogs.ddmLimitToDao.queryBuilder().where()
                    .eq("datasetDimensionMeta_id", dm.id)
                    .and()
                    .eq("optional", true)
                    .query();

            Set<String> optionalDimensions = new HashSet<>();
            for (DDMLimitTo ddmLimitTo : ddmLimitToList) {
                optionalDimensions.add(ddmLimitTo.dimension.id);
            }
            dm.setOptionalDimensions(optionalDimensions);

            // The join chain runs from dimension to its meta, to this DDM, to its limit rows. The
            // ColumnArg ties each limit row to the dimension itself, so the result is the
            // dimensions listed for this DDM, sorted by name.
            QueryBuilder ddmQb = ChangeReasonLogs.ddmLimitToDao.queryBuilder();
            ddmQb.where().eq("dimension_id", new ColumnArg("dimension", "_id"));
            QueryBuilder dsdmQb = ChangeReasonLogs.datasetDimensionMetaDao.queryBuilder().join(ddmQb);
            dsdmQb.where().eq("_id", dm.id);
            QueryBuilder dmQb = ChangeReasonLogs.dimensionMetaDao.queryBuilder().join(dsdmQb);
            List<Dimension> limit = ChangeReasonLogs.dimensionDao.queryBuilder().join(dmQb)
                    .orderBy("name", true).query();

            dm.setDimensions(limit);

            // Points every loaded dimension at the same meta instance that the DDM holds.
            for (Dimension dimension : limit) {
                dimension.setDimensionMeta(dm.dimensionMeta);
            }
        }
    }
}
