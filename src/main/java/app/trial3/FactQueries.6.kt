package app.trial3

import kotlinx.datetime.Instant
import app.cash.sqldelight.TransacterImpl

// Write queries on the Fact table. Each updateMesN sets one mes column and the timestamp,
// keeps drafts as drafts and adds updatedAttribute to the comma-separated updatedAttributes list.
class FactQueries : TransacterImpl() {

    /**
     * Soft delete: the row stays in Fact with isDeleted = 1. Later updateMesN calls require
     * isDeleted = 0, so they no longer touch it.
     */
    fun deleteFact(id: String) {
        // historyId is rebuilt from 16 random bytes as lowercase hex in 8-4-4-4-12 groups, 36
        // characters with dashes. Each call, including a second delete of the same id, gives a new
        // value. The timestamp comes from the database clock in UTC as YYYY-MM-DDTHH:MM:SS.SSSZ,
        // since %f gives seconds with three decimals. state becomes committed even for a draft,
        // and updatedAttributes is left as it was.
        d0().X1(1586584971,
                "UPDATE Fact SET\n    isDeleted = 1,\n    historyId = LOWER(HEX(RANDOMBLOB(4))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(2))) || '-' || LOWER(HEX(RANDOMBLOB(6))),\n    timestamp = strftime('%Y-%m-%dT%H:%M:%fZ', 'now'),\n    state = 'committed'\nWHERE id = ?",
                1) { statement -> bindDeleteFact(id, statement) }
        e0(1586584971) { emitter -> notifyDeleteFact(emitter) }
    }

