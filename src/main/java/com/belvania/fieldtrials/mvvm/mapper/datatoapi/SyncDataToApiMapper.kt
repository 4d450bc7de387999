package com.belvania.fieldtrials.mvvm.mapper.datatoapi

import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestDimensionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestDimensionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestFactAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementEntryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementValueAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.GeometryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.GeometryValuePropertiesAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.MultiPictureValueAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.belvania.fieldtrials.backend.db.models.AbstractFact
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.GeoJSONGeometry
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.backend.db.models.GeoJSONShape
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.BrameTorType
import com.belvania.fieldtrials.backend.db.models.MultiPicture
import com.belvania.fieldtrials.sync.api.data.BaseSyncFact
import com.belvania.fieldtrials.sync.api.data.SyncFact
import com.belvania.fieldtrials.sync.api.data.SyncWriteDimension
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import com.elberix.evrivel.quicktrialscore.networking.models.request.FeedbackAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.VisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.VisitLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestPlotAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestExtraLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestFactLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestPlotAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta
import com.belvania.fieldtrials.backend.db.models.ExtraLog
import com.belvania.fieldtrials.backend.db.models.FactLog
import com.belvania.fieldtrials.sync.api.data.SyncExtra
import com.belvania.fieldtrials.sync.api.data.SyncExtraLog
import com.belvania.fieldtrials.sync.api.data.SyncFactLog
import com.belvania.fieldtrials.sync.api.data.SyncVisit
import com.belvania.fieldtrials.sync.api.data.SyncVisitLog
import com.belvania.fieldtrials.sync.api.data.SyncWriteFeedback
import com.belvania.fieldtrials.sync.api.data.SyncWritePlot
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate
import java.util.Date
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import com.elberix.evrivel.quicktrialscore.networking.models.request.ChangeReasonLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeChoiceListAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.TraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDatasetAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDatasetDimensionMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDimensionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDimensionMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDocumentAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialMeasurementChoiceAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialBrameTorAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialBrameTorPictureAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialMeasurementTypeAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponseExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponseFactAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponsePlotAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialScheduledVisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialScheduledVisitObservationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialSiteAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialSiteVisitPermissionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialTreatmentAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialVisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.TrialAPIModel
import app.sync.core.MetaCache
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.dao.StaffPermissionDao
import com.belvania.fieldtrials.backend.db.dao.TraitActionDao
import com.belvania.fieldtrials.backend.db.models.AttributeChoice
import com.belvania.fieldtrials.backend.db.models.AttributeChoiceList
import com.belvania.fieldtrials.backend.db.models.ChangeReasonLog
import com.belvania.fieldtrials.backend.db.models.Customer
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.StaffPermission
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.TrialCustomer
import com.belvania.fieldtrials.backend.db.models.TrialCustomerDimension
import com.belvania.fieldtrials.backend.db.models.UnitSystem
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.mvvm.mapper.apitodata.toDate
import com.belvania.fieldtrials.sync.api.data.SyncAttributeChoiceList
import com.belvania.fieldtrials.sync.api.data.SyncAttributeMeta
import com.belvania.fieldtrials.sync.api.data.SyncDataset
import com.belvania.fieldtrials.sync.api.data.SyncDatasetDimensionMeta
import com.belvania.fieldtrials.sync.api.data.SyncDimension
import com.belvania.fieldtrials.sync.api.data.SyncDimensionMeta
import com.belvania.fieldtrials.sync.api.data.SyncMeasurementChoice
import com.belvania.fieldtrials.sync.api.data.SyncBrameTor
import com.belvania.fieldtrials.sync.api.data.SyncBrameTorPicture
import com.belvania.fieldtrials.sync.api.data.SyncMeasurementType
import com.belvania.fieldtrials.sync.api.data.SyncPlot
import com.belvania.fieldtrials.sync.api.data.SyncScheduledVisit
import com.belvania.fieldtrials.sync.api.data.SyncScheduledVisitObservation
import com.belvania.fieldtrials.sync.api.data.SyncSite
import com.belvania.fieldtrials.sync.api.data.SyncTreatment
import com.belvania.fieldtrials.sync.api.data.SyncTrial
import com.belvania.fieldtrials.sync.api.data.SyncTrialDocument
import com.belvania.fieldtrials.utils.Dao
import com.belvania.fieldtrials.utils.DateUtils
import com.elberix.evrivel.quicktrialscore.networking.models.response.BrameTorValidationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.BrameTorValidationPrecisionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.stringRepresentation
import com.belvania.fieldtrials.backend.db.models.AbstractDimension
import com.belvania.fieldtrials.backend.db.models.AttributeMeta
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo
import com.belvania.fieldtrials.backend.db.models.DimensionMeta
import com.belvania.fieldtrials.backend.db.models.MMLimitTo
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture
import com.belvania.fieldtrials.backend.db.models.MeasurementType
import com.belvania.fieldtrials.backend.db.models.Partner
import com.belvania.fieldtrials.backend.db.models.Site
import com.belvania.fieldtrials.backend.db.models.TrialLimitTo
import com.belvania.fieldtrials.backend.db.models.Unit
import com.belvania.fieldtrials.backend.db.models.Validation
import java.sql.SQLException
import com.google.android.gms.maps.model.LatLng
import com.belvania.fieldtrials.backend.db.models.Plot
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation
import com.belvania.fieldtrials.backend.db.models.Treatment
import com.belvania.fieldtrials.backend.db.models.TrialDocument
import com.belvania.fieldtrials.backend.db.models.Visit
import java.util.HashMap
import java.util.UUID
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions
import com.elberix.evrivel.quicktrialscore.networking.models.response.PlaySoundTraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.SetValueTraitActionAPIModel
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.backend.db.models.Extra
import com.belvania.fieldtrials.backend.db.models.traitAction.PlaySoundProperties
import com.belvania.fieldtrials.backend.db.models.traitAction.SetValueProperties
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitActionTrigger
import com.belvania.fieldtrials.sync.api.data.SyncTrialPermission

// Maps sync write models (dimensions, facts, locations, geometries and measurements) to their API models.
@Suppress("UNCHECKED_CAST")
fun SyncWriteDimension.toDimensionAPIModel() =
    SyncDataRequestDimensionAPIModel(
        id = id,
        name = name,
        dimensionMetaId = dimension_meta_id.toInt(),
        anonymizedCode = "",
        addToDdms = add_to_ddms,
        addToMms = add_to_mms,
        customerId = customer_id,
        partnerId = partner_id,
        countryId = country_id?.toInt(),
        sourceId = created_from_id,
        latitude = lat,
        longitude = lng,
    )

/**
 * This has the same field mapping as toDimensionAPIModel, with anonymizedCode always empty, but it targets
 * the trial request model.
 */
@Suppress("UNCHECKED_CAST")
fun SyncWriteDimension.toSyncTrialRequestDimensionAPIModel() =
    SyncTrialRequestDimensionAPIModel(
        id = id,
        name = name,
        dimensionMetaId = dimension_meta_id.toInt(),
        anonymizedCode = "",
        addToDdms = add_to_ddms,
        addToMms = add_to_mms,
        customerId = customer_id,
        partnerId = partner_id,
        countryId = country_id?.toInt(),
        sourceId = created_from_id,
        latitude = lat,
        longitude = lng,
    )

/**
 * Carries the Date's epoch milliseconds over unchanged, so no time zone is involved and the same
 * instant is kept; for example, Date(0) becomes 1970-01-01T00:00:00Z. toFact, toExtra and toVisit
 * go the other way with Instant.toDate, and that round trip keeps millisecond precision.
 */
fun java.util.Date.toKotlinxInstant(): Instant = Instant.fromEpochMilliseconds(time)

/**
 * The year, month and day are taken from a Calendar in the JVM's default time zone, so the same
 * stored Date can give a different LocalDate on devices set to different zones. toVisitAPIModel
 * and toVisitLogAPIModel use this to send a visit date without a time part.
 */
fun java.util.Date.toLocalDate(): LocalDate {
    val calendar = java.util.Calendar.getInstance()
    calendar.time = this
    // Calendar.MONTH counts from 0, so January is read as 0 and must become 1 for LocalDate, which
    // counts months from 1; without the +1 every date would shift back one month, and December
    // would throw.
    return LocalDate(
        calendar.get(java.util.Calendar.YEAR),
        calendar.get(java.util.Calendar.MONTH) + 1,
        calendar.get(java.util.Calendar.DAY_OF_MONTH),
    )
}

/**
 * GeoJSON orders a position as [longitude, latitude, altitude], so index 1 is the latitude and
 * index 0 the longitude; for example, [8.5, 47.3] gives latitude 47.3, longitude 8.5 and a null
 * altitude. getOrNull turns a short or empty coordinate list into nulls instead of an exception,
 * and a null valid_at leaves validUntil null.
 */
fun GeoJSONPoint.toLocationAPIModel() =
    LocationAPIModel(
        latitude = coordinates.getOrNull(1),
        longitude = coordinates.getOrNull(0),
        altitude = coordinates.getOrNull(2),
        horizontalAccuracy = horizontal_accuracy,
        verticalAccuracy = vertical_accuracy,
        validUntil = valid_at?.toKotlinxInstant(),
    )

/**
 * The branch is chosen by the GeoJSON type text. "Point" expects a flat list of numbers and
 * "Polygon" a list of rings, each a list of positions, and every number is widened to Double; for
 * example, the ring [[1, 2], [3, 4], [1, 2]] becomes [[1.0, 2.0], [3.0, 4.0], [1.0, 2.0]]. The
 * casts check only the outer List at run time, so an element that is not a Number fails inside map
 * with a ClassCastException. Any other type text gives a point with no coordinates and no
 * accuracies.
 */
fun GeoJSONGeometry.toGeometryAPIModel(): GeometryAPIModel =
    when (type) {
        "Point" ->
            GeometryAPIModel.PointGeometryValueAPIModel(
                coordinates = (coordinates as List<Number>).map { it.toDouble() },
                accuracies = horizontalAccuracies,
            )
        "Polygon" ->
            GeometryAPIModel.PolygonGeometryValueAPIModel(
                coordinates = (coordinates as List<List<List<Number>>>).map { ring ->
                    ring.map { it.map { n -> n.toDouble() } }
                },
                accuracies = horizontalAccuracies,
            )
        else -> GeometryAPIModel.PointGeometryValueAPIModel(
            coordinates = listOf(), // empty list as default
        )
    }

