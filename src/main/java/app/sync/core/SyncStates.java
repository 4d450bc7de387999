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
    public static List queryHistoryIds(final BaseDao dao) throws SQLException {
        // Locale.US keeps the formatted SQL independent of the device locale. The table name comes
        // from the DAO's table info.
        return dao.queryRaw(String.format(Locale.US, "SELECT historyId FROM %s WHERE historyId IS NOT NULL",
                dao.getTableInfo().getTableName()), (columns, row) ->
                row[0], new String[0]).getResults();
    }

    // Moves every row that is preparing for sync to synced, in one transaction.
    public static void markAllSynced(DatabaseOpenHelper db) throws SQLException {
        // One transaction across all tables. If any step throws, no table is moved to synced.
        TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Object>() {
            public Object call() throws Exception {
                SyncStates.markTableSynced(ChangeReasonLogs.visit, false);

                // These three tables also reset updatedAttributes to null when their rows become
                // synced.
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

    private static void markTablePreparing(BaseDao baseDao) throws SQLException {
        UpdateBuilder ub = baseDao.updateBuilder();
        ub.updateColumnValue("state", "preparing_for_sync");
        // Any state other than synced is overwritten, including rows already preparing_for_sync.
        ub.where().ne("state", "synced");
        ub.update();
    }

    /**
     * Only delegates to markRecordsToSync for str.
     */
    private static void deleteEntries(SyncStateSettableEntity syncableDao, String str) throws SQLException {
        syncableDao.markRecordsToSync(str);
    }

    // Transition rows from preparing_for_sync -> synced.
    // Rows in other states are untouched.
    private static void markTableSynced(BaseDao baseDao, boolean clearAttributeMods) throws SQLException {
        UpdateBuilder ub = baseDao.updateBuilder();
        ub.updateColumnValue("state", "synced");
        if (clearAttributeMods) {
            ub.updateColumnValue("updatedAttributes", null);
        }
        ub.where().eq("state", "preparing_for_sync");
        ub.update();
    }

    /**
     * Only delegates to markRecordsSynced for str.
     */
    private static void removeEntries(SyncStateSettableEntity syncableDao, String str) throws SQLException {
        syncableDao.markRecordsSynced(str);
    }

    public static void resetLastTableSynced() throws SQLException {
        markTableSynced(ChangeReasonLogs.feedback, false);
    }

    public static void markLastTablePreparing() throws SQLException {
        markTablePreparing(ChangeReasonLogs.feedback);
    }

    /**
     * lastTableDao is not included here or in purgeFromAllTables, unlike the mark-all methods.
     */
    public static void removeFromAllTables(String str) throws SQLException {
        removeEntries(ChangeReasonLogs.visit, str);

        removeEntries(ChangeReasonLogs.fact, str);
        removeEntries(ChangeReasonLogs.factRanking, str);
        removeEntries(ChangeReasonLogs.extra, str);

        removeEntries(ChangeReasonLogs.dimension, str);
        removeEntries(ChangeReasonLogs.plot, str);

        removeEntries(ChangeReasonLogs.factLog, str);
        removeEntries(ChangeReasonLogs.factRankingLog, str);
        removeEntries(ChangeReasonLogs.extraLog, str);
        removeEntries(ChangeReasonLogs.visitLog, str);
        removeEntries(ChangeReasonLogs.changeReasonLog, str);
    }

    public static void purgeFromAllTables(String str) throws SQLException {
        deleteEntries(ChangeReasonLogs.visit, str);

        deleteEntries(ChangeReasonLogs.fact, str);
        deleteEntries(ChangeReasonLogs.factRanking, str);
        deleteEntries(ChangeReasonLogs.extra, str);

        deleteEntries(ChangeReasonLogs.dimension, str);
        deleteEntries(ChangeReasonLogs.plot, str);

        deleteEntries(ChangeReasonLogs.factLog, str);
        deleteEntries(ChangeReasonLogs.factRankingLog, str);
        deleteEntries(ChangeReasonLogs.extraLog, str);
        deleteEntries(ChangeReasonLogs.visitLog, str);
        deleteEntries(ChangeReasonLogs.changeReasonLog, str);
    }

    public static boolean hasUnsyncedSince(BaseDao baseDao, String column, Date date) throws SQLException {
        Where where = baseDao.queryBuilder().where().ne("state", "synced");
        // The date filter applies only when both column and date are given. Otherwise every row
        // not in synced counts.
        if (column != null && date != null) {
            where = where.and().lt(column, date);
        }
        return where.countOf() > 0;
    }

    public static List queryPreparing(BaseDao baseDao) throws SQLException {
        Where where = baseDao.queryBuilder().where();
        return where.eq("state", "preparing_for_sync").query();
    }
}