    /**
     * Sets mes_19 on one live fact; a null value stores NULL in the column. An unknown or deleted
     * factId updates no row and raises no error. The other updateMesN methods follow the same
     * pattern for their own column.
     */
    fun updateMes19(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        // Six placeholders in order: value, timestamp, updatedAttribute three times, then factId.
        // The list check wraps both sides in commas so only whole entries match. With
        // "mes_2,mes_19", adding mes_1 looks for ",mes_1," in ",mes_2,mes_19,", finds nothing and
        // gives "mes_2,mes_19,mes_1". Adding mes_19 again leaves the list unchanged. A NULL or
        // empty list becomes just the attribute. updatedAttribute must hold no comma, or it reads
        // back as two entries. Any state other than draft becomes committed, including synced and
        // preparing_for_sync.
        d0().X1(2030269066,
                "UPDATE Fact\nSET\n  mes_19 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes19(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269066) { emitter -> notifyUpdateMes19(emitter) }
    }

    fun updateMes66(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269218,
                "UPDATE Fact\nSET\n  mes_66 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes66(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269218) { emitter -> notifyUpdateMes66(emitter) }
    }

    fun updateMes50(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269181,
                "UPDATE Fact\nSET\n  mes_50 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes50(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269181) { emitter -> notifyUpdateMes50(emitter) }
    }

    fun updateMes35(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269124,
                "UPDATE Fact\nSET\n  mes_35 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes35(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269124) { emitter -> notifyUpdateMes35(emitter) }
    }

    /**
     * Second half of the handshake: only rows still in preparing_for_sync become synced and lose
     * their updatedAttributes. A fact edited after markPreparingForSync was moved to committed by
     * updateMesN. It is skipped here and keeps its list for the next round.
     */
    fun markSynced() {
        d0().X1(-399460292,
                "UPDATE Fact SET state = 'synced', updatedAttributes = NULL WHERE state = 'preparing_for_sync'",
                0)
        e0(-399460292) { emitter -> notifyMarkSynced(emitter) }
    }

    fun updateMes2(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(-1735622768,
                "UPDATE Fact\nSET\n  mes_2 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes2(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(-1735622768) { emitter -> notifyUpdateMes2(emitter) }
    }

    fun updateMes67(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269219,
                "UPDATE Fact\nSET\n  mes_67 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes67(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269219) { emitter -> notifyUpdateMes67(emitter) }
    }

    fun updateMes51(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269182,
                "UPDATE Fact\nSET\n  mes_51 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes51(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269182) { emitter -> notifyUpdateMes51(emitter) }
    }

    /**
     * Trial-scoped form of markSynced; its one placeholder is trialId. Facts that other trials
     * left in preparing_for_sync stay there.
     */
    fun markTrialSynced(trialId: Int) {
        d0().X1(-960083927,
                "WITH TrialDatasets AS (SELECT id FROM Dataset WHERE trialId = ?)\nUPDATE Fact SET state = 'synced', updatedAttributes = NULL WHERE state = 'preparing_for_sync' AND datasetId IN TrialDatasets",
                1) { statement ->
                    bindMarkTrialSynced(this@FactQueries, trialId, statement)
                }
        e0(-960083927) { emitter -> notifyMarkTrialSynced(emitter) }
    }

    fun updateMes36(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269125,
                "UPDATE Fact\nSET\n  mes_36 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes36(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269125) { emitter -> notifyUpdateMes36(emitter) }
    }

    fun updateMes20(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269088,
                "UPDATE Fact\nSET\n  mes_20 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes20(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269088) { emitter -> notifyUpdateMes20(emitter) }
    }

    fun updateMes68(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269220,
                "UPDATE Fact\nSET\n  mes_68 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes68(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269220) { emitter -> notifyUpdateMes68(emitter) }
    }

    fun updateMes52(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269183,
                "UPDATE Fact\nSET\n  mes_52 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes52(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269183) { emitter -> notifyUpdateMes52(emitter) }
    }

    /**
     * First half of the sync handshake. Every fact not yet synced moves to preparing_for_sync,
     * drafts and deleted rows included. updatedAttributes is kept, so the changed columns can
     * still be read. A draft moved here and then edited becomes committed, not draft, because
     * updateMesN only keeps the literal draft state.
     */
    fun markPreparingForSync() {
        d0().X1(-380849288,
                "UPDATE Fact SET state = 'preparing_for_sync' WHERE state != 'synced'",
                0)
        e0(-380849288) { emitter -> notifyMarkPreparingForSync(emitter) }
    }

    fun updateMes37(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269126,
                "UPDATE Fact\nSET\n  mes_37 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes37(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269126) { emitter -> notifyUpdateMes37(emitter) }
    }

    fun updateMes21(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269089,
                "UPDATE Fact\nSET\n  mes_21 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes21(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269089) { emitter -> notifyUpdateMes21(emitter) }
    }

    fun updateMes69(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269221,
                "UPDATE Fact\nSET\n  mes_69 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes69(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269221) { emitter -> notifyUpdateMes69(emitter) }
    }

    /**
     * Same as markPreparingForSync, but only for facts whose datasetId is the id of a Dataset with
     * this trialId. Facts with a NULL datasetId or in other trials are untouched.
     */
    fun markTrialPreparingForSync(trialId: Int) {
        d0().X1(1438730085,
                "WITH TrialDatasets AS (SELECT id FROM Dataset WHERE trialId = ?)\nUPDATE Fact SET state = 'preparing_for_sync' WHERE state != 'synced' AND datasetId IN TrialDatasets",
                1) { statement ->
                    bindMarkTrialPreparingForSync(this@FactQueries, trialId, statement)
                }
        e0(1438730085) { emitter -> notifyMarkTrialPreparingForSync(emitter) }
    }

    fun updateMes53(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269184,
                "UPDATE Fact\nSET\n  mes_53 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes53(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269184) { emitter -> notifyUpdateMes53(emitter) }
    }

    fun updateMes38(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269127,
                "UPDATE Fact\nSET\n  mes_38 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes38(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269127) { emitter -> notifyUpdateMes38(emitter) }
    }

    fun updateMes22(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269090,
                "UPDATE Fact\nSET\n  mes_22 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes22(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269090) { emitter -> notifyUpdateMes22(emitter) }
    }

    fun updateMes7(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(-1735622763,
                "UPDATE Fact\nSET\n  mes_7 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes7(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(-1735622763) { emitter -> notifyUpdateMes7(emitter) }
    }

    /**
     * Sets isInvalid on every listed id, deleted or not. state, timestamp and updatedAttributes
     * are left as they were.
     */
    fun setInvalid(isInvalid: Boolean, id: Collection<String>) {
        // The placeholder list depends on id.size, so the SQL text changes from call to call.
        val idIndexes = c0(id.size)
        // null stands where the other calls pass a fixed number, since this SQL text varies with
        // id.size. The parameter count is one for isInvalid plus one per id, so three ids give 4.
        // A duplicate id takes its own placeholder but still matches its row only once.
        d0().X1(null, "UPDATE Fact SET isInvalid = ? WHERE id IN " + idIndexes, id.size + 1) {
                    statement -> bindSetInvalid(isInvalid, id, statement)
                }
        // This call keeps one fixed number, whatever the size of id.
        e0(1159717167) { emitter -> notifySetInvalid(emitter) }
    }

    fun updateMes54(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269185,
                "UPDATE Fact\nSET\n  mes_54 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes54(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269185) { emitter -> notifyUpdateMes54(emitter) }
    }

    fun updateMes39(
        value: String?,
        timestamp: Instant,
        updatedAttribute: String,
        factId: String,
    ) {
        d0().X1(2030269128,
                "UPDATE Fact\nSET\n  mes_39 = ?,\n  timestamp = ?,\n  state = CASE WHEN state = 'draft' THEN 'draft' ELSE 'committed' END,\n  updatedAttributes = CASE\n    WHEN updatedAttributes IS NULL OR updatedAttributes = '' THEN ?\n    WHEN instr(',' || updatedAttributes || ',', ',' || ? || ',') > 0 THEN updatedAttributes\n    ELSE updatedAttributes || ',' || ?\n  END\nWHERE id = ? AND isDeleted = 0",
                6) { statement ->
                    bindUpdateMes39(value, this@FactQueries, timestamp,
                            updatedAttribute, factId, statement)
                }
        e0(2030269128) { emitter -> notifyUpdateMes39(emitter) }
    }

}
