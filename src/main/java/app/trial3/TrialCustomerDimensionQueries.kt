/*
 * Maintains TrialCustomerDimension rows, which link trials to dimension ids. It offers bulk
 * deletes, single inserts and a query that returns the dimension ids for one trial. Writes call
 * notifyQueries with the table name, and the query class registers its listeners under that same
 * name. A held query is therefore told to re-run after any of these writes. Trial ids pass through
 * the holder's trial-id adapter whenever they are bound.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class TrialCustomerDimensionQueries(
  driver: SqlDriver,
  private val TrialCustomerDimensionAdapter: TrialIdAdapterHolder,
) : TransacterImpl(driver) {
  public fun deleteAllTrialCustomerDimensions() {
    driver.execute(22740219, """DELETE FROM TrialCustomerDimension""", 0)

    notifyQueries(22740219) { emitter -> emitter("TrialCustomerDimension") }
  }

  /**
   * Keeps only the rows for the listed trials. For example, ids {1, 2} delete the rows of trial 3.
   */
  public fun deleteTrialCustomerDimensionsNotIn(trialId: Collection<Int>) {
    val trialIdIndexes = createArguments(trialId.size)
    // The identifier is null because the SQL text changes with the number of placeholders.
    driver.execute(null, """DELETE FROM TrialCustomerDimension WHERE trialId NOT IN $trialIdIndexes""",
        trialId.size) {
      bindTrialIds(trialId, this@TrialCustomerDimensionQueries, this)
    }
    notifyQueries(1001701001) { emitter -> emitter("TrialCustomerDimension") }
  }

  public fun selectDimensionIdsForTrial(trialId: Int): Query<String> =
      RecommendedDimensionsQuery(trialId)  {
    // Reads column 0, the only selected column, and asserts that it is non-null.
    it.getString(0)!!
  }

  public fun insertTrialCustomerDimension(
    trialId: Int,
    dimensionId: String,
  ) {
    driver.execute(1721533396, """
    |INSERT INTO TrialCustomerDimension (
    |    trialId,
    |    dimensionId
    |) VALUES (?, ?)
    """.trimMargin(), 2, {
      val __trialId = trialId
      bindLong(0, TrialCustomerDimensionAdapter.trialIdAdapter.encode(__trialId))
      val __dimensionId = dimensionId
      bindString(1, __dimensionId)
    })
    notifyQueries(1721533396) { emitter -> emitter("TrialCustomerDimension") }
  }

  private fun bindTrialIds(
    trialIds: Collection<Int>,
    queries: TrialCustomerDimensionQueries,
    statement: SqlPreparedStatement,
  ) {
    // The index of each id in iteration order becomes its bind position.
    trialIds.forEachIndexed { index, item -> 
      statement.bindLong(index, queries.TrialCustomerDimensionAdapter.trialIdAdapter.encode(item))
    }
  }

  /**
   * Reads the trial id from the query object, so every run binds the value the query was created
   * with.
   */
  private fun bindTrialIdParam(
    queries: TrialCustomerDimensionQueries,
    query: RecommendedDimensionsQuery<*>,
    statement: SqlPreparedStatement,
  ) {
    val __trialId = query.trialId
    statement.bindLong(0, queries.TrialCustomerDimensionAdapter.trialIdAdapter.encode(__trialId))
  }

  /**
   * Query subclass that carries the trial id. execute runs the SELECT each time results are
   * requested, and listeners are attached to the driver under the table name that the write
   * methods notify.
   */
  private inner class RecommendedDimensionsQuery<out T : Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1468221926, """
        |SELECT dimensionId FROM TrialCustomerDimension WHERE trialId = ?
        """.trimMargin(), mapper, 1) {
      bindTrialIdParam(this@TrialCustomerDimensionQueries, this@RecommendedDimensionsQuery, this)
    }

    override fun addListener(listener: Query.Listener) {
      driver.addListener("TrialCustomerDimension", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("TrialCustomerDimension", listener = listener)
    }

    override fun toString(): String = "TrialCustomerDimension.sq:getRecommendedDimensionsForTrial"
  }
}
