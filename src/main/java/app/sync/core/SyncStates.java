/*
 * Moves rows of the change-tracked tables through a sync state column: any row not "synced"
 * becomes "preparing_for_sync", and only rows in "preparing_for_sync" become "synced". So rows
 * changed between the two steps keep their own state and are picked up next time. markAllSynced
 * runs all its updates in one transaction, while markAllPreparing issues them one by one. The
 * per-trial variants hand off to the DAO's own markRecords methods, and the feedback table is
 * handled by separate methods.
 */
package app.sync.core;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.dao.SyncStateSettableEntity;
import app.messages.android.ChangeReasonLogs;

public abstract class SyncStates {
    /**
     * Builds raw SQL from the DAO's table name (Locale.US for stable formatting) and maps each row
     * to its first column; rows with a null historyId are left out.
     */
    public static List allHistoryIds(final BaseDao dao) throws SQLException {
        return dao.queryRaw(String.format(Locale.US, "SELECT historyId FROM %s WHERE historyId IS NOT NULL",
                dao.getTableInfo().getTableName()), (columns, row) ->
                row[0], new String[0]).getResults();
    }

    // Moves every row that is preparing for sync to synced, in one transaction.
    public static void markAllSynced(DatabaseOpenHelper db) throws SQLException {
        // ORMLite rolls back the whole transaction if any update throws, so no table is left half
        // promoted.
        TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Object>() {
            public Object call() throws Exception {
                SyncStates.markTableSynced(ChangeReasonLogs.visit, false);

                // For fact, factRanking and extra, updatedAttributes is also cleared as the rows
                // become synced.
                SyncStates.markTableSynced(ChangeReasonLogs.fact, true);
                SyncStates.markTableSynced(ChangeReasonLogs.factRanking, true);
                SyncStates.markTableSynced(ChangeReasonLogs.extra, true);

                SyncStates.markTableSynced(ChangeReasonLogs.dimension, false);
                SyncStates.markTableSynced(ChangeReasonLogs.plot, false);

                SyncStates.markTableSynced(ChangeReasonLogs.feedback, false);

                SyncStates.markTableSynced(ChangeReasonLogs.factLog, false);
                SyncStates.markTableSynced(ChangeReasonLogs.factRankingLog, false);
                SyncStates.markTableSynced(ChangeReasonLogs.extraLog, false);
                SyncStates.markTableSynced(ChangeReasonLogs.visitLog, false);
                SyncStates.markTableSynced(ChangeReasonLogs.changeReasonLog, false);

                return null;
            }
        });
    }

    // Marks every row that is not synced yet as preparing for sync.
    public static void markAllPreparing() throws SQLException {
        // Not wrapped in a transaction here; an exception stops the remaining tables while earlier
        // ones keep their new state.
        markTablePreparing(ChangeReasonLogs.visit);

        markTablePreparing(ChangeReasonLogs.fact);
        markTablePreparing(ChangeReasonLogs.factRanking);
        markTablePreparing(ChangeReasonLogs.extra);

        markTablePreparing(ChangeReasonLogs.dimension);
        markTablePreparing(ChangeReasonLogs.plot);

        markTablePreparing(ChangeReasonLogs.feedback);

        markTablePreparing(ChangeReasonLogs.factLog);
        markTablePreparing(ChangeReasonLogs.factRankingLog);
        markTablePreparing(ChangeReasonLogs.extraLog);
        markTablePreparing(ChangeReasonLogs.visitLog);
        markTablePreparing(ChangeReasonLogs.changeReasonLog);
    }

    /**
     * Also rewrites rows already in preparing_for_sync, which is harmless since the value is the
     * same.
     */
    private static void markTablePreparing(BaseDao baseDao) throws SQLException {
        UpdateBuilder ub = baseDao.updateBuilder();
        ub.updateColumnValue("state", "preparing_for_sync");
        ub.where().ne("state", "synced");
        ub.update();
    }

    /**
     * Only delegates to markRecordsToSync for trialId.
     */
    private static void markTrialPreparing(SyncStateSettableEntity syncableDao, String trialId) throws SQLException {
        syncableDao.markRecordsToSync(trialId);
    }

    // Transition rows from preparing_for_sync -> synced.
    // Rows in other states are untouched.
    private static void markTableSynced(BaseDao baseDao, boolean clearAttributeMods) throws SQLException {
        // When clearAttributeMods is true, updatedAttributes is set to null in the same UPDATE
        // statement.
        UpdateBuilder ub = baseDao.updateBuilder();
        ub.updateColumnValue("state", "synced");
        if (clearAttributeMods) {
            ub.updateColumnValue("updatedAttributes", null);
        }
        ub.where().eq("state", "preparing_for_sync");
        ub.update();
    }

    /**
     * Only delegates to markRecordsSynced for trialId.
     */
    private static void markTrialSynced(SyncStateSettableEntity syncableDao, String trialId) throws SQLException {
        syncableDao.markRecordsSynced(trialId);
    }

    /**
     * Promotes only the feedback table's preparing rows to synced.
     */
    public static void resetLastTableSynced() throws SQLException {
        markTableSynced(ChangeReasonLogs.feedback, false);
    }

    /**
     * Marks only the feedback table's non-synced rows as preparing.
     */
    public static void markLastTablePreparing() throws SQLException {
        markTablePreparing(ChangeReasonLogs.feedback);
    }

    /**
     * lastTableDao is not included here or in markTrialPreparingInAllTables, unlike the mark-all methods.
     */
    public static void markTrialSyncedInAllTables(String trialId) throws SQLException {
        // Same table order as markAllSynced, but run without a transaction.
        markTrialSynced(ChangeReasonLogs.visit, trialId);

        markTrialSynced(ChangeReasonLogs.fact, trialId);
        markTrialSynced(ChangeReasonLogs.factRanking, trialId);
        markTrialSynced(ChangeReasonLogs.extra, trialId);

        markTrialSynced(ChangeReasonLogs.dimension, trialId);
        markTrialSynced(ChangeReasonLogs.plot, trialId);

        markTrialSynced(ChangeReasonLogs.factLog, trialId);
        markTrialSynced(ChangeReasonLogs.factRankingLog, trialId);
        markTrialSynced(ChangeReasonLogs.extraLog, trialId);
        markTrialSynced(ChangeReasonLogs.visitLog, trialId);
        markTrialSynced(ChangeReasonLogs.changeReasonLog, trialId);
    }

    public static void markTrialPreparingInAllTables(String trialId) throws SQLException {
        markTrialPreparing(ChangeReasonLogs.visit, trialId);

        markTrialPreparing(ChangeReasonLogs.fact, trialId);
        markTrialPreparing(ChangeReasonLogs.factRanking, trialId);
        markTrialPreparing(ChangeReasonLogs.extra, trialId);

        markTrialPreparing(ChangeReasonLogs.dimension, trialId);
        markTrialPreparing(ChangeReasonLogs.plot, trialId);

        markTrialPreparing(ChangeReasonLogs.factLog, trialId);
        markTrialPreparing(ChangeReasonLogs.factRankingLog, trialId);
        markTrialPreparing(ChangeReasonLogs.extraLog, trialId);
        markTrialPreparing(ChangeReasonLogs.visitLog, trialId);
        markTrialPreparing(ChangeReasonLogs.changeReasonLog, trialId);
    }

    /**
     * With both column and date given, counts only unsynced rows whose column value is before
     * date; if either is null, any unsynced row makes this true.
     */
    public static boolean hasUnsyncedSince(BaseDao baseDao, String column, Date date) throws SQLException {
        Where where = baseDao.queryBuilder().where().ne("state", "synced");
        if (column != null && date != null) {
            where = where.and().lt(column, date);
        }
        return where.countOf() > 0;
    }

    /**
     * Only rows exactly in "preparing_for_sync"; rows in other states are not returned.
     */
    public static List queryPreparing(BaseDao baseDao) throws SQLException {
        Where where = baseDao.queryBuilder().where();
        return where.eq("state", "preparing_for_sync").query();
    }
}
