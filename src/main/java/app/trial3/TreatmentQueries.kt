/*
 * Runs SQL on the Treatment table and reads it joined with TreatmentFactor. Writers execute
 * through the driver and then notify the Treatment table name. Both read queries watch Treatment
 * and TreatmentFactor, so they re-run after a write to either table. The Int values for order,
 * trialId and factorId are stored as Longs through the injected adapters, and both reads decode
 * rows through treatmentRow, which fixes the column positions.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class TreatmentQueries(
  driver: SqlDriver,
  private val TreatmentAdapter: ActionQueryAdapters,
  private val TreatmentFactorAdapter: FactorIdAdapter,
) : TransacterImpl(driver) {
  public fun deleteAll() {
    driver.execute(
      identifier = 446022155,
      sql = "DELETE FROM Treatment",
      parameters = 0,
    )
    notifyQueries(446022155) { emit ->
      emit("Treatment")
    }
  }

  /**
   * Deletes every treatment whose trial is not one of [trialId].
   */
  public fun deleteByTrialIds(trialId: Collection<Int>) {
    // createArguments builds one ? placeholder per element inside parentheses. The identifier is
    // null because the SQL text changes with the element count, so no single fixed statement id
    // fits every call.
    val trialIdIndexes = createArguments(count = trialId.size)
    driver.execute(
      identifier = null,
      sql = """DELETE FROM Treatment WHERE trialId NOT IN $trialIdIndexes""",
      parameters = trialId.size,
    ) {
      // Placeholder i receives element i in the collection's iteration order, each encoded through
      // the trialId adapter; an empty collection binds nothing.
      trialId.forEachIndexed { trialIdIndex, trialIdItem ->
          bindLong(0 + trialIdIndex, TreatmentAdapter.trialIdAdapter.encode(trialIdItem))
      }
    }
    // Listeners get a fixed notification id even though the statement itself has none.
    notifyQueries(460806041) { emit ->
      emit("Treatment")
    }
  }

  /**
   * Deletes the treatments of the given trials.
   */
  public fun deleteInTrials(trialId: Collection<Int>) {
    // Builds placeholders the same way as deleteByTrialIds, but with IN, so only rows whose
    // trialId appears in the collection are removed.
    val trialIdIndexes = createArguments(count = trialId.size)
    driver.execute(
      identifier = null,
      sql = """DELETE FROM Treatment WHERE trialId IN $trialIdIndexes""",
      parameters = trialId.size,
    ) {
      trialId.forEachIndexed { trialIdIndex, trialIdItem ->
          bindLong(0 + trialIdIndex, TreatmentAdapter.trialIdAdapter.encode(trialIdItem))
      }
    }
    notifyQueries(460806042) { emit ->
      emit("Treatment")
    }
  }

  /**
   * Example: a treatment in trial 4 with two TreatmentFactor rows yields two results with the same
   * id and different factorId, while one with no factor rows yields none.
   */
  public fun getTrialTreatments(trialId: Int): Query<GetTrialTreatments> = trialTreatmentsQuery(trialId) { id, name, order, isControl, isDisabled, trialId_, treatmentId, factorId ->
    GetTrialTreatments(id, name, order, isControl, isDisabled, trialId_, treatmentId, factorId)
  }

  /**
   * Each row goes through treatmentRow, so a custom mapper receives the same eight decoded values
   * in the same order as GetTrialTreatments.
   */
  public fun <T : Any> trialTreatmentsQuery(trialId: Int, mapper: (
    id: String,
    name: String,
    order: Int,
    isControl: Boolean,
    isDisabled: Boolean,
    trialId: Int,
    treatmentId: String,
    factorId: Int,
  ) -> T): Query<T> = TrialTreatmentsQuery(trialId) { cursor -> treatmentRow(cursor, mapper) }

  /**
   * Decodes one Treatment JOIN TreatmentFactor row (the columns of SELECT * in table order) into
   * [mapper]'s arguments.
   */
  private fun <T : Any> treatmentRow(
    cursor: SqlCursor,
    mapper: (String, String, Int, Boolean, Boolean, Int, String, Int) -> T,
  ): T =
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      TreatmentAdapter.orderAdapter.decode(cursor.getLong(2)!!),
      cursor.getBoolean(3)!!,
      cursor.getBoolean(4)!!,
      TreatmentAdapter.trialIdAdapter.decode(cursor.getLong(5)!!),
      cursor.getString(6)!!,
      TreatmentFactorAdapter.factorIdAdapter.decode(cursor.getLong(7)!!)
    )

  /**
   * Every treatment with its factor rows, one row per treatment and factor pair (inner join).
   */
  public fun getAllTreatments(): Query<GetTrialTreatments> = Query(-1147315029, arrayOf("Treatment", "TreatmentFactor"), driver, "Treatment.sq", "getAllTreatments", """
  |SELECT * FROM Treatment
  |JOIN TreatmentFactor ON TreatmentFactor.treatmentId = Treatment.id""".trimMargin()) { cursor ->
    treatmentRow(cursor, ::GetTrialTreatments)
  }

  public fun insert(
    id: String,
    name: String,
    `order`: Int,
    isControl: Boolean,
    isDisabled: Boolean,
    trialId: Int,
  ) {
    // order is backquoted because ORDER is an SQL keyword.
    driver.execute(
      identifier = 479090884,
      sql = """
      |INSERT INTO Treatment (
      |    id,
      |    name,
      |    `order`,
      |    isControl,
      |    isDisabled,
      |    trialId
      |) VALUES (
      |    ?, ?, ?, ?, ?, ?
      |)""".trimMargin(),
      parameters = 6,
    ) {
      bindString(0, id)
      bindString(1, name)
      // order and trialId are encoded with the same adapters that treatmentRow decodes with, so a
      // row read back gives the Ints that were inserted.
      bindLong(2, TreatmentAdapter.orderAdapter.encode(`order`))
      bindBoolean(3, isControl)
      bindBoolean(4, isDisabled)
      bindLong(5, TreatmentAdapter.trialIdAdapter.encode(trialId))
    }
    // Only Treatment is notified, which still reaches the join queries because they also listen on
    // Treatment.
    notifyQueries(479090884) { emit ->
      emit("Treatment")
    }
  }

  /**
   * Keeps trialId so each execute binds the same filter, with the trialId encoded as treatmentRow
   * expects to decode it.
   */
  private inner class TrialTreatmentsQuery<out T : Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 1710214662,
      sql = """
      |SELECT * FROM Treatment
      |JOIN TreatmentFactor ON TreatmentFactor.treatmentId = Treatment.id
      |WHERE Treatment.trialId = ?""".trimMargin(),
      mapper = mapper,
      parameters = 1,
    ) {
      bindLong(0, TreatmentAdapter.trialIdAdapter.encode(trialId))
    }

    override fun addListener(listener: Query.Listener) {
      // Registering on both joined tables means a write to TreatmentFactor alone also re-runs this
      // query.
      driver.addListener("Treatment", "TreatmentFactor", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Treatment", "TreatmentFactor", listener = listener)
    }

    override fun toString(): String = "Treatment.sq:getTrialTreatments"
  }
}
