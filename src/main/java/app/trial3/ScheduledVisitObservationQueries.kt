/*
 * Runs SQL statements over the ScheduledVisitObservation table, which pairs a scheduled visit with
 * a BrameTor row, on top of a SqlDriver. Write methods execute directly through the driver and
 * then call notifyQueries with the table name, which makes listening Query objects run again. Read
 * methods return Query objects built from private inner classes. Each one registers listeners on
 * the tables its SQL reads, runs the SQL only when executed, and turns every cursor row into a
 * value through a caller-supplied mapper. Int ids and orders are encoded on bind and decoded on
 * read through the adapters passed to the constructor.
 */
package app.trial3

import kotlinx.datetime.LocalDate
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.models.MeasurementType2 as MeasurementType

/**
 * TransacterImpl supplies the driver, createArguments and notifyQueries used by every method here.
 * The adapters are shared by all statements for the life of the instance.
 */
public class ScheduledVisitObservationQueries(
  driver: SqlDriver,
  private val ScheduledVisitObservationAdapter: MeasurementAdapters,
  private val ScheduledVisitAdapter: ScheduledVisit.ScheduledVisitAdapter,
  private val DatasetAdapter: Dataset2.DatasetAdapters,
  private val BrameTorAdapter: BrameTor2.BrameTorAdapters,
  private val BrameTorLimitAdapter: BrameTorLimit.BrameTorLimitAdapters
) : TransacterImpl(driver) {
  // Removes every observation whose scheduled visit is not part of one of the given trials.
  public fun deleteForTrials(trialId: Collection<Int>) {
    // createArguments yields one parenthesised placeholder list with one ? per id, so three ids
    // give (?, ?, ?). With an empty collection the subquery selects nothing and NOT IN holds for
    // every row, so every observation is deleted.
    val trialIdIndexes = createArguments(count = trialId.size)
    // No statement identifier is passed because the SQL text changes with the number of ids. The
    // bound parameter count is the collection size.
    driver.execute(null, """
        |DELETE FROM ScheduledVisitObservation
        |WHERE scheduledVisitId NOT IN (
        |    SELECT id FROM ScheduledVisit
        |    WHERE ScheduledVisit.trialId IN $trialIdIndexes
        |)
        """.trimMargin(), trialId.size) {
          // Ids are bound in iteration order, so the id at index i fills the i-th placeholder of
          // the list built above.
          trialId.forEachIndexed { index, trialId_ ->
            bindLong(index, ScheduledVisitAdapter.trialIdAdapter.encode(trialId_))
          }
        }
    // Only ScheduledVisitObservation is emitted. Every inner query class here listens on that
    // table, so each live query of this class runs again after the delete.
    notifyQueries(-1849340509, { emit ->
      emit("ScheduledVisitObservation")
    })
  }

  /**
   * Deletes the observations of the given trials' scheduled visits.
   */
  public fun deleteInTrials(trialId: Collection<Int>) {
    // Same placeholder scheme as deleteForTrials, but with IN instead of NOT IN, so an empty
    // collection deletes nothing.
    val trialIdIndexes = createArguments(count = trialId.size)
    driver.execute(null, """
        |DELETE FROM ScheduledVisitObservation
        |WHERE scheduledVisitId IN (
        |    SELECT id FROM ScheduledVisit
        |    WHERE ScheduledVisit.trialId IN $trialIdIndexes
        |)
        """.trimMargin(), trialId.size) {
          trialId.forEachIndexed { index, trialId_ ->
            bindLong(index, ScheduledVisitAdapter.trialIdAdapter.encode(trialId_))
          }
        }
    // Notifies listeners of ScheduledVisitObservation, just like the other writes.
    notifyQueries(1773132694) { emit -> emit("ScheduledVisitObservation") }
  }

  /**
   * Uses CountRow as the mapper, filled with the scheduled visit id, the BrameTor id and the
   * dataset id in column order.
   */
  public fun brameTorDatasetsForScheduledVisits(scheduledVisitId: Collection<Int>):
      Query<CountRow> = brameTorDatasetsForScheduledVisitsWith(scheduledVisitId) {
      scheduledVisitId_, id, datasetId ->
    CountRow(scheduledVisitId_, id, datasetId)
  }

  /**
   * Each column is asserted non-null with !!, so a NULL in any of the three selected columns
   * throws when the row is mapped.
   */
  public fun <T : Any> brameTorDatasetsForScheduledVisitsWith(scheduledVisitId:
      Collection<Int>,
      mapper: (Int, Int, Int) -> T): Query<T> = BrameTorDatasetQuery(scheduledVisitId) {
      cursor ->
    mapper(
      cursor.getLong(0)!!.let  { ScheduledVisitObservationAdapter.scheduledVisitIdAdapter.decode(it) },
      cursor.getLong(1)!!.let  { BrameTorAdapter.idAdapter.decode(it) },
      cursor.getLong(2)!!.let  { BrameTorAdapter.datasetIdAdapter.decode(it) }
    )
  }

  /**
   * The visit id is a String and is bound raw, with no adapter. The result holds one BrameTor id
   * per matching observation.
   */
  public fun brameTorIdsForVisit(id: String): Query<Int> =
      BrameTorIdsForVisitQuery(id) { cursor ->
    cursor.getLong(0)!!.let  { ScheduledVisitObservationAdapter.brameTorIdAdapter.decode(it) }
  }

  /**
   * The DatasetBrameTor constructor is used as the mapper, so its parameter order must match the
   * 29 cursor columns below.
   */
  public fun measurementMetasForTrial(trialId: Int): Query<DatasetBrameTor> =
      measurementMetasForTrialWith(trialId, ::DatasetBrameTor)

  /**
   * Columns 0–24 come from BrameTor.* in table column order, 25–27 from BrameTorLimit.*, and 28 is
   * TrialLimit.dimensionId. Adding or reordering a column in either table therefore shifts every
   * later index. Columns read with !! throw on NULL. The limit columns stay nullable because they
   * come from LEFT JOINs.
   */
  public fun <T : Any> measurementMetasForTrialWith(trialId: Int,
      mapper: (
    Int,
    String,
    String,
    Int,
    Int,
    MeasurementType,
    Boolean,
    Double?,
    Double?,
    LocalDate?,
    LocalDate?,
    Int?,
    Int?,
    String?,
    Boolean,
    Boolean,
    Boolean,
    Boolean,
    Boolean,
    Boolean,
    Int,
    Int?,
    Int?,
    Int?,
    Int?,
    Int?,
    Int?,
    String?,
    String?,
  ) -> T): Query<T> = MeasurementMetasPerDatasetQuery(trialId) { cursor ->
    mapper(
      cursor.getLong(0)!!.let  { BrameTorAdapter.idAdapter.decode(it) },
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!.let  { BrameTorAdapter.orderAdapter.decode(it) },
      cursor.getLong(4)!!.let  { BrameTorAdapter.internalOrderAdapter.decode(it) },
      cursor.getString(5)!!.let  { BrameTorAdapter.typeAdapter.decode(it) },
      cursor.getBoolean(6)!!,
      cursor.getDouble(7),
      cursor.getDouble(8),
      cursor.getString(9)?.let  { BrameTorAdapter.dateMinValueAdapter.decode(it) },
      cursor.getString(10)?.let  { BrameTorAdapter.dateMaxValueAdapter.decode(it) },
      cursor.getLong(11)?.let  { BrameTorAdapter.precisionDigitsAdapter.decode(it) },
      cursor.getLong(12)?.let  { BrameTorAdapter.precisionDecimalsAdapter.decode(it) },
      cursor.getString(13),
      cursor.getBoolean(14)!!,
      cursor.getBoolean(15)!!,
      cursor.getBoolean(16)!!,
      cursor.getBoolean(17)!!,
      cursor.getBoolean(18)!!,
      cursor.getBoolean(19)!!,
      cursor.getLong(20)!!.let  { BrameTorAdapter.datasetIdAdapter.decode(it) },
      cursor.getLong(21)?.let  { BrameTorAdapter.measurementTypeIdAdapter.decode(it) },
      cursor.getLong(22)?.let  { BrameTorAdapter.unitIdAdapter.decode(it) },
      cursor.getLong(23)?.let  { BrameTorAdapter.dimensionMetaIdAdapter.decode(it) },
      cursor.getLong(24)?.let  { BrameTorAdapter.datasetDimensionMetaIdAdapter.decode(it) },
      cursor.getLong(25)?.let  { BrameTorLimitAdapter.orderAdapter.decode(it) },
      cursor.getLong(26)?.let  { BrameTorLimitAdapter.brameTorIdAdapter.decode(it) },
      cursor.getString(27),
      cursor.getString(28)
    )
  }

  /**
   * Maps each group row to ObservationCountPerDataset: trial id, scheduled visit id or null,
   * dataset id, and the row count.
   */
  public fun countObservationsPerDataset(trialId: Collection<Int>): Query<ObservationCountPerDataset>
      = countObservationsPerDatasetWith(trialId, ::ObservationCountPerDataset)

  public fun <T : Any> countObservationsPerDatasetWith(trialId: Collection<Int>,
      mapper: (
    Int,
    Int?,
    Int,
    Long,
  ) -> T): Query<T> {
    // Column 0 mixes ScheduledVisit.trialId and Dataset.trialId through UNION ALL but is decoded
    // with one adapter. Both placeholder sets are also encoded with ScheduledVisitAdapter. The set
    // has size 1 only when the two adapters are equal; otherwise check throws
    // IllegalStateException before any query is built.
    check(setOf(ScheduledVisitAdapter.trialIdAdapter, DatasetAdapter.trialIdAdapter).size == 1) {
        "Adapter types are expected to be identical." }
    // Column 1 is read without !! because the second UNION branch returns NULL there. The count is
    // passed on as a raw Long.
    return ObservationCountPerDatasetQuery(trialId) { cursor ->
      mapper(
        cursor.getLong(0)!!.let  { ScheduledVisitAdapter.trialIdAdapter.decode(it) },
        cursor.getLong(1)?.let  { ScheduledVisitObservationAdapter.scheduledVisitIdAdapter.decode(it) },
        cursor.getLong(2)!!.let  { BrameTorAdapter.datasetIdAdapter.decode(it) },
        cursor.getLong(3)!!
      )
    }
  }

  /**
   * Maps each row to ScheduledObservation as dataset id, BrameTor internal order and scheduled
   * visit id.
   */
  public fun scheduledObservationsForTrial(trialId: Int): Query<ScheduledObservation> =
      scheduledObservationsForTrialWith(trialId, ::ScheduledObservation)

  public fun <T : Any> scheduledObservationsForTrialWith(trialId: Int,
      mapper: (Int, Int, Int) -> T): Query<T> = ScheduledObservationsForTrialQuery(trialId) { cursor
      ->
    mapper(
      cursor.getLong(0)!!.let  { BrameTorAdapter.datasetIdAdapter.decode(it) },
      cursor.getLong(1)!!.let  { BrameTorAdapter.internalOrderAdapter.decode(it) },
      cursor.getLong(2)!!.let  { ScheduledVisitObservationAdapter.scheduledVisitIdAdapter.decode(it) }
    )
  }

  /**
   * Passing a null id binds SQL NULL in the id column.
   */
  public fun insertObservation(
    id: Int?,
    scheduledVisitId: Int,
    brameTorId: Int,
  ) {
    // Unlike the collection-based statements, this one has a fixed SQL text and so passes a
    // constant identifier.
    driver.execute(-1674331270, """
        |INSERT INTO ScheduledVisitObservation (
        |    id,
        |    scheduledVisitId,
        |    brameTorId
        |) VALUES (?, ?, ?)
        """.trimMargin(), 3) {
      bindLong(0, id?.let  { ScheduledVisitObservationAdapter.idAdapter.encode(it) })
      bindLong(1, ScheduledVisitObservationAdapter.scheduledVisitIdAdapter.encode(scheduledVisitId))
      bindLong(2, ScheduledVisitObservationAdapter.brameTorIdAdapter.encode(brameTorId))
    }
    notifyQueries(-1674331270, { emit ->
      emit("ScheduledVisitObservation")
    })
  }

  /** Every scheduled-visit observation, in id, scheduledVisitId, brameTorId order. */
  public fun selectAll(): Query<app.models.Observation> = Query(1773132694,
      arrayOf("ScheduledVisitObservation"), driver, "ScheduledVisitObservation.sq", "selectAll",
      "SELECT id, scheduledVisitId, brameTorId FROM ScheduledVisitObservation") { cursor ->
    app.models.Observation(
      ScheduledVisitObservationAdapter.idAdapter.decode(cursor.getLong(0)!!),
      ScheduledVisitObservationAdapter.scheduledVisitIdAdapter.decode(cursor.getLong(1)!!),
      ScheduledVisitObservationAdapter.brameTorIdAdapter.decode(cursor.getLong(2)!!),
    )
  }

  /**
   * Removes every row without arguments and then notifies listeners of the table.
   */
  public fun deleteAll() {
    driver.execute(1773132693, """DELETE FROM ScheduledVisitObservation""", 0)
    notifyQueries(1773132693, { emit ->
      emit("ScheduledVisitObservation")
    })
  }

  /**
   * An inner class, so it can reach the outer instance's driver and adapters. The id collection is
   * read again on every execute.
   */
  private inner class BrameTorDatasetQuery<out T : Any>(
    public val scheduledVisitId: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      // Listens on all four joined tables, so a change to any of them makes the query run again.
      driver.addListener("ScheduledVisitObservation", "BrameTor", "Dataset", "ScheduledVisit",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ScheduledVisitObservation", "BrameTor", "Dataset",
          "ScheduledVisit", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val scheduledVisitIdsIndexes = createArguments(count = scheduledVisitId.size)
      // Rows are sorted by scheduled visit order first and observation id second. Dataset and
      // BrameTor order only matter where the earlier keys are equal. An empty collection produces
      // IN () and returns no rows.
      return driver.executeQuery(null,
          """
          |SELECT ScheduledVisitObservation.scheduledVisitId, BrameTor.id, BrameTor.datasetId
          |FROM ScheduledVisitObservation
          |JOIN BrameTor ON BrameTor.id = ScheduledVisitObservation.brameTorId
          |JOIN Dataset ON Dataset.id = BrameTor.datasetId
          |JOIN ScheduledVisit ON ScheduledVisit.id = ScheduledVisitObservation.scheduledVisitId
          |WHERE ScheduledVisitObservation.scheduledVisitId IN $scheduledVisitIdsIndexes
          |ORDER BY ScheduledVisit.`order`, ScheduledVisitObservation.id, Dataset.`order`, Dataset.id, BrameTor.`order`, BrameTor.id
          """.trimMargin(), mapper, scheduledVisitId.size) {
            scheduledVisitId.forEachIndexed { index, scheduledVisitId_ ->
              bindLong(index, ScheduledVisitObservationAdapter.scheduledVisitIdAdapter.encode(scheduledVisitId_))
            }
          }
    }

    /**
     * Debug name used by toString.
     */
    override fun toString(): String = "ScheduledVisitObservation.sq:getBrameTorAndDatasetIdForScheduledVisits"
  }

  private inner class BrameTorIdsForVisitQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ScheduledVisitObservation", "Visit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ScheduledVisitObservation", "Visit", listener = listener)
    }

    /**
     * Finds the scheduled visit ids of the Visit row with the given id, then returns the
     * brameTorId of every observation on those scheduled visits.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-131437490, """
    |SELECT brameTorId
    |FROM ScheduledVisitObservation
    |WHERE scheduledVisitId IN (
    |    SELECT scheduledVisitId FROM Visit WHERE Visit.id = ?
    |)
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "ScheduledVisitObservation.sq:getBrameTorIdsForVisit"
  }

  private inner class MeasurementMetasPerDatasetQuery<out T : Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Also listens on TrialLimit and BrameTorLimit, because the LEFT JOINs read them even though
     * the WHERE clause does not.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("BrameTor", "BrameTorLimit", "TrialLimit",
          "ScheduledVisitObservation", "ScheduledVisit", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("BrameTor", "BrameTorLimit", "TrialLimit",
          "ScheduledVisitObservation", "ScheduledVisit", listener = listener)
    }

    /**
     * Produces one row per observation × matching BrameTorLimit × matching TrialLimit, with NULL
     * limit columns when there is none. Rows are not deduplicated, so a BrameTor observed on
     * several scheduled visits of the trial appears once per observation.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1323050429,
        """
    |SELECT BrameTor.*, BrameTorLimit.*, TrialLimit.dimensionId
    |FROM ScheduledVisitObservation
    |JOIN BrameTor ON BrameTor.id = ScheduledVisitObservation.brameTorId
    |LEFT JOIN BrameTorLimit ON BrameTorLimit.brameTorId = BrameTor.id
    |LEFT JOIN TrialLimit ON TrialLimit.brameTorId = BrameTor.id
    |JOIN ScheduledVisit ON ScheduledVisit.id = ScheduledVisitObservation.scheduledVisitId
    |WHERE ScheduledVisit.trialId = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, ScheduledVisitAdapter.trialIdAdapter.encode(trialId))
    }

    override fun toString(): String =
        "ScheduledVisitObservation.sq:getMeasurementMetasPerDatasetId"
  }

  private inner class ObservationCountPerDatasetQuery<out T : Any>(
    public val trialId: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ScheduledVisit", "ScheduledVisitObservation", "BrameTor", "Dataset",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ScheduledVisit", "ScheduledVisitObservation", "BrameTor",
          "Dataset", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val trialIdsIndexes = createArguments(count = trialId.size)
      // The first branch counts observations of non-derived BrameTor rows per trial, scheduled
      // visit and dataset. The second branch counts all BrameTor rows per dataset, but only for
      // trials that have no scheduled visit at all, and reports NULL as the visit. Because
      // $trialIdsIndexes appears twice, the statement has twice as many parameters as ids.
      return driver.executeQuery(null,
          """
          |SELECT ScheduledVisit.trialId, ScheduledVisitObservation.scheduledVisitId, BrameTor.datasetId, COUNT(*)
          |FROM ScheduledVisitObservation
          |JOIN ScheduledVisit ON ScheduledVisit.id = ScheduledVisitObservation.scheduledVisitId
          |JOIN BrameTor ON BrameTor.id = ScheduledVisitObservation.brameTorId AND BrameTor.isDerived = 0
          |WHERE ScheduledVisit.trialId IN $trialIdsIndexes
          |GROUP BY trialId, scheduledVisitId, datasetId
          |UNION ALL
          |SELECT Dataset.trialId, NULL AS scheduledVisitId , BrameTor.datasetId, COUNT(*)
          |FROM BrameTor
          |JOIN Dataset ON Dataset.id = BrameTor.datasetId
          |WHERE Dataset.trialId IN $trialIdsIndexes
          |AND NOT EXISTS (SELECT 1 FROM ScheduledVisit WHERE ScheduledVisit.trialId = Dataset.trialId)
          |GROUP BY trialId, scheduledVisitId, datasetId
          """.trimMargin(), mapper, trialId.size + trialId.size) {
            // This fills the first placeholder list. For trial ids [5, 7] it binds 5 at index 0
            // and 7 at index 1.
            trialId.forEachIndexed { index, trialId_ ->
              bindLong(index, ScheduledVisitAdapter.trialIdAdapter.encode(trialId_))
            }
            // This fills the second list, offset by the collection size. For [5, 7] it binds 5 at
            // index 2 and 7 at index 3.
            trialId.forEachIndexed { index, trialId_ ->
              bindLong(index + trialId.size, ScheduledVisitAdapter.trialIdAdapter.encode(trialId_))
            }
          }
    }

    override fun toString(): String =
        "ScheduledVisitObservation.sq:getObservationCountPerDataset"
  }

  private inner class ScheduledObservationsForTrialQuery<out T : Any>(
    public val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("BrameTor", "ScheduledVisitObservation", "Dataset",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("BrameTor", "ScheduledVisitObservation", "Dataset",
          listener = listener)
    }

    /**
     * Filters by Dataset.trialId rather than ScheduledVisit.trialId, so observations are selected
     * through their BrameTor's dataset. This is also why the bind uses DatasetAdapter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(366239948,
        """
    |SELECT BrameTor.datasetId, BrameTor.internalOrder, ScheduledVisitObservation.scheduledVisitId
    |FROM ScheduledVisitObservation
    |JOIN BrameTor ON BrameTor.id = ScheduledVisitObservation.brameTorId
    |JOIN Dataset ON Dataset.id = BrameTor.datasetId
    |WHERE Dataset.trialId = ?
    """.trimMargin(), mapper, 1) {
      bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId))
    }

    override fun toString(): String =
        "ScheduledVisitObservation.sq:getScheduledObservationsForTrial"
  }
}