/**
 * Builds the API value for the measurement slot at brameTor.internalOrder. The checks run in a
 * fixed order: multi-pictures, then geometry or location, then a single picture, and anything else
 * is sent as a simple value. A type that matched more than one check would take the first branch
 * it meets. Among the branches, only the geometry one can return null, which happens when the
 * stored text does not parse to a shape.
 */
fun AbstractFact.toFactMeasurementValueAPIModel(
    brameTor: BrameTor,
): FactMeasurementValueAPIModel? {
    // The stored slot text is handed to the MultiPicture constructor, and each parsed item becomes
    // one API entry in the same order. createdAt is parsed from every item with Instant.parse,
    // which throws on text that is not an ISO-8601 instant, while modifiedAt is parsed only when
    // present.
    if (BrameTorType.isMultiPicturesType(brameTor.type)) {
        return this.getMeasurement(brameTor.internalOrder)
            .let { measurement ->
                MultiPicture(measurement)
            }
            .let { multiPicture ->
                multiPicture.items.map {
                    MultiPictureValueAPIModel(
                        id = it.id,
                        url = it.url,
                        name = it.name,
                        comment = it.comment,
                        modifiedAt = it.modified?.let { it1 -> Instant.parse(it1) },
                        createdAt = Instant.Companion.parse(it.created),
                    )
                }
            }
            .let { items ->
                FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel(
                    value = items,
                )
            }
    } else if (BrameTorType.isGeoType(brameTor.type) || BrameTorType.isLocationType(brameTor.type)) {
        // GeoJSONShape.parse returns a nullable shape; when it returns null, the whole function
        // returns null for this measurement. Otherwise the geometry is converted with
        // toGeometryAPIModel, and the shape's area() is sent with it as a property.
        return GeoJSONShape.parse(this.getMeasurement(brameTor.internalOrder))
            ?.let { shape ->
                FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel(
                    geometry = shape.geometry.toGeometryAPIModel(),
                    properties = GeometryValuePropertiesAPIModel(
                        area = shape.area(),
                    ),
                )
            }
    } else if (BrameTorType.isPictureType(brameTor.type)) {
        // A single picture sends the raw slot text as the first positional argument and an empty
        // string as the second, and no unit is read for it.
        return this.getMeasurement(brameTor.internalOrder)
            .let { measurement ->
                FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel(
                    measurement,
                    "",
                )
            }
    } else {
        // Every remaining type is sent as text, together with the unit held in the matching
        // mes_unit slot. Both values come from the same internalOrder, so the value and its unit
        // always come from one index.
        return this.getMeasurement(brameTor.internalOrder)
            .let { measurement ->
                FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel(
                    value = measurement,
                    unitId = this.getMeasurementUnit(brameTor.internalOrder),
                )
            }
    }
}

/**
 * Sends one entry for each measurement meta of the fact's dataset that is not derived, so computed
 * measurements are left out of the request. The entry's order is the meta's id converted to Int,
 * while its value comes from the slot at the meta's internalOrder. For example, metas with id "12"
 * at internalOrder 0 and id "15" at internalOrder 1 with derived set give a single entry with
 * order 12 and the value of mes_0. An id that is not numeric throws NumberFormatException.
 */
@Suppress("UNCHECKED_CAST")
fun <T : AbstractFact> BaseSyncFact<T>.getFactMeasurementEntryAPIModel(): List<FactMeasurementEntryAPIModel> =
    this.fact.dataset
        .getMeasurementMetas()
        .filter { !it.derived }
        .map { meta ->
            FactMeasurementEntryAPIModel(
                order = meta.id.toInt(),
                value = this.fact.toFactMeasurementValueAPIModel(meta),
            )
        }

/**
 * The dimensions are read with getDimensions after casting the wrapped fact to Fact, so any other
 * AbstractFact here throws ClassCastException. The timestamps keep their epoch milliseconds, and a
 * null location stays null.
 */
@Suppress("UNCHECKED_CAST")
// Convert SyncFact to SyncTrialRequestFactAPIModel
fun SyncFact.toSyncTrialRequestFactAPIModel(): SyncTrialRequestFactAPIModel =
    SyncTrialRequestFactAPIModel(
        id = id,
        isDeleted = deleted,
        datasetId = dataset_id.toInt(),
        timestamp = timestamp.toKotlinxInstant(),
        createdTimestamp = created_timestamp.toKotlinxInstant(),
        location = location?.toLocationAPIModel(),
        userEmail = user_email,
        visitId = visit_id,
        historyId = history_id,
        treatmentId = treatment_id,
        updatedAttributes = updated_attrs,
        referenceDimensionId = reference_dim_id,
        measurements = this.getFactMeasurementEntryAPIModel(),
        dimensions = (this.fact as Fact).getDimensions().toFactDimensionEntryAPIModel(),
    )

/**
 * Same mapping as the fact request, but the wrapped fact is cast to FactLog and its dimensions map
 * is sent. sourceId and version are added, which the plain fact request does not carry.
 */
fun SyncFactLog.toSyncTrialRequestFactLogAPIModel(): SyncTrialRequestFactLogAPIModel = SyncTrialRequestFactLogAPIModel(
    id = id,
    datasetId = dataset_id.toInt(),
    visitId = visit_id,
    referenceDimensionId = reference_dim_id,
    timestamp = timestamp.toKotlinxInstant(),
    createdTimestamp = created_timestamp.toKotlinxInstant(),
    historyId = history_id,
    isDeleted = deleted,
    treatmentId = treatment_id,
    location = this.location?.toLocationAPIModel(),
    dimensions = (this.fact as FactLog).dimensions.toFactDimensionEntryAPIModel(),
    measurements = this.getFactMeasurementEntryAPIModel(),
    updatedAttributes = updated_attrs,
    userEmail = user_email,
    sourceId = source_id,
    version = version,
)

/**
 * A null comment is sent as "", and fileURL is always null. Unlike the log variant, this
 * carries no sourceId or version.
 */
fun SyncExtra.toSyncTrialRequestExtraAPIModel(): SyncTrialRequestExtraAPIModel = SyncTrialRequestExtraAPIModel(
    id = id,
    datasetId = dataset_id.toInt(),
    visitId = visit_id,
    referenceDimensionId = reference_dim_id,
    timestamp = timestamp.toKotlinxInstant(),
    createdTimestamp = created_timestamp.toKotlinxInstant(),
    historyId = history_id,
    isDeleted = deleted,
    comment = comment ?: "",
    fileName = file_name,
    fileURL = null,
    factId = fact_id,
    brameTorId = measurement_meta_id.toInt(),
    location = location?.toLocationAPIModel(),
    userEmail = user_email,
    dimensions = extra.dimensions.toFactDimensionEntryAPIModel(),
    updatedAttributes = updated_attrs,
)

/**
 * Each entry becomes one dimension entry whose order is the dimension meta's id as an Int and
 * whose dimensionId comes from the value. For example, a meta with dimension meta id "7" mapped to
 * a value with id "A1" gives order 7 and dimensionId "A1". The output follows the map's iteration
 * order, and an id that is not numeric throws NumberFormatException.
 */
fun Map<DatasetDimensionMeta, IdOrDate>.toFactDimensionEntryAPIModel(): List<FactDimensionEntryAPIModel> = map {
    FactDimensionEntryAPIModel(order = it.key.dimensionMeta.id.toInt(), dimensionId = it.value.id)
}

/**
 * Throws ClassCastException unless extra is an ExtraLog. A null comment is sent as "", and
 * fileURL is always null.
 */
fun SyncExtraLog.toSyncTrialRequestExtraLogAPIModel(): SyncTrialRequestExtraLogAPIModel = SyncTrialRequestExtraLogAPIModel(
    id = id,
    datasetId = dataset_id.toInt(),
    visitId = visit_id,
    referenceDimensionId = reference_dim_id,
    timestamp = timestamp.toKotlinxInstant(),
    createdTimestamp = created_timestamp.toKotlinxInstant(),
    historyId = history_id,
    isDeleted = deleted,
    comment = comment ?: "",
    fileName = file_name,
    fileURL = null,
    factId = fact_id,
    brameTorId = measurement_meta_id.toInt(),
    location = location?.toLocationAPIModel(),
    userEmail = user_email,
    dimensions = (this.extra as ExtraLog).dimensions.toFactDimensionEntryAPIModel(),
    updatedAttributes = updated_attrs,
    sourceId = source_id,
    version = version,
)



/**
 * column_position is sent as columnPosition and range_position as rangePosition. A null treatment_id stays
 * null.
 */
fun SyncWritePlot.toPlotAPIModel(): SyncDataRequestPlotAPIModel = SyncDataRequestPlotAPIModel(
    id = id,
    referenceDimensionId = reference_dim_id,
    name = name,
    hasCustomName = custom_name,
    number = number,
    columnPosition = this.column_position,
    rangePosition = this.range_position,
    isDeleted = deleted,
    historyId = history_id,
    isCreatedOnDevice = customer_plot,
    length = length.toInt(),
    dimensions = dimension_ids,
    trialId = trial_id,
    treatmentId = treatment_id?.toInt()
)

/**
 * Carries the same fields as toPlotAPIModel, but builds the trial request plot model. length is
 * passed through toInt(), and a null treatment_id stays null.
 */
fun SyncWritePlot.toSyncTrialRequestPlotAPIModel(): SyncTrialRequestPlotAPIModel = SyncTrialRequestPlotAPIModel(
    id = id,
    referenceDimensionId = reference_dim_id,
    name = name,
    hasCustomName = custom_name,
    number = number,
    columnPosition = this.column_position,
    rangePosition = this.range_position,
    isDeleted = deleted,
    historyId = history_id,
    isCreatedOnDevice = customer_plot,
    length = length.toInt(),
    dimensions = dimension_ids,
    trialId = trial_id,
    treatmentId = treatment_id?.toInt()
)

/**
 * scheduled_visit_id is narrowed with toInt(). A null date stays null, and any other date becomes
 * a calendar day in the device's default time zone through toLocalDate. Both timestamps keep their
 * epoch milliseconds.
 */
fun SyncVisit.toVisitAPIModel(): VisitAPIModel = VisitAPIModel(
    id = id,
    scheduledVisitId = scheduled_visit_id.toInt(),
    siteId = site_id,
    isDeleted = deleted,
    historyId = history_id,
    date = date?.toLocalDate(),
    timestamp = timestamp.toKotlinxInstant(),
    createdTimestamp = created_timestamp.toKotlinxInstant(),
    markedCompleted = marked_completed,
)

