/*
 * Reads, inserts and deletes BrameTor rows (the metas, in the code's own comments) and joins them
 * to datasets, choices, dimensions, limits, units and scheduled visits through SQLDelight. Most
 * reads come in pairs: a get method passes a data-class constructor to a generic create method
 * that accepts any mapper, and that method wraps a private Query subclass or an inline Query. The
 * Query's execute builds the SQL, binds the parameters and runs the mapper on each cursor row. Its
 * listener methods name the tables whose change notifications make observers re-run it. Writes
 * call notifyQueries on BrameTor after the statement runs, so only queries listening on BrameTor
 * refresh.
 */
package app.trial3

import kotlinx.datetime.LocalDate
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.fields.FieldWithLimits
import app.models.MeasurementType2

/**
 * The adapters turn Kotlin values into stored column values and back. Each bind encodes with the
 * adapter of the column it is compared against; for example, trial filters on Dataset use
 * DatasetAdapter.trialIdAdapter, and the scheduled-visit query uses ScheduledVisitAdapter. Each
 * read decodes with the adapter of the column it reads. Encode and decode for one column must stay
 * inverse, or values read back will differ from those written. TransacterImpl provides
 * notifyQueries and the driver used throughout.
 */
public class BrameTorQueries(
  driver: SqlDriver,
  private val BrameTorAdapter: app.trial3.BrameTor2.BrameTorAdapters,
  private val DatasetAdapter: app.trial3.Dataset2.DatasetAdapters,
  private val ScheduledVisitAdapter: app.trial3.ScheduledVisit.ScheduledVisitAdapter,
  private val BrameTorLimitAdapter: app.trial3.BrameTorLimit.BrameTorLimitAdapters,
  private val TrialLimitAdapter: app.trial3.TrialLimit.TrialLimitAdapter,
  private val MeasurementChoiceAdapter: app.trial3.MeasurementIdAdapters,
) : TransacterImpl(driver) {
  /**
   * Has no WHERE clause, so every meta of every dataset is removed in one statement.
   */
  public fun deleteAllMeasurementMetas() {
    driver.execute(1_036_852_482, """DELETE FROM BrameTor""", 0, null)
    notifyQueries(1_036_852_482) { emit -> emit("BrameTor") }
  }

  /**
   * Deletes the metas whose dataset is not in any of the given trials. If datasets 10 and 20
   * belong to trials 1 and 2 and the argument is {1}, the metas of dataset 20 go and those of
   * dataset 10 stay. A meta whose datasetId matches no Dataset row is also deleted. An empty
   * collection makes the subquery return no ids, so NOT IN is true for every row and the whole
   * table is cleared.
   */
  public fun deleteMeasurementMetasForTrial(trialId: Collection<Int>) {
    // createArguments builds one placeholder per element, such as "(?, ?, ?)" for three trials, so
    // the SQL text changes with the collection size.
    val trialIdIndexes = createArguments(trialId.size)
    // The identifier is null because the statement text differs for each collection size, so no
    // single prepared statement fits every call.
    driver.execute(null,
        """
        |DELETE FROM BrameTor
        |WHERE datasetId NOT IN (SELECT id FROM Dataset WHERE trialId IN $trialIdIndexes)
        """.trimMargin(), trialId.size) {
          var parameterIndex = 0
          // Indexes start at 0 and rise by one per trial, which lines them up with the
          // placeholders of the IN list in collection order.
          trialId.forEach { bindLong(parameterIndex++, DatasetAdapter.trialIdAdapter.encode(it)) }
        }
    // This identifier differs from the one used by deleteMeasurementMetasInTrials, although both
    // notify the same table.
    notifyQueries(-248_901_808) { emit -> emit("BrameTor") }
  }

  /**
   * Deletes the measurement metas of the given trials' datasets.
   */
  public fun deleteMeasurementMetasInTrials(trialId: Collection<Int>) {
    // Selects the complement of deleteMeasurementMetasForTrial, using IN where that method uses
    // NOT IN. An empty collection gives "IN ()", which matches no dataset, so nothing is deleted.
    // Metas whose dataset is not a Dataset row are never removed here.
    val trialIdIndexes = createArguments(trialId.size)
    driver.execute(null,
        """
        |DELETE FROM BrameTor
        |WHERE datasetId IN (SELECT id FROM Dataset WHERE trialId IN $trialIdIndexes)
        """.trimMargin(), trialId.size) {
          var parameterIndex = 0
          trialId.forEach { bindLong(parameterIndex++, DatasetAdapter.trialIdAdapter.encode(it)) }
        }
    notifyQueries(-248_901_809) { emit -> emit("BrameTor") }
  }

  /**
   * Cursor positions 0 to 9 follow the SELECT aliases of ChoiceMeasurementsWithOptionsQuery in
   * order. Only choiceFileName is read as nullable, because the entity half of the UNION always
   * supplies NULL there. isRating comes back false for entity rows, which select a literal 0.
   * choiceOrder is passed on as the raw Long with no adapter. datasetId is not encoded, because
   * that query binds it directly.
   */
  public fun <R : Any> getChoiceMeasurementsWithOptions(
    trialId: Int,
    datasetId: Long,
    filteredVisitBrameTorIds: Collection<Int>,
    mapper: (
      brameTorId: Int,
      brameTorName: String,
      isRating: Boolean,
      choiceId: String,
      choiceName: String,
      choiceValue: Double,
      choiceFileName: String?,
      datasetOrder: Int,
      brameTorOrder: Int,
      choiceOrder: Long,
    ) -> R,
  ): Query<R> = ChoiceMeasurementsWithOptionsQuery(trialId, datasetId,
      filteredVisitBrameTorIds) { cursor ->
    mapper(
      BrameTorAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getDouble(5)!!,
      cursor.getString(6),
      DatasetAdapter.orderAdapter.decode(cursor.getLong(7)!!),
      BrameTorAdapter.orderAdapter.decode(cursor.getLong(8)!!),
      cursor.getLong(9)!!,
    )
  }

  /**
   * Same query, with each row built by the ChoiceMeasurement constructor in the mapper's parameter
   * order.
   */
  public fun getChoiceMeasurementsWithOptions(
    trialId: Int,
    datasetId: Long,
    filteredVisitBrameTorIds: Collection<Int>,
  ): Query<app.trial3.ChoiceMeasurement> =
      getChoiceMeasurementsWithOptions(trialId, datasetId, filteredVisitBrameTorIds,
      ::ChoiceMeasurement)

  /**
   * Returns full BrameTor2 rows for every meta in the listed datasets; an empty collection yields
   * no rows.
   */
  public fun getDatasetMeasurementMetas(datasetId: Collection<Int>):
      Query<BrameTor2> = createDatasetMeasurementMetasQuery(datasetId,
      ::BrameTor2)

  /**
   * SELECT * reads columns by position, so indices 0 to 24 rely on the BrameTor table order
   * matching the column list used by insertBrameTor.
   */
  public fun <T : Any> createDatasetMeasurementMetasQuery(datasetId: Collection<Int>,
      mapper: (
        id: Int,
        name: String,
        code: String,
        order: Int,
        internalOrder: Int,
        type: MeasurementType2,
        isRequired: Boolean,
        numberMinValue: Double?,
        numberMaxValue: Double?,
        dateMinValue: LocalDate?,
        dateMaxValue: LocalDate?,
        precisionDigits: Int?,
        precisionDecimals: Int?,
        helpText: String?,
        shouldBeUsedForPlantingDate: Boolean,
        isLocationPrecisionCheckDisabled: Boolean,
        shouldAutoFill: Boolean,
        shouldAllowCreatingDimension: Boolean,
        isDerived: Boolean,
        shouldBeCalculated: Boolean,
        datasetId: Int,
        measurementTypeId: Int?,
        unitId: Int?,
        dimensionMetaId: Int?,
        datasetDimensionMetaId: Int?,
      ) -> T): Query<T> =
      DatasetMeasurementMetasQuery(datasetId) { cursor ->
    mapper(
      BrameTorAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      BrameTorAdapter.orderAdapter.decode(cursor.getLong(3)!!),
      BrameTorAdapter.internalOrderAdapter.decode(cursor.getLong(4)!!),
      BrameTorAdapter.typeAdapter.decode(cursor.getString(5)!!),
      cursor.getBoolean(6)!!,
      cursor.getDouble(7),
      cursor.getDouble(8),
      cursor.getString(9)?.let { BrameTorAdapter.dateMinValueAdapter.decode(it) },
      cursor.getString(10)?.let { BrameTorAdapter.dateMaxValueAdapter.decode(it) },
      cursor.getLong(11)?.let { BrameTorAdapter.precisionDigitsAdapter.decode(it) },
      cursor.getLong(12)?.let { BrameTorAdapter.precisionDecimalsAdapter.decode(it) },
      cursor.getString(13),
      cursor.getBoolean(14)!!,
      cursor.getBoolean(15)!!,
      cursor.getBoolean(16)!!,
      cursor.getBoolean(17)!!,
      cursor.getBoolean(18)!!,
      cursor.getBoolean(19)!!,
      BrameTorAdapter.datasetIdAdapter.decode(cursor.getLong(20)!!),
      cursor.getLong(21)?.let { BrameTorAdapter.measurementTypeIdAdapter.decode(it) },
      cursor.getLong(22)?.let { BrameTorAdapter.unitIdAdapter.decode(it) },
      cursor.getLong(23)?.let { BrameTorAdapter.dimensionMetaIdAdapter.decode(it) },
      cursor.getLong(24)?.let { BrameTorAdapter.datasetDimensionMetaIdAdapter.decode(it) },
    )
  }

  /**
   * One row per scheduled-visit observation, so a meta observed in two visits of the trial appears
   * twice, once under each visit.
   */
  public fun getMeasurementMetasForTrialWithScheduledVisit(trialId: Int):
      Query<ScheduledVisitMeasurement> =
      createScheduledVisitMeasurementMetasQuery(trialId, ::ScheduledVisitMeasurement)

  /**
   * Positions 0 to 7 follow the SELECT list of ScheduledVisitMeasurementMetasQuery. unitId and
   * unitCategory are nullable: the meta may have no unit, and the LEFT JOIN on Unit leaves
   * unitCategory null when no Unit row matches.
   */
  public fun <T : Any> createScheduledVisitMeasurementMetasQuery(trialId: Int, mapper: (
    scheduledVisitId: Int,
    scheduledVisitName: String,
    brameTorId: Int,
    brameTorName: String,
    unitId: Int?,
    type: MeasurementType2,
    datasetId: Int,
    unitCategory: String?,
  ) -> T): Query<T> =
      ScheduledVisitMeasurementMetasQuery(trialId) { cursor ->
    mapper(
      ScheduledVisitAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      BrameTorAdapter.idAdapter.decode(cursor.getLong(2)!!),
      cursor.getString(3)!!,
      cursor.getLong(4)?.let { BrameTorAdapter.unitIdAdapter.decode(it) },
      BrameTorAdapter.typeAdapter.decode(cursor.getString(5)!!),
      BrameTorAdapter.datasetIdAdapter.decode(cursor.getLong(6)!!),
      cursor.getString(7),
    )
  }

  /**
   * Lists each meta of the trial's datasets once, whether or not any scheduled visit observes it.
   */
  public fun getMeasurementMetasForTrialWithoutScheduledVisit(trialId: Int):
      Query<TrialBrameTor> =
      createMeasurementMetasWithoutScheduledVisitQuery(trialId, ::TrialBrameTor)

  /**
   * Positions 0 to 5 follow the explicit column list of
   * MeasurementMetasWithoutScheduledVisitQuery. unitCategory is null when the meta has no unit or
   * its unit has no Unit row.
   */
  public fun <T : Any> createMeasurementMetasWithoutScheduledVisitQuery(trialId: Int, mapper: (
    id: Int,
    name: String,
    unitId: Int?,
    type: MeasurementType2,
    datasetId: Int,
    unitCategory: String?,
  ) -> T): Query<T> =
      MeasurementMetasWithoutScheduledVisitQuery(trialId) { cursor ->
    mapper(
      BrameTorAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getLong(2)?.let { BrameTorAdapter.unitIdAdapter.decode(it) },
      BrameTorAdapter.typeAdapter.decode(cursor.getString(3)!!),
      BrameTorAdapter.datasetIdAdapter.decode(cursor.getLong(4)!!),
      cursor.getString(5),
    )
  }

  /**
   * Yields the internalOrder of each non-derived meta in one dataset, in the order the database
   * returns them, since the SQL has no ORDER BY.
   */
  public fun getNonDerivedMeasurementOrders(datasetId: Int):
      Query<Int> = NonDerivedOrdersQuery(datasetId) { cursor ->
    BrameTorAdapter.internalOrderAdapter.decode(cursor.getLong(0)!!)
  }

  public fun getSelectableMeasurementChoices(brameTorIds: Collection<Int>):
      Query<SelectableMeasurementChoice> = createSelectableChoicesQuery(brameTorIds,
      ::SelectableMeasurementChoice)

  /**
   * Positions 0 to 5 follow the aliases of SelectableChoicesQuery. choiceFileName is nullable
   * because entity rows select NULL there, and choiceOrder is read as a raw Long.
   */
  public fun <T : Any> createSelectableChoicesQuery(brameTorIds: Collection<Int>, mapper: (
    brameTorId: Int,
    choiceId: String,
    choiceName: String,
    choiceValue: Double,
    choiceFileName: String?,
    choiceOrder: Long,
  ) -> T): Query<T> =
      SelectableChoicesQuery(brameTorIds) { cursor ->
    mapper(
      BrameTorAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getDouble(3)!!,
      cursor.getString(4),
      cursor.getLong(5)!!,
    )
  }

  /**
   * Each FieldWithLimits is one joined row, so a meta can appear several times, as described
   * below.
   */
  public fun getMeasurementMetasWithLimits():
      Query<FieldWithLimits> =
      createMeasurementMetasWithLimitsQuery(::FieldWithLimits)

  /**
   * SELECT * with two LEFT JOINs. Positions 0 to 24 follow the BrameTor column order, and
   * the trailing five follow the joined tables' column order. A meta with no limit row still
   * appears, with nulls there. A meta matching 2 BrameTorLimit rows and 3 TrialLimit rows
   * appears 2 × 3 = 6 times.
   */
  public fun <T : Any> createMeasurementMetasWithLimitsQuery(mapper: (
    id: Int,
    name: String,
    code: String,
    order: Int,
    internalOrder: Int,
    type: MeasurementType2,
    isRequired: Boolean,
    numberMinValue: Double?,
    numberMaxValue: Double?,
    dateMinValue: LocalDate?,
    dateMaxValue: LocalDate?,
    precisionDigits: Int?,
    precisionDecimals: Int?,
    helpText: String?,
    shouldBeUsedForPlantingDate: Boolean,
    isLocationPrecisionCheckDisabled: Boolean,
    shouldAutoFill: Boolean,
    shouldAllowCreatingDimension: Boolean,
    isDerived: Boolean,
    shouldBeCalculated: Boolean,
    datasetId: Int,
    measurementTypeId: Int?,
    unitId: Int?,
    dimensionMetaId: Int?,
    datasetDimensionMetaId: Int?,
    Int?,
    Int?,
    String?,
    Int?,
    String?,
  ) -> T): Query<T> = Query(-830_540_928,
      arrayOf("BrameTor", "BrameTorLimit", "TrialLimit"), driver,
      "BrameTor.sq", "getWithLimits", """
  |SELECT * FROM BrameTor
  |LEFT JOIN BrameTorLimit ON BrameTorLimit.brameTorId = BrameTor.id
  |LEFT JOIN TrialLimit ON TrialLimit.brameTorId = BrameTor.id""".trimMargin()) { cursor ->
    mapper(
      BrameTorAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      BrameTorAdapter.orderAdapter.decode(cursor.getLong(3)!!),
      BrameTorAdapter.internalOrderAdapter.decode(cursor.getLong(4)!!),
      BrameTorAdapter.typeAdapter.decode(cursor.getString(5)!!),
      cursor.getBoolean(6)!!,
      cursor.getDouble(7),
      cursor.getDouble(8),
      cursor.getString(9)?.let { BrameTorAdapter.dateMinValueAdapter.decode(it) },
      cursor.getString(10)?.let { BrameTorAdapter.dateMaxValueAdapter.decode(it) },
      cursor.getLong(11)?.let { BrameTorAdapter.precisionDigitsAdapter.decode(it) },
      cursor.getLong(12)?.let { BrameTorAdapter.precisionDecimalsAdapter.decode(it) },
      cursor.getString(13),
      cursor.getBoolean(14)!!,
      cursor.getBoolean(15)!!,
      cursor.getBoolean(16)!!,
      cursor.getBoolean(17)!!,
      cursor.getBoolean(18)!!,
      cursor.getBoolean(19)!!,
      BrameTorAdapter.datasetIdAdapter.decode(cursor.getLong(20)!!),
      cursor.getLong(21)?.let { BrameTorAdapter.measurementTypeIdAdapter.decode(it) },
      cursor.getLong(22)?.let { BrameTorAdapter.unitIdAdapter.decode(it) },
      cursor.getLong(23)?.let { BrameTorAdapter.dimensionMetaIdAdapter.decode(it) },
      cursor.getLong(24)?.let { BrameTorAdapter.datasetDimensionMetaIdAdapter.decode(it) },
      cursor.getLong(25)?.let { BrameTorLimitAdapter.orderAdapter.decode(it) },
      cursor.getLong(26)?.let { BrameTorLimitAdapter.brameTorIdAdapter.decode(it) },
      cursor.getString(27),
      cursor.getLong(28)?.let { TrialLimitAdapter.brameTorIdAdapter.decode(it) },
      cursor.getString(29),
    )
  }

  /**
   * Writes one meta with all 25 columns. Nullable arguments are encoded only when present through
   * ?.let, so a null reaches the statement as SQL NULL instead of going through an adapter.
   * Strings, Doubles and Booleans are bound without adapters.
   */
  public fun insertBrameTor(
    id: Int?,
    name: String,
    code: String,
    order: Int,
    internalOrder: Int,
    type: MeasurementType2,
    isRequired: Boolean,
    numberMinValue: Double?,
    numberMaxValue: Double?,
    dateMinValue: LocalDate?,
    dateMaxValue: LocalDate?,
    precisionDigits: Int?,
    precisionDecimals: Int?,
    helpText: String?,
    shouldBeUsedForPlantingDate: Boolean,
    isLocationPrecisionCheckDisabled: Boolean,
    shouldAutoFill: Boolean,
    shouldAllowCreatingDimension: Boolean,
    isDerived: Boolean,
    shouldBeCalculated: Boolean,
    datasetId: Int,
    measurementTypeId: Int?,
    unitId: Int?,
    dimensionMetaId: Int?,
    datasetDimensionMetaId: Int?,
  ) {
    // The fixed identifier and fixed SQL let the driver reuse one prepared statement for every
    // insert.
    driver.execute(-5_588_691, """
    |INSERT INTO BrameTor (
    |    id,
    |    name,
    |    code,
    |    `order`,
    |    internalOrder,
    |    type,
    |    isRequired,
    |    numberMinValue,
    |    numberMaxValue,
    |    dateMinValue,
    |    dateMaxValue,
    |    precisionDigits,
    |    precisionDecimals,
    |    helpText,
    |    shouldBeUsedForPlantingDate,
    |    isLocationPrecisionCheckDisabled,
    |    shouldAutoFill,
    |    shouldAllowCreatingDimension,
    |    isDerived,
    |    shouldBeCalculated,
    |    datasetId,
    |    measurementTypeId,
    |    unitId,
    |    dimensionMetaId,
    |    datasetDimensionMetaId
    |) VALUES (
    |    ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?
    |)""".trimMargin(), 25) {
      // Each bind index equals that column's position in the INSERT list. Reordering either side
      // alone would put values into the wrong columns.
      bindLong(0, id?.let { BrameTorAdapter.idAdapter.encode(it) })
      bindString(1, name)
      bindString(2, code)
      bindLong(3, BrameTorAdapter.orderAdapter.encode(order))
      bindLong(4, BrameTorAdapter.internalOrderAdapter.encode(internalOrder))
      bindString(5, BrameTorAdapter.typeAdapter.encode(type))
      bindBoolean(6, isRequired)
      // Null number limits are bound as NULL, which the SELECT * readers get back as null from
      // getDouble at the same positions.
      bindDouble(7, numberMinValue)
      bindDouble(8, numberMaxValue)
      bindString(9, dateMinValue?.let { BrameTorAdapter.dateMinValueAdapter.encode(it) })
      bindString(10, dateMaxValue?.let { BrameTorAdapter.dateMaxValueAdapter.encode(it) })
      bindLong(11, precisionDigits?.let { BrameTorAdapter.precisionDigitsAdapter.encode(it) })
      bindLong(12, precisionDecimals?.let { BrameTorAdapter.precisionDecimalsAdapter.encode(it) })
      bindString(13, helpText)
      bindBoolean(14, shouldBeUsedForPlantingDate)
      bindBoolean(15, isLocationPrecisionCheckDisabled)
      bindBoolean(16, shouldAutoFill)
      bindBoolean(17, shouldAllowCreatingDimension)
      bindBoolean(18, isDerived)
      bindBoolean(19, shouldBeCalculated)
      bindLong(20, BrameTorAdapter.datasetIdAdapter.encode(datasetId))
      bindLong(21, measurementTypeId?.let { BrameTorAdapter.measurementTypeIdAdapter.encode(it) })
      bindLong(22, unitId?.let { BrameTorAdapter.unitIdAdapter.encode(it) })
      bindLong(23, dimensionMetaId?.let { BrameTorAdapter.dimensionMetaIdAdapter.encode(it) })
      // The last placeholder is index 24, which matches the parameter count of 25 given to
      // execute.
      bindLong(24, datasetDimensionMetaId?.let {
        BrameTorAdapter.datasetDimensionMetaIdAdapter.encode(it) })
    }
    // Only BrameTor listeners are notified, which re-runs every query registered on that
    // table.
    notifyQueries(-5_588_691) { emit -> emit("BrameTor") }
  }

  /**
   * Merges two kinds of selectable options into one row shape. 'choice' metas list their type's
   * non-deleted MeasurementChoice rows with choiceOrder 0. 'entity' metas list Dimension rows
   * through BrameTorLimit, with isRating 0, choiceValue 0 and no file name. The ORDER BY
   * applies to the whole UNION, and ties fall back to meta id, then choiceOrder, then name.
   */
  private inner class ChoiceMeasurementsWithOptionsQuery<out T : Any>(
    private val trialId: Int,
    private val datasetId: Long,
    private val filteredVisitBrameTorIds: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Lists every table read by either half of the UNION, so a change to a choice, dimension,
     * limit, dataset or type re-runs the query as well as a change to BrameTor.
     */
    override fun addListener(listener: Query.Listener): Unit =
        driver.addListener("BrameTor", "MeasurementType", "MeasurementChoice", "Dataset",
        "Dimension", "BrameTorLimit", listener = listener)

    override fun removeListener(listener: Query.Listener): Unit =
        driver.removeListener("BrameTor", "MeasurementType", "MeasurementChoice", "Dataset",
        "Dimension", "BrameTorLimit", listener = listener)

    override fun toString(): String = "BrameTor.sq:getChoiceMeasurementsWithOptions"

    /**
     * The placeholder count is two scalars plus the id list for each half. With three ids it is 4
     * + 3 + 3 = 10, bound as trialId, datasetId, three ids, then trialId, datasetId and the same
     * three ids again.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val filteredVisitBrameTorIdsIndexes =
          createArguments(filteredVisitBrameTorIds.size)
      // datasetId is compared with 0 in both halves: 0 returns every matching meta of the trial
      // and ignores the id list, and any other value keeps only metas in
      // filteredVisitBrameTorIds. If it is nonzero and the list is empty, "IN ()" matches
      // nothing and no rows come back.
      return driver.executeQuery(null,
          """
          |SELECT
          |    BrameTor.id AS brameTorId,
          |    BrameTor.name AS brameTorName,
          |    MeasurementType.isRating AS isRating,
          |    MeasurementChoice.id AS choiceId,
          |    MeasurementChoice.name AS choiceName,
          |    MeasurementChoice.value AS choiceValue,
          |    MeasurementChoice.fileName AS choiceFileName,
          |    Dataset.`order` AS datasetOrder,
          |    BrameTor.`order` AS brameTorOrder,
          |    0 AS choiceOrder
          |FROM BrameTor
          |JOIN Dataset ON Dataset.id = BrameTor.datasetId
          |JOIN MeasurementChoice ON MeasurementChoice.measurementTypeId = BrameTor.measurementTypeId AND MeasurementChoice.isDeleted = 0
          |JOIN MeasurementType ON MeasurementType.id = BrameTor.measurementTypeId
          |WHERE
          |    Dataset.trialId = ?
          |    AND BrameTor.type = 'choice'
          |    AND (? = 0 OR BrameTor.id IN $filteredVisitBrameTorIdsIndexes)
          |UNION ALL
          |SELECT
          |    BrameTor.id AS brameTorId,
          |    BrameTor.name AS brameTorName,
          |    0 AS isRating,
          |    Dimension.id AS choiceId,
          |    Dimension.name AS choiceName,
          |    0 AS choiceValue,
          |    NULL AS choiceFileName,
          |    Dataset.`order` AS datasetOrder,
          |    BrameTor.`order` AS brameTorOrder,
          |    BrameTorLimit.`order` AS choiceOrder
          |FROM BrameTor
          |JOIN Dataset ON Dataset.id = BrameTor.datasetId
          |JOIN BrameTorLimit ON BrameTorLimit.brameTorId = BrameTor.id
          |JOIN Dimension ON Dimension.id = BrameTorLimit.dimensionId
          |WHERE
          |    Dataset.trialId = ?
          |    AND BrameTor.type = 'entity'
          |    AND (? = 0 OR BrameTor.id IN $filteredVisitBrameTorIdsIndexes)
          |ORDER BY datasetOrder, brameTorOrder, brameTorId, choiceOrder, choiceName
          """.trimMargin(), mapper, 4 + filteredVisitBrameTorIds.size +
          filteredVisitBrameTorIds.size) {
            // Encoded once and bound twice, using the Dataset adapter because both halves compare
            // against Dataset.trialId.
            val encodedTrialId = DatasetAdapter.trialIdAdapter.encode(trialId)
            // Both halves of the UNION take the same parameters in the same order.
            var parameterIndex = 0
            bindLong(parameterIndex++, encodedTrialId)
            // datasetId is bound as the raw Long with no adapter. Here it serves only the "? = 0"
            // test, not a comparison with a dataset column.
            bindLong(parameterIndex++, datasetId)
            filteredVisitBrameTorIds.forEach {
              bindLong(parameterIndex++, BrameTorAdapter.idAdapter.encode(it))
            }
            bindLong(parameterIndex++, encodedTrialId)
            bindLong(parameterIndex++, datasetId)
            filteredVisitBrameTorIds.forEach {
              bindLong(parameterIndex++, BrameTorAdapter.idAdapter.encode(it))
            }
          }
    }
  }

  /**
   * Listens only on BrameTor, the only table its SQL reads.
   */
  private inner class DatasetMeasurementMetasQuery<out T : Any>(
    private val datasetId: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener): Unit =
        driver.addListener("BrameTor", listener = listener)

    override fun removeListener(listener: Query.Listener): Unit =
        driver.removeListener("BrameTor", listener = listener)

    override fun toString(): String = "BrameTor.sq:getDatasetMeasurementMetas"

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // An empty datasetId collection produces "IN ()", which matches nothing, so the query
      // returns no rows. The text varies with size, hence the null identifier.
      val datasetIdIndexes = createArguments(datasetId.size)
      return driver.executeQuery(null,
          """SELECT * FROM BrameTor WHERE datasetId IN $datasetIdIndexes""", mapper,
          datasetId.size) {
            var parameterIndex = 0
            datasetId.forEach {
              bindLong(parameterIndex++, BrameTorAdapter.datasetIdAdapter.encode(it))
            }
          }
    }
  }

  /**
   * Joins through ScheduledVisitObservation, so only metas observed in at least one scheduled
   * visit of the trial are returned. The inner JOIN on Dataset also drops any meta whose dataset
   * row is absent.
   */
  private inner class ScheduledVisitMeasurementMetasQuery<out T : Any>(
    private val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Each table in the FROM and JOIN clauses is listened to, including Unit, which is reached by
     * a LEFT JOIN.
     */
    override fun addListener(listener: Query.Listener): Unit =
        driver.addListener("ScheduledVisit", "BrameTor", "Unit", "ScheduledVisitObservation",
        "Dataset", listener = listener)

    override fun removeListener(listener: Query.Listener): Unit =
        driver.removeListener("ScheduledVisit", "BrameTor", "Unit",
        "ScheduledVisitObservation", "Dataset", listener = listener)

    override fun toString(): String =
        "BrameTor.sq:getMeasurementMetasForTrialWithScheduledVisitWithoutVisit"

    /**
     * The ORDER BY sorts by visit order first, then dataset order, then dataset id to separate
     * datasets with equal order, then meta order. A meta's rows therefore appear within each
     * visit's block.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-444_036_856,
        """
        |SELECT
        |    ScheduledVisit.id AS scheduledVisitId,
        |    ScheduledVisit.name AS scheduledVisitName,
        |    BrameTor.id AS brameTorId,
        |    BrameTor.name AS brameTorName,
        |    BrameTor.unitId,
        |    BrameTor.type,
        |    BrameTor.datasetId,
        |    Unit.unitCategory
        |FROM ScheduledVisit
        |JOIN ScheduledVisitObservation ON ScheduledVisitObservation.scheduledVisitId = ScheduledVisit.id
        |JOIN BrameTor ON BrameTor.id = ScheduledVisitObservation.brameTorId
        |LEFT JOIN Unit ON Unit.id = BrameTor.unitId
        |JOIN Dataset ON Dataset.id = BrameTor.datasetId
        |WHERE ScheduledVisit.trialId = ?
        |ORDER BY ScheduledVisit.`order`, Dataset.`order`, Dataset.id, BrameTor.`order`
        """.trimMargin(), mapper, 1) {
          // Encoded with the ScheduledVisit adapter because the filter is on
          // ScheduledVisit.trialId, not Dataset.trialId.
          bindLong(0, ScheduledVisitAdapter.trialIdAdapter.encode(trialId))
        }
  }

  /**
   * The trial is reached through Dataset.trialId, so every meta of the trial's datasets is
   * included, whether or not any visit observes it.
   */
  private inner class MeasurementMetasWithoutScheduledVisitQuery<out T : Any>(
    private val trialId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener): Unit =
        driver.addListener("BrameTor", "Unit", "Dataset", listener = listener)

    override fun removeListener(listener: Query.Listener): Unit =
        driver.removeListener("BrameTor", "Unit", "Dataset", listener = listener)

    override fun toString(): String = "BrameTor.sq:getMeasurementMetasForTrialWithoutScheduledVisit"

    /**
     * Ties on Dataset.order are broken by Dataset.id, so metas of different datasets with the same
     * order stay grouped by dataset.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_029_450_213,
        """
        |SELECT BrameTor.id, BrameTor.name, BrameTor.unitId, BrameTor.type, BrameTor.datasetId, Unit.unitCategory
        |FROM BrameTor
        |LEFT JOIN Unit ON Unit.id = BrameTor.unitId
        |JOIN Dataset ON Dataset.id = BrameTor.datasetId
        |WHERE Dataset.trialId = ?
        |ORDER BY Dataset.`order`, Dataset.id, BrameTor.`order`
        """.trimMargin(), mapper, 1) { bindLong(0, DatasetAdapter.trialIdAdapter.encode(trialId)) }
  }

  /**
   * Listens on BrameTor alone, matching its single-table SQL.
   */
  private inner class NonDerivedOrdersQuery<out T : Any>(
    private val datasetId: Int,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener): Unit =
        driver.addListener("BrameTor", listener = listener)

    override fun removeListener(listener: Query.Listener): Unit =
        driver.removeListener("BrameTor", listener = listener)

    override fun toString(): String = "BrameTor.sq:getNonDerivedMeasurementOrdersInDataset"

    /**
     * isDerived = 0 relies on the flag bound by bindBoolean in insertBrameTor being stored as 0
     * for false.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(840_772_100,
        """SELECT internalOrder FROM BrameTor WHERE datasetId = ? AND isDerived = 0""",
        mapper, 1) { bindLong(0, BrameTorAdapter.datasetIdAdapter.encode(datasetId)) }
  }

  /**
   * Unlike ChoiceMeasurementsWithOptionsQuery, this query takes explicit meta ids and has no trial
   * or dataset filter. Its ORDER BY has no meta id, so options of different metas interleave.
   * Every choice row has choiceOrder 0 and sorts by name among rows of equal order.
   */
  private inner class SelectableChoicesQuery<out T : Any>(
    private val brameTorIds: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Reads no MeasurementType or Dataset columns, so those tables are not listened to.
     */
    override fun addListener(listener: Query.Listener): Unit =
        driver.addListener("BrameTor", "MeasurementChoice", "Dimension",
        "BrameTorLimit", listener = listener)

    override fun removeListener(listener: Query.Listener): Unit =
        driver.removeListener("BrameTor", "MeasurementChoice", "Dimension",
        "BrameTorLimit", listener = listener)

    override fun toString(): String = "BrameTor.sq:getSelectableMeasurementChoices"

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The same placeholder list is pasted into both halves, so the statement needs twice the
      // collection size in arguments. With two ids that is four; with none, both "IN ()" tests
      // fail and the query returns no rows.
      val brameTorIdsIndexes = createArguments(brameTorIds.size)
      return driver.executeQuery(null,
          """
          |SELECT
          |    BrameTor.id AS brameTorId,
          |    MeasurementChoice.id AS choiceId,
          |    MeasurementChoice.name AS choiceName,
          |    MeasurementChoice.value AS choiceValue,
          |    MeasurementChoice.fileName AS choiceFileName,
          |    0 AS choiceOrder
          |FROM BrameTor
          |JOIN MeasurementChoice ON MeasurementChoice.measurementTypeId = BrameTor.measurementTypeId AND MeasurementChoice.isDeleted = 0
          |WHERE
          |    BrameTor.id IN $brameTorIdsIndexes
          |    AND BrameTor.type = 'choice'
          |UNION ALL
          |SELECT
          |    BrameTor.id AS brameTorId,
          |    Dimension.id AS choiceId,
          |    Dimension.name AS choiceName,
          |    0 AS choiceValue,
          |    NULL AS choiceFileName,
          |    BrameTorLimit.`order` AS choiceOrder
          |FROM BrameTor
          |JOIN BrameTorLimit ON BrameTorLimit.brameTorId = BrameTor.id
          |JOIN Dimension ON Dimension.id = BrameTorLimit.dimensionId
          |WHERE
          |    BrameTor.id IN $brameTorIdsIndexes
          |    AND BrameTor.type = 'entity'
          |ORDER BY choiceOrder, choiceName
          """.trimMargin(), mapper, brameTorIds.size + brameTorIds.size) {
            // The first pass fills the choice half's IN list.
            var parameterIndex = 0
            brameTorIds.forEach {
              bindLong(parameterIndex++, BrameTorAdapter.idAdapter.encode(it))
            }
            // The second pass repeats the same ids, in the same order, for the entity half.
            brameTorIds.forEach {
              bindLong(parameterIndex++, BrameTorAdapter.idAdapter.encode(it))
            }
          }
    }
  }
}
