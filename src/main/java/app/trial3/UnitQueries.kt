/*
 * Reads and writes the Unit table through the SQLDelight driver. Each select comes as a generic
 * Mapped form, which decodes id and unitSystemId through the unit adapters and hands eight
 * positional columns to the caller's mapper, plus a form that builds MeasurementUnit from them.
 * getByIds relies on a private inner query class because its SQL text depends on how many ids it
 * receives. Writes go through driver.execute and then notifyQueries, whose callbacks name the
 * tables whose listening queries must run again.
 */
package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class UnitQueries(
    driver: SqlDriver,
    private val unitAdapter: MeasurementUnit.MeasurementUnitAdapters,
    private val datasetAdapter: Dataset2.DatasetAdapters,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in the order SELECT * returns them, so the table's column order
   * must match the mapper's parameters. Any NULL column fails the non-null assertions.
   */
  fun <T : Any> selectAllMapped(mapper: (
    id: Int,
    name: String,
    description: String,
    unitCategory: String,
    conversionFactor: Double,
    conversionOffset: Double,
    isDeleted: Boolean,
    unitSystemId: Int,
  ) -> T): Query<T> = Query(
      identifier = 1067616329,
  arrayOf("Unit"), driver,
      fileName = "Unit.sq",
      label = "get",
      query = "SELECT * FROM Unit") { resultSet ->
    mapper(
        unitAdapter.idAdapter.decode(
            resultSet.getLong(0)!!
          ),
        resultSet.getString(1)!!,
        resultSet.getString(2)!!,
        resultSet.getString(3)!!,
        resultSet.getDouble(4)!!,
        resultSet.getDouble(5)!!,
        resultSet.getBoolean(6)!!,
        unitAdapter.unitSystemIdAdapter.decode(
            resultSet.getLong(7)!!
          )
      )
  }

  /**
   * Passes each decoded value straight into the MeasurementUnit constructor, in column order.
   */
  fun selectAll(): Query<MeasurementUnit> = selectAllMapped { id, name, description, unitCategory, conversionFactor, conversionOffset, isDeleted, unitSystemId ->
    MeasurementUnit(
      id,
      name,
      description,
      unitCategory,
      conversionFactor,
      conversionOffset,
      isDeleted,
      unitSystemId
    )
  }

  /**
   * For example, passing the id of a single 'area' unit returns every area unit, that unit
   * included. The ids are bound one per placeholder.
   */
  fun <T : Any> getByIdsMapped(ids: Collection<Int>,
      mapper: (
    id: Int,
    name: String,
    description: String,
    unitCategory: String,
    conversionFactor: Double,
    conversionOffset: Double,
    isDeleted: Boolean,
    unitSystemId: Int,
  ) -> T): Query<T> = UnitsInCategoryQuery(ids) { cursor ->
    mapper(
      unitAdapter.idAdapter.decode(
        cursor.getLong(0)!!
      ),
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getBoolean(6)!!,
      unitAdapter.unitSystemIdAdapter.decode(
        cursor.getLong(7)!!
      )
    )
  }

  fun getByIds(ids: Collection<Int>): Query<MeasurementUnit> = getByIdsMapped(ids) { id, name, description, unitCategory, conversionFactor, conversionOffset, isDeleted, unitSystemId ->
    MeasurementUnit(
      id,
      name,
      description,
      unitCategory,
      conversionFactor,
      conversionOffset,
      isDeleted,
      unitSystemId
    )
  }

  /**
   * Leaves out rows marked deleted and sorts by conversionFactor, with name breaking ties. For
   * example, factors 0.01 for cm and 1.0 for both m and meter give the order cm, m, meter.
   */
  fun <T : Any> getOrderedUnitsMapped(mapper: (
    id: Int,
    name: String,
    description: String,
    unitCategory: String,
    conversionFactor: Double,
    conversionOffset: Double,
    isDeleted: Boolean,
    unitSystemId: Int,
  ) -> T): Query<T> = Query(
      identifier = -445750805,
  arrayOf("Unit"), driver,
      fileName = "Unit.sq",
      label = "getOrderedUnits",
      query = "SELECT * FROM Unit WHERE isDeleted = 0 ORDER BY conversionFactor, name") { resultSet ->
    mapper(
        unitAdapter.idAdapter.decode(
            resultSet.getLong(0)!!
          ),
        resultSet.getString(1)!!,
        resultSet.getString(2)!!,
        resultSet.getString(3)!!,
        resultSet.getDouble(4)!!,
        resultSet.getDouble(5)!!,
        resultSet.getBoolean(6)!!,
        unitAdapter.unitSystemIdAdapter.decode(
            resultSet.getLong(7)!!
          )
      )
  }

  fun getOrderedUnits(): Query<MeasurementUnit> = getOrderedUnitsMapped { id, name, description, unitCategory, conversionFactor, conversionOffset, isDeleted, unitSystemId ->
    MeasurementUnit(
      id,
      name,
      description,
      unitCategory,
      conversionFactor,
      conversionOffset,
      isDeleted,
      unitSystemId
    )
  }

  /**
   * Matches area units whose factor is exactly 1.0 and that are not deleted. Nothing here limits
   * the result to one row.
   */
  fun <T : Any> getSquareMeterUnitMapped(mapper: (
    id: Int,
    name: String,
    description: String,
    unitCategory: String,
    conversionFactor: Double,
    conversionOffset: Double,
    isDeleted: Boolean,
    unitSystemId: Int,
  ) -> T): Query<T> = Query(
      identifier = -936888185,
  arrayOf("Unit"), driver,
      fileName = "Unit.sq",
      label = "getSquareMeterUnit",
      query = "SELECT * FROM Unit WHERE unitCategory = 'area' AND conversionFactor = 1.0 AND isDeleted = 0") { resultSet ->
    mapper(
        unitAdapter.idAdapter.decode(
            resultSet.getLong(0)!!
          ),
        resultSet.getString(1)!!,
        resultSet.getString(2)!!,
        resultSet.getString(3)!!,
        resultSet.getDouble(4)!!,
        resultSet.getDouble(5)!!,
        resultSet.getBoolean(6)!!,
        unitAdapter.unitSystemIdAdapter.decode(
            resultSet.getLong(7)!!
          )
      )
  }

  /**
   * With two matching area rows in the table, this yields two MeasurementUnit values.
   */
  fun getSquareMeterUnit(): Query<MeasurementUnit> = getSquareMeterUnitMapped { id, name, description, unitCategory, conversionFactor, conversionOffset, isDeleted, unitSystemId ->
    MeasurementUnit(
      id,
      name,
      description,
      unitCategory,
      conversionFactor,
      conversionOffset,
      isDeleted,
      unitSystemId
    )
  }

  fun deleteAll() {
    driver.execute(identifier = 841961129, sql = """DELETE FROM Unit""", parameters = 0)
    // Listeners on BrameTor queries are re-run as well as those on Unit.
    notifyQueries(841961129, ::notifyAfterDeleteAll)
  }

  // Removes every unit whose id is not in the given collection.
  fun deleteByIds(id: Collection<Int>) {
    // createArguments builds one placeholder per id, so the statement text changes with the count.
    // The null identifier keeps it out of the driver's statement cache.
    val idIndexes = createArguments(id.size)
    driver.execute(identifier = null, sql = """DELETE FROM Unit WHERE id NOT IN $idIndexes""", parameters = id.size) {
      id.forEachIndexed { index, id_ ->
        bindLong(index, unitAdapter.idAdapter.encode(id_))
      }
    }
    notifyQueries(724612671, ::notifyAfterDeleteByIds)
  }

  fun deleteUnusedForTrials(trialId: Collection<Int>) {
    val trialIdIndexes = createArguments(trialId.size)
    // A unit is kept only when a BrameTor row of a dataset in one of these trials uses it.
    // Units used only by datasets of other trials are removed too.
    driver.execute(identifier = null, sql = """
    |DELETE FROM Unit
    |WHERE NOT EXISTS (
    |    SELECT 1
    |    FROM BrameTor
    |    JOIN Dataset ON BrameTor.datasetId = Dataset.id
    |    WHERE BrameTor.unitId = Unit.id
    |      AND Dataset.trialId IN $trialIdIndexes
    |)
    """.trimMargin(), parameters = trialId.size) {
      // The values are compared with Dataset.trialId, so they are encoded with the dataset adapter
      // rather than the unit adapter. An empty collection leaves the IN list empty, so no unit has
      // a matching row and every unit is deleted.
      trialId.forEachIndexed { index, trialId_ ->
        bindLong(index, datasetAdapter.trialIdAdapter.encode(trialId_))
      }
    }
    notifyQueries(1958508983, ::notifyAfterDeleteUnused)
  }

  // Updates the row and inserts it when it does not exist yet.
  fun upsert(
    name: String,
    description: String,
    unitCategory: String,
    conversionFactor: Double,
    conversionOffset: Double,
    isDeleted: Boolean,
    unitSystemId: Int,
    id: Int,
  ) {
    // Inside one transaction, the UPDATE changes the row with this id if one is present and
    // otherwise matches nothing. INSERT OR IGNORE then adds the row, or is ignored when it hits a
    // constraint such as an existing id.
    transaction {
      driver.execute(identifier = -2002002436, sql = """
          |UPDATE Unit SET
          |    name = ?,
          |    description = ?,
          |    unitCategory = ?,
          |    conversionFactor = ?,
          |    conversionOffset = ?,
          |    isDeleted = ?,
          |    unitSystemId = ?
          |WHERE id = ?
      """.trimMargin(), parameters = 8) {
        // Placeholders are numbered from 0 in SQL order. The id fills the WHERE clause, so it is
        // bound last here but first in the insert below.
        bindString(0, name)
        bindString(1, description)
        bindString(2, unitCategory)
        bindDouble(3, conversionFactor)
        bindDouble(4, conversionOffset)
        bindBoolean(5, isDeleted)
        bindLong(6, unitAdapter.unitSystemIdAdapter.encode(unitSystemId))
        bindLong(7, unitAdapter.idAdapter.encode(id))
      }
      driver.execute(identifier = -2002002435, sql = """
          |INSERT OR IGNORE INTO Unit (
          |    id,
          |    name,
          |    description,
          |    unitCategory,
          |    conversionFactor,
          |    conversionOffset,
          |    isDeleted,
          |    unitSystemId
          |) VALUES (
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?,
          |    ?
          |    )
      """.trimMargin(), parameters = 8) {
        bindLong(0, unitAdapter.idAdapter.encode(id))
        bindString(1, name)
        bindString(2, description)
        bindString(3, unitCategory)
        bindDouble(4, conversionFactor)
        bindDouble(5, conversionOffset)
        bindBoolean(6, isDeleted)
        bindLong(7, unitAdapter.unitSystemIdAdapter.encode(unitSystemId))
      }
    }
    // Only Unit listeners are notified, unlike the deletes, which also notify BrameTor.
    notifyQueries(-511579893, ::notifyAfterUpsert)
  }

  // Selects all units sharing a category with any of the given ids.
  private inner class UnitsInCategoryQuery<out T : Any>(
    private val ids: Collection<Int>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The SQL is rebuilt on every execution, so the placeholder count always equals ids.size. The
     * subquery collects the categories of those ids, and the outer select returns every unit in
     * any of them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(ids.size)
      return driver.executeQuery(identifier = null, sql = """
          |SELECT * FROM Unit
          |WHERE unitCategory IN (SELECT unitCategory FROM Unit WHERE id IN $idIndexes)
          """.trimMargin(), mapper, ids.size) {
        ids.forEachIndexed { index, id_ ->
          bindLong(index, unitAdapter.idAdapter.encode(id_))
        }
      }
    }

    /**
     * Registering on the Unit table means any notifyQueries call that emits "Unit" re-runs this
     * query, and every write in this class emits it.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Unit", listener = listener)
    }
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Unit", listener = listener)
    }
    override fun toString(): kotlin.String = "Unit.sq:getAllUnitsInCategory"
  }

  private fun notifyAfterDeleteAll(emit: (String) -> Unit) {
    emit("BrameTor")
    emit("Unit")
  }

  /**
   * After deleteByIds, queries listening on either BrameTor or Unit run again, the same as after
   * the other two deletes.
   */
  private fun notifyAfterDeleteByIds(emit: (String) -> Unit) {
    emit("BrameTor")
    emit("Unit")
  }

  private fun notifyAfterDeleteUnused(emit: (String) -> Unit) {
    emit("BrameTor")
    emit("Unit")
  }

  private fun notifyAfterUpsert(emit: (String) -> Unit) {
    emit("Unit")
  }
}