/**
 * Unlike toVisitAPIModel, scheduled_visit_id is passed on without an Int conversion, sourceId and
 * version are added, and no markedCompleted flag is sent.
 */
fun SyncVisitLog.toVisitLogAPIModel(): VisitLogAPIModel {
    val visitLog = this
    return VisitLogAPIModel(
        id = visitLog.id,
        scheduledVisitId = visitLog.scheduled_visit_id,
        siteId = visitLog.site_id,
        isDeleted = visitLog.deleted,
        historyId = visitLog.history_id,
        date = visitLog.date?.toLocalDate(),
        timestamp = visitLog.timestamp.toKotlinxInstant(),
        createdTimestamp = visitLog.created_timestamp.toKotlinxInstant(),
        sourceId = visitLog.source_id,
        version = visitLog.version
    )
}

/**
 * The creation time is turned into a LocalDateTime in the device's current default zone, so the
 * request holds wall-clock time without an offset. For example, epoch 0 on a device at UTC+2 is
 * sent as 1970-01-01T02:00.
 */
fun SyncWriteFeedback.toFeedbackAPIModel(): FeedbackAPIModel = FeedbackAPIModel(
    id = id,
    message = message,
    email = user_email,
    timestamp = Instant.fromEpochMilliseconds(this.created_timestamp.time)
        .toLocalDateTime(TimeZone.currentSystemDefault()),
)

/**
 * Uses kotlin.io.encoding.Base64 with its default settings: the standard alphabet, '=' padding and
 * no line breaks. For example, the two bytes of the ASCII text "Ma" become "TWE=". The annotation
 * opts into the experimental encoding API that this call needs.
 */
@OptIn(ExperimentalEncodingApi::class)
fun ByteArray.toEncodedStringForRequestPayload(): String {
    return Base64.encode(this)
}

/**
 * Same epoch-millisecond step as toKotlinxInstant, then a wall-clock value in the device's default
 * zone, so two devices in different zones give different results for one Date.
 */
fun Date.toLocalDateTime(): LocalDateTime = toKotlinxInstant().toLocalDateTime(TimeZone.currentSystemDefault())

/**
 * Loads every change-reason log for the trial through Dao.changeReasonLog and sends it flat.
 * Related records are reduced to their ids, and the fact log and fact ids are turned into text
 * with toString.
 */
fun fetchChangeReasonsForTrial(trialId: String): List<ChangeReasonLogAPIModel> {
    return Dao.changeReasonLog.fetchForTrial(trialId).map {
        ChangeReasonLogAPIModel(
            id = it.id,
            factLogId = it.factLog.id.toString(),
            factId = it.fact.id.toString(),
            brameTorId = it.brameTor.id,
            trialId = it.trial.id,
            reason = it.reason
        )
    }
}

/**
 * Only a ChangedTrial response carries a trial. For any other response, trialApiModel is null, no
 * trial, dataset or other row is converted or saved, and the trait action DAO is still called once
 * with an empty list. Inside run, id and this refer to the response's TrialAPIModel, whose id is
 * passed to the converters that need the owning trial.
 */
fun SyncTrialResponse.saveAll(db: DatabaseOpenHelper, cache: MetaCache) {
    // The safe cast yields null for every response subtype other than ChangedTrial, instead of
    // throwing.
    val trialApiModel = (this as? SyncTrialResponse.ChangedTrial)?.trial

    // The trial row is written first, before any of the sections below that refer to it by id.
    trialApiModel?.toTrial()?.save(db, cache)

    // Each section list is nullable, and a null section is skipped rather than clearing existing
    // rows. onEach runs the conversion and save for every element in list order.
    trialApiModel?.run {
        datasets?.onEach { it.toDataset(id).save(db, cache) }
        attributeChoiceLists?.onEach {
            // toPair gives the list and its choices, with each choice pointing at that same list
            // object, so the list is saved before its choices.
            val entities = it.toPair()
            entities.first.save(db)
            entities.second.onEach { choice -> choice.save(db) }
        }
        // Attribute metas are saved before the dimensions on the next line are converted.
        // toDimension places each attribute value through cache.getAttributeMeta, and drops an
        // attribute whose meta lookup gives null.
        attributeMetas?.onEach { it.toAttributeMeta().save(db) }
        // toDimension is annotated @Throws(SQLException::class), so a database error during the
        // meta lookup leaves this save sequence part-way.
        dimensions?.onEach { it.toDimension(cache, db).save(db) }
        datasetDimensionMetas?.onEach { it.toDatasetDimensionMeta(id).save(db, cache) }
        dimensionMetas?.onEach { it.toDimensionMeta().save(db, cache) }
        measurementMetas?.onEach { it.toBrameTor().save(db, cache) }
        brameTorPictures?.onEach { it.toBrameTorPicture().save(db, cache) }
        measurementTypes?.onEach { it.toMeasurementType().save(db, cache) }
        measurementChoices?.onEach { it.toMeasurementChoice().save(db, cache) }
        sites?.onEach { it.toSite().save(db, cache) }
        // toScheduledVisit, and the converters on the next three lines, have nullable return
        // types; the safe call skips the save when null is returned.
        scheduledVisits?.onEach { it.toScheduledVisit(id)?.save(db, cache) }
        scheduledVisitObservations?.onEach { it.toScheduledVisitObservation()?.save(db, cache) }
        trialDocuments?.onEach { it.toTrialDocument()?.save(db, cache) }
        visits?.onEach { it.toVisit()?.save(db, cache) }
        // Datasets were saved on an earlier line; toPlot looks its dataset up through
        // cache.getDataset with the trial id and reads that dataset's dimension metas, so this
        // call runs after the dataset save.
        plots?.onEach { it.toPlot(id, db, cache)?.save(db, cache) }
        // toFact and toExtra parse their ids as UUIDs, so one malformed id throws and stops the
        // remaining sections, including trait actions.
        facts?.onEach { it.toFact().save(db, cache) }
        extras?.onEach { it.toExtra().save(db, cache) }
        // Permissions and treatments receive the whole trial model, because they read the trial id
        // from it.
        permissions?.onEach { it.toSyncTrialPermission(this).save(db, cache) }
        treatments?.onEach { it.toSyncTreatment(this).save(db, cache) }
    }

    (db.getDao(TraitAction::class.java) as TraitActionDao).save(
        trialApiModel?.traitActions?.map { it.toTraitAction() } ?: emptyList(),
        db,
        cache
    )
}

/**
 * Removes synced rows through each table's deletePreservingTrials with the same list of trial ids
 * to keep, table by table. Staff permissions and trait actions are cleared through their DAOs,
 * which take only the list. The steps run one after another, so an exception part-way leaves the
 * earlier tables already cleared.
 */
fun SyncTrialResponse.deleteAll(db: DatabaseOpenHelper, trialsToKeep: List<String>) {
    // The trial rows are removed first, and the dependent tables follow on the lines below.
    SyncTrial.deletePreservingTrials(db, trialsToKeep)
    SyncDimension.deletePreservingTrials(db, trialsToKeep)
    SyncDatasetDimensionMeta.deletePreservingTrials(db, trialsToKeep)
    SyncDimensionMeta.deletePreservingTrials(db, trialsToKeep)
    SyncBrameTor.deletePreservingTrials(db, trialsToKeep)
    SyncMeasurementChoice.deletePreservingTrials(db, trialsToKeep)
    SyncMeasurementType.deletePreservingTrials(db, trialsToKeep)
    SyncDataset.deletePreservingTrials(db, trialsToKeep)
    SyncBrameTorPicture.deletePreservingTrials(db, trialsToKeep)
    SyncScheduledVisitObservation.deletePreservingTrials(db, trialsToKeep)
    SyncScheduledVisit.deletePreservingTrials(db, trialsToKeep)
    SyncTrialDocument.deletePreservingTrials(db, trialsToKeep)
    SyncPlot.deletePreservingTrials(db, trialsToKeep)
    SyncSite.deletePreservingTrials(db, trialsToKeep)
    SyncAttributeChoiceList.deletePreservingTrials(db, trialsToKeep)
    SyncAttributeMeta.deletePreservingTrials(db, trialsToKeep)
    (db.getDao(StaffPermission::class.java) as StaffPermissionDao).deletePreservingTrials(
        trialsToKeep
    )
    SyncTreatment.deletePreservingTrials(db, trialsToKeep)
    (db.getDao(TraitAction::class.java) as TraitActionDao).deletePreservingTrials(trialsToKeep)
}

/**
 * Copies the trial fields one to one into a new Trial, with the exceptions set below. Crop,
 * cultivation type, field preparation and irrigation type become Dimension objects that hold only
 * the id. Each customer dimension and customer id becomes its own join row.
 */
