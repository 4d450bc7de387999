package app.trial3

import kotlinx.datetime.Instant
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

// Each update sets one message column of a fact, refreshes its timestamp and appends the
// changed attribute to the comma-separated updatedAttributes list unless it is already there.
class FactQueries(
  driver: SqlDriver,
  private val FactAdapter: Fact.Adapter,
) : TransacterImpl(driver) {
  /**
   * Writes mes_40 of one fact that is not deleted. updatedAttribute is recorded exactly as given,
   * so the caller decides which name lands in the list. It should hold no comma, or the list would
   * read it as two entries.
   */
  public fun updateMes40(
    mes_40: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    // The comma wrapping makes the membership test match whole entries only. For example, with
    // list "mes_40" and attribute "mes_4", a plain instr would find "mes_4" inside "mes_40". The
    // wrapped ",mes_40," does not contain ",mes_4,", so the result is "mes_40,mes_4". A NULL or ''
    // list is replaced by the attribute alone, so no leading comma appears.
    driver.execute(2030269150, """
        |UPDATE Fact
        |SET
        |  mes_40 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      // A null value clears the column, yet the attribute is still added to updatedAttributes.
      bindString(0, mes_40)
      // The Fact adapter sets the stored string form of the timestamp.
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      // Indexes 2, 3 and 4 take the same value because each ? binds separately: empty-list case,
      // membership test, append. Bind order must follow the placeholders in the SQL text, and the
      // count passed to execute (6) must equal the number of ?.
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    // Listeners on Fact are notified after every call, even when the WHERE clause matched no row.
    notifyQueries(2030269150) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes40, applied to mes_25.
   */
  public fun updateMes25(
    mes_25: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269093, """
        |UPDATE Fact
        |SET
        |  mes_25 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_25)
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269093) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes40, applied to mes_72.
   */
  public fun updateMes72(
    mes_72: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269245, """
        |UPDATE Fact
        |SET
        |  mes_72 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_72)
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269245) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes40, applied to mes_1.
   */
  public fun updateMes1(
    mes_1: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(-1735622769, """
        |UPDATE Fact
        |SET
        |  mes_1 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_1)
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(-1735622769) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes40, applied to mes_57.
   */
  public fun updateMes57(
    mes_57: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269188, """
        |UPDATE Fact
        |SET
        |  mes_57 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_57)
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269188) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes40, applied to mes_41.
   */
  public fun updateMes41(
    mes_41: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269151, """
        |UPDATE Fact
        |SET
        |  mes_41 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_41)
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269151) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes40, applied to mes_26.
   */
  public fun updateMes26(
    mes_26: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269094, """
        |UPDATE Fact
        |SET
        |  mes_26 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_26)
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269094) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes40, applied to mes_73.
   */
  public fun updateMes73(
    mes_73: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269246, """
        |UPDATE Fact
        |SET
        |  mes_73 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_73)
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269246) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes40, applied to mes_10.
   */
  public fun updateMes10(
    mes_10: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269057, """
        |UPDATE Fact
        |SET
        |  mes_10 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_10)
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269057) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes40, applied to mes_58.
   */
  public fun updateMes58(
    mes_58: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269189, """
        |UPDATE Fact
        |SET
        |  mes_58 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_58)
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269189) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes40, applied to mes_42.
   */
  public fun updateMes42(
    mes_42: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269152, """
        |UPDATE Fact
        |SET
        |  mes_42 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_42)
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269152) { emit ->
      emit("Fact")
    }
  }

  /**
   * Same contract as updateMes40, applied to mes_27.
   */
  public fun updateMes27(
    mes_27: String?,
    timestamp: Instant,
    updatedAttribute: String,
    factId: String,
  ) {
    driver.execute(2030269095, """
        |UPDATE Fact
        |SET
        |  mes_27 = ?,
        |  timestamp = ?,
        |  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,
        |  updatedAttributes = CASE
        |    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?
        |    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes
        |    ELSE updatedAttributes || ',' || ?
        |  END
        |WHERE id = ? AND isDeleted = 0
        """.trimMargin(), 6) {
      bindString(0, mes_27)
      bindString(1, timestamp.let { FactAdapter.timestampAdapter.encode(it) })
      bindString(2, updatedAttribute)
      bindString(3, updatedAttribute)
      bindString(4, updatedAttribute)
      bindString(5, factId)
    }
    notifyQueries(2030269095) { emit ->
      emit("Fact")
    }
  }
}
