/*
 * Writes and prunes rows of the DimensionAttribute table. The attribute type and attributeMetaId
 * pass through the injected AttributeAdapters, and trial ids pass through the Dataset adapters,
 * before they are bound. Every write then calls notifyQueries for DimensionAttribute, so queries
 * listening on that table are refreshed.
 */
package app.trial3

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver
import app.models.AttributeType

public class DimensionAttributeQueries(
  driver: SqlDriver,
  private val DimensionAttributeAdapter: AttributeAdapters,
  private val DatasetAdapter: Dataset2.DatasetAdapters,
) : TransacterImpl(driver) {
  public fun deleteAll() {
    driver.execute(-693180201, """DELETE FROM DimensionAttribute""", 0)
    notifyQueries(-693180201) { emit ->
      emit("DimensionAttribute")
    }
  }

  /**
   * Deletes an attribute only when no BrameTorLimit and no DatasetDimensionMetaLimit in a dataset
   * of the given trials refers to its dimensionId. Attributes used only by datasets of other
   * trials are deleted as well.
   */
  public fun deleteUnusedForTrials(trialIds: Collection<Int>) {
    val trialId_INIndexes = createArguments(count = trialIds.size)
    driver.execute(null, """
    |DELETE FROM DimensionAttribute
    |WHERE NOT EXISTS (
    |    SELECT 1 FROM BrameTorLimit
    |    INNER JOIN BrameTor ON BrameTorLimit.brameTorId = BrameTor.id
    |    INNER JOIN Dataset ON BrameTor.datasetId = Dataset.id
    |    WHERE BrameTorLimit.dimensionId = DimensionAttribute.dimensionId
    |    AND Dataset.trialId IN $trialId_INIndexes
    |)
    |AND NOT EXISTS (
    |    SELECT 1 FROM DatasetDimensionMetaLimit
    |    INNER JOIN DatasetDimensionMeta ON DatasetDimensionMetaLimit.datasetDimensionMetaId = DatasetDimensionMeta.id
    |    INNER JOIN Dataset ON DatasetDimensionMeta.datasetId = Dataset.id
    |    WHERE DatasetDimensionMetaLimit.dimensionId = DimensionAttribute.dimensionId
    |    AND Dataset.trialId IN $trialId_INIndexes
    |)
    """.trimMargin(), trialIds.size + trialIds.size) {
        // The IN list occurs twice, so the ids are bound once for each occurrence.
        trialIds.forEachIndexed { index, trialId_IN_ ->
          bindLong(index, DatasetAdapter.trialIdAdapter.encode(trialId_IN_))
        }
        // The second loop starts at trialIds.size. With two ids, the first IN list uses positions
        // 0 and 1 and the second uses 2 and 3.
        trialIds.forEachIndexed { index, trialId_IN_ ->
          bindLong(index + trialIds.size, DatasetAdapter.trialIdAdapter.encode(trialId_IN_))
        }
      }
    notifyQueries(1259740517) { emit ->
      emit("DimensionAttribute")
    }
  }

  public fun insertDimensionAttribute(
    value_: String?,
    type: AttributeType,
    dimensionId: String,
    attributeMetaId: Int,
  ) {
    driver.execute(-500726408, """
        |INSERT INTO DimensionAttribute (
        |    value,
        |    type,
        |    dimensionId,
        |    attributeMetaId
        |) VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, value_)
          // The type is stored as the string its adapter encodes, and attributeMetaId is stored as
          // the Long its adapter produces.
          bindString(1, DimensionAttributeAdapter.typeAdapter.encode(type))
          bindString(2, dimensionId)
          bindLong(3, DimensionAttributeAdapter.attributeMetaIdAdapter.encode(attributeMetaId))
        }
    notifyQueries(-500726408) { emit ->
      emit("DimensionAttribute")
    }
  }
}