fun TrialAPIModel.toTrial(): Trial {
    val trial = Trial().apply {
        id = this@toTrial.id.toString()
        name = this@toTrial.name
        code = this@toTrial.code
        description = this@toTrial.description
        state = this@toTrial.state
        // The stage is set to 1 whatever the response holds.
        stage = 1
        crop = Dimension(cropId)
        cultivationType = Dimension(cultivationTypeId)
        plants = this@toTrial.plants
        fieldPreparationType = Dimension(fieldPreparationTypeId)
        spaceBetweenRows = this@toTrial.spaceBetweenRows
        spaceInsideRows = this@toTrial.spaceInsideRows
        squareMetersPerPlot = this@toTrial.squareMetersPerPlot
        rowsPerPlot = this@toTrial.rowsPerPlot
        border = this@toTrial.border
        fieldSelection = this@toTrial.fieldSelection
        plotLength = this@toTrial.plotLength
        plotWidth = this@toTrial.plotWidth
        irrigationType = Dimension(irrigationTypeId)
        // When the response has no scheduled planting date, or toDate yields null, the date is
        // parsed from the fixed text "0000-01-01" with DateUtils.DATE_DATE_FORMAT, so the field is
        // never left null through this path.
        scheduledPlantingDate = this@toTrial.scheduledPlantingDate?.toDate()
            ?: DateUtils.DATE_DATE_FORMAT.parse("0000-01-01")
        // The unit system is fixed to the reference with id "1" rather than being read from the
        // response.
        unitSystem = UnitSystem("1")
        plotDesign = this@toTrial.plotDesign
        enableBidirSync = this@toTrial.isBidirectionalSyncEnabled
        disablePicturesFromGallery = this@toTrial.disableSelectingPicturesFromGallery
        requiredLocationAccuracy = this@toTrial.requiredLocationAccuracy
        warnLocationAccuracy = this@toTrial.shouldShowLocationAccuracyWarning
        startingCorner = this@toTrial.startingCorner
        walkOrder = this@toTrial.walkingOrder
        customPlotNumbers = this@toTrial.hasCustomPlotNumbers
        manualAllowCreateDimension = this@toTrial.shouldAllowCreateDimension
        canEdit = this@toTrial.canEdit
        version = this@toTrial.version
        permissionHash = this@toTrial.permissionHash
        shouldEnforceReasonForEditingObservations = this@toTrial.shouldAskForChangeReason
        shouldShowWarningWhenRequiredMeasurementsNotEntered = this@toTrial.shouldShowWarningForMissingMeasurements
    }

    // Adds one join row for each customer dimension id, in response order. A duplicate id adds a
    // duplicate row.
    customerDimensions.forEach {
        trial.customerDimensions.add(
            TrialCustomerDimension().apply {
                // Each join row gets a fresh Trial reference that holds only the id, not the trial
                // object being built here.
                this.trial = Trial(trial.id.toString())
                this.dimension = Dimension(it)
            }
        )
    }
    // Adds one join row for each customer id, in response order.
    customerIds.forEach {
        trial.customers.add(
            TrialCustomer().apply {
                this.trial = Trial(trial.id.toString())
                // The customer id is run through toInt() before becoming the key text, so it must
                // fit in an Int.
                this.customer = Customer(it.toInt().toString())
            }
        )
    }

    return trial
}

/**
 * The owning trial is taken from the argument rather than the dataset model, and is stored as a
 * Trial reference that holds only that id.
 */
fun SyncTrialDatasetAPIModel.toDataset(trialId: Int): Dataset {
    return Dataset().apply {
        id = this@toDataset.id.toString()
        trial = Trial(trialId.toString())
        canAddFact = this@toDataset.canAddFact
        forceSiteSelection = this@toDataset.shouldForceSiteSelection
        imageResolutionHeight = this@toDataset.imageResolutionHeight
        imageResolutionWidth = this@toDataset.imageResolutionWidth
        name = this@toDataset.name
        code = this@toDataset.code
        order = this@toDataset.order
        skipDimensionSelection = this@toDataset.shouldSkipDimensionSelection
    }
}

// Top-level functions that turn sync API models into database models: attribute setting,
// dimensions, attribute and measurement metadata, choices, validations, pictures,
// dataset dimension metadata and sites.
fun AbstractDimension.setAttribute(index: Int, value: String) {
    // Indexes 0 to 63 write attr_0 to attr_63. Any other index, negative or 64 and above, matches
    // no branch and is ignored without an error, so a wrong internalOrder silently loses the
    // value.
    when (index) {
        0 -> attr_0 = value
        1 -> attr_1 = value
        2 -> attr_2 = value
        3 -> attr_3 = value
        4 -> attr_4 = value
        5 -> attr_5 = value
        6 -> attr_6 = value
        7 -> attr_7 = value
        8 -> attr_8 = value
        9 -> attr_9 = value
        10 -> attr_10 = value
        11 -> attr_11 = value
        12 -> attr_12 = value
        13 -> attr_13 = value
        14 -> attr_14 = value
        15 -> attr_15 = value
        16 -> attr_16 = value
        17 -> attr_17 = value
        18 -> attr_18 = value
        19 -> attr_19 = value
        20 -> attr_20 = value
        21 -> attr_21 = value
        22 -> attr_22 = value
        23 -> attr_23 = value
        24 -> attr_24 = value
        25 -> attr_25 = value
        26 -> attr_26 = value
        27 -> attr_27 = value
        28 -> attr_28 = value
        29 -> attr_29 = value
        30 -> attr_30 = value
        31 -> attr_31 = value
        32 -> attr_32 = value
        33 -> attr_33 = value
        34 -> attr_34 = value
        35 -> attr_35 = value
        36 -> attr_36 = value
        37 -> attr_37 = value
        38 -> attr_38 = value
        39 -> attr_39 = value
        40 -> attr_40 = value
        41 -> attr_41 = value
        42 -> attr_42 = value
        43 -> attr_43 = value
        44 -> attr_44 = value
        45 -> attr_45 = value
        46 -> attr_46 = value
        47 -> attr_47 = value
        48 -> attr_48 = value
        49 -> attr_49 = value
        50 -> attr_50 = value
        51 -> attr_51 = value
        52 -> attr_52 = value
        53 -> attr_53 = value
        54 -> attr_54 = value
        55 -> attr_55 = value
        56 -> attr_56 = value
        57 -> attr_57 = value
        58 -> attr_58 = value
        59 -> attr_59 = value
        60 -> attr_60 = value
        61 -> attr_61 = value
        62 -> attr_62 = value
        63 -> attr_63 = value
    }
}

/**
 * Builds a Dimension whose state is "synced", and a null anonymizedCode is stored as an empty
 * string. Each API attribute is placed through cache.getAttributeMeta: its internalOrder picks the
 * attr slot, and an attribute whose meta is unknown or has no internalOrder is skipped.
 */
@Throws(SQLException::class)
fun SyncTrialDimensionAPIModel.toDimension(
    cache: MetaCache,
    database: DatabaseOpenHelper
) = Dimension().also { dimension ->
    dimension.id = id
    // The dimension meta is only a reference that holds the id; it is not loaded here.
    dimension.dimensionMeta = DimensionMeta(dimensionMetaId.toString())
    dimension.name = name
    dimension.anonymizedCode = anonymizedCode ?: ""
    dimension.state = "synced"
    // The creation time is the device time at the moment of conversion, not a time taken from the
    // response.
    dimension.createdTimestamp = Date()

    // For example, an attribute with id 31 whose cached meta has internalOrder 4 sets attr_4 to
    // the attribute's stringRepresentation(). When two attributes resolve to the same
    // internalOrder, the later one wins.
    attributes.forEach { apiModel ->
        cache.getAttributeMeta(database, apiModel.id.toString())?.internalOrder?.let {
            dimension.setAttribute(it, apiModel.stringRepresentation())
        }
    }
}


/**
 * order is always set to 0 here, whatever the response holds. The choice list is linked by id only
 * when choiceListId is present; otherwise choiceList keeps its default.
 */
fun AttributeMetaAPIModel.toAttributeMeta() = AttributeMeta().also {
    it.id = id.toString()
    it.name = name
    it.code = code
    it.order = 0
    it.internalOrder = internalOrder
    it.type = type
    it.dimensionMeta = DimensionMeta(dimensionMetaId.toString())
    choiceListId?.let { listId ->
        it.choiceList = AttributeChoiceList().apply {
            id = listId.toString()
        }
    }
}


/**
 * The choice list is created once and shared by every choice, so all choices point at that same
 * instance. The caller in saveAll saves the list before the choices. An empty choices list gives
 * the list with an empty choice list.
 */
fun AttributeChoiceListAPIModel.toPair(): Pair<AttributeChoiceList, List<AttributeChoice>> {
    val choiceList = AttributeChoiceList(name).apply { id = this@toPair.id.toString() }
    return Pair(
        choiceList,
        choices.map {
            AttributeChoice().apply {
                id = it.id.toString()
                name = it.name
                this.choiceList = choiceList
            }
        }
    )
}


/**
 * Copies id, name, slug and the date flag, with the id turned into text.
 */
fun SyncTrialDimensionMetaAPIModel.toDimensionMeta() = DimensionMeta().also {
    it.id = id.toString()
    it.name = name
    it.slug = slug
    it.isDate = isDate
}


/**
 * Maps the precision limits to the maximum digits and decimals.
 */
fun BrameTorValidationPrecisionAPIModel.map() = Validation.ValidationPrecision().also {
    it.digits = maximumNumberOfDigits
    it.decimals = maximumDecimalPoint
}

/**
 * The number bounds are copied as they are, a null date bound stays null, and the precision is
 * built with the map() extension above.
 */
fun BrameTorValidationAPIModel.toValidation() = Validation().also {
    it.number_min_value = minimumValueForNumber
    it.number_max_value = maximumValueForNumber
    it.date_min_value = minimumValueForDate?.toDate()
    it.date_max_value = maximumValueForDate?.toDate()
    it.precision = precision.map()
    it.required = isRequired
}


/**
 * Builds a BrameTor with its optional links stored as id-only references. A null unit, measurement
 * type, dataset dimension meta or dimension meta id leaves the link null, and any other value goes
 * through toInt() before becoming its text id. The file name and public URL are always reset to
 * empty strings.
 */
fun SyncTrialBrameTorAPIModel.toBrameTor() = BrameTor().also {
    it.id = id.toString()
    it.dataset = Dataset(datasetId.toString())
    it.name = name
    it.code = code
    it.order = order
    it.internalOrder = internalOrder
    it.type = type
    it.unit = unitId?.toInt()?.run { Unit(toString()) }
    // The validation is set through setValidation rather than by assigning a field.
    it.setValidation(validation.toValidation())
    it.measurementType = measurementTypeId?.toInt()?.run { MeasurementType(toString()) }
    it.datasetDimensionMeta = datasetDimensionMetaId?.toInt()?.run { DatasetDimensionMeta(toString()) }
    it.helpText = help
    it.dimensionMeta = dimensionMetaId?.toInt()?.run { DimensionMeta(toString()) }
    it.allowCreateDimension = shouldAllowCreatingDimension
    it.autoFill = shouldAutoFill
    it.useForPlantingDate = shouldUseForPlantingDate
    it.disableGpsPrecisionCheck = isLocationPrecisionCheckDisabled
    it.derived = isDerived
    // shouldBeCalculated is true for any non-null derivedTraits, even one with no entries, and
    // false only when derivedTraits is null.
    it.shouldBeCalculated = derivedTraits != null
    it.fileName = ""
    it.filePublicURL = ""

    // The counter gives each limit the position of its dimension in dimensionsToSelect; for
    // example, [A, B] gives A order 0 and B order 1. Each limit also points back at this BrameTor.
    var index = 0
    dimensionsToSelect.forEach { dimensionId ->
        it.limitTo.add(MMLimitTo().apply {
            order = index++
            dimension = Dimension(dimensionId)
            brameTor = it
        })
    }
    // trialLimitTo is replaced with a new list, one entry per id in trialLimitTos, each linking
    // this BrameTor to a Dimension that holds only that id.
    it.trialLimitTo = trialLimitTos.map { trialId ->
        TrialLimitTo(it, Dimension(trialId))
    }
}


