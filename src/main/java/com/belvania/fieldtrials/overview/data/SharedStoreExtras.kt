package com.belvania.fieldtrials.overview.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.data.MeasurementRepository
import app.inappmessaging.storage.QueueDao
import app.models.DimensionModel
import app.models.EntryDimensionModel
import app.models.ExtraModel
import app.models.SyncState
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.Extra
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.backend.db.models.Visit
import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper
import com.belvania.fieldtrials.utils.JSONUtils
import dimension.MeasurementDimensionCreator
import java.util.Date
import java.util.UUID
import org.koin.java.KoinJavaComponent

/*
 * The overview's extras (ExtraEdit), add plot and add dimension on the shared store. The extras stay the
 * grid's in-memory OrmLite models; they are read from and written to the shared Extra/ExtraDimension tables through
 * the extra store (QueueDao) and the form's MeasurementRepository.saveHistory (extra and its ExtraLog).
 */
object SharedStoreExtras {
    private val driver: SqlDriver get() = KoinJavaComponent.get(SqlDriver::class.java)
    private val extraStore: QueueDao
        get() = KoinJavaComponent.get(QueueDao::class.java)
    private val measurements: MeasurementRepository get() = KoinJavaComponent.get(MeasurementRepository::class.java)

    /** The extras of a fact for the measurement or for none, not deleted, oldest first (ExtraEdit.open's query). */
    @JvmStatic
    fun extras(factId: String, brameTorId: String, dataset: Dataset): List<Extra> {
        val ids = driver.executeQuery(null,
            "SELECT id FROM Extra WHERE (brameTorId = ? OR brameTorId IS NULL) AND isDeleted = 0 AND factId = ? " +
                "ORDER BY createdTimestamp", { cursor ->
                val ids = mutableListOf<String>()
                while (cursor.next().value) ids += cursor.getString(0)!!
                QueryResult.Value(ids.toList())
            }, 2) { bindString(0, brameTorId); bindString(1, factId) }.value
        val models = extraStore.listQueueByKeys(ids).map { it as ExtraModel }.associateBy { it.id }
        return ids.mapNotNull { models[it] }.map { extra(it, dataset) }
    }

    /** ExtraDao.queryForId: the stored extra, or null. */
    @JvmStatic
    fun extra(id: UUID, dataset: Dataset): Extra? =
        extraStore.listQueueByKeys(listOf(id.toString())).map { it as ExtraModel }.firstOrNull()?.let { extra(it, dataset) }

    private fun date(instant: kotlinx.datetime.Instant?): Date? = instant?.let { Date(it.toEpochMilliseconds()) }
    private fun instant(date: Date?): kotlinx.datetime.Instant =
        kotlinx.datetime.Instant.fromEpochMilliseconds((date ?: Date()).time)

    private fun extra(model: ExtraModel, dataset: Dataset): Extra = Extra().apply {
        id = UUID.fromString(model.id); timestamp = date(model.timestamp); createdTimestamp = date(model.createdTimestamp)
        setLocation(GeoJSONPoint.fromParts(model.latitude, model.longitude, model.altitude, model.horizontalAccuracy,
            model.verticalAccuracy, date(model.locationValidUntil)))
        updatedAttributes = model.updatedAttributes?.let { JSONUtils.mapper.writeValueAsString(it) }
        filename = model.filename; filePublicURL = model.url; comment = model.comment; state = model.state.apiValue
        createdLocally = model.isCreatedLocally; deleted = model.isDeleted; fileUploaded = model.isUploaded
        historyId = runCatching { UUID.fromString(model.historyId) }.getOrNull(); referenceDimId = model.referenceDimensionId
        visit = model.visitId?.let { Visit(it) }; this.dataset = dataset; brameTor = model.brameTorId?.let { BrameTor(it.toString()) }
        fact = model.factId?.let { Fact(UUID.fromString(it)) }
        model.dimensions.forEach { DynamicValuesHelper.dynamicSet("dim_${it.order}", this, it.dimensionId) }
    }

    /** The grid's extra as the shared store's model: dimensions by their metas' internal order. */
    private fun model(extra: Extra): ExtraModel {
        val point = extra.location
        return ExtraModel(
            extra.id.toString(), instant(extra.timestamp), instant(extra.createdTimestamp),
            point?.coordinates?.getOrNull(1), point?.coordinates?.getOrNull(0), point?.coordinates?.getOrNull(2),
            point?.horizontal_accuracy, point?.vertical_accuracy, point?.valid_at?.let { instant(it) },
            extra.updatedAttributesList().takeIf { extra.updatedAttributes != null }, extra.filename, extra.filePublicURL,
            extra.comment, SyncState.fromApiValue(extra.state ?: "") ?: SyncState.DRAFT, extra.createdLocally,
            extra.deleted, extra.fileUploaded, (extra.historyId ?: UUID.randomUUID()).toString(), extra.referenceDimId,
            extra.visit?.id, extra.dataset.id.toInt(), extra.brameTor?.id?.toIntOrNull(), extra.fact?.id?.toString(),
            extra.dataset.cachedDatasetDimensionMetas.mapNotNull { ddm ->
                DynamicValuesHelper.dynamicGet("dim_${ddm.internalOrder}", extra)
                    ?.let { EntryDimensionModel(ddm.internalOrder, ddm.dimensionMeta.id.toInt(), it) }
            },
        )
    }

    /**
     * ExtraDao.save on the shared store: a new timestamp, the location when one is given, marked for sync, stored with
     * its extra log; the related fact is marked for sync again when it holds no user-given measurement.
     */
    @JvmStatic
    fun save(extra: Extra, location: GeoJSONPoint?): Extra {
        extra.timestamp = Date()
        if (location != null) extra.setLocation(location)
        extra.clean()
        extra.markNeedsSync()
        kotlinx.coroutines.runBlocking { measurements.saveHistory(model(extra)) }
        extra.fact?.let { SharedStore.fact(it.id.toString(), extra.dataset) }?.takeIf { it.hasNoUserGivenMeasurement() }
            ?.let { fact ->
                fact.forceNeedsSync()
                driver.execute(null, "UPDATE Fact SET state = ? WHERE id = ?", 2) {
                    bindString(0, fact.state); bindString(1, fact.id.toString())
                }
            }
        extra.needsSave = false
        return extra
    }

    /** ExtraDao.deleteDraft: a stored extra is marked deleted and saved; one never stored is left alone. */
    @JvmStatic
    fun deleteDraft(extra: Extra) {
        if (extra.id == null) return
        extra.setDeleted()
        save(extra, null)
    }

    /**
     * Add dimension: the draft dimension stored, linked to the trial's free dataset dimension metas and its entity
     * measurements of the dimension meta (DimensionDao.create, addToFreeDDMInTrial, addToEntityMMInTrial), as the
     * form's measurement dimension creator does.
     */
    @JvmStatic
    fun createDimension(draft: Dimension, trialId: String) {
        val creator: MeasurementDimensionCreator = KoinJavaComponent.get(MeasurementDimensionCreator::class.java)
        val model = DimensionModel(draft.id, draft.name, draft.anonymizedCode,
            SyncState.fromApiValue(draft.state ?: "") ?: SyncState.DRAFT, instant(draft.createdTimestamp),
            draft.dimensionMeta.id.toInt(), emptyList())
        kotlinx.coroutines.runBlocking { creator.createDimension(model, trialId.toInt()) }
    }
}
