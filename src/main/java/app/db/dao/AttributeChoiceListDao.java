/*
 * Prunes choice lists left over once trials are dropped. The nested subqueries lead from the
 * datasets of the kept trials, to the dimension metas those datasets use, to the attribute metas
 * whose dimension meta is not among them, and finally to those metas' choiceList ids. Choices in
 * those lists are deleted first, then the lists themselves.
 */
package app.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.belvania.fieldtrials.backend.db.models.AttributeChoice;
import com.belvania.fieldtrials.backend.db.models.AttributeChoiceList;
import com.belvania.fieldtrials.backend.db.models.AttributeMeta;
import com.belvania.fieldtrials.backend.db.models.Dataset;
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta;

import java.sql.SQLException;
import java.util.List;

final public class AttributeChoiceListDao extends BaseDao<AttributeChoiceList, String> implements Pruner {
    public AttributeChoiceListDao(ConnectionSource connectionSource, Class<AttributeChoiceList> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void prune(List trialIds) throws SQLException {
        BaseDao<Dataset, ?> datasetDao = daoFor(Dataset.class);
        BaseDao<DatasetDimensionMeta, ?> ddmDao = daoFor(DatasetDimensionMeta.class);
        BaseDao<AttributeMeta, ?> attributeMetaDao = daoFor(AttributeMeta.class);

        QueryBuilder<Dataset, ?> ddsQuery = datasetDao.queryBuilder();
        ddsQuery.selectColumns("_id").where().in("trial_id", trialIds);

        QueryBuilder<DatasetDimensionMeta, ?> ddmQuery = ddmDao.queryBuilder();
        ddmQuery.selectColumns("dimensionMeta_id").where().in("dataset_id", ddsQuery);

        QueryBuilder<AttributeMeta, ?> attchoiceQuery = attributeMetaDao.queryBuilder();
        // Reads AttributeMeta rows, so it must run before AttributeMetaDao.prune, which deletes
        // exactly these metas and would leave this subquery empty.
        attchoiceQuery.selectColumns("choiceList_id").where().notIn("dimensionMeta_id", ddmQuery);

        BaseDao<AttributeChoice, ?> ac = daoFor(AttributeChoice.class);
        DeleteBuilder<AttributeChoice, ?> acdb = ac.deleteBuilder();
        // The subquery is embedded in each delete and evaluated again there.
        acdb.where().in("choiceList_id", attchoiceQuery);
        acdb.delete();

        DeleteBuilder<AttributeChoiceList, String> deleteBuilderAcl = deleteBuilder();
        deleteBuilderAcl.where().in("_id", attchoiceQuery);
        deleteBuilderAcl.delete();
    }
}
