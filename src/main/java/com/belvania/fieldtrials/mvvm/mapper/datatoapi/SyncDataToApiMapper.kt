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

// Maps sync write models (dimensions, facts, locations, geometries and measurements) to their API models.
@Suppress("UNCHECKED_CAST")
fun SyncWriteDimension.toDimensionAPIModel() =
    SyncDataRequestDimensionAPIModel(
        id = id,
        name = name,
        dimensionMetaId = dimension_meta_id.toInt(),
        newId = "",
        addToDdms = add_to_ddms,
        addToMms = add_to_mms,
        customerId = customer_id,
        partnerId = partner_id,
        countryId = country_id?.toInt(),
        createdFromId = created_from_id,
        lat = lat,
        lng = lng,
    )

/**
 * This has the same field mapping as toDimensionAPIModel, with newId always empty, but it targets
 * the trial request model.
 */
@Suppress("UNCHECKED_CAST")
fun SyncWriteDimension.toSyncTrialRequestDimensionAPIModel() =
    SyncTrialRequestDimensionAPIModel(
        id = id,
        name = name,
        dimensionMetaId = dimension_meta_id.toInt(),
        newId = "",
        addToDdms = add_to_ddms,
        addToMms = add_to_mms,
        customerId = customer_id,
        partnerId = partner_id,
        countryId = country_id?.toInt(),
        createdFromId = created_from_id,
        lat = lat,
        lng = lng,
    )

/**
 * Date.time is milliseconds since the epoch, so the instant is kept exactly.
 */
fun java.util.Date.toKotlinxInstant(): Instant = Instant.fromEpochMilliseconds(time)

fun java.util.Date.toLocalDate(): LocalDate {
    val calendar = java.util.Calendar.getInstance()
    calendar.time = this
    // Calendar.MONTH is zero-based (January = 0), while LocalDate expects 1..12. The fields come
    // from the default time zone, so the same instant can give different dates on different
    // devices.
    return LocalDate(
        calendar.get(java.util.Calendar.YEAR),
        calendar.get(java.util.Calendar.MONTH) + 1,
        calendar.get(java.util.Calendar.DAY_OF_MONTH),
    )
}

/**
 * GeoJSON stores positions as [lng, lat, alt], so index 1 is lat and index 0 is lng. getOrNull
 * yields null for a missing entry, such as alt on a 2D point.
 */
fun GeoJSONPoint.toLocationAPIModel() =
    LocationAPIModel(
        lat = coordinates.getOrNull(1),
        lng = coordinates.getOrNull(0),
        alt = coordinates.getOrNull(2),
        horizontalAccuracy = horizontal_accuracy,
        verticalAccuracy = vertical_accuracy,
        validAt = valid_at?.toKotlinxInstant(),
    )

/**
 * Stored coordinates are Numbers and may be Ints, so each one is widened to Double. A nesting that
 * doesn't match the type throws ClassCastException. An unknown type becomes an empty point without
 * accuracies.
 */
fun GeoJSONGeometry.toGeometryAPIModel(): GeometryAPIModel =
    when (type) {
        "Point" ->
            GeometryAPIModel.PointGeometryValueAPIModel(
                coordinates = (coordinates as List<Number>).map { it.toDouble() },
                horizontalAccuracies = horizontalAccuracies,
            )
        "Polygon" ->
            GeometryAPIModel.PolygonGeometryValueAPIModel(
                coordinates = (coordinates as List<List<List<Number>>>).map { ring ->
                    ring.map { it.map { n -> n.toDouble() } }
                },
                horizontalAccuracies = horizontalAccuracies,
            )
        else -> GeometryAPIModel.PointGeometryValueAPIModel(
            coordinates = listOf(), // empty list as default
        )
    }

fun AbstractFact.toFactMeasurementValueAPIModel(
    brameTor: BrameTor,
): FactMeasurementValueAPIModel? {
    // The type checks run in this order and the first match wins, so multi-picture is handled
    // before the geo, picture and simple cases.
    if (BrameTorType.isMultiPicturesType(brameTor.type)) {
        return this.getMeasurement(brameTor.internalOrder)
            .let { measurement ->
                MultiPicture(measurement)
            }
            .let { multiPicture ->
                multiPicture.items.map {
                    // created is required and modified is optional. Instant.parse throws on a
                    // string that isn't ISO-8601.
                    MultiPictureValueAPIModel(
                        id = it.id,
                        url = it.url,
                        name = it.name,
                        comment = it.comment,
                        modified = it.modified?.let { it1 -> Instant.parse(it1) },
                        created = Instant.Companion.parse(it.created),
                    )
                }
            }
            .let { items ->
                FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel(
                    measurements = items,
                )
            }
    } else if (BrameTorType.isGeoType(brameTor.type) || BrameTorType.isLocationType(brameTor.type)) {
        // Geo and location measurements are both sent as geometry. If the stored value doesn't
        // parse, the whole result is null.
        return GeoJSONShape.parse(this.getMeasurement(brameTor.internalOrder))
            ?.let { shape ->
                FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel(
                    value = shape.geometry.toGeometryAPIModel(),
                    calculatedProperties = GeometryValuePropertiesAPIModel(
                        area = shape.area(),
                    ),
                )
            }
    } else if (BrameTorType.isPictureType(brameTor.type)) {
        return this.getMeasurement(brameTor.internalOrder)
            .let { measurement ->
                FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel(
                    measurement,
                    "",
                )
            }
    } else {
        // Any other type is sent as the raw value together with the unit stored at the same
        // internalOrder.
        return this.getMeasurement(brameTor.internalOrder)
            .let { measurement ->
                FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel(
                    measurement = measurement,
                    unit = this.getMeasurementUnit(brameTor.internalOrder),
                )
            }
    }
}

/**
 * Derived measurements are left out. Every other meta gets one entry, even when its value is null.
 */
@Suppress("UNCHECKED_CAST")
fun <T : AbstractFact> BaseSyncFact<T>.getFactMeasurementEntryAPIModel(): List<FactMeasurementEntryAPIModel> =
    this.fact.dataset
        .getMeasurementMetas()
        .filter { !it.derived }
        .map { meta ->
            FactMeasurementEntryAPIModel(
                brameTorId = meta.id.toInt(),
                value = this.fact.toFactMeasurementValueAPIModel(meta),
            )
        }

/**
 * fact is cast to Fact for its dimensions, so any other AbstractFact subtype throws
 * ClassCastException here.
 */
@Suppress("UNCHECKED_CAST")
// Convert SyncFact to SyncTrialRequestFactAPIModel
fun SyncFact.toSyncTrialRequestFactAPIModel(): SyncTrialRequestFactAPIModel =
    SyncTrialRequestFactAPIModel(
        id = id,
        deleted = deleted,
        datasetId = dataset_id.toInt(),
        timestamp = timestamp.toKotlinxInstant(),
        createdTimestamp = created_timestamp.toKotlinxInstant(),
        location = location?.toLocationAPIModel(),
        userEmail = user_email,
        visitId = visit_id,
        historyId = history_id,
        treatmentId = treatment_id,
        updatedAttrs = updated_attrs,
        referenceDimId = reference_dim_id,
        measurements = this.getFactMeasurementEntryAPIModel(),
        dimensions = (this.fact as Fact).getDimensions().toFactDimensionEntryAPIModel(),
    )