/**
 * Copies the id, name and rating flag.
 */
fun SyncTrialMeasurementTypeAPIModel.toMeasurementType() = MeasurementType().also {
    it.id = id.toString()
    it.name = name
    it.rating = isRating
}

/**
 * Links the picture to its BrameTor by id only, and copies the file name and public URL as they
 * are.
 */
fun SyncTrialBrameTorPictureAPIModel.toBrameTorPicture() =
    BrameTorPicture().also {
        it.id = id.toString()
        it.brameTor = BrameTor(brameTorId.toString())
        it.description = description
        it.fileName = fileName
        it.filePublicURL = fileURL
    }

/**
 * The trial is given as an argument because the API model carries only the dataset and dimension
 * meta ids. Each linked dimension becomes a limit that keeps its own id, points back at this meta
 * and copies its optional flag and name override, in the order of linkedDimensions.
 */
fun SyncTrialDatasetDimensionMetaAPIModel.toDatasetDimensionMeta(trialId: Int) =
    DatasetDimensionMeta().also { meta ->
        meta.id = id.toString()
        meta.dataset = Dataset(datasetId.toString())
        meta.dimensionMeta = DimensionMeta(dimensionMetaId.toString())
        meta.order = order
        meta.internalOrder = internalOrder
        meta.visibility = visibility
        meta.useForPlot = shouldUseForPlot
        meta.required = isRequired
        meta.allowCreate = shouldAllowCreation
        meta.trial = Trial(trialId.toString())
        linkedDimensions.forEach { link ->
            meta.limitTo.add(DDMLimitTo().also {
                it.id = link.id.toString()
                it.datasetDimensionMeta = meta
                it.dimension = Dimension(link.dimensionId)
                it.optional = link.isOptional
                it.nameOverride = link.nameOverride
            })
        }
    }

fun SyncTrialMeasurementChoiceAPIModel.toMeasurementChoice() = MeasurementChoice().also {
    it.id = id.toString()
    it.measurementType = MeasurementType(measurementTypeId.toString())
    it.name = name
    it.value = value.toDouble()
    it.fileName = fileName ?: ""
    it.filePublicURL = fileURL ?: ""
}


/**
 * The site shares its id with its dimension, so both hold dimensionId. The partner and customer
 * ids are turned into text, and the source is an id-only Site reference.
 */
fun SyncTrialSiteAPIModel.toSite() = Site().also {
    it.id = dimensionId
    it.dimension = Dimension(dimensionId)
    it.partner = Partner(partnerId.toString())
    it.customer = Customer(customerId.toString())
    it.source = Site(sourceId)
    it.countryId = countryId
    it.lat = latitude
    it.lng = longitude
}

/**
 * The return type is nullable, but this body always returns an object. baseDate becomes an id-only
 * BrameTor reference when baseDateId is present, and null otherwise.
 */
fun SyncTrialScheduledVisitAPIModel.toScheduledVisit(trialId: Int): ScheduledVisit? {
    return ScheduledVisit().apply {
        this.id = this@toScheduledVisit.id.toString()
        this.trial = Trial(trialId.toString())
        this.name = this@toScheduledVisit.name
        this.code = this@toScheduledVisit.code
        this.baseDate = this@toScheduledVisit.baseDateId?.let { BrameTor(it.toString())}
        this.daysOffset = this@toScheduledVisit.daysOffset
        this.daysAfterPlanting = this@toScheduledVisit.daysAfterPlanting
        this.order = this@toScheduledVisit.order
        this.nMaxVisits = this@toScheduledVisit.maximumNumberOfVisits
        this.nMinVisits = this@toScheduledVisit.minimumNumberOfVisits
        this.shouldShowDatePopup = this@toScheduledVisit.shouldShowDatePopup
    }
}

/**
 * The return type is nullable, but this body always returns an object. Both links are references
 * that hold only the ids.
 */
fun SyncTrialScheduledVisitObservationAPIModel.toScheduledVisitObservation(): ScheduledVisitObservation? {
    return ScheduledVisitObservation().apply {
        this.id = this@toScheduledVisitObservation.id.toString()
        this.scheduledVisit = ScheduledVisit(this@toScheduledVisitObservation.scheduledVisitId.toString())
        this.brameTor = BrameTor(this@toScheduledVisitObservation.brameTorId.toString())
    }
}

/**
 * The return type is nullable, but this body always returns an object. The owning trial comes from
 * the document's own trialId.
 */
fun SyncTrialDocumentAPIModel.toTrialDocument(): TrialDocument? {
    return TrialDocument().apply {
        this.id = this@toTrialDocument.id.toString()
        this.trial = Trial(this@toTrialDocument.trialId.toString())
        this.fileName = this@toTrialDocument.fileName
        this.userFileName = this@toTrialDocument.userFileName
        this.mimeType = this@toTrialDocument.mimeType
    }
}

/**
 * Builds a java.util.Date from the Instant's epoch milliseconds; it is the reverse of
 * toKotlinxInstant.
 */
internal fun Instant.toDate() = Date(toEpochMilliseconds())

/**
 * The return type is nullable, but this body always returns an object. historyId is parsed with
 * UUID.fromString when present, which throws IllegalArgumentException on malformed text. A null
 * site or date stays null, and the state is "synced".
 */
fun SyncTrialVisitAPIModel.toVisit(): Visit? {
    return Visit().apply {
        this.id = this@toVisit.id
        this.scheduledVisit = ScheduledVisit(this@toVisit.scheduledVisitId.toString())
        this.date = this@toVisit.date?.toDate()
        this.site = this@toVisit.siteId?.let { Dimension(it) }
        this.timestamp = this@toVisit.timestamp.toDate()
        this.createdTimestamp = this@toVisit.createdTimestamp.toDate()
        this.deleted = this@toVisit.isDeleted
        this.historyId = this@toVisit.historyId?.let { UUID.fromString(it) }
        this.state = "synced"
        this.markedCompleted = this@toVisit.isCompleted
    }
}

@Throws(SQLException::class)
fun SyncTrialResponsePlotAPIModel.toPlot(trialId: Int, db: DatabaseOpenHelper, cache: MetaCache): Plot? {
    val plot = Plot().apply {
        this.id = this@toPlot.id
        this.dataset = cache.getDataset(db, trialId.toString())
        this.trial = Trial(trialId.toString())
        this.referenceDimId = this@toPlot.referenceDimensionId
        this.name = this@toPlot.name
        this.customName = this@toPlot.hasCustomName
        this.number = this@toPlot.number
        this.columnPosition = this@toPlot.columnPosition
        this.rangePosition = this@toPlot.rangePosition
        this.setLocation(GeoJSONPoint())
        this.deleted = this@toPlot.isDeleted
        this.historyId = this@toPlot.historyId?.let { UUID.fromString(it) }
        this.customerPlot = this@toPlot.isCreatedOnDevice
        this.timestamp = null
        this.state = "synced"
        this.length = this@toPlot.length
    }

    // A treatment is attached as an id-only reference only when treatmentId is present; otherwise
    // the plot's treatment is left unset.
    this.treatmentId?.let {
        plot.treatment = Treatment().apply {
            this.id = it.toString()
        }
    }

    // Dataset dimension metas keyed by their dimension meta id
    val dsDimensionMap = HashMap<String, DatasetDimensionMeta>()
    // Dimension metas are keyed by their dimension meta id; if two share an id, the later one
    // replaces the earlier in the map.
    plot.dataset.datasetDimensionMetas.forEach {
        dsDimensionMap[it.dimensionMeta.id] = it
    }

    // An API dimension whose meta id has no match in the dataset is skipped. For example, with a
    // dataset dimension meta for dimension meta "3", the entry {dimensionMetaId 3, dimensionId
    // "X"} calls setDimension with that meta and "X".
    this.dimensions.forEach { dimension ->
        dsDimensionMap[dimension.dimensionMetaId.toString()]?.let {
            plot.setDimension(it, dimension.dimensionId)
        }
    }
    return plot
}

/**
 * Reverse of toLocationAPIModel, built through GeoJSONPoint.fromParts, whose result is nullable. A
 * null validUntil stays null.
 */
fun LocationAPIModel.map(): GeoJSONPoint? {
    return GeoJSONPoint.fromParts(
        latitude,
        longitude,
        altitude,
        horizontalAccuracy,
        verticalAccuracy,
        validUntil?.toDate()
    )
}

/**
 * A point uses coordinates[1] as latitude and coordinates[0] as longitude, so [8.5, 47.3] becomes
 * LatLng(47.3, 8.5). A polygon keeps only its first ring and drops any later ones. A point with
 * fewer than two numbers, such as the empty default that toGeometryAPIModel builds for unknown
 * types, throws IndexOutOfBoundsException, and so does a polygon with no rings.
 */
fun GeometryAPIModel.toJsonString(): String {
    val geoJSONShape = GeoJSONShape()

    // API coordinates are ordered [longitude, latitude]
    when(this) {
        is GeometryAPIModel.PointGeometryValueAPIModel -> {
            geoJSONShape.setCoords(
                listOf<LatLng>(LatLng(coordinates[1].toDouble(), coordinates[0].toDouble())))
        }
        is GeometryAPIModel.PolygonGeometryValueAPIModel -> {
            geoJSONShape.setCoords(coordinates[0].map { LatLng(it[1].toDouble(), it[0].toDouble()) })
        }
    }

    return geoJSONShape.toString()
}

/**
 * Serializes only the geometry; the area property carried alongside it is not included in the
 * text.
 */
fun FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel.toJsonString(): String {
    return geometry.toJsonString()
}

/**
 * The times are written back as ISO-8601 text with Instant.toString, which Instant.parse reads
 * again when the item is sent. A null time stays null.
 */
fun MultiPictureValueAPIModel.toMultiPictureItem(): MultiPicture.MultiPictureItem {
    return MultiPicture.MultiPictureItem().apply {
        this.id = this@toMultiPictureItem.id
        this.name = this@toMultiPictureItem.name
        this.created = this@toMultiPictureItem.createdAt?.toString()
        this.url = this@toMultiPictureItem.url
        this.modified = this@toMultiPictureItem.modifiedAt?.toString()
        this.comment = this@toMultiPictureItem.comment
    }
}

