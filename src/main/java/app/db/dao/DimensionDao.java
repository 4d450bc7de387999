/*
 * Prunes Site rows, the type this dao is declared on, whose dimension does not belong to a
 * dimension meta used by the kept trials.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;
import com.belvania.fieldtrials.backend.db.models.Dimension;
import com.belvania.fieldtrials.backend.db.models.Site;

import java.sql.SQLException;
import java.util.List;

public class DimensionDao extends BaseDao<Site, String> implements Pruner {
    public DimensionDao(ConnectionSource connectionSource, Class<Site> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void prune(List trialIds) throws SQLException {
        QueryBuilder<DatasetDimensionMeta, String> ddmQuryBuilder = daoFor(DatasetDimensionMeta.class).queryBuilder();
        // Filters DatasetDimensionMeta on its own trial_id column rather than through datasets.
        ddmQuryBuilder.selectColumns("dimensionMeta_id").where().in("trial_id", trialIds);

        QueryBuilder<Dimension, String> dimensionQueryBuilder = daoFor(Dimension.class).queryBuilder();
        // Nested subquery: ids of dimensions whose dimension meta the kept trials use.
        dimensionQueryBuilder.selectColumns("_id").where().in("dimensionMeta_id", ddmQuryBuilder);

        DeleteBuilder<Site, String> builder = deleteBuilder();
        // Each Site whose dimension_id is outside that set is deleted.
        builder.where().notIn("dimension_id", dimensionQueryBuilder);
        builder.delete();
    }
}
