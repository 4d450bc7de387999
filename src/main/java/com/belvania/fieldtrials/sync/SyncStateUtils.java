/*
 * Moves local records through sync states kept in a "state" column. markRecordsToSync turns each
 * not-synced row into preparing_for_sync, queryToSync reads those rows, and markRecordsSynced
 * turns them into synced. Trial-scoped variants hand off to each DAO's own SyncStateSettableEntity
 * methods and leave out feedback. Tenant variants touch only feedback. needSync counts unsynced
 * rows, and allHistoryIds reads non-null historyId values with raw SQL.
 */
package com.belvania.fieldtrials.sync;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper;
import com.belvania.fieldtrials.backend.db.dao.BaseDao;
import com.belvania.fieldtrials.backend.db.dao.SyncStateSettableEntity;
import com.belvania.fieldtrials.utils.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SyncStateUtils {

  /**
   * Any state value other than synced counts as not synced in the queries below.
   */
  public static final String STATE = "state";
  public static final String STATE_DRAFT = "draft";
  public static final String STATE_COMMITTED = "committed";
  public static final String STATE_SYNCED = "synced";
  public static final String STATE_PREPARING_FOR_SYNC = "preparing_for_sync";

  /**
   * Finds all records that are not synced and marks them as preparing for sync
   *
   * @throws SQLException
   */
  public static void markRecordsToSync()
    throws SQLException {
    // Each table gets its own update outside a transaction. An SQLException stops the sequence and
    // leaves the earlier tables marked.
    markRecordsToSync(Dao.visit);
    markRecordsToSync(Dao.fact);
    markRecordsToSync(Dao.factRanking);
    markRecordsToSync(Dao.extra);
    markRecordsToSync(Dao.dimension);
    markRecordsToSync(Dao.plot);
    markRecordsToSync(Dao.feedback);
    // Logs
    markRecordsToSync(Dao.factLog);
    markRecordsToSync(Dao.factRankingLog);
    markRecordsToSync(Dao.extraLog);
    markRecordsToSync(Dao.visitLog);
    markRecordsToSync(Dao.changeReasonLog);
  }

  public static void markTrialRecordsToSync(String trialId)
    throws SQLException {
    markRecordsToSync(Dao.visit, trialId);
    markRecordsToSync(Dao.fact, trialId);
    markRecordsToSync(Dao.factRanking, trialId);
    markRecordsToSync(Dao.extra, trialId);
    markRecordsToSync(Dao.dimension, trialId);
    markRecordsToSync(Dao.plot, trialId);
    // Logs
    markRecordsToSync(Dao.factLog, trialId);
    markRecordsToSync(Dao.factRankingLog, trialId);
    markRecordsToSync(Dao.extraLog, trialId);
    markRecordsToSync(Dao.visitLog, trialId);
    markRecordsToSync(Dao.changeReasonLog, trialId);
  }

  /**
   * Marks the records prepared for sync as synced, in one transaction.
   *
   * @throws SQLException
   */
  public static void markRecordsSynced(DatabaseOpenHelper database)
    throws SQLException {
    // All tables change together. An SQLException rolls back every update.
    TransactionManager.callInTransaction(database.getConnectionSource(), () -> {
      markSyncDone(Dao.visit, false);
      // true also sets updatedAttributes to null for facts, fact rankings and extras.
      markSyncDone(Dao.fact, true);
      markSyncDone(Dao.factRanking, true);
      markSyncDone(Dao.extra, true);
      markSyncDone(Dao.dimension, false);
      markSyncDone(Dao.plot, false);
      markSyncDone(Dao.feedback, false);
      // Logs
      markSyncDone(Dao.factLog, false);
      markSyncDone(Dao.factRankingLog, false);
      markSyncDone(Dao.extraLog, false);
      markSyncDone(Dao.visitLog, false);
      markSyncDone(Dao.changeReasonLog, false);

      // The Callable form needs a return value, and none is used.
      return null;
    });
  }

  /**
   * Unlike markRecordsSynced, these calls do not run in one transaction.
   */
  public static void markTrialRecordsSynced(String trialId) throws SQLException {
    markSyncDone(Dao.visit, trialId);
    markSyncDone(Dao.fact, trialId);
    markSyncDone(Dao.factRanking, trialId);
    markSyncDone(Dao.extra, trialId);
    markSyncDone(Dao.dimension, trialId);
    markSyncDone(Dao.plot, trialId);
    // Logs
    markSyncDone(Dao.factLog, trialId);
    markSyncDone(Dao.factRankingLog, trialId);
    markSyncDone(Dao.extraLog, trialId);
    markSyncDone(Dao.visitLog, trialId);
    markSyncDone(Dao.changeReasonLog, trialId);
  }

  public static void markTenantRecordsToSync() throws SQLException {
    markRecordsToSync(Dao.feedback);
  }

  public static void markTenantRecordsSynced() throws SQLException {
    markSyncDone(Dao.feedback, false);
  }

  /**
   * True when at least one row is not synced. If stateColumn and updated are both given, only rows
   * whose stateColumn value is before updated count. With a null updated, every unsynced row
   * counts.
   */
  public static <T, K> boolean needSync(BaseDao<T, K> dao, String stateColumn, Date updated)
    throws SQLException {
    Where<T, K> where = dao.queryBuilder().where().ne(STATE, STATE_SYNCED);

    if (stateColumn != null && updated != null) {
      where = where.and().lt(stateColumn, updated);
    }

    final long count = where.countOf();
    return count > 0;
  }

  private static <T, K> void markRecordsToSync(BaseDao<T, K> dao) throws SQLException {
    UpdateBuilder<T, K> ub = dao.updateBuilder();
    ub.updateColumnValue(STATE, STATE_PREPARING_FOR_SYNC);
    // Under SQL comparison rules, rows whose state is NULL do not match the not-equal test and
    // stay unchanged.
    ub.where().ne(STATE, STATE_SYNCED);
    ub.update();
  }

  private static void markRecordsToSync(SyncStateSettableEntity dao, String trialId) throws SQLException {
    dao.markRecordsToSync(trialId);
  }

  /**
   * Returns only rows already moved to preparing_for_sync, so rows still in draft or committed are
   * left out.
   */
  public static <T, K> List<T> queryToSync(BaseDao<T, K> dao) throws SQLException {
    return dao
      .queryBuilder()
      .where()
      .eq(STATE, STATE_PREPARING_FOR_SYNC)
      .query();
  }

  private static <T, K> void markSyncDone(BaseDao<T, K> dao, boolean mediaUpd)
    throws SQLException {
    UpdateBuilder<T, K> ub = dao.updateBuilder();
    ub.updateColumnValue(STATE, STATE_SYNCED);
    if (mediaUpd) {
      ub.updateColumnValue("updatedAttributes", null);
    }
    // Only prepared rows become synced. Rows still in draft or committed wait for the next mark
    // step.
    ub.where().eq(STATE, STATE_PREPARING_FOR_SYNC);
    ub.update();
  }

  private static void markSyncDone(SyncStateSettableEntity dao, String trialId)
    throws SQLException {
    dao.markRecordsSynced(trialId);
  }

  public static <T, K> List<String> allHistoryIds(BaseDao<T, K> dao) throws SQLException {
    // Locale.US keeps formatting independent of the device locale.
    String query = String.format(Locale.US, "SELECT historyId FROM %s WHERE historyId IS NOT NULL", dao.getTableInfo().getTableName());
    // Returns the first column of each row as a string, in database order, with duplicates kept.
    return dao.queryRaw(query, (result, row) -> row[0]).getResults();
  }
}