/**
 * Items are added in response order and the result is serialized with MultiPicture.toJSON; an
 * empty list still gives a MultiPicture serialized with no items.
 */
fun FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel.toJsonString(): String {
    val multiImages = MultiPicture()

    this.value.forEach {
        multiImages.items.add(it.toMultiPictureItem())
    }

    return multiImages.toJSON()
}

/**
 * Produces the text stored in a measurement slot: a simple value's text, a picture's file name, or
 * JSON for geometry and multi-picture values. This is a when expression with no else, so the
 * compiler requires it to cover every subtype.
 */
fun FactMeasurementValueAPIModel.toValueString(): String? {
    return when(this) {
        is FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel -> value
        is FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel -> fileName
        is FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel -> toJsonString()
        is FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel -> toJsonString()
    }
}

/**
 * Only a simple value has a unit; every other subtype gives null.
 */
fun FactMeasurementValueAPIModel.toUnitString(): String? {
    return (this as? FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel)?.unitId
}

/**
 * Only a single picture gives a file URL; every other subtype gives null.
 */
fun FactMeasurementValueAPIModel.toFileURLString(): String? {
    return (this as? FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel)?.fileURL
}

/**
 * Slots run from 0 to 79. An index of 81 or more fails require with IllegalArgumentException,
 * while 80 and any negative index pass the check and return null through else. For example,
 * getMeasurement(3) returns mes_3, getMeasurement(80) returns null and getMeasurement(81) throws.
 */
fun AbstractFact.getMeasurement(index: Int): String? {
    require(index <= 80)

    return when(index) {
        0 -> mes_0
        1 -> mes_1
        2 -> mes_2
        3 -> mes_3
        4 -> mes_4
        5 -> mes_5
        6 -> mes_6
        7 -> mes_7
        8 -> mes_8
        9 -> mes_9
        10 -> mes_10
        11 -> mes_11
        12 -> mes_12
        13 -> mes_13
        14 -> mes_14
        15 -> mes_15
        16 -> mes_16
        17 -> mes_17
        18 -> mes_18
        19 -> mes_19
        20 -> mes_20
        21 -> mes_21
        22 -> mes_22
        23 -> mes_23
        24 -> mes_24
        25 -> mes_25
        26 -> mes_26
        27 -> mes_27
        28 -> mes_28
        29 -> mes_29
        30 -> mes_30
        31 -> mes_31
        32 -> mes_32
        33 -> mes_33
        34 -> mes_34
        35 -> mes_35
        36 -> mes_36
        37 -> mes_37
        38 -> mes_38
        39 -> mes_39
        40 -> mes_40
        41 -> mes_41
        42 -> mes_42
        43 -> mes_43
        44 -> mes_44
        45 -> mes_45
        46 -> mes_46
        47 -> mes_47
        48 -> mes_48
        49 -> mes_49
        50 -> mes_50
        51 -> mes_51
        52 -> mes_52
        53 -> mes_53
        54 -> mes_54
        55 -> mes_55
        56 -> mes_56
        57 -> mes_57
        58 -> mes_58
        59 -> mes_59
        60 -> mes_60
        61 -> mes_61
        62 -> mes_62
        63 -> mes_63
        64 -> mes_64
        65 -> mes_65
        66 -> mes_66
        67 -> mes_67
        68 -> mes_68
        69 -> mes_69
        70 -> mes_70
        71 -> mes_71
        72 -> mes_72
        73 -> mes_73
        74 -> mes_74
        75 -> mes_75
        76 -> mes_76
        77 -> mes_77
        78 -> mes_78
        79 -> mes_79
        else -> null
    }
}

// File-level functions that map sync data to the API model. Among them are functions that
// read and write the indexed measurement values and measurement units of an AbstractFact,
// selecting the field by index (0 to 79).

fun AbstractFact.setCountryId(id: Int) {
    country_id = id
}

fun AbstractFact.getCountryId() = country_id

fun AbstractFact.setTrialId(id: Int) {
    this.trial_id = id
}

fun AbstractFact.getTrialId() = trial_id


fun AbstractFact.setCountryName(countryName: String?) {
    this.country_name = countryName
}

fun AbstractFact.getCountryName() = country_name

fun AbstractFact.setCycle(cycle: Long) {
    this.cycle = cycle
}

fun AbstractFact.getCycle() = cycle

fun AbstractFact.setOriginal(isOriginal: Boolean) {
    this.original = isOriginal
}

fun AbstractFact.getOriginal() = original

fun AbstractFact.setFacilityCode(code: String?) {
    this.facility_code = code
}

fun AbstractFact.getFacilityCode() = facility_code

fun AbstractFact.setTrialName(trialName: String?) {
    this.trial_name = trialName
}

fun AbstractFact.getTrialName() = trial_name

fun AbstractFact.setTrackableCode(trackableCode: String?) {
    this.trackable_code = trackableCode
}

fun AbstractFact.getTrackableCode() = trackable_code

/**
 * The text is stored as given in the same date field that setDateTimestamp writes, so the field
 * may hold either form.
 */
fun AbstractFact.setDate(day: String?) {
    this.date = day

}
/**
 * A null day is stored as null rather than as text.
 * getDateAsTimestamp then returns null for it.
 */
fun AbstractFact.setDateTimestamp(day: Long?) {
    this.date = day?.toString()

}

/**
 * A null or empty date gives null. Any other text is read with toLong(), so a value stored through
 * setDate that is not all digits throws NumberFormatException. For example,
 * setDateTimestamp(12345) stores "12345", and this reads it back as 12345.
 */
fun AbstractFact.getDateAsTimestamp(): Long? {
    return if (this.date.isNullOrEmpty()) {
        null
    } else {
        this.date!!.toLong()
    }
}

fun AbstractFact.getDate() = date

fun AbstractFact.setTime(time: String?) {
    this.time = time
}

fun AbstractFact.getTime() = time

/**
 * Uses the same bounds as getMeasurement: 0 to 79 return mes_unit_N, 80 and negative indexes
 * return null, and 81 or more throw.
 */
fun AbstractFact.getMeasurementUnit(index: Int): String?{
    require(index <= 80)

    return when (index) {
        0 -> mes_unit_0
        1 -> mes_unit_1
        2 -> mes_unit_2
        3 -> mes_unit_3
        4 -> mes_unit_4
        5 -> mes_unit_5
        6 -> mes_unit_6
        7 -> mes_unit_7
        8 -> mes_unit_8
        9 -> mes_unit_9
        10 -> mes_unit_10
        11 -> mes_unit_11
        12 -> mes_unit_12
        13 -> mes_unit_13
        14 -> mes_unit_14
        15 -> mes_unit_15
        16 -> mes_unit_16
        17 -> mes_unit_17
        18 -> mes_unit_18
        19 -> mes_unit_19
        20 -> mes_unit_20
        21 -> mes_unit_21
        22 -> mes_unit_22
        23 -> mes_unit_23
        24 -> mes_unit_24
        25 -> mes_unit_25
        26 -> mes_unit_26
        27 -> mes_unit_27
        28 -> mes_unit_28
        29 -> mes_unit_29
        30 -> mes_unit_30
        31 -> mes_unit_31
        32 -> mes_unit_32
        33 -> mes_unit_33
        34 -> mes_unit_34
        35 -> mes_unit_35
        36 -> mes_unit_36
        37 -> mes_unit_37
        38 -> mes_unit_38
        39 -> mes_unit_39
        40 -> mes_unit_40
        41 -> mes_unit_41
        42 -> mes_unit_42
        43 -> mes_unit_43
        44 -> mes_unit_44
        45 -> mes_unit_45
        46 -> mes_unit_46
        47 -> mes_unit_47
        48 -> mes_unit_48
        49 -> mes_unit_49
        50 -> mes_unit_50
        51 -> mes_unit_51
        52 -> mes_unit_52
        53 -> mes_unit_53
        54 -> mes_unit_54
        55 -> mes_unit_55
        56 -> mes_unit_56
        57 -> mes_unit_57
        58 -> mes_unit_58
        59 -> mes_unit_59
        60 -> mes_unit_60
        61 -> mes_unit_61
        62 -> mes_unit_62
        63 -> mes_unit_63
        64 -> mes_unit_64
        65 -> mes_unit_65
        66 -> mes_unit_66
        67 -> mes_unit_67
        68 -> mes_unit_68
        69 -> mes_unit_69
        70 -> mes_unit_70
        71 -> mes_unit_71
        72 -> mes_unit_72
        73 -> mes_unit_73
        74 -> mes_unit_74
        75 -> mes_unit_75
        76 -> mes_unit_76
        77 -> mes_unit_77
        78 -> mes_unit_78
        79 -> mes_unit_79
        else -> null
    }
}


/**
 * Indexes 0 to 79 write mes_N. 80 and negative indexes match no branch and change nothing, and 81
 * or more fail require. A null value clears the slot.
 */
fun AbstractFact.setMeasurements(index: Int, value: String?) {

    require(index <= 80)

    when (index) {
        0 -> mes_0 = value
        1 -> mes_1 = value
        2 -> mes_2 = value
        3 -> mes_3 = value
        4 -> mes_4 = value
        5 -> mes_5 = value
        6 -> mes_6 = value
        7 -> mes_7 = value
        8 -> mes_8 = value
        9 -> mes_9 = value
        10 -> mes_10 = value
        11 -> mes_11 = value
        12 -> mes_12 = value
        13 -> mes_13 = value
        14 -> mes_14 = value
        15 -> mes_15 = value
        16 -> mes_16 = value
        17 -> mes_17 = value
        18 -> mes_18 = value
        19 -> mes_19 = value
        20 -> mes_20 = value
        21 -> mes_21 = value
        22 -> mes_22 = value
        23 -> mes_23 = value
        24 -> mes_24 = value
        25 -> mes_25 = value
        26 -> mes_26 = value
        27 -> mes_27 = value
        28 -> mes_28 = value
        29 -> mes_29 = value
        30 -> mes_30 = value
        31 -> mes_31 = value
        32 -> mes_32 = value
        33 -> mes_33 = value
        34 -> mes_34 = value
        35 -> mes_35 = value
        36 -> mes_36 = value
        37 -> mes_37 = value
        38 -> mes_38 = value
        39 -> mes_39 = value
        40 -> mes_40 = value
        41 -> mes_41 = value
        42 -> mes_42 = value
        43 -> mes_43 = value
        44 -> mes_44 = value
        45 -> mes_45 = value
        46 -> mes_46 = value
        47 -> mes_47 = value
        48 -> mes_48 = value
        49 -> mes_49 = value
        50 -> mes_50 = value
        51 -> mes_51 = value
        52 -> mes_52 = value
        53 -> mes_53 = value
        54 -> mes_54 = value
        55 -> mes_55 = value
        56 -> mes_56 = value
        57 -> mes_57 = value
        58 -> mes_58 = value
        59 -> mes_59 = value
        60 -> mes_60 = value
        61 -> mes_61 = value
        62 -> mes_62 = value
        63 -> mes_63 = value
        64 -> mes_64 = value
        65 -> mes_65 = value
        66 -> mes_66 = value
        67 -> mes_67 = value
        68 -> mes_68 = value
        69 -> mes_69 = value
        70 -> mes_70 = value
        71 -> mes_71 = value
        72 -> mes_72 = value
        73 -> mes_73 = value
        74 -> mes_74 = value
        75 -> mes_75 = value
        76 -> mes_76 = value
        77 -> mes_77 = value
        78 -> mes_78 = value
        79 -> mes_79 = value
    }
}

