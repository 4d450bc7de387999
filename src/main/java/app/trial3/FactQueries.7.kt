package app.trial3

import kotlinx.datetime.Instant
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Statements against the Fact table, with one mes_N value column and one mes_uploaded_N flag for
 * each N from 0 to 79. Timestamps are stored in the text form produced by
 * resolver.timestampAdapter.
 */
class FactQueries(
  driver: SqlDriver,
  private val resolver: FactColumnAdapters,
) : TransacterImpl(driver) {

/**
 * Writes one measurement column and the new timestamp, marks the fact as changed and adds
 * updatedAttribute to its comma-separated updatedAttributes list. A null value clears the column.
 */
public fun updateMeasurement23(
    mes_23: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    // The value is wrapped in commas on both sides before instr, so only a whole entry matches and
    // "mes_1" is not found inside "mes_10". Example: with "mes_0,mes_4", adding "mes_4" leaves it
    // as is, and adding "mes_23" gives "mes_0,mes_4,mes_23".
    driver.execute(2_030_269_091, """
    |UPDATE Fact
    |SET
    |  mes_23 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_23)
      // Written in the same encoded form that FactsByTimestampQuery compares against.
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      // The same attribute is bound three times because each ? in the CASE takes its own
      // positional slot: the empty-list start, the membership test and the append.
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    // Fires every listener registered on "Fact", so all the query classes below re-run after this
    // write.
    notifyQueries(2_030_269_091) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same statement as updateMeasurement23, with mes_70 as the target column.
   */
  public fun updateMeasurement70(
    mes_70: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(2_030_269_243, """
    |UPDATE Fact
    |SET
    |  mes_70 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_70)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2_030_269_243) { emit ->
      emit("Fact")
    }
  }

  /**
   * Sets one isOptional value on every listed fact. Ids that match no row are ignored.
   */
  public fun setOptionalByIds(isOptional: Boolean, id: Collection<String>): Unit {
    val idsIndexes = createArguments(count = id.size)
    // The placeholder count changes with the size of the collection, so the statement has no
    // identifier. Soft-deleted facts are updated too.
    driver.execute(null, """
    |UPDATE Fact SET isOptional = ? WHERE id IN $idsIndexes
    """.trimMargin(), 1 + id.size) {
      bindBoolean(0, isOptional)
      // Slot 0 holds isOptional, so the ids take slots 1 to id.size in iteration order.
      id.forEachIndexed { index, factId ->
        bindString(index + 1, factId)
      }
    }
    notifyQueries(888_685_352) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same statement as updateMeasurement23, with mes_55 as the target column.
   */
  public fun updateMeasurement55(
    mes_55: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(2_030_269_186, """
    |UPDATE Fact
    |SET
    |  mes_55 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_55)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2_030_269_186) { emit ->
      emit("Fact")
    }
  }

  /**
   * Update a measurement and record its type as updated
   */
  public fun updateMeasurement4(
    mes_4: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(-1_735_622_766, """
    |UPDATE Fact
    |SET
    |  mes_4 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_4)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(-1_735_622_766) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same statement as updateMeasurement23, with mes_24 as the target column.
   */
  public fun updateMeasurement24(
    mes_24: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(2_030_269_092, """
    |UPDATE Fact
    |SET
    |  mes_24 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_24)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2_030_269_092) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same statement as updateMeasurement23, with mes_71 as the target column.
   */
  public fun updateMeasurement71(
    mes_71: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(2_030_269_244, """
    |UPDATE Fact
    |SET
    |  mes_71 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_71)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2_030_269_244) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same statement as updateMeasurement23, with mes_0 as the target column.
   */
  public fun updateMeasurement0(
    mes_0: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(-1_735_622_770, """
    |UPDATE Fact
    |SET
    |  mes_0 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_0)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(-1_735_622_770) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same statement as updateMeasurement23, with mes_56 as the target column.
   */
  public fun updateMeasurement56(
    mes_56: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ): Unit {
    driver.execute(2_030_269_187, """
    |UPDATE Fact
    |SET
    |  mes_56 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_56)
      bindString(1, resolver.timestampAdapter.encode(timestamp))
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2_030_269_187) { emit ->
      emit("Fact")
    }
  }

  private inner class DoesFactExist<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Does not check isDeleted, so a soft-deleted fact still counts as existing.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-366_374_211,
        """SELECT EXISTS (SELECT 1 FROM Fact WHERE id = ?)""", mapper, 1) {
      bindString(0, id)
    }

    /**
     * Listeners are keyed on the table name, so any write that notifies "Fact" re-runs this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Fact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Fact", listener = listener)
    }

    override fun toString(): String = "Fact.sq:doesFactExist"
  }

  private inner class CountFactsInVisit<out T : Any>(
    public val visitId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // SQL "= NULL" is never true, so a null visitId switches to IS to match facts that have no
      // visit.
      val visitIdOperator = if (visitId == null) {
          "IS"
      } else {
          "="
      }
      // The SQL text depends on visitId, so no statement identifier is passed.
      return driver.executeQuery(null,
        """SELECT COUNT(*) FROM Fact WHERE isDeleted = 0 AND visitId $visitIdOperator ?""", mapper, 1) {
          bindString(0, visitId)
      }
    }

    override fun addListener(listener: Listener) {
      driver.addListener("Fact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Fact", listener = listener)
    }

    override fun toString(): String = "Fact.sq:countFactsInVisit"
  }

  private inner class GetAllFactIdsInVisit<out T : Any>(
    public val visitId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val visitIdOperator = if (visitId == null) {
          "IS"
      } else {
          "="
      }
      // Unlike the count above, this does not filter isDeleted, so soft-deleted ids are returned
      // too.
      return driver.executeQuery(null,
        """SELECT id FROM Fact WHERE visitId $visitIdOperator ?""", mapper, 1) {
            bindString(0, visitId)
      }
    }

    override fun addListener(listener: Listener) {
      driver.addListener("Fact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Fact", listener = listener)
    }

    override fun toString(): String = "Fact.sq:getAllFactIdsInVisit"
  }

  private inner class FactByIdQuery<out T : Any>(
    public val index: Long,
    public val factId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Indexes 0 to 79 pick mes_0 to mes_79, so 4 reads mes_4. Any other index gives a row whose
     * measurement_value is NULL. An unknown or deleted id gives no row at all.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_228_067_734, """
    |SELECT
    |    CASE ?
    |        WHEN 0  THEN mes_0
    |        WHEN 1  THEN mes_1
    |        WHEN 2  THEN mes_2
    |        WHEN 3  THEN mes_3
    |        WHEN 4  THEN mes_4
    |        WHEN 5  THEN mes_5
    |        WHEN 6  THEN mes_6
    |        WHEN 7  THEN mes_7
    |        WHEN 8  THEN mes_8
    |        WHEN 9  THEN mes_9
    |        WHEN 10 THEN mes_10
    |        WHEN 11 THEN mes_11
    |        WHEN 12 THEN mes_12
    |        WHEN 13 THEN mes_13
    |        WHEN 14 THEN mes_14
    |        WHEN 15 THEN mes_15
    |        WHEN 16 THEN mes_16
    |        WHEN 17 THEN mes_17
    |        WHEN 18 THEN mes_18
    |        WHEN 19 THEN mes_19
    |        WHEN 20 THEN mes_20
    |        WHEN 21 THEN mes_21
    |        WHEN 22 THEN mes_22
    |        WHEN 23 THEN mes_23
    |        WHEN 24 THEN mes_24
    |        WHEN 25 THEN mes_25
    |        WHEN 26 THEN mes_26
    |        WHEN 27 THEN mes_27
    |        WHEN 28 THEN mes_28
    |        WHEN 29 THEN mes_29
    |        WHEN 30 THEN mes_30
    |        WHEN 31 THEN mes_31
    |        WHEN 32 THEN mes_32
    |        WHEN 33 THEN mes_33
    |        WHEN 34 THEN mes_34
    |        WHEN 35 THEN mes_35
    |        WHEN 36 THEN mes_36
    |        WHEN 37 THEN mes_37
    |        WHEN 38 THEN mes_38
    |        WHEN 39 THEN mes_39
    |        WHEN 40 THEN mes_40
    |        WHEN 41 THEN mes_41
    |        WHEN 42 THEN mes_42
    |        WHEN 43 THEN mes_43
    |        WHEN 44 THEN mes_44
    |        WHEN 45 THEN mes_45
    |        WHEN 46 THEN mes_46
    |        WHEN 47 THEN mes_47
    |        WHEN 48 THEN mes_48
    |        WHEN 49 THEN mes_49
    |        WHEN 50 THEN mes_50
    |        WHEN 51 THEN mes_51
    |        WHEN 52 THEN mes_52
    |        WHEN 53 THEN mes_53
    |        WHEN 54 THEN mes_54
    |        WHEN 55 THEN mes_55
    |        WHEN 56 THEN mes_56
    |        WHEN 57 THEN mes_57
    |        WHEN 58 THEN mes_58
    |        WHEN 59 THEN mes_59
    |        WHEN 60 THEN mes_60
    |        WHEN 61 THEN mes_61
    |        WHEN 62 THEN mes_62
    |        WHEN 63 THEN mes_63
    |        WHEN 64 THEN mes_64
    |        WHEN 65 THEN mes_65
    |        WHEN 66 THEN mes_66
    |        WHEN 67 THEN mes_67
    |        WHEN 68 THEN mes_68
    |        WHEN 69 THEN mes_69
    |        WHEN 70 THEN mes_70
    |        WHEN 71 THEN mes_71
    |        WHEN 72 THEN mes_72
    |        WHEN 73 THEN mes_73
    |        WHEN 74 THEN mes_74
    |        WHEN 75 THEN mes_75
    |        WHEN 76 THEN mes_76
    |        WHEN 77 THEN mes_77
    |        WHEN 78 THEN mes_78
    |        WHEN 79 THEN mes_79
    |    END AS measurement_value
    |FROM Fact
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), mapper, 2) {
      // Bound as a number so that it matches the integer labels in the CASE.
      bindLong(0, index)
      bindString(1, factId)
    }

    override fun addListener(listener: Listener) {
      driver.addListener("Fact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Fact", listener = listener)
    }

    override fun toString(): String = "Fact.sq:getMeasurementValue"
  }

  private inner class FactsByTimestampQuery<out T : Any>(
    public val timestamp: Instant,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * True when any fact older than the timestamp is not 'synced', or is 'synced' but has an
     * upload flag equal to 0. A NULL flag does not match "= 0", so it never counts as pending.
     * Soft-deleted rows are included.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-223_265_382, """
    |SELECT EXISTS (SELECT 1 FROM Fact WHERE timestamp < ? AND (state != 'synced' OR (
    |    mes_uploaded_0 = 0
    |    OR mes_uploaded_1 = 0
    |    OR mes_uploaded_2 = 0
    |    OR mes_uploaded_3 = 0
    |    OR mes_uploaded_4 = 0
    |    OR mes_uploaded_5 = 0
    |    OR mes_uploaded_6 = 0
    |    OR mes_uploaded_7 = 0
    |    OR mes_uploaded_8 = 0
    |    OR mes_uploaded_9 = 0
    |    OR mes_uploaded_10 = 0
    |    OR mes_uploaded_11 = 0
    |    OR mes_uploaded_12 = 0
    |    OR mes_uploaded_13 = 0
    |    OR mes_uploaded_14 = 0
    |    OR mes_uploaded_15 = 0
    |    OR mes_uploaded_16 = 0
    |    OR mes_uploaded_17 = 0
    |    OR mes_uploaded_18 = 0
    |    OR mes_uploaded_19 = 0
    |    OR mes_uploaded_20 = 0
    |    OR mes_uploaded_21 = 0
    |    OR mes_uploaded_22 = 0
    |    OR mes_uploaded_23 = 0
    |    OR mes_uploaded_24 = 0
    |    OR mes_uploaded_25 = 0
    |    OR mes_uploaded_26 = 0
    |    OR mes_uploaded_27 = 0
    |    OR mes_uploaded_28 = 0
    |    OR mes_uploaded_29 = 0
    |    OR mes_uploaded_30 = 0
    |    OR mes_uploaded_31 = 0
    |    OR mes_uploaded_32 = 0
    |    OR mes_uploaded_33 = 0
    |    OR mes_uploaded_34 = 0
    |    OR mes_uploaded_35 = 0
    |    OR mes_uploaded_36 = 0
    |    OR mes_uploaded_37 = 0
    |    OR mes_uploaded_38 = 0
    |    OR mes_uploaded_39 = 0
    |    OR mes_uploaded_40 = 0
    |    OR mes_uploaded_41 = 0
    |    OR mes_uploaded_42 = 0
    |    OR mes_uploaded_43 = 0
    |    OR mes_uploaded_44 = 0
    |    OR mes_uploaded_45 = 0
    |    OR mes_uploaded_46 = 0
    |    OR mes_uploaded_47 = 0
    |    OR mes_uploaded_48 = 0
    |    OR mes_uploaded_49 = 0
    |    OR mes_uploaded_50 = 0
    |    OR mes_uploaded_51 = 0
    |    OR mes_uploaded_52 = 0
    |    OR mes_uploaded_53 = 0
    |    OR mes_uploaded_54 = 0
    |    OR mes_uploaded_55 = 0
    |    OR mes_uploaded_56 = 0
    |    OR mes_uploaded_57 = 0
    |    OR mes_uploaded_58 = 0
    |    OR mes_uploaded_59 = 0
    |    OR mes_uploaded_60 = 0
    |    OR mes_uploaded_61 = 0
    |    OR mes_uploaded_62 = 0
    |    OR mes_uploaded_63 = 0
    |    OR mes_uploaded_64 = 0
    |    OR mes_uploaded_65 = 0
    |    OR mes_uploaded_66 = 0
    |    OR mes_uploaded_67 = 0
    |    OR mes_uploaded_68 = 0
    |    OR mes_uploaded_69 = 0
    |    OR mes_uploaded_70 = 0
    |    OR mes_uploaded_71 = 0
    |    OR mes_uploaded_72 = 0
    |    OR mes_uploaded_73 = 0
    |    OR mes_uploaded_74 = 0
    |    OR mes_uploaded_75 = 0
    |    OR mes_uploaded_76 = 0
    |    OR mes_uploaded_77 = 0
    |    OR mes_uploaded_78 = 0
    |    OR mes_uploaded_79 = 0
    |)))
    """.trimMargin(), mapper, 1) {
      // The comparison runs on the encoded text, so "earlier" follows time order only as far as
      // the adapter's encoding sorts that way.
      bindString(0, resolver.timestampAdapter.encode(timestamp))
    }

    override fun addListener(listener: Listener) {
      driver.addListener("Fact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Fact", listener = listener)
    }

    override fun toString(): String = "Fact.sq:hasPendingSyncBeforeDate"
  }
}
