/*
 * Runs SQL against the AttributeChoiceList table through a SqlDriver, turning Int ids into stored
 * Long values with the adapters given to the constructor. The select joins each list to its
 * choices. Each delete and the upsert call notifyQueries afterwards, so listeners on
 * AttributeChoiceList re-run their queries. The upsert runs an update and then an insert-or-ignore
 * in one transaction, so the row ends up with the given name whether or not it existed before.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.TransactionWithoutReturn
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class AttributeChoiceListQueries(
  driver: SqlDriver,
  private val AttributeChoiceListAdapter: IdAdapterHolder,
  private val DatasetAdapter: Dataset2.DatasetAdapters,
  private val AttributeChoiceAdapter: ChoiceAdapter,
) : TransacterImpl(driver) {
  public fun deleteUnusedChoiceLists(trialId: Collection<Int>) {
    // createArguments gives one placeholder per trial id. The statement passes a null identifier
    // because its SQL text changes with that count.
    val trialIdIndexes = createArguments(trialId.size)
    // Deletes every list that no attribute of a dataset in the given trials points to. A list used
    // only by other trials' datasets is deleted as well.
    driver.execute(null, """
        |DELETE FROM AttributeChoiceList
        |WHERE NOT EXISTS (
        |    SELECT 1
        |    FROM AttributeMeta
        |    JOIN DatasetDimensionMeta ON AttributeMeta.dimensionMetaId = DatasetDimensionMeta.dimensionMetaId
        |    JOIN Dataset ON DatasetDimensionMeta.datasetId = Dataset.id
        |    WHERE AttributeMeta.choiceListId = AttributeChoiceList.id
        |    AND Dataset.trialId IN $trialIdIndexes
        |)
        """.trimMargin(), trialId.size) {
      // Binds each trial id to its placeholder in order, encoded by the dataset trial-id adapter.
      insertAttributeChoices(trialId, this@AttributeChoiceListQueries, this)
    }
    notifyQueries(-75114026) { emitter -> emitter("AttributeChoiceList") }
  }

  /**
   * Every choice list with its choices: one row per choice, list id and name first. A list with no
   * choices comes once with null choice columns.
   */
  public fun selectAllWithChoices(): Query<Pair<Pair<Int, String>, Pair<Int, String>?>> = Query(
      -75114027, arrayOf("AttributeChoiceList", "AttributeChoice"), driver, "AttributeChoiceList.sq",
      "selectAllWithChoices", """
        |SELECT AttributeChoiceList.id, AttributeChoiceList.name, AttributeChoice.id, AttributeChoice.name
        |FROM AttributeChoiceList
        |LEFT JOIN AttributeChoice ON AttributeChoice.choiceListId = AttributeChoiceList.id
        """.trimMargin()) { cursor ->
    (AttributeChoiceListAdapter.idAdapter.decode(cursor.getLong(0)!!) to cursor.getString(1)!!) to
        cursor.getLong(2)?.let { AttributeChoiceAdapter.idAdapter.decode(it) to cursor.getString(3)!! }
  }

  public fun deleteAll() {
    driver.execute(-75114028, """DELETE FROM AttributeChoiceList""", 0)
    notifyQueries(-75114028) { emitter -> emitter("AttributeChoiceList") }
  }

  public fun upsertChoiceList(
    name: String,
    id: Int,
  ) {
    // Wrapping both statements in one transaction keeps the update and the insert together.
    transaction {
      updateAndInsertChoiceList(this@AttributeChoiceListQueries, name, id, this@transaction)
    }
    notifyQueries(492737511) { emitter -> emitter("AttributeChoiceList") }
  }

  private fun insertAttributeChoices(
    trialId: Collection<Int>,
    queries: AttributeChoiceListQueries,
    statement: SqlPreparedStatement,
  ) {
    // Bind indexes start at 0 and follow the collection's iteration order, matching the
    // placeholders one to one.
    trialId.forEachIndexed { index, item -> 
      statement.bindLong(index, queries.DatasetAdapter.trialIdAdapter.encode(item))
    }
  }

  private fun updateAndInsertChoiceList(
    queries: AttributeChoiceListQueries,
    name: String,
    id: Int,
    transaction: TransactionWithoutReturn,
  ) {
    // If a row with this id exists, it is renamed. If not, no row matches and nothing changes.
    queries.driver.execute(1074348504, """
    |UPDATE AttributeChoiceList SET name = ? WHERE id = ?
    """.trimMargin(), 2, {
      val __name = name
      bindString(0, __name)
      val __id = id
      bindLong(1, queries.AttributeChoiceListAdapter.idAdapter.encode(__id))
    })
    // Adds the row when the update found none. For example, if id 7 is absent, the update touches
    // 0 rows and this inserts (7, name). If id 7 is present, the insert conflicts with the
    // existing row and is skipped.
    queries.driver.execute(1074348505, """
    |INSERT OR IGNORE INTO AttributeChoiceList (
    |    id,
    |    name
    |) VALUES (?, ?)
    """.trimMargin(), 2, {
      val __id = id
      bindLong(0, queries.AttributeChoiceListAdapter.idAdapter.encode(__id))
      val __name = name
      bindString(1, __name)
    })
  }
}