/**
 * Uses the same bounds as setMeasurements: 0 to 79 write mes_unit_N, 80 and negative indexes are
 * ignored, and 81 or more throw IllegalArgumentException.
 */
fun AbstractFact.setMeasurementUnits(index: Int, value: String?) {

    require(index <= 80)

    when (index) {
        0 -> mes_unit_0 = value
        1 -> mes_unit_1 = value
        2 -> mes_unit_2 = value
        3 -> mes_unit_3 = value
        4 -> mes_unit_4 = value
        5 -> mes_unit_5 = value
        6 -> mes_unit_6 = value
        7 -> mes_unit_7 = value
        8 -> mes_unit_8 = value
        9 -> mes_unit_9 = value
        10 -> mes_unit_10 = value
        11 -> mes_unit_11 = value
        12 -> mes_unit_12 = value
        13 -> mes_unit_13 = value
        14 -> mes_unit_14 = value
        15 -> mes_unit_15 = value
        16 -> mes_unit_16 = value
        17 -> mes_unit_17 = value
        18 -> mes_unit_18 = value
        19 -> mes_unit_19 = value
        20 -> mes_unit_20 = value
        21 -> mes_unit_21 = value
        22 -> mes_unit_22 = value
        23 -> mes_unit_23 = value
        24 -> mes_unit_24 = value
        25 -> mes_unit_25 = value
        26 -> mes_unit_26 = value
        27 -> mes_unit_27 = value
        28 -> mes_unit_28 = value
        29 -> mes_unit_29 = value
        30 -> mes_unit_30 = value
        31 -> mes_unit_31 = value
        32 -> mes_unit_32 = value
        33 -> mes_unit_33 = value
        34 -> mes_unit_34 = value
        35 -> mes_unit_35 = value
        36 -> mes_unit_36 = value
        37 -> mes_unit_37 = value
        38 -> mes_unit_38 = value
        39 -> mes_unit_39 = value
        40 -> mes_unit_40 = value
        41 -> mes_unit_41 = value
        42 -> mes_unit_42 = value
        43 -> mes_unit_43 = value
        44 -> mes_unit_44 = value
        45 -> mes_unit_45 = value
        46 -> mes_unit_46 = value
        47 -> mes_unit_47 = value
        48 -> mes_unit_48 = value
        49 -> mes_unit_49 = value
        50 -> mes_unit_50 = value
        51 -> mes_unit_51 = value
        52 -> mes_unit_52 = value
        53 -> mes_unit_53 = value
        54 -> mes_unit_54 = value
        55 -> mes_unit_55 = value
        56 -> mes_unit_56 = value
        57 -> mes_unit_57 = value
        58 -> mes_unit_58 = value
        59 -> mes_unit_59 = value
        60 -> mes_unit_60 = value
        61 -> mes_unit_61 = value
        62 -> mes_unit_62 = value
        63 -> mes_unit_63 = value
        64 -> mes_unit_64 = value
        65 -> mes_unit_65 = value
        66 -> mes_unit_66 = value
        67 -> mes_unit_67 = value
        68 -> mes_unit_68 = value
        69 -> mes_unit_69 = value
        70 -> mes_unit_70 = value
        71 -> mes_unit_71 = value
        72 -> mes_unit_72 = value
        73 -> mes_unit_73 = value
        74 -> mes_unit_74 = value
        75 -> mes_unit_75 = value
        76 -> mes_unit_76 = value
        77 -> mes_unit_77 = value
        78 -> mes_unit_78 = value
        79 -> mes_unit_79 = value
    }
}

// Helpers that set measurement file URLs, upload flags
// and dimension values on a fact or model by index.
fun Fact.setMeasurementFiles(index: Int, value: String?) {
    // Indexes 0 to 79 write mes_file_url_N. 80 and negative indexes are ignored, and 81 or more
    // fail require. A null value clears the URL.
    require(index <= 80)
    when (index) {
        0 -> this.mes_file_url_0 = value
        1 -> this.mes_file_url_1 = value
        2 -> this.mes_file_url_2 = value
        3 -> this.mes_file_url_3 = value
        4 -> this.mes_file_url_4 = value
        5 -> this.mes_file_url_5 = value
        6 -> this.mes_file_url_6 = value
        7 -> this.mes_file_url_7 = value
        8 -> this.mes_file_url_8 = value
        9 -> this.mes_file_url_9 = value
        10 -> this.mes_file_url_10 = value
        11 -> this.mes_file_url_11 = value
        12 -> this.mes_file_url_12 = value
        13 -> this.mes_file_url_13 = value
        14 -> this.mes_file_url_14 = value
        15 -> this.mes_file_url_15 = value
        16 -> this.mes_file_url_16 = value
        17 -> this.mes_file_url_17 = value
        18 -> this.mes_file_url_18 = value
        19 -> this.mes_file_url_19 = value
        20 -> this.mes_file_url_20 = value
        21 -> this.mes_file_url_21 = value
        22 -> this.mes_file_url_22 = value
        23 -> this.mes_file_url_23 = value
        24 -> this.mes_file_url_24 = value
        25 -> this.mes_file_url_25 = value
        26 -> this.mes_file_url_26 = value
        27 -> this.mes_file_url_27 = value
        28 -> this.mes_file_url_28 = value
        29 -> this.mes_file_url_29 = value
        30 -> this.mes_file_url_30 = value
        31 -> this.mes_file_url_31 = value
        32 -> this.mes_file_url_32 = value
        33 -> this.mes_file_url_33 = value
        34 -> this.mes_file_url_34 = value
        35 -> this.mes_file_url_35 = value
        36 -> this.mes_file_url_36 = value
        37 -> this.mes_file_url_37 = value
        38 -> this.mes_file_url_38 = value
        39 -> this.mes_file_url_39 = value
        40 -> this.mes_file_url_40 = value
        41 -> this.mes_file_url_41 = value
        42 -> this.mes_file_url_42 = value
        43 -> this.mes_file_url_43 = value
        44 -> this.mes_file_url_44 = value
        45 -> this.mes_file_url_45 = value
        46 -> this.mes_file_url_46 = value
        47 -> this.mes_file_url_47 = value
        48 -> this.mes_file_url_48 = value
        49 -> this.mes_file_url_49 = value
        50 -> this.mes_file_url_50 = value
        51 -> this.mes_file_url_51 = value
        52 -> this.mes_file_url_52 = value
        53 -> this.mes_file_url_53 = value
        54 -> this.mes_file_url_54 = value
        55 -> this.mes_file_url_55 = value
        56 -> this.mes_file_url_56 = value
        57 -> this.mes_file_url_57 = value
        58 -> this.mes_file_url_58 = value
        59 -> this.mes_file_url_59 = value
        60 -> this.mes_file_url_60 = value
        61 -> this.mes_file_url_61 = value
        62 -> this.mes_file_url_62 = value
        63 -> this.mes_file_url_63 = value
        64 -> this.mes_file_url_64 = value
        65 -> this.mes_file_url_65 = value
        66 -> this.mes_file_url_66 = value
        67 -> this.mes_file_url_67 = value
        68 -> this.mes_file_url_68 = value
        69 -> this.mes_file_url_69 = value
        70 -> this.mes_file_url_70 = value
        71 -> this.mes_file_url_71 = value
        72 -> this.mes_file_url_72 = value
        73 -> this.mes_file_url_73 = value
        74 -> this.mes_file_url_74 = value
        75 -> this.mes_file_url_75 = value
        76 -> this.mes_file_url_76 = value
        77 -> this.mes_file_url_77 = value
        78 -> this.mes_file_url_78 = value
        79 -> this.mes_file_url_79 = value
    }
}

