/*
 * Writes to the AttributeChoice table through a SqlDriver: clearing it, pruning it by trial, and
 * upserting single rows. Each write is followed by notifyQueries with the table name, so listeners
 * on queries reading AttributeChoice are told to refresh.
 */
package app.trial3

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class AttributeChoiceQueries(
  driver: SqlDriver,
  private val attributeChoiceAdapter: ChoiceAdapter,
  private val datasetAdapter: Dataset2.DatasetAdapters,
) : TransacterImpl(driver) {
  public fun deleteAll(): Unit {
    driver.execute(1180090118, "DELETE FROM AttributeChoice", 0)
    notifyQueries(1180090118) {
          emitDeleteAll(it)
        }
  }

  private fun emitDeleteAll(emit: (String) -> Unit): Unit {
    emit("AttributeChoice")
  }

  /**
   * Keeps only choices whose choice list is used, through AttributeMeta and DatasetDimensionMeta,
   * by a dataset of one of the given trials, and deletes all others. With an empty collection the
   * SQL reads IN (), nothing matches, and every row is deleted.
   */
  public fun deleteByTrialIds(trialId: Collection<Int>): Unit {
    val trialIdIndexes = createArguments(trialId.size)
    // The identifier is null so the statement is not cached, because its text changes with the
    // number of ids.
    driver.execute(
        identifier = null,
        sql = """
        |DELETE FROM AttributeChoice
        |WHERE NOT EXISTS (
        |    SELECT 1
        |    FROM AttributeMeta
        |    JOIN DatasetDimensionMeta ON AttributeMeta.dimensionMetaId = DatasetDimensionMeta.dimensionMetaId
        |    JOIN Dataset ON DatasetDimensionMeta.datasetId = Dataset.id
        |    WHERE AttributeMeta.choiceListId = AttributeChoice.choiceListId
        |    AND Dataset.trialId IN $trialIdIndexes
        |)
        """.trimMargin(),
        parameters = trialId.size
    ) {
          bindTrialIds(trialId)
    }
    notifyQueries(-2001430956) {
          emitTrialDelete(it)
        }
  }

  /**
   * Binds placeholders from index 0 in iteration order. Ids [4, 9] fill (?, ?) with encode(4) and
   * then encode(9), using the Dataset trialId adapter because they are compared with
   * Dataset.trialId.
   */
  private fun SqlPreparedStatement.bindTrialIds(trialId: Collection<Int>) {
      trialId.forEachIndexed { index, value ->
          bindLong(index, datasetAdapter.trialIdAdapter.encode(value))
      }
  }

  private fun emitTrialDelete(emit: (String) -> Unit): Unit {
    emit("AttributeChoice")
  }

  // Updates the row if it exists, then inserts it if it does not.
  public fun upsert(
    name: String,
    choiceListId: Int,
    id: Int,
  ): Unit {
    // Notification follows only after the transaction block returns, so it is skipped if either
    // statement throws.
    transaction {
          upsertInTransaction(name, choiceListId, id)
        }
    notifyQueries(645920169) {
          emitUpsert(it)
        }
  }

  private fun TransactionWithoutReturn.upsertInTransaction(
    name: String,
    choiceListId: Int,
    id: Int,
  ): Unit {
    driver.execute(-2040972518,
        """
        |UPDATE AttributeChoice SET
        |    name = ?,
        |    choiceListId = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindUpsertRow(name, choiceListId, id)
        }
    driver.execute(-2040972517,
        """
        |INSERT OR IGNORE INTO AttributeChoice (
        |    id,
        |    name,
        |    choiceListId
        |) VALUES (
        |    ?,
        |    ?,
        |    ?
        |)
        """.trimMargin(), 3) {
          bindInsertRow(name, choiceListId, id)
        }
  }

  /**
   * Binding follows the SQL text: the SET values first, then the WHERE id. bindInsertRow follows
   * the column list instead, with id first.
   */
  private fun SqlPreparedStatement.bindUpsertRow(
    name: String,
    choiceListId: Int,
    id: Int,
  ) {
      bindString(0, name)
      bindLong(1, attributeChoiceAdapter.choiceListIdAdapter.encode(choiceListId))
      bindLong(2, attributeChoiceAdapter.idAdapter.encode(id))
  }

  private fun SqlPreparedStatement.bindInsertRow(
    name: String,
    choiceListId: Int,
    id: Int,
  ) {
      bindLong(0, attributeChoiceAdapter.idAdapter.encode(id))
      bindString(1, name)
      bindLong(2, attributeChoiceAdapter.choiceListIdAdapter.encode(choiceListId))
  }

  private fun emitUpsert(emit: (String) -> Unit): Unit {
    emit("AttributeChoice")
  }
}
