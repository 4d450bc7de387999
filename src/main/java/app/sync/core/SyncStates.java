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
    public static List queryHistoryIds(final BaseDao dao) {
        // Locale.US keeps the formatted SQL independent of the device locale. The table name comes
        // from the DAO's table info.
        return dao.queryRaw(String.format(Locale.US, "SELECT historyId FROM %s WHERE historyId IS NOT NULL",
                dao.getTableInfo().getTableName()), (columns, row) ->
                row[0], new String[0]).getResults();
    }

    // Moves every row that is preparing for sync to synced, in one transaction.
    public static void markAllSynced(DatabaseOpenHelper db) {
        // One transaction across all tables. If any step throws, no table is moved to synced.
        TransactionManager.callInTransaction(db.getConnectionSource(), new Callable<Object>() {
            public Object call() throws Exception {
                SyncStates.markTableSynced(ChangeReasonLogs.recordDao, false);

                // These three tables also reset updatedAttributes to null when their rows become
                // synced.
                SyncStates.markTableSynced(ChangeReasonLogs.attributedRecordDao, true);
                SyncStates.markTableSynced(ChangeReasonLogs.attributedGroupDao, true);
                SyncStates.markTableSynced(ChangeReasonLogs.attributedItemDao, true);

                SyncStates.markTableSynced(ChangeReasonLogs.noteDao, false);
                SyncStates.markTableSynced(ChangeReasonLogs.fileDao, false);

                SyncStates.markTableSynced(ChangeReasonLogs.lastTableDao, false);

                SyncStates.markTableSynced(ChangeReasonLogs.commentDao, false);
                SyncStates.markTableSynced(ChangeReasonLogs.flagDao, false);
                SyncStates.markTableSynced(ChangeReasonLogs.labelDao, false);
                SyncStates.markTableSynced(ChangeReasonLogs.linkDao, false);
                SyncStates.markTableSynced(ChangeReasonLogs.extraDao, false);

                return null;
            }
        });
    }

    // Marks every row that is not synced yet as preparing for sync.
    public static void markAllPreparing() {
        markTablePreparing(ChangeReasonLogs.recordDao);

        markTablePreparing(ChangeReasonLogs.attributedRecordDao);
        markTablePreparing(ChangeReasonLogs.attributedGroupDao);
        markTablePreparing(ChangeReasonLogs.attributedItemDao);

        markTablePreparing(ChangeReasonLogs.noteDao);
        markTablePreparing(ChangeReasonLogs.fileDao);

        markTablePreparing(ChangeReasonLogs.lastTableDao);

        markTablePreparing(ChangeReasonLogs.commentDao);
        markTablePreparing(ChangeReasonLogs.flagDao);
        markTablePreparing(ChangeReasonLogs.labelDao);
        markTablePreparing(ChangeReasonLogs.linkDao);
        markTablePreparing(ChangeReasonLogs.extraDao);
    }

    private static void markTablePreparing(BaseDao baseDao) {
        UpdateBuilder ub = baseDao.updateBuilder();
        ub.updateColumnValue("state", "preparing_for_sync");
        // Any state other than synced is overwritten, including rows already preparing_for_sync.
        ub.where().ne("state", "synced");
        ub.update();
    }

    /**
     * Only delegates to markRecordsToSync for str.
     */
    private static void deleteEntries(SyncStateSettableEntity syncableDao, String str) {
        syncableDao.markRecordsToSync(str);
    }

    // Transition rows from preparing_for_sync -> synced.
    // Rows in other states are untouched.
    private static void markTableSynced(BaseDao baseDao, boolean clearAttributeMods) {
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
    private static void removeEntries(SyncStateSettableEntity syncableDao, String str) {
        syncableDao.markRecordsSynced(str);
    }

    public static void resetLastTableSynced() {
        markTableSynced(ChangeReasonLogs.lastTableDao, false);
    }

    public static void markLastTablePreparing() {
        markTablePreparing(ChangeReasonLogs.lastTableDao);
    }

    /**
     * lastTableDao is not included here or in purgeFromAllTables, unlike the mark-all methods.
     */
    public static void removeFromAllTables(String str) {
        removeEntries(ChangeReasonLogs.recordDao, str);

        removeEntries(ChangeReasonLogs.attributedRecordDao, str);
        removeEntries(ChangeReasonLogs.attributedGroupDao, str);
        removeEntries(ChangeReasonLogs.attributedItemDao, str);

        removeEntries(ChangeReasonLogs.noteDao, str);
        removeEntries(ChangeReasonLogs.fileDao, str);

        removeEntries(ChangeReasonLogs.commentDao, str);
        removeEntries(ChangeReasonLogs.flagDao, str);
        removeEntries(ChangeReasonLogs.labelDao, str);
        removeEntries(ChangeReasonLogs.linkDao, str);
        removeEntries(ChangeReasonLogs.extraDao, str);
    }

    public static void purgeFromAllTables(String str) {
        deleteEntries(ChangeReasonLogs.recordDao, str);

        deleteEntries(ChangeReasonLogs.attributedRecordDao, str);
        deleteEntries(ChangeReasonLogs.attributedGroupDao, str);
        deleteEntries(ChangeReasonLogs.attributedItemDao, str);

        deleteEntries(ChangeReasonLogs.noteDao, str);
        deleteEntries(ChangeReasonLogs.fileDao, str);

        deleteEntries(ChangeReasonLogs.commentDao, str);
        deleteEntries(ChangeReasonLogs.flagDao, str);
        deleteEntries(ChangeReasonLogs.labelDao, str);
        deleteEntries(ChangeReasonLogs.linkDao, str);
        deleteEntries(ChangeReasonLogs.extraDao, str);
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

    public static List queryPreparing(BaseDao baseDao) {
        Where where = baseDao.queryBuilder().where();
        return where.eq("state", "preparing_for_sync").query();
    }
}