fun Fact.setMeasurementFileUploaded(index: Int, value: Boolean) {
    // Indexes 0 to 79 set mes_uploaded_N. 80 and negative indexes are ignored, and 81 or more fail
    // require with IllegalArgumentException.
    require(index <= 80)
    when (index) {
        0 -> this.mes_uploaded_0 = value
        1 -> this.mes_uploaded_1 = value
        2 -> this.mes_uploaded_2 = value
        3 -> this.mes_uploaded_3 = value
        4 -> this.mes_uploaded_4 = value
        5 -> this.mes_uploaded_5 = value
        6 -> this.mes_uploaded_6 = value
        7 -> this.mes_uploaded_7 = value
        8 -> this.mes_uploaded_8 = value
        9 -> this.mes_uploaded_9 = value
        10 -> this.mes_uploaded_10 = value
        11 -> this.mes_uploaded_11 = value
        12 -> this.mes_uploaded_12 = value
        13 -> this.mes_uploaded_13 = value
        14 -> this.mes_uploaded_14 = value
        15 -> this.mes_uploaded_15 = value
        16 -> this.mes_uploaded_16 = value
        17 -> this.mes_uploaded_17 = value
        18 -> this.mes_uploaded_18 = value
        19 -> this.mes_uploaded_19 = value
        20 -> this.mes_uploaded_20 = value
        21 -> this.mes_uploaded_21 = value
        22 -> this.mes_uploaded_22 = value
        23 -> this.mes_uploaded_23 = value
        24 -> this.mes_uploaded_24 = value
        25 -> this.mes_uploaded_25 = value
        26 -> this.mes_uploaded_26 = value
        27 -> this.mes_uploaded_27 = value
        28 -> this.mes_uploaded_28 = value
        29 -> this.mes_uploaded_29 = value
        30 -> this.mes_uploaded_30 = value
        31 -> this.mes_uploaded_31 = value
        32 -> this.mes_uploaded_32 = value
        33 -> this.mes_uploaded_33 = value
        34 -> this.mes_uploaded_34 = value
        35 -> this.mes_uploaded_35 = value
        36 -> this.mes_uploaded_36 = value
        37 -> this.mes_uploaded_37 = value
        38 -> this.mes_uploaded_38 = value
        39 -> this.mes_uploaded_39 = value
        40 -> this.mes_uploaded_40 = value
        41 -> this.mes_uploaded_41 = value
        42 -> this.mes_uploaded_42 = value
        43 -> this.mes_uploaded_43 = value
        44 -> this.mes_uploaded_44 = value
        45 -> this.mes_uploaded_45 = value
        46 -> this.mes_uploaded_46 = value
        47 -> this.mes_uploaded_47 = value
        48 -> this.mes_uploaded_48 = value
        49 -> this.mes_uploaded_49 = value
        50 -> this.mes_uploaded_50 = value
        51 -> this.mes_uploaded_51 = value
        52 -> this.mes_uploaded_52 = value
        53 -> this.mes_uploaded_53 = value
        54 -> this.mes_uploaded_54 = value
        55 -> this.mes_uploaded_55 = value
        56 -> this.mes_uploaded_56 = value
        57 -> this.mes_uploaded_57 = value
        58 -> this.mes_uploaded_58 = value
        59 -> this.mes_uploaded_59 = value
        60 -> this.mes_uploaded_60 = value
        61 -> this.mes_uploaded_61 = value
        62 -> this.mes_uploaded_62 = value
        63 -> this.mes_uploaded_63 = value
        64 -> this.mes_uploaded_64 = value
        65 -> this.mes_uploaded_65 = value
        66 -> this.mes_uploaded_66 = value
        67 -> this.mes_uploaded_67 = value
        68 -> this.mes_uploaded_68 = value
        69 -> this.mes_uploaded_69 = value
        70 -> this.mes_uploaded_70 = value
        71 -> this.mes_uploaded_71 = value
        72 -> this.mes_uploaded_72 = value
        73 -> this.mes_uploaded_73 = value
        74 -> this.mes_uploaded_74 = value
        75 -> this.mes_uploaded_75 = value
        76 -> this.mes_uploaded_76 = value
        77 -> this.mes_uploaded_77 = value
        78 -> this.mes_uploaded_78 = value
        79 -> this.mes_uploaded_79 = value
    }
}

fun <T> AbstractModelWithDimensions<T>.setDimensions(index: Int, value: String) {
    // Dimension slots run from 0 to 63. 64 and negative indexes pass require but match no branch,
    // so they are ignored, while 65 or more throw IllegalArgumentException.
    require(index <= 64)
    when (index) {
        0 -> this.dim_0 = value
        1 -> this.dim_1 = value
        2 -> this.dim_2 = value
        3 -> this.dim_3 = value
        4 -> this.dim_4 = value
        5 -> this.dim_5 = value
        6 -> this.dim_6 = value
        7 -> this.dim_7 = value
        8 -> this.dim_8 = value
        9 -> this.dim_9 = value
        10 -> this.dim_10 = value
        11 -> this.dim_11 = value
        12 -> this.dim_12 = value
        13 -> this.dim_13 = value
        14 -> this.dim_14 = value
        15 -> this.dim_15 = value
        16 -> this.dim_16 = value
        17 -> this.dim_17 = value
        18 -> this.dim_18 = value
        19 -> this.dim_19 = value
        20 -> this.dim_20 = value
        21 -> this.dim_21 = value
        22 -> this.dim_22 = value
        23 -> this.dim_23 = value
        24 -> this.dim_24 = value
        25 -> this.dim_25 = value
        26 -> this.dim_26 = value
        27 -> this.dim_27 = value
        28 -> this.dim_28 = value
        29 -> this.dim_29 = value
        30 -> this.dim_30 = value
        31 -> this.dim_31 = value
        32 -> this.dim_32 = value
        33 -> this.dim_33 = value
        34 -> this.dim_34 = value
        35 -> this.dim_35 = value
        36 -> this.dim_36 = value
        37 -> this.dim_37 = value
        38 -> this.dim_38 = value
        39 -> this.dim_39 = value
        40 -> this.dim_40 = value
        41 -> this.dim_41 = value
        42 -> this.dim_42 = value
        43 -> this.dim_43 = value
        44 -> this.dim_44 = value
        45 -> this.dim_45 = value
        46 -> this.dim_46 = value
        47 -> this.dim_47 = value
        48 -> this.dim_48 = value
        49 -> this.dim_49 = value
        50 -> this.dim_50 = value
        51 -> this.dim_51 = value
        52 -> this.dim_52 = value
        53 -> this.dim_53 = value
        54 -> this.dim_54 = value
        55 -> this.dim_55 = value
        56 -> this.dim_56 = value
        57 -> this.dim_57 = value
        58 -> this.dim_58 = value
        59 -> this.dim_59 = value
        60 -> this.dim_60 = value
        61 -> this.dim_61 = value
        62 -> this.dim_62 = value
        63 -> this.dim_63 = value
    }
}

/**
 * id and historyId are parsed with UUID.fromString, which throws on malformed text, and the state
 * is "synced". The dimension user is the current application user at the time of conversion, not a
 * user named in the response. updatedAttributes is cleared, and treatment and visit become id-only
 * references when present.
 */
fun SyncTrialResponseFactAPIModel.toFact(): Fact {
    val fact = Fact()
    fact.id = UUID.fromString(this.id)
    fact.dataset = Dataset(this.datasetId.toString())
    fact.referenceDimId = this.referenceDimensionId
    fact.historyId = UUID.fromString(this.historyId)
    fact.location = this.location?.map()
    fact.timestamp = this.timestamp.toDate()
    fact.createdTimestamp = this.createdTimestamp.toDate()
    fact.visit = this.visitId?.let { Visit(it) }
    fact.deleted = this.isDeleted
    fact.state = "synced"
    fact.dimUser = FieldTrialsApplication.getCurrentUser()
    fact.updatedAttributes = null
    fact.treatment = this.treatmentId?.let {
        Treatment().apply {
            this.id = it.toString()
        }
    }
    // Each entry's order is used directly as the slot index for value, unit and file URL. A null
    // value writes null to all three slots, and any order of 81 or more throws.
    this.measurements.forEach {
        fact.setMeasurements(it.order, it.value?.toValueString())
        fact.setMeasurementUnits(it.order, it.value?.toUnitString())
        fact.setMeasurementFiles(it.order, it.value?.toFileURLString())
    }

    this.dimensions.forEach {
        // A null dimensionId is stored as an empty string. An order of 65 or more throws, while 64
        // is ignored.
        fact.setDimensions(it.order, it.dimensionId ?: "")
    }

    return fact
}

/**
 * Builds an Extra much like toFact, with the same UUID parsing and "synced" state. It also links
 * the parent fact by the UUID of factId and clears factRanking. The BrameTor is an id-only
 * reference set only when brameTorId is present.
 */
fun SyncTrialResponseExtraAPIModel.toExtra(): Extra {
    val extra = Extra()
    extra.id = UUID.fromString(this.id)
    extra.dataset = Dataset(this.datasetId.toString())
    extra.referenceDimId = this.referenceDimensionId
    extra.historyId = UUID.fromString(this.historyId)
    extra.location = this.location?.map()
    extra.timestamp = this.timestamp.toDate()
    extra.createdTimestamp = this.createdTimestamp.toDate()
    extra.visit = this.visitId?.let { Visit(it) }
    extra.deleted = this.isDeleted
    extra.comment = this.comment
    // An empty file name is stored as null, and a null file name stays null. Any other name is
    // kept as it is.
    extra.setFileName(if (this.fileName == "") null else this.fileName)
    extra.filePublicURL = this.fileURL
    extra.fact = Fact(UUID.fromString(this.factId))
    extra.factRanking = null
    extra.state = "synced"
    extra.dimUser = FieldTrialsApplication.getCurrentUser()
    extra.updatedAttributes = null
    extra.brameTor = this.brameTorId?.let { BrameTor().apply { id = it.toString() } }

    this.dimensions.forEach {
        extra.setDimensions(it.order, it.dimensionId ?: "")
    }

    return extra
}

/**
 * The permission takes its trial from the enclosing trial model, because the API model carries
 * only the site and scheduled visit ids.
 */
fun SyncTrialSiteVisitPermissionAPIModel.toSyncTrialPermission(trial: TrialAPIModel): SyncTrialPermission {
    val permission = SyncTrialPermission()
    permission.id = this.id.toString()
    permission.site = this.siteId
    permission.scheduledVisit = this.scheduledVisitId
    permission.trial = trial.id.toString()
    return permission
}

/**
 * The arguments are positional, so their order must match the SyncTreatment constructor. The trial
 * id is taken from the enclosing trial model.
 */
fun SyncTrialTreatmentAPIModel.toSyncTreatment(trial: TrialAPIModel): SyncTreatment = SyncTreatment(
    this.id,
    this.name,
    this.isControl,
    this.isDisabled,
    this.isOptional,
    this.order,
    trial.id,
    this.factors
)

fun TraitActionAPIModel.toTraitAction(): TraitAction {
    val action = TraitAction()
    action.id = this.id.toString()
    // The trigger text is upper-cased and then looked up with valueOf, so the match ignores letter
    // case; text with no matching constant throws IllegalArgumentException.
    action.trigger = TraitActionTrigger.valueOf(this.trigger.uppercase())
    action.sourceBrameTor = BrameTor(this.sourceTraitId.toString())
    action.targetBrameTor = BrameTor(this.targetTraitId.toString())
    action.targetMeasurementValue = this.targetValue
    action.trial = Trial(this.trialId.toString())
    action.type = this.type

    // The extra properties follow the API subtype: a sound action keeps its sound name, and a
    // set-value action gets empty properties. The when expression has no else, so the compiler
    // requires a branch for every subtype.
    action.additionalProperties = when (this) {
        is PlaySoundTraitActionAPIModel -> PlaySoundProperties(this.soundName)
        is SetValueTraitActionAPIModel -> SetValueProperties()
    }

    return action
}
