/*
 * Runs the SQL for the TraitAction table: a delete of all rows, deletes by trial list, one insert,
 * and reads of all rows or of one trial's rows. Every Int key passes through the shared adapter
 * bundle on the way in and out. Each write then calls notifyQueries for TraitAction, so live
 * queries listening on that table run again. Both reads map rows through readAction, which reads
 * SELECT * columns by position, so its order must match the table's column order.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.trait.action.CanopyType

class TraitActionQueries(
  driver: SqlDriver,
  private val TraitActionAdapter: TraitAction2.TraitActionAdapters,
) : TransacterImpl(driver) {
  fun deleteAll() {
    // Clears every trial's rows, and the fixed identifier lets the driver reuse the prepared
    // statement.
    driver.execute(1_502_158_175, """DELETE FROM TraitAction""", 0)
    // Listeners on TraitAction, such as ActionsForTrialQuery, are told to run their query again.
    notifyQueries(1_502_158_175) { emit -> emit("TraitAction") }
  }

  // Removes the actions of every trial that is not in [trialId].
  fun deleteForTrials(trialId: Collection<Int>) {
    // Builds one placeholder per id, so three ids give "(?, ?, ?)".
    val trialIdIndexes = createArguments(count = trialId.size)
    // The identifier is null because the SQL text changes with the id count, so no single
    // statement can be reused.
    driver.execute(
      identifier = null,
      """DELETE FROM TraitAction WHERE trialId NOT IN $trialIdIndexes""",
      parameters = trialId.size,
    ) {
      // Each id binds at its zero-based index, matching the placeholder order.
      trialId.forEachIndexed { index, _trialId ->
        bindLong(index, TraitActionAdapter.trialIdAdapter.encode(_trialId))
      }
    }
    // Notifies under its own key, separate from the other deletes.
    notifyQueries(1_273_674_733) { emit -> emit("TraitAction") }
  }

  // Removes the actions of the trials in [trialId] (the v1 sync's synced trials, written again after).
  fun deleteInTrials(trialId: Collection<Int>) {
    // Builds the same placeholder list as deleteForTrials, but keeps only the listed trials' rows
    // for deletion.
    val trialIdIndexes = createArguments(count = trialId.size)
    // The identifier is null because the placeholder count varies per call.
    driver.execute(null, """DELETE FROM TraitAction WHERE trialId IN $trialIdIndexes""", trialId.size) {
      trialId.forEachIndexed { index, _trialId ->
        bindLong(index, TraitActionAdapter.trialIdAdapter.encode(_trialId))
      }
    }
    notifyQueries(1_273_674_734) { emit -> emit("TraitAction") }
  }

  /**
   * Builds each row straight into a TraitAction2 through its constructor.
   */
  fun getActionsForTrial(trialId: Int): Query<TraitAction2> =
      getActionsForTrial(trialId, ::TraitAction2)

  /**
   * The caller's mapper gets the eleven decoded columns, and the nullable columns arrive as null.
   */
  fun <R : Any> getActionsForTrial(trialId: Int, mapper: (
    id: Int,
    type: String,
    trigger: String,
    targetMeasurementValue: String?,
    soundName: String?,
    analysisActionType: CanopyType?,
    model: String?,
    prompt: String?,
    sourceBrameTorId: Int,
    targetBrameTorId: Int,
    trialId: Int,
  ) -> R): Query<R> = ActionsForTrialQuery(trialId) { cursor -> readAction(cursor, mapper) }

  /** A TraitAction row (SELECT *) by position, handed to the mapper. */
  private fun <R : Any> readAction(
    cursor: SqlCursor,
    mapper: (Int, String, String, String?, String?, CanopyType?, String?, String?, Int, Int, Int) -> R,
  ): R =
    mapper(
      TraitActionAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)?.let { TraitActionAdapter.analysisActionTypeAdapter.decode(it) },
      cursor.getString(6),
      cursor.getString(7),
      TraitActionAdapter.sourceBrameTorIdAdapter.decode(cursor.getLong(8)!!),
      TraitActionAdapter.targetBrameTorIdAdapter.decode(cursor.getLong(9)!!),
      TraitActionAdapter.trialIdAdapter.decode(cursor.getLong(10)!!)
    )

  /**
   * Every trial's actions, read by position as getActionsForTrial reads them.
   */
  fun getAll(): Query<TraitAction2> = Query(-1_886_823_830, arrayOf("TraitAction"), driver, "TraitAction.sq", "getAll",
      "SELECT * FROM TraitAction") { cursor -> readAction(cursor, ::TraitAction2) }

  /**
   * A null id is bound as NULL, and the other values bind in column order at positions 0 to 10.
   */
  fun insertTraitAction(
    id: Int?,
    type: String,
    trigger: String,
    targetMeasurementValue: String?,
    soundName: String?,
    analysisActionType: CanopyType?,
    model: String?,
    prompt: String?,
    sourceBrameTorId: Int,
    targetBrameTorId: Int,
    trialId: Int,
  ) {
    // The count of 11 must equal the placeholder count, and trimMargin strips the leading |
    // margins from the SQL.
    driver.execute(1_113_906_672, """
    |INSERT INTO TraitAction (
    |    id,
    |    type,
    |    trigger,
    |    targetMeasurementValue,
    |    soundName,
    |    analysisActionType,
    |    model,
    |    prompt,
    |    sourceBrameTorId,
    |    targetBrameTorId,
    |    trialId
    |) VALUES (
    |    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?
    |)
    """.trimMargin(), 11) {
      // The id is encoded only when it is present; otherwise bindLong receives null.
      bindLong(0, id?.let(TraitActionAdapter.idAdapter::encode))
      bindString(1, type)
      bindString(2, trigger)
      bindString(3, targetMeasurementValue)
      bindString(4, soundName)
      // The canopy type is stored as its adapter's string form, or as NULL.
      bindString(5, analysisActionType?.let(TraitActionAdapter.analysisActionTypeAdapter::encode))
      bindString(6, model)
      bindString(7, prompt)
      bindLong(8, TraitActionAdapter.sourceBrameTorIdAdapter.encode(sourceBrameTorId))
      bindLong(9, TraitActionAdapter.targetBrameTorIdAdapter.encode(targetBrameTorId))
      bindLong(10, TraitActionAdapter.trialIdAdapter.encode(trialId))
    }
    // Tells the TraitAction listeners to refresh, using the insert's own statement key.
    notifyQueries(1_113_906_672) { emit -> emit("TraitAction") }
  }

  /**
   * Runs the query anew each time it executes, binding the stored trial id, and hooks its
   * listeners to the TraitAction table so that each write's notifyQueries refreshes it.
   */
  private inner class ActionsForTrialQuery<out T : Any>(
    private val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_886_823_829,
        """SELECT * FROM TraitAction WHERE trialId = ?""", mapper, 1) {
      bindLong(0, TraitActionAdapter.trialIdAdapter.encode(trialId))
    }

    override fun addListener(listener: Query.Listener) {
      // Listens on the table name that every write in this class notifies.
      driver.addListener("TraitAction", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TraitAction", listener = listener)
    }

    override fun toString(): String = "TraitAction.sq:getActionsForTrial"
  }
}
