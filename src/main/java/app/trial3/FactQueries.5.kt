package app.trial3

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import kotlinx.datetime.Instant

// Measurement update, max-order, pending-sync and fact lookup queries on the Fact table.
// Each updateMesN sets one measurement column, keeps draft rows as drafts, marks other rows
// committed and adds the attribute once to the comma-separated updatedAttributes list.
class FactQueries : TransacterImpl {

  /**
   * Sets mes_62 on one row that is not deleted. Passing null stores NULL but still records the
   * attribute as updated. An unknown or deleted factId changes no row and raises no error here.
   */
  public fun updateMes62(
    mes_62: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // The commas wrapped around both sides make instr match whole entries only. With
    // "mes_12,mes_3", adding "mes_1" searches ",mes_12,mes_3," for ",mes_1,", finds nothing, and
    // stores "mes_12,mes_3,mes_1". Adding "mes_3" leaves the list unchanged. A row already marked
    // 'synced' becomes 'committed', so hasPendingSync counts it again.
    driver.execute(2030269214, """
    |UPDATE Fact
    |SET
    |  mes_62 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      // Bind indexes start at 0 and follow the order of the ? marks in the SQL. Moving or adding a
      // SET clause means renumbering every later bind and the parameter count of 6.
      bindString(0, mes_62)
      // Stored as the Long from encode(). selectFactsByTimestamp turns it back with
      // Instant.decode, so both sides must use the same encoding.
      bindLong(1, timestamp.encode())
      // The attribute is bound three times because each ? is a separate positional parameter. The
      // first is the new list when none exists, the second is the membership test and the third is
      // the appended entry.
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    // Listeners on Fact are notified even when the WHERE clause matched no row. The identifier
    // here is the same one given to execute. Each distinct SQL text needs its own identifier,
    // because SQLDelight drivers may cache the prepared statement under it.
    notifyQueries(2030269214) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_79.
   */
  public fun updateMes79(
    mes_79: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269252, """
    |UPDATE Fact
    |SET
    |  mes_79 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_79)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269252) { emit ->
      emit("Fact")
    }
  }

  /**
   * Reads BrameTor, not Fact, and is registered only on that table, so Fact updates never
   * re-run it. MAX over an empty table still returns one row holding NULL, so the mapper must
   * accept null. The value is read with getString, so the mapper receives it as text.
   */
  public fun <T : Any> getMaxMeasurementOrder(mapper: (String?) -> T): Query<T> = Query(1257889365, arrayOf("BrameTor"), driver, "Fact.sq", "getMaxMeasurementOrder", "SELECT MAX(internalOrder) FROM BrameTor") { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  /**
   * Same contract as updateMes62, applied to mes_47.
   */
  public fun updateMes47(
    mes_47: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269157, """
    |UPDATE Fact
    |SET
    |  mes_47 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_47)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269157) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_31.
   */
  public fun updateMes31(
    mes_31: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269120, """
    |UPDATE Fact
    |SET
    |  mes_31 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_31)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269120) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_16.
   */
  public fun updateMes16(
    mes_16: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269063, """
    |UPDATE Fact
    |SET
    |  mes_16 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_16)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269063) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_63.
   */
  public fun updateMes63(
    mes_63: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269215, """
    |UPDATE Fact
    |SET
    |  mes_63 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_63)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269215) { emit ->
      emit("Fact")
    }
  }

  /**
   * Shortcut that returns the first selected column unchanged as a String.
   */
  public fun selectFactById(id: Long, factId: String): Query<String> = selectFactById(id, factId) { base_Id ->
    base_Id
  }

  /**
   * Same contract as updateMes62, applied to mes_48.
   */
  public fun updateMes48(
    mes_48: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269158, """
    |UPDATE Fact
    |SET
    |  mes_48 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_48)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269158) { emit ->
      emit("Fact")
    }
  }

  /**
   * A NULL in the first column throws NullPointerException from !!. Which rows match id and factId
   * is decided by FactByIdQuery.
   */
  public fun <T : Any> selectFactById(
    id: Long,
    factId: String,
    mapper: (String) -> T,
  ): Query<T> = FactByIdQuery(id, factId) { cursor ->
    mapper(
      cursor.getString(0)!!
    )
  }

  /**
   * Same contract as updateMes62, applied to mes_32.
   */
  public fun updateMes32(
    mes_32: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269121, """
    |UPDATE Fact
    |SET
    |  mes_32 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_32)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269121) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_8.
   */
  public fun updateMes8(
    mes_8: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(-1735622762, """
    |UPDATE Fact
    |SET
    |  mes_8 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_8)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(-1735622762) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_17.
   */
  public fun updateMes17(
    mes_17: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269064, """
    |UPDATE Fact
    |SET
    |  mes_17 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_17)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269064) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_64.
   */
  public fun updateMes64(
    mes_64: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269216, """
    |UPDATE Fact
    |SET
    |  mes_64 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_64)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269216) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_49.
   */
  public fun updateMes49(
    mes_49: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269159, """
    |UPDATE Fact
    |SET
    |  mes_49 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_49)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269159) { emit ->
      emit("Fact")
    }
  }

  /**
   * EXISTS always yields exactly one row holding 0 or 1. A row counts as pending when its state is
   * anything but 'synced', or when any of mes_uploaded_0 to mes_uploaded_79 equals 0. A NULL flag
   * compares as NULL, not true, so on its own it does not make a row pending. isDeleted is not
   * filtered here, so deleted rows are counted as well.
   */
  public fun hasPendingSync(): Query<Boolean> = Query(1797282285, arrayOf("Fact"), driver, "Fact.sq", "hasPendingSync", "SELECT EXISTS (SELECT 1 FROM Fact WHERE state != 'synced' OR (\n    mes_uploaded_0 = 0\n    OR mes_uploaded_1 = 0\n    OR mes_uploaded_2 = 0\n    OR mes_uploaded_3 = 0\n    OR mes_uploaded_4 = 0\n    OR mes_uploaded_5 = 0\n    OR mes_uploaded_6 = 0\n    OR mes_uploaded_7 = 0\n    OR mes_uploaded_8 = 0\n    OR mes_uploaded_9 = 0\n    OR mes_uploaded_10 = 0\n    OR mes_uploaded_11 = 0\n    OR mes_uploaded_12 = 0\n    OR mes_uploaded_13 = 0\n    OR mes_uploaded_14 = 0\n    OR mes_uploaded_15 = 0\n    OR mes_uploaded_16 = 0\n    OR mes_uploaded_17 = 0\n    OR mes_uploaded_18 = 0\n    OR mes_uploaded_19 = 0\n    OR mes_uploaded_20 = 0\n    OR mes_uploaded_21 = 0\n    OR mes_uploaded_22 = 0\n    OR mes_uploaded_23 = 0\n    OR mes_uploaded_24 = 0\n    OR mes_uploaded_25 = 0\n    OR mes_uploaded_26 = 0\n    OR mes_uploaded_27 = 0\n    OR mes_uploaded_28 = 0\n    OR mes_uploaded_29 = 0\n    OR mes_uploaded_30 = 0\n    OR mes_uploaded_31 = 0\n    OR mes_uploaded_32 = 0\n    OR mes_uploaded_33 = 0\n    OR mes_uploaded_34 = 0\n    OR mes_uploaded_35 = 0\n    OR mes_uploaded_36 = 0\n    OR mes_uploaded_37 = 0\n    OR mes_uploaded_38 = 0\n    OR mes_uploaded_39 = 0\n    OR mes_uploaded_40 = 0\n    OR mes_uploaded_41 = 0\n    OR mes_uploaded_42 = 0\n    OR mes_uploaded_43 = 0\n    OR mes_uploaded_44 = 0\n    OR mes_uploaded_45 = 0\n    OR mes_uploaded_46 = 0\n    OR mes_uploaded_47 = 0\n    OR mes_uploaded_48 = 0\n    OR mes_uploaded_49 = 0\n    OR mes_uploaded_50 = 0\n    OR mes_uploaded_51 = 0\n    OR mes_uploaded_52 = 0\n    OR mes_uploaded_53 = 0\n    OR mes_uploaded_54 = 0\n    OR mes_uploaded_55 = 0\n    OR mes_uploaded_56 = 0\n    OR mes_uploaded_57 = 0\n    OR mes_uploaded_58 = 0\n    OR mes_uploaded_59 = 0\n    OR mes_uploaded_60 = 0\n    OR mes_uploaded_61 = 0\n    OR mes_uploaded_62 = 0\n    OR mes_uploaded_63 = 0\n    OR mes_uploaded_64 = 0\n    OR mes_uploaded_65 = 0\n    OR mes_uploaded_66 = 0\n    OR mes_uploaded_67 = 0\n    OR mes_uploaded_68 = 0\n    OR mes_uploaded_69 = 0\n    OR mes_uploaded_70 = 0\n    OR mes_uploaded_71 = 0\n    OR mes_uploaded_72 = 0\n    OR mes_uploaded_73 = 0\n    OR mes_uploaded_74 = 0\n    OR mes_uploaded_75 = 0\n    OR mes_uploaded_76 = 0\n    OR mes_uploaded_77 = 0\n    OR mes_uploaded_78 = 0\n    OR mes_uploaded_79 = 0\n))") { cursor ->
    if (cursor.next().value) {
      // SQLite returns the EXISTS result as an integer, read here as a Long; only 1 maps to true.
      val value_ = cursor.getLong(0)
      check(value_ != null) { "Required value was NULL." }
      value_ == 1L
    } else {
      // Reached only if the driver returns no row at all, which the EXISTS query does not produce.
      error("ResultSet returned null for hasPendingSync.")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_33.
   */
  public fun updateMes33(
    mes_33: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269122, """
    |UPDATE Fact
    |SET
    |  mes_33 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_33)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269122) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_9.
   */
  public fun updateMes9(
    mes_9: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(-1735622761, """
    |UPDATE Fact
    |SET
    |  mes_9 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_9)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(-1735622761) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_18.
   */
  public fun updateMes18(
    mes_18: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269065, """
    |UPDATE Fact
    |SET
    |  mes_18 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_18)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269065) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_65.
   */
  public fun updateMes65(
    mes_65: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269217, """
    |UPDATE Fact
    |SET
    |  mes_65 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_65)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269217) { emit ->
      emit("Fact")
    }
  }

  /**
   * Column positions must match both the SELECT list behind FactsByTimestampQuery and the order of
   * Fact's constructor parameters. Inserting a column shifts every later index. Columns 0 to 3
   * must be non-null, and a NULL there throws NullPointerException from !!. Column 4 is a required
   * encoded Instant; checkNotNull throws IllegalStateException when it is NULL. Column 5 is an
   * optional Instant, decoded only when present. Columns 6 through 165 alternate nullable String
   * and nullable Long, and column 166 is a nullable Long, giving 167 columns in all.
   */
  public fun selectFactsByTimestamp(timestamp: Instant): Query<Fact> = FactsByTimestampQuery(timestamp) { cursor ->
    Fact(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      Instant.decode(checkNotNull(cursor.getLong(4))),
      cursor.getLong(5)?.let(Instant::decode),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19),
      cursor.getLong(20),
      cursor.getString(21),
      cursor.getLong(22),
      cursor.getString(23),
      cursor.getLong(24),
      cursor.getString(25),
      cursor.getLong(26),
      cursor.getString(27),
      cursor.getLong(28),
      cursor.getString(29),
      cursor.getLong(30),
      cursor.getString(31),
      cursor.getLong(32),
      cursor.getString(33),
      cursor.getLong(34),
      cursor.getString(35),
      cursor.getLong(36),
      cursor.getString(37),
      cursor.getLong(38),
      cursor.getString(39),
      cursor.getLong(40),
      cursor.getString(41),
      cursor.getLong(42),
      cursor.getString(43),
      cursor.getLong(44),
      cursor.getString(45),
      cursor.getLong(46),
      cursor.getString(47),
      cursor.getLong(48),
      cursor.getString(49),
      cursor.getLong(50),
      cursor.getString(51),
      cursor.getLong(52),
      cursor.getString(53),
      cursor.getLong(54),
      cursor.getString(55),
      cursor.getLong(56),
      cursor.getString(57),
      cursor.getLong(58),
      cursor.getString(59),
      cursor.getLong(60),
      cursor.getString(61),
      cursor.getLong(62),
      cursor.getString(63),
      cursor.getLong(64),
      cursor.getString(65),
      cursor.getLong(66),
      cursor.getString(67),
      cursor.getLong(68),
      cursor.getString(69),
      cursor.getLong(70),
      cursor.getString(71),
      cursor.getLong(72),
      cursor.getString(73),
      cursor.getLong(74),
      cursor.getString(75),
      cursor.getLong(76),
      cursor.getString(77),
      cursor.getLong(78),
      cursor.getString(79),
      cursor.getLong(80),
      cursor.getString(81),
      cursor.getLong(82),
      cursor.getString(83),
      cursor.getLong(84),
      cursor.getString(85),
      cursor.getLong(86),
      cursor.getString(87),
      cursor.getLong(88),
      cursor.getString(89),
      cursor.getLong(90),
      cursor.getString(91),
      cursor.getLong(92),
      cursor.getString(93),
      cursor.getLong(94),
      cursor.getString(95),
      cursor.getLong(96),
      cursor.getString(97),
      cursor.getLong(98),
      cursor.getString(99),
      cursor.getLong(100),
      cursor.getString(101),
      cursor.getLong(102),
      cursor.getString(103),
      cursor.getLong(104),
      cursor.getString(105),
      cursor.getLong(106),
      cursor.getString(107),
      cursor.getLong(108),
      cursor.getString(109),
      cursor.getLong(110),
      cursor.getString(111),
      cursor.getLong(112),
      cursor.getString(113),
      cursor.getLong(114),
      cursor.getString(115),
      cursor.getLong(116),
      cursor.getString(117),
      cursor.getLong(118),
      cursor.getString(119),
      cursor.getLong(120),
      cursor.getString(121),
      cursor.getLong(122),
      cursor.getString(123),
      cursor.getLong(124),
      cursor.getString(125),
      cursor.getLong(126),
      cursor.getString(127),
      cursor.getLong(128),
      cursor.getString(129),
      cursor.getLong(130),
      cursor.getString(131),
      cursor.getLong(132),
      cursor.getString(133),
      cursor.getLong(134),
      cursor.getString(135),
      cursor.getLong(136),
      cursor.getString(137),
      cursor.getLong(138),
      cursor.getString(139),
      cursor.getLong(140),
      cursor.getString(141),
      cursor.getLong(142),
      cursor.getString(143),
      cursor.getLong(144),
      cursor.getString(145),
      cursor.getLong(146),
      cursor.getString(147),
      cursor.getLong(148),
      cursor.getString(149),
      cursor.getLong(150),
      cursor.getString(151),
      cursor.getLong(152),
      cursor.getString(153),
      cursor.getLong(154),
      cursor.getString(155),
      cursor.getLong(156),
      cursor.getString(157),
      cursor.getLong(158),
      cursor.getString(159),
      cursor.getLong(160),
      cursor.getString(161),
      cursor.getLong(162),
      cursor.getString(163),
      cursor.getLong(164),
      cursor.getString(165),
      cursor.getLong(166)
    )
  }

  /**
   * Same contract as updateMes62, applied to mes_5.
   */
  public fun updateMes5(
    mes_5: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(-1735622765, """
    |UPDATE Fact
    |SET
    |  mes_5 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_5)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(-1735622765) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes62, applied to mes_34.
   */
  public fun updateMes34(
    mes_34: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269123, """
    |UPDATE Fact
    |SET
    |  mes_34 = ?,
    |  timestamp = ?,
    |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
    |  updatedAttributes = CASE
    |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
    |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
    |    ELSE updatedAttributes || ',' || ?
    |  END
    |WHERE id = ? AND isDeleted = 0
    """.trimMargin(), 6) {
      bindString(0, mes_34)
      bindLong(1, timestamp.encode())
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269123) { emit ->
      emit("Fact")
    }
  }
}
