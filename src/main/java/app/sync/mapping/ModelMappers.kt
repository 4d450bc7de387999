/*
 * Converts trial data between three forms: the sync API response models sent by the server, the
 * local database models, and the request records sent back on upload. Inbound, saveSyncResult
 * walks a changed trial response, maps each collection with the matching to… extension, and saves
 * the result through the shared DatabaseOpenHelper and MetaCache; clearTrialData removes the
 * synced rows of trials that are not kept. Outbound, the Sync* write wrappers become request
 * records, and fact measurements are read back out of numbered columns by toMeasurementValue.
 * Facts, plots and dimensions keep values in fixed numbered fields, so the setter and getter
 * helpers turn a slot index into a field. Geometry travels as GeoJSON-style coordinate lists and
 * is stored as the string form of a GeoJSONShape.
 */
package app.sync.mapping

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import app.sync.core.MetaCache
import com.belvania.fieldtrials.backend.db.dao.StaffPermissionDao
import com.belvania.fieldtrials.backend.db.dao.TraitActionDao
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel as LocationApiModel
import com.belvania.fieldtrials.utils.Dao
import app.messages.android.DateConverter
import app.messages.android.DateFormats
import com.belvania.fieldtrials.utils.JSONUtils
import networking.models.response.Action
import networking.models.response.AICanopyTraitActionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import networking.models.response.AttributeChoiceListAPIModel
import networking.models.response.AttributeMetaAPIModel
import networking.models.response.FactAttributeDto
import networking.models.response.FactMeasurementValueAPIModel
import networking.models.response.GeometryAPIModel
import networking.models.response.GeometryValuePropertiesAPIModel
import networking.models.response.BrameTorValidationAPIModel
import networking.models.response.BrameTorValidationPrecisionAPIModel
import networking.models.response.MultiPictureValueAPIModel
import networking.models.response.PlaySoundTraitActionAPIModel
import networking.models.response.SetValueTraitActionAPIModel
import networking.models.response.StandardCanopyTraitActionAPIModel
import networking.models.response.toValueString
import networking.request.ChangeReasonLogAPIModel
import networking.request.FeedbackAPIModel
import networking.request.VisitAPIModel
import networking.request.VisitLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestDimensionAPIModel
import app.sync5.SyncDataRequestPlotAPIModel
import app.sync6.SyncDataRequestFact
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestDimensionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestExtraAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestExtraLogAPIModel
import app.sync6.SyncTrialRequestFactAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestPlotAPIModel
import sync.trial.SyncTrialBrameTorPictureAPIModel
import sync.trial.SyncTrialMeasurementTypeAPIModel
import sync.trial.SyncTrialDatasetAPIModel
import sync.trial.SyncTrialDatasetDimensionMetaAPIModel
import sync.trial.SyncTrialDimensionAPIModel
import sync.trial.SyncTrialDimensionMetaAPIModel
import sync.trial.SyncTrialDocumentAPIModel
import sync.trial.SyncTrialMeasurementChoiceAPIModel
import sync.trial.SyncTrialBrameTorAPIModel
import sync.trial.SyncTrialResponse
import sync.trial.SyncTrialResponseExtraAPIModel
import sync.trial.SyncTrialResponseFactAPIModel
import sync.trial.SyncTrialResponsePlotAPIModel
import sync.trial.SyncTrialScheduledVisitAPIModel
import sync.trial.SyncTrialScheduledVisitObservationAPIModel
import sync.trial.SyncTrialSiteAPIModel
import sync.trial.SyncTrialTreatmentAPIModel
import sync.trial.SyncTrialVisitAPIModel
import sync.trial.SyncTrialSiteVisitPermissionAPIModel
import sync.trial.TrialAPIModel

import com.google.android.gms.maps.model.LatLng
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.models.AbstractDimension
import com.belvania.fieldtrials.backend.db.models.AbstractFact
import com.belvania.fieldtrials.backend.db.models.AbstractModelWithDimensions
import com.belvania.fieldtrials.backend.db.models.AttributeChoice
import com.belvania.fieldtrials.backend.db.models.AttributeChoiceList
import com.belvania.fieldtrials.backend.db.models.AttributeMeta
import com.belvania.fieldtrials.backend.db.models.ChangeReasonLog
import com.belvania.fieldtrials.backend.db.models.Customer
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.DimensionMeta
import com.belvania.fieldtrials.backend.db.models.Extra
import com.belvania.fieldtrials.backend.db.models.Fact
import com.belvania.fieldtrials.backend.db.models.GeoJSONGeometry
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.backend.db.models.GeoJSONShape
import com.belvania.fieldtrials.backend.db.models.MMLimitTo
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture
import com.belvania.fieldtrials.backend.db.models.BrameTorType
import com.belvania.fieldtrials.backend.db.models.MeasurementType
import com.belvania.fieldtrials.backend.db.models.MultiPicture
import com.belvania.fieldtrials.backend.db.models.Partner
import com.belvania.fieldtrials.backend.db.models.Plot
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation
import com.belvania.fieldtrials.backend.db.models.Site
import com.belvania.fieldtrials.backend.db.models.StaffPermission
import com.belvania.fieldtrials.backend.db.models.Treatment
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.TrialCustomer
import com.belvania.fieldtrials.backend.db.models.TrialCustomerDimension
import com.belvania.fieldtrials.backend.db.models.TrialDocument
import com.belvania.fieldtrials.backend.db.models.TrialLimitTo
import com.belvania.fieldtrials.backend.db.models.Unit
import com.belvania.fieldtrials.backend.db.models.UnitSystem
import com.belvania.fieldtrials.backend.db.models.Validation
import com.belvania.fieldtrials.backend.db.models.Visit
import com.belvania.fieldtrials.views.widgets.helpers.IdOrDate
import com.belvania.fieldtrials.backend.db.models.traitAction.PlaySoundProperties
import com.belvania.fieldtrials.backend.db.models.traitAction.SetValueProperties
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitAction
import com.belvania.fieldtrials.backend.db.models.traitAction.TraitActionTrigger
import com.belvania.fieldtrials.sync.api.data.BaseSyncFact
import com.belvania.fieldtrials.sync.api.data.SyncAttributeChoiceList
import com.belvania.fieldtrials.sync.api.data.SyncAttributeMeta
import com.belvania.fieldtrials.sync.api.data.SyncDataset
import com.belvania.fieldtrials.sync.api.data.SyncDatasetDimensionMeta
import com.belvania.fieldtrials.sync.api.data.SyncDimension
import com.belvania.fieldtrials.sync.api.data.SyncDimensionMeta
import com.belvania.fieldtrials.sync.api.data.SyncExtra
import com.belvania.fieldtrials.sync.api.data.SyncExtraLog
import com.belvania.fieldtrials.sync.api.data.SyncFact
import com.belvania.fieldtrials.sync.api.data.SyncFactLog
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
import com.belvania.fieldtrials.sync.api.data.SyncTrialPermission
import com.belvania.fieldtrials.sync.api.data.SyncVisit
import com.belvania.fieldtrials.sync.api.data.SyncVisitLog
import com.belvania.fieldtrials.sync.api.data.SyncWriteDimension
import com.belvania.fieldtrials.sync.api.data.SyncWriteFeedback
import com.belvania.fieldtrials.sync.api.data.SyncWritePlot

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Builds the API geometry from a stored GeoJSON geometry by its type string. "Point" expects a
 * flat list of numbers and "Polygon" a list of rings of points. The casts are unchecked, so a list
 * with different nesting fails only when its elements are converted, with a ClassCastException.
 * Numbers are widened to Double, so an Int coordinate 5 becomes 5.0. Any other type string,
 * including a different case such as "point", yields a point with an empty coordinate list and no
 * accuracies passed.
 */
fun GeoJSONGeometry.toGeoShape(): GeometryAPIModel {
    return when (type) {
        "Point" -> GeometryAPIModel.PointGeometryValueAPIModel(
            coordinates = (coordinates as List<Number>).map { it.toDouble() },
            accuracies = horizontalAccuracies
        )
        "Polygon" -> GeometryAPIModel.PolygonGeometryValueAPIModel(
            coordinates = (coordinates as List<List<List<Number>>>).map { ring ->
                ring.map { point -> point.map { it.toDouble() } }
            },
            accuracies = horizontalAccuracies
        )
        else -> GeometryAPIModel.PointGeometryValueAPIModel(coordinates = emptyList())
    }
}

/**
 * Stores a geometry measurement as the string that geometryToJson builds from its GeoJSONShape.
 */
fun FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel.geoShapeValueToJson() : String{
    return geometry.geometryToJson()
}

/**
 * Serializes the whole single-picture value object, not just its URL, through JSONUtils.mapper.
 * toValueUpdate stores this text as the measurement and keeps the picture URL in its own slot.
 */
fun FactMeasurementValueAPIModel.FactMeasurementSinglePictureValueAPIModel.jsonValueToString() : String{
    return JSONUtils.mapper.writeValueAsString(value)
}

/**
 * Turns API geometry into the string form of a GeoJSONShape. Coordinates arrive longitude first,
 * as in GeoJSON, so index 1 becomes the LatLng latitude. For example, a point [4.9, 52.3] becomes
 * LatLng(52.3, 4.9). A point with fewer than two numbers throws IndexOutOfBoundsException.
 */
fun GeometryAPIModel.geometryToJson(): String {
    val shape = GeoJSONShape()

    when(this){
        is GeometryAPIModel.PointGeometryValueAPIModel -> {
            shape.setCoords(listOf(
                LatLng(this.coordinates[1], this.coordinates[0])
            ))
        }
        is GeometryAPIModel.PolygonGeometryValueAPIModel -> {
            // Only the first ring of a polygon is kept, which in GeoJSON is the outer boundary, so
            // any inner rings are dropped. A polygon with no rings throws on coordinates[0]. Each
            // ring point is swapped the same way as a single point.
            shape.setCoords(this.coordinates[0].map { coord ->
                LatLng(
                    coord[1],
                    coord[0]
                )
            })
        }
    }

    // The returned text is whatever GeoJSONShape.toString produces for the collected coordinates.
    // toValueUpdate writes this text into the measurement slot for geometry values.
    return shape.toString()
}

/**
 * Keeps millisecond precision: Date.time is already epoch milliseconds, so nothing is rounded.
 */
fun Date.toTimestamp(): Instant {
    return Instant.fromEpochMilliseconds(this.time)
}
/**
 * Reads the calendar fields in the device's default time zone. A Date near midnight can therefore
 * land on a different day depending on where the device is. Calendar.MONTH is zero-based, which is
 * why 1 is added: January is 0 and becomes month 1.
 */
fun Date.toLocalDate(): LocalDate {
    val calendar = Calendar.getInstance()
    calendar.time = this
    return LocalDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
}

/**
 * Builds the stored point from latitude, longitude, altitude and both accuracies. validUntil is
 * converted from an Instant only when it is present and stays null otherwise.
 */
fun LocationApiModel.toGeoJsonPoint(): GeoJSONPoint {
    return GeoJSONPoint.fromParts(latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy, validUntil?.let { DateConverter.fromInstant(it) })
}

/**
 * Reverses toGeoJsonPoint for upload by reading the stored coordinate list in swapped order: index
 * 1 fills the first constructor argument and index 0 the second. getOrNull turns missing entries
 * into null instead of throwing. A two-element list therefore gives a null altitude, and an empty
 * list gives null for all three. valid_at keeps millisecond precision through toTimestamp.
 */
fun GeoJSONPoint.toLocationFix(): LocationApiModel{
    return LocationApiModel(
        coordinates.getOrNull(1),
        coordinates.getOrNull(0),
        coordinates.getOrNull(2),
        horizontal_accuracy,
        vertical_accuracy,
        valid_at?.toTimestamp()
    )
}

/**
 * Maps a measurement choice. The value becomes a Double. A missing file name or URL becomes an
 * empty string, so neither field is null after mapping.
 */
fun SyncTrialMeasurementChoiceAPIModel.toChoiceModel(): MeasurementChoice {
    val dbChoice = MeasurementChoice()
    dbChoice.id = id.toString()
    // The MeasurementType is built from the id alone; no lookup happens here.
    dbChoice.measurementType = MeasurementType(measurementTypeId.toString())
    dbChoice.name = name
    dbChoice.value = value.toDouble()
    dbChoice.fileName = fileName ?: ""
    dbChoice.filePublicURL = fileURL ?: ""
    return dbChoice
}

/**
 * Maps one trait definition of a dataset, which saveSyncResult takes from the trial's
 * measurementMetas list. The optional references (unit, measurement type, dataset dimension meta
 * and dimension meta) are set only when the server sends their id, and stay null otherwise. File
 * name and URL are always reset to empty strings here, whatever the server holds.
 */
fun SyncTrialBrameTorAPIModel.toBrameTor(): BrameTor {
    val mesMeta = BrameTor()
    mesMeta.id = id.toString()
    mesMeta.dataset = Dataset(datasetId.toString())
    mesMeta.name = name
    mesMeta.code = code
    mesMeta.order = order
    mesMeta.internalOrder = internalOrder
    mesMeta.type = type
    mesMeta.unit = unitId?.let { Unit(it.toString()) }
    // Validation bounds and precision are converted by toValidation below.
    mesMeta.setValidation(validation.toValidation())
    mesMeta.measurementType = measurementTypeId?.let { MeasurementType(it.toString()) }
    mesMeta.datasetDimensionMeta = datasetDimensionMetaId?.let { DatasetDimensionMeta(it.toString()) }
    mesMeta.helpText = help
    mesMeta.dimensionMeta = dimensionMetaId?.let { DimensionMeta(it.toString()) }
    mesMeta.allowCreateDimension = shouldAllowCreatingDimension
    mesMeta.autoFill = shouldAutoFill
    mesMeta.useForPlantingDate = shouldUseForPlantingDate
    mesMeta.disableGpsPrecisionCheck = isLocationPrecisionCheckDisabled
    mesMeta.derived = isDerived
    // Depends only on presence: an empty derivedTraits list still sets true, and the flag is false
    // only when derivedTraits is null.
    mesMeta.shouldBeCalculated = derivedTraits != null
    mesMeta.fileName = ""
    mesMeta.filePublicURL = ""
    // Each selectable dimension becomes an MMLimitTo whose order is its position in
    // dimensionsToSelect; for example, ids ["d7", "d3"] get orders 0 and 1. The back-reference to
    // mesMeta ties each entry to this trait. Duplicate ids produce duplicate entries.
    dimensionsToSelect.forEachIndexed { index, dimId ->
        mesMeta.limitTo.add(MMLimitTo().also { ddmlt ->
            ddmlt.order = index
            ddmlt.dimension = Dimension(dimId)
            ddmlt.brameTor = mesMeta
        })
    }
    // Replaces trialLimitTo as a whole with one TrialLimitTo per id, unlike limitTo above, which
    // is appended to.
    mesMeta.trialLimitTo = trialLimitTos.map { trialDimensionId ->
        TrialLimitTo(mesMeta, Dimension(trialDimensionId))
    }
    return mesMeta
}

/**
 * Copies a picture attached to a trait, with the trait referenced by id only. File name and URL
 * are copied as given, without the empty-string defaults that toChoiceModel applies.
 */
fun SyncTrialBrameTorPictureAPIModel.toBrameTorPicture(): BrameTorPicture {
    val mesMetaPic = BrameTorPicture()
    mesMetaPic.id = id.toString()
    mesMetaPic.brameTor = BrameTor(brameTorId.toString())
    mesMetaPic.description = description
    mesMetaPic.fileName = fileName
    mesMetaPic.filePublicURL = fileURL
    return mesMetaPic

}

/**
 * Copies the id, name and rating flag of a measurement type.
 */
fun SyncTrialMeasurementTypeAPIModel.toMeasurementType(): MeasurementType {
    val mesType = MeasurementType()
    mesType.id = id.toString()
    mesType.name = name
    mesType.rating = isRating
    return mesType
}

/**
 * The timestamps are kept as their toString text, which for a kotlinx Instant is ISO-8601.
 * toMeasurementValue later reads that text back with Instant.parse. Null timestamps stay null.
 */
fun MultiPictureValueAPIModel.toMultiPictureItem(): MultiPicture.MultiPictureItem {
    return MultiPicture.MultiPictureItem().also {
        it.id = id
        it.name = name
        it.created = createdAt?.toString()
        it.url = url
        it.modified = modifiedAt?.toString()
        it.comment = comment
    }
}

/**
 * Returns the list together with its choices so that the caller can save the list before the
 * choices that point to it, as saveSyncResult does. Every choice refers to the same list instance.
 * An empty choices array gives an empty second element.
 */
fun AttributeChoiceListAPIModel.toAttributeChoiceListPair(): Pair<AttributeChoiceList, List<AttributeChoice>> {
    val attrChoiceList = AttributeChoiceList(name)
    attrChoiceList.id = id.toString()
    val choices = choices.map {ach ->
        val attrChoice = AttributeChoice()
        attrChoice.id = ach.id.toString()
        attrChoice.name = ach.name
        attrChoice.choiceList = attrChoiceList
        attrChoice
    }

    return Pair(attrChoiceList, choices)

}

/**
 * The order is always set to 0 here, while internalOrder comes from the server. toDimension later
 * uses that internalOrder to choose the attr_N field of a dimension, so it must stay within 0 to
 * 63 to be stored.
 */
fun AttributeMetaAPIModel.toAttributeMeta(): AttributeMeta {
    val attribMeta = AttributeMeta()
    attribMeta.id = id.toString()
    attribMeta.name = name
    attribMeta.code = code
    attribMeta.order = 0
    attribMeta.internalOrder = internalOrder
    attribMeta.type = type
    attribMeta.dimensionMeta = DimensionMeta(dimensionMetaId.toString())
    // The choice list is linked only when the server sends an id. It is built from the id alone,
    // so its name is not filled in by this mapping. Without an id, choiceList keeps the default
    // set by AttributeMeta.
    if(choiceListId != null){
        val choiceList = AttributeChoiceList()
        choiceList.id = choiceListId.toString()
        attribMeta.choiceList = choiceList
    }

    return attribMeta
}

/**
 * Maps a dataset. The caller passes the trial id, and the Trial is built from that id alone.
 */
fun SyncTrialDatasetAPIModel.toDataset(trialId: Int): Dataset {
    val ds = Dataset()
    ds.id = id.toString()
    ds.canAddFact = canAddFact
    ds.forceSiteSelection = shouldForceSiteSelection
    ds.imageResolutionHeight = imageResolutionHeight
    ds.imageResolutionWidth = imageResolutionWidth
    ds.name = name
    ds.code = code
    ds.order = order
    ds.skipDimensionSelection = shouldSkipDimensionSelection
    ds.trial = Trial(trialId.toString())
    return ds
}

/**
 * Maps the link between a dataset and a dimension meta. The trial id comes from the caller, and
 * the dataset and dimension meta are referenced by id.
 */
fun SyncTrialDatasetDimensionMetaAPIModel.toDatasetDimensionMeta(trialId: Int): DatasetDimensionMeta {
    val ddm = DatasetDimensionMeta()
    ddm.id = id.toString()
    ddm.dataset = Dataset(datasetId.toString())
    ddm.dimensionMeta = DimensionMeta(dimensionMetaId.toString())
    ddm.order = order
    ddm.internalOrder = internalOrder
    ddm.visibility = visibility
    ddm.useForPlot = shouldUseForPlot
    ddm.required = isRequired
    ddm.allowCreate = shouldAllowCreation
    ddm.trial = Trial(trialId.toString())
    // Each linked dimension becomes a DDMLimitTo that keeps its server id and points back to ddm
    // and to its Dimension. It also carries the optional flag and a name override. Entries are
    // appended in server order.
    linkedDimensions.forEach { linkedDimension ->
        ddm.limitTo.add(DDMLimitTo().also {
            it.id = linkedDimension.id.toString()
            it.datasetDimensionMeta = ddm
            it.dimension = Dimension(linkedDimension.dimensionId)
            it.optional = linkedDimension.isOptional
            it.nameOverride = linkedDimension.nameOverride
        })
    }

    return ddm
}

/**
 * Builds a dimension marked "synced" whose createdTimestamp is the device time at mapping, not a
 * server value. A missing anonymized code is stored as an empty string.
 */
fun SyncTrialDimensionAPIModel.toDimension(metaCache: MetaCache, db: DatabaseOpenHelper): Dimension{
    val dim = Dimension()
    dim.id = id
    dim.dimensionMeta = DimensionMeta(dimensionMetaId.toString())
    dim.name = name
    dim.anonymizedCode = anonymizedCode ?: ""
    dim.state = "synced"
    dim.createdTimestamp = Date()

    // Each attribute is placed by looking up its meta in the MetaCache. The meta's internalOrder
    // picks the attr_N field and toValueString gives the text; for example, a meta with
    // internalOrder 3 fills attr_3. An attribute whose meta the cache does not return is skipped
    // without error. saveSyncResult saves attribute metas before it maps dimensions.
    attributes.forEach { attrAttr ->
        metaCache.getAttributeMeta(db, attrAttr.id.toString())?.let {
            dim.setDimensionAttr(
                it.internalOrder,
                attrAttr.toValueString()
            )
        }
    }
    return dim
}

/**
 * Copies the id, name, slug and date flag of a dimension meta.
 */
fun SyncTrialDimensionMetaAPIModel.toDimensionMeta(): DimensionMeta {
    return DimensionMeta().apply {
        id = this@toDimensionMeta.id.toString()
        name = this@toDimensionMeta.name
        slug = this@toDimensionMeta.slug
        isDate = this@toDimensionMeta.isDate
    }
}

/**
 * Maps a server extra record into a local Extra marked "synced", with factRanking and
 * updatedAttributes cleared. UUID.fromString throws IllegalArgumentException when id or historyId
 * is not a valid UUID. saveSyncResult does not catch that exception, so it ends the whole save.
 */
fun SyncTrialResponseExtraAPIModel.toExtra(localFileNames: Set<String>): Extra {
    val ex = Extra()
    ex.id = UUID.fromString(id)
    ex.dataset = Dataset(this.datasetId.toString())
    ex.referenceDimId = referenceDimensionId
    ex.historyId = UUID.fromString(historyId)
    ex.setLocation(location?.toGeoJsonPoint())
    // Both timestamps come from server Instants through DateConverter, so they reflect server
    // times and not the device clock.
    ex.timestamp = DateConverter.fromInstant(timestamp)
    ex.createdTimestamp = DateConverter.fromInstant(createdTimestamp)
    ex.visit = visitId?.let { Visit(it) }
    ex.deleted = isDeleted
    ex.comment = comment

    // An empty file name is stored as null, so after mapping an empty name and a missing one look
    // the same.
    ex.setFileName(if (fileName == "") null else fileName)

    // fileUploaded below is true when a URL is present or the file is not on this device. For
    // example, no URL with "p1.jpg" in localFileNames gives false, while the same name with a URL,
    // or a name that is not local, gives true.
    ex.filePublicURL = fileURL
    ex.fact = factId?.let { Fact(UUID.fromString(it)) }
    ex.factRanking = null
    ex.state = "synced"
    ex.updatedAttributes = null
    // The trait is referenced by a fresh BrameTor that carries only the id.
    ex.brameTor = brameTorId?.let { metaId -> BrameTor().also {
        it.id = metaId.toString()
    } }
    //If the fileURL was provided, it has been uploaded
    ex.fileUploaded = !fileURL.orEmpty().isBlank() || !localFileNames.contains(fileName)
    // Each dimension goes into the dim_N slot given by its order, and a missing dimension id is
    // stored as an empty string. An order above 64 makes setDimensionValue throw.
    this.dimensions.forEach {apiDim ->
        ex.setDimensionValue(apiDim.order, apiDim.dimensionId ?: "")
    }
    return ex
}

/**
 * Maps a server fact, marked "synced" with no pending updated attributes. Each measurement's id is
 * used as the slot index, so id 5 writes mes_5, mes_unit_5, mes_file_url_5 and mes_uploaded_5.
 * Measurements with a null value leave all four slots at the defaults of a new Fact. The UUID
 * parsing throws for malformed ids, as it does in toExtra.
 */
fun SyncTrialResponseFactAPIModel.toFact(localFileNames: Set<String>): Fact {
    val fact = Fact()
    fact.id = UUID.fromString(id)
    fact.dataset = Dataset(this.datasetId.toString())
    fact.referenceDimId = referenceDimensionId
    fact.historyId = UUID.fromString(historyId)
    fact.setLocation(location?.toGeoJsonPoint())
    fact.timestamp = DateConverter.fromInstant(timestamp)
    fact.createdTimestamp = DateConverter.fromInstant(createdTimestamp)
    fact.visit = visitId?.let { Visit(it) }
    fact.deleted = isDeleted
    fact.state = "synced"
    fact.updatedAttributes = null
    fact.treatment = treatmentId?.let { Treatment(it.toString()) }

    this.measurements.forEach { factMeasurement ->
        //Ignore the empty measurements.
        factMeasurement.value?.let{
            // A single conversion produces all four slot values, so value, unit, URL and upload
            // flag for one measurement always come from the same branch.
            val valueUpdate = it.toValueUpdate(localFileNames)

            fact.setMeasurement(factMeasurement.id, valueUpdate.value)
            fact.setMeasurementUnit(factMeasurement.id, valueUpdate.unit)
            fact.setMeasurementFileUrl(factMeasurement.id, valueUpdate.url)
            fact.setMeasurementUploaded(factMeasurement.id, valueUpdate.uploaded)
        }
    }

    // Dimensions are placed as in toExtra: the slot comes from the order, and a null id becomes an
    // empty string.
    this.dimensions.forEach { fDim ->
        fact.setDimensionValue(fDim.order, fDim.dimensionId ?: "")
    }

    return fact
}
/**
 * Chooses the stored value, unit, URL and upload flag by the kind of measurement value. Only the
 * simple and multi-picture kinds can report a file as not uploaded; file, geometry and
 * single-picture values are always marked uploaded. For example, value "IMG_2.jpg" with no unit
 * and that name in localFileNames gives uploaded false, while a unit id or a value such as "12.5"
 * that is not in the set gives true. The when is an expression with no else, so every subtype
 * needs a branch.
 */
fun FactMeasurementValueAPIModel.toValueUpdate(localFileNames: Set<String>): FileAttributeValues{

    return when(this){
        is FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel -> FileAttributeValues(value, unitId, null,
            //Uploaded unless the value has no unit and names a locally stored file
            uploaded = unitId != null || !localFileNames.contains(value)
        )
        is FactMeasurementValueAPIModel.FactMeasurementWithFileValueAPIModel -> FileAttributeValues(fileName, null, fileURL, true)
        is FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel -> FileAttributeValues(this.geoShapeValueToJson(), null, null, true)
        is FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel -> this.toMultiPictureJson(localFileNames).let {
            // The pair from toMultiPictureJson supplies the JSON text and the upload flag; no URL
            // is kept for the slot.
            FileAttributeValues(it.first, null, null, it.second)
        }
        is FactMeasurementValueAPIModel.FactMeasurementSinglePictureValueAPIModel -> {
            // The slot keeps the serialized picture object, with the picture's URL stored
            // separately in the file-URL slot.
            FileAttributeValues(this.jsonValueToString(), null, value.url, true)
        }
    }
}
/**
 * Rebuilds the pictures as a MultiPicture and returns its JSON along with a flag. The flag is
 * false once a picture without URL is found whose name is in localFileNames. The flag is a var
 * captured by map, which runs eagerly inside also, so its final value is set before the pair is
 * built. For example, [A with URL, B without URL and stored locally] gives false, and [A without
 * URL, not local] gives true.
 */
fun FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel.toMultiPictureJson(localFileNames: Set<String>): Pair<String, Boolean> {
    var containsNewPicture : Boolean = false
    return MultiPicture().also {
        val items = this.value.map { i ->
            val item = i.toMultiPictureItem()

            //A picture without URL whose file is stored locally has not been uploaded yet
            if (!containsNewPicture && i.url == null) {
                // This assigns rather than ORs: a URL-less item that is not local sets false
                // again. That only matters before any item has set true, because the if skips
                // every later item once containsNewPicture is true.
                containsNewPicture = localFileNames.contains(i.name)
            }

            item
        }

        it.items.addAll(items)
    }.toJSON() to !containsNewPicture
}

/**
 * Writes url into mes_file_url_<index>. The require rejects indices above 80 with
 * IllegalArgumentException. Indices 0 to 79 have a branch, and any other index that passes the
 * check, such as 80 or a negative number, assigns nothing because the when has no else. This
 * setter is declared on Fact only, not on AbstractFact.
 */
fun Fact.setMeasurementFileUrl(index: Int, url: String?) {
    require(index <= 80)
    when (index) {
        0 -> mes_file_url_0 = url
        1 -> mes_file_url_1 = url
        2 -> mes_file_url_2 = url
        3 -> mes_file_url_3 = url
        4 -> mes_file_url_4 = url
        5 -> mes_file_url_5 = url
        6 -> mes_file_url_6 = url
        7 -> mes_file_url_7 = url
        8 -> mes_file_url_8 = url
        9 -> mes_file_url_9 = url
        10 -> mes_file_url_10 = url
        11 -> mes_file_url_11 = url
        12 -> mes_file_url_12 = url
        13 -> mes_file_url_13 = url
        14 -> mes_file_url_14 = url
        15 -> mes_file_url_15 = url
        16 -> mes_file_url_16 = url
        17 -> mes_file_url_17 = url
        18 -> mes_file_url_18 = url
        19 -> mes_file_url_19 = url
        20 -> mes_file_url_20 = url
        21 -> mes_file_url_21 = url
        22 -> mes_file_url_22 = url
        23 -> mes_file_url_23 = url
        24 -> mes_file_url_24 = url
        25 -> mes_file_url_25 = url
        26 -> mes_file_url_26 = url
        27 -> mes_file_url_27 = url
        28 -> mes_file_url_28 = url
        29 -> mes_file_url_29 = url
        30 -> mes_file_url_30 = url
        31 -> mes_file_url_31 = url
        32 -> mes_file_url_32 = url
        33 -> mes_file_url_33 = url
        34 -> mes_file_url_34 = url
        35 -> mes_file_url_35 = url
        36 -> mes_file_url_36 = url
        37 -> mes_file_url_37 = url
        38 -> mes_file_url_38 = url
        39 -> mes_file_url_39 = url
        40 -> mes_file_url_40 = url
        41 -> mes_file_url_41 = url
        42 -> mes_file_url_42 = url
        43 -> mes_file_url_43 = url
        44 -> mes_file_url_44 = url
        45 -> mes_file_url_45 = url
        46 -> mes_file_url_46 = url
        47 -> mes_file_url_47 = url
        48 -> mes_file_url_48 = url
        49 -> mes_file_url_49 = url
        50 -> mes_file_url_50 = url
        51 -> mes_file_url_51 = url
        52 -> mes_file_url_52 = url
        53 -> mes_file_url_53 = url
        54 -> mes_file_url_54 = url
        55 -> mes_file_url_55 = url
        56 -> mes_file_url_56 = url
        57 -> mes_file_url_57 = url
        58 -> mes_file_url_58 = url
        59 -> mes_file_url_59 = url
        60 -> mes_file_url_60 = url
        61 -> mes_file_url_61 = url
        62 -> mes_file_url_62 = url
        63 -> mes_file_url_63 = url
        64 -> mes_file_url_64 = url
        65 -> mes_file_url_65 = url
        66 -> mes_file_url_66 = url
        67 -> mes_file_url_67 = url
        68 -> mes_file_url_68 = url
        69 -> mes_file_url_69 = url
        70 -> mes_file_url_70 = url
        71 -> mes_file_url_71 = url
        72 -> mes_file_url_72 = url
        73 -> mes_file_url_73 = url
        74 -> mes_file_url_74 = url
        75 -> mes_file_url_75 = url
        76 -> mes_file_url_76 = url
        77 -> mes_file_url_77 = url
        78 -> mes_file_url_78 = url
        79 -> mes_file_url_79 = url

    }
}

/**
 * Writes mes into mes_<index>, with the same index rules as setMeasurementFileUrl. getMeasurement
 * reads the same field back, and toMeasurementValue uses it to rebuild values for upload.
 */
fun AbstractFact.setMeasurement(index: Int, mes: String?){
    require(index <= 80)
    when (index) {
        0 -> mes_0 = mes
        1 -> mes_1 = mes
        2 -> mes_2 = mes
        3 -> mes_3 = mes
        4 -> mes_4 = mes
        5 -> mes_5 = mes
        6 -> mes_6 = mes
        7 -> mes_7 = mes
        8 -> mes_8 = mes
        9 -> mes_9 = mes
        10 ->  mes_10 = mes
        11 ->  mes_11 = mes
        12 ->  mes_12 = mes
        13 ->  mes_13 = mes
        14 ->  mes_14 = mes
        15 ->  mes_15 = mes
        16 ->  mes_16 = mes
        17 ->  mes_17 = mes
        18 ->  mes_18 = mes
        19 ->  mes_19 = mes
        20 ->  mes_20 = mes
        21 ->  mes_21 = mes
        22 ->  mes_22 = mes
        23 ->  mes_23 = mes
        24 ->  mes_24 = mes
        25 ->  mes_25 = mes
        26 ->  mes_26 = mes
        27 ->  mes_27 = mes
        28 ->  mes_28 = mes
        29 ->  mes_29 = mes
        30 ->  mes_30 = mes
        31 ->  mes_31 = mes
        32 ->  mes_32 = mes
        33 ->  mes_33 = mes
        34 ->  mes_34 = mes
        35 ->  mes_35 = mes
        36 ->  mes_36 = mes
        37 ->  mes_37 = mes
        38 ->  mes_38 = mes
        39 ->  mes_39 = mes
        40 ->  mes_40 = mes
        41 ->  mes_41 = mes
        42 ->  mes_42 = mes
        43 ->  mes_43 = mes
        44 ->  mes_44 = mes
        45 ->  mes_45 = mes
        46 ->  mes_46 = mes
        47 ->  mes_47 = mes
        48 ->  mes_48 = mes
        49 ->  mes_49 = mes
        50 ->  mes_50 = mes
        51 ->  mes_51 = mes
        52 ->  mes_52 = mes
        53 ->  mes_53 = mes
        54 ->  mes_54 = mes
        55 ->  mes_55 = mes
        56 ->  mes_56 = mes
        57 ->  mes_57 = mes
        58 ->  mes_58 = mes
        59 ->  mes_59 = mes
        60 ->  mes_60 = mes
        61 ->  mes_61 = mes
        62 ->  mes_62 = mes
        63 ->  mes_63 = mes
        64 ->  mes_64 = mes
        65 ->  mes_65 = mes
        66 ->  mes_66 = mes
        67 ->  mes_67 = mes
        68 ->  mes_68 = mes
        69 ->  mes_69 = mes
        70 ->  mes_70 = mes
        71 ->  mes_71 = mes
        72 ->  mes_72 = mes
        73 ->  mes_73 = mes
        74 ->  mes_74 = mes
        75 ->  mes_75 = mes
        76 ->  mes_76 = mes
        77 ->  mes_77 = mes
        78 ->  mes_78 = mes
        79 ->  mes_79 = mes
    }
}

/**
 * Writes unit into mes_unit_<index>, with the same index rules as setMeasurementFileUrl.
 * getMeasurementUnit reads it back for simple values.
 */
fun AbstractFact.setMeasurementUnit(index: Int, unit: String?){
    require(index <= 80)

    when (index) {
        0 -> mes_unit_0 = unit
        1 -> mes_unit_1 = unit
        2 -> mes_unit_2 = unit
        3 -> mes_unit_3 = unit
        4 -> mes_unit_4 = unit
        5 -> mes_unit_5 = unit
        6 -> mes_unit_6 = unit
        7 -> mes_unit_7 = unit
        8 -> mes_unit_8 = unit
        9 -> mes_unit_9 = unit
        10 -> mes_unit_10 = unit
        11 -> mes_unit_11 = unit
        12 -> mes_unit_12 = unit
        13 -> mes_unit_13 = unit
        14 -> mes_unit_14 = unit
        15 -> mes_unit_15 = unit
        16 -> mes_unit_16 = unit
        17 -> mes_unit_17 = unit
        18 -> mes_unit_18 = unit
        19 -> mes_unit_19 = unit
        20 -> mes_unit_20 = unit
        21 -> mes_unit_21 = unit
        22 -> mes_unit_22 = unit
        23 -> mes_unit_23 = unit
        24 -> mes_unit_24 = unit
        25 -> mes_unit_25 = unit
        26 -> mes_unit_26 = unit
        27 -> mes_unit_27 = unit
        28 -> mes_unit_28 = unit
        29 -> mes_unit_29 = unit
        30 -> mes_unit_30 = unit
        31 -> mes_unit_31 = unit
        32 -> mes_unit_32 = unit
        33 -> mes_unit_33 = unit
        34 -> mes_unit_34 = unit
        35 -> mes_unit_35 = unit
        36 -> mes_unit_36 = unit
        37 -> mes_unit_37 = unit
        38 -> mes_unit_38 = unit
        39 -> mes_unit_39 = unit
        40 -> mes_unit_40 = unit
        41 -> mes_unit_41 = unit
        42 -> mes_unit_42 = unit
        43 -> mes_unit_43 = unit
        44 -> mes_unit_44 = unit
        45 -> mes_unit_45 = unit
        46 -> mes_unit_46 = unit
        47 -> mes_unit_47 = unit
        48 -> mes_unit_48 = unit
        49 -> mes_unit_49 = unit
        50 -> mes_unit_50 = unit
        51 -> mes_unit_51 = unit
        52 -> mes_unit_52 = unit
        53 -> mes_unit_53 = unit
        54 -> mes_unit_54 = unit
        55 -> mes_unit_55 = unit
        56 -> mes_unit_56 = unit
        57 -> mes_unit_57 = unit
        58 -> mes_unit_58 = unit
        59 -> mes_unit_59 = unit
        60 -> mes_unit_60 = unit
        61 -> mes_unit_61 = unit
        62 -> mes_unit_62 = unit
        63 -> mes_unit_63 = unit
        64 -> mes_unit_64 = unit
        65 -> mes_unit_65 = unit
        66 -> mes_unit_66 = unit
        67 -> mes_unit_67 = unit
        68 -> mes_unit_68 = unit
        69 -> mes_unit_69 = unit
        70 -> mes_unit_70 = unit
        71 -> mes_unit_71 = unit
        72 -> mes_unit_72 = unit
        73 -> mes_unit_73 = unit
        74 -> mes_unit_74 = unit
        75 -> mes_unit_75 = unit
        76 -> mes_unit_76 = unit
        77 -> mes_unit_77 = unit
        78 -> mes_unit_78 = unit
        79 -> mes_unit_79 = unit
    }
}

/**
 * Writes the upload flag into mes_uploaded_<index> of a Fact, with the same index rules as the
 * other slot setters. toFact fills it from the flag computed by toValueUpdate.
 */
fun Fact.setMeasurementUploaded(index: Int, uploaded: Boolean) {
    require(index <= 80)
    when (index) {
        0 -> mes_uploaded_0 = uploaded
        1 -> mes_uploaded_1 = uploaded
        2 -> mes_uploaded_2 = uploaded
        3 -> mes_uploaded_3 = uploaded
        4 -> mes_uploaded_4 = uploaded
        5 -> mes_uploaded_5 = uploaded
        6 -> mes_uploaded_6 = uploaded
        7 -> mes_uploaded_7 = uploaded
        8 -> mes_uploaded_8 = uploaded
        9 -> mes_uploaded_9 = uploaded
        10 -> mes_uploaded_10 = uploaded
        11 -> mes_uploaded_11 = uploaded
        12 -> mes_uploaded_12 = uploaded
        13 -> mes_uploaded_13 = uploaded
        14 -> mes_uploaded_14 = uploaded
        15 -> mes_uploaded_15 = uploaded
        16 -> mes_uploaded_16 = uploaded
        17 -> mes_uploaded_17 = uploaded
        18 -> mes_uploaded_18 = uploaded
        19 -> mes_uploaded_19 = uploaded
        20 -> mes_uploaded_20 = uploaded
        21 -> mes_uploaded_21 = uploaded
        22 -> mes_uploaded_22 = uploaded
        23 -> mes_uploaded_23 = uploaded
        24 -> mes_uploaded_24 = uploaded
        25 -> mes_uploaded_25 = uploaded
        26 -> mes_uploaded_26 = uploaded
        27 -> mes_uploaded_27 = uploaded
        28 -> mes_uploaded_28 = uploaded
        29 -> mes_uploaded_29 = uploaded
        30 -> mes_uploaded_30 = uploaded
        31 -> mes_uploaded_31 = uploaded
        32 -> mes_uploaded_32 = uploaded
        33 -> mes_uploaded_33 = uploaded
        34 -> mes_uploaded_34 = uploaded
        35 -> mes_uploaded_35 = uploaded
        36 -> mes_uploaded_36 = uploaded
        37 -> mes_uploaded_37 = uploaded
        38 -> mes_uploaded_38 = uploaded
        39 -> mes_uploaded_39 = uploaded
        40 -> mes_uploaded_40 = uploaded
        41 -> mes_uploaded_41 = uploaded
        42 -> mes_uploaded_42 = uploaded
        43 -> mes_uploaded_43 = uploaded
        44 -> mes_uploaded_44 = uploaded
        45 -> mes_uploaded_45 = uploaded
        46 -> mes_uploaded_46 = uploaded
        47 -> mes_uploaded_47 = uploaded
        48 -> mes_uploaded_48 = uploaded
        49 -> mes_uploaded_49 = uploaded
        50 -> mes_uploaded_50 = uploaded
        51 -> mes_uploaded_51 = uploaded
        52 -> mes_uploaded_52 = uploaded
        53 -> mes_uploaded_53 = uploaded
        54 -> mes_uploaded_54 = uploaded
        55 -> mes_uploaded_55 = uploaded
        56 -> mes_uploaded_56 = uploaded
        57 -> mes_uploaded_57 = uploaded
        58 -> mes_uploaded_58 = uploaded
        59 -> mes_uploaded_59 = uploaded
        60 -> mes_uploaded_60 = uploaded
        61 -> mes_uploaded_61 = uploaded
        62 -> mes_uploaded_62 = uploaded
        63 -> mes_uploaded_63 = uploaded
        64 -> mes_uploaded_64 = uploaded
        65 -> mes_uploaded_65 = uploaded
        66 -> mes_uploaded_66 = uploaded
        67 -> mes_uploaded_67 = uploaded
        68 -> mes_uploaded_68 = uploaded
        69 -> mes_uploaded_69 = uploaded
        70 -> mes_uploaded_70 = uploaded
        71 -> mes_uploaded_71 = uploaded
        72 -> mes_uploaded_72 = uploaded
        73 -> mes_uploaded_73 = uploaded
        74 -> mes_uploaded_74 = uploaded
        75 -> mes_uploaded_75 = uploaded
        76 -> mes_uploaded_76 = uploaded
        77 -> mes_uploaded_77 = uploaded
        78 -> mes_uploaded_78 = uploaded
        79 -> mes_uploaded_79 = uploaded
    }
}

/**
 * Maps a server plot. The id parameter is the trial id and shadows the plot's own id, so the
 * plot's id has to be read as this.id. The plot starts with an empty GeoJSONPoint, a null
 * timestamp and state "synced". historyId is parsed as a UUID only when present. A treatment is
 * linked only when treatmentId is not null.
 */
fun SyncTrialResponsePlotAPIModel.toPlot(id: Int, db: DatabaseOpenHelper, metaCache: MetaCache): Plot {
    val plot = Plot()
    plot.id = this.id
    plot.dataset = metaCache.getDataset(db, id.toString())
    plot.trial = Trial(id.toString())
    plot.referenceDimId = referenceDimensionId
    plot.name = name
    plot.customName = hasCustomName
    plot.number = number
    plot.columnPosition = columnPosition
    plot.rangePosition = rangePosition
    plot.setLocation(GeoJSONPoint())
    plot.deleted = isDeleted
    plot.historyId = historyId?.let { UUID.fromString(it) }
    plot.customerPlot = isCreatedOnDevice
    plot.timestamp = null
    plot.state = "synced"
    plot.length = length
    treatmentId?.run { plot.treatment = Treatment(this.toString()) }

    // Indexes the dataset's dimension metas by dimension meta id, so each incoming value finds its
    // meta with one lookup. If two metas share an id, toMap keeps the later one.
    val plotMap = plot.dataset.datasetDimensionMetas.map { it.dimensionMeta.id to it }.toMap()
    // A value whose dimensionId matches no meta of the dataset is dropped without error. For
    // example, dimensionId 12 with no meta "12" sets nothing on the plot.
    dimensions.forEach{ dimAttrValue ->
        plotMap[dimAttrValue.dimensionId.toString()]?.let { dimMeta ->
            plot.setDimension(dimMeta, dimAttrValue.dimensionElementId)
        }
    }
    return plot
}

/**
 * Builds the sync-data upload record for a plot. It passes the same fields, in the same order, as
 * toPlotRecord but into a different request type, so a field change has to be made in both.
 * treatment_id must be a decimal integer string, or Integer.parseInt throws NumberFormatException;
 * null stays null.
 */
fun SyncWritePlot.toPlotWriteRecord(): SyncDataRequestPlotAPIModel {
    return SyncDataRequestPlotAPIModel(
        this.id,
        this.reference_dim_id,
        this.name,
        this.custom_name,
        this.number,
        this.column_position,
        this.range_position,
        this.deleted,
        this.history_id,
        this.customer_plot,
        this.length.toInt(),
        this.dimension_ids,
        this.trial_id,
        this.treatment_id?.let { Integer.parseInt(it) }
    )
}

/**
 * Builds the trial-sync upload record for a plot, with the same conversions as toPlotWriteRecord.
 */
fun SyncWritePlot.toPlotRecord(): SyncTrialRequestPlotAPIModel {
    return SyncTrialRequestPlotAPIModel(
        this.id,
        this.reference_dim_id,
        this.name,
        this.custom_name,
        this.number,
        this.column_position,
        this.range_position,
        this.deleted,
        this.history_id,
        this.customer_plot,
        this.length.toInt(),
        this.dimension_ids,
        this.trial_id,
        this.treatment_id?.let { Integer.parseInt(it) }
    )
}


/**
 * Maps a scheduled visit for the trial whose id the caller passes. baseDate is a BrameTor built
 * from baseDateId and is null when none is sent. The offsets and the minimum and maximum visit
 * counts are copied unchanged.
 */
fun SyncTrialScheduledVisitAPIModel.toScheduledVisit(trialId: Int): ScheduledVisit {
    val visit = ScheduledVisit()
    visit.id = id.toString()
    visit.trial = Trial(trialId.toString())
    visit.name = name
    visit.code = code
    visit.baseDate = baseDateId?.let { BrameTor(it.toString()) }
    visit.daysOffset = daysOffset
    visit.daysAfterPlanting = daysAfterPlanting
    visit.order = order
    visit.nMaxVisits = maximumNumberOfVisits
    visit.nMinVisits = minimumNumberOfVisits
    visit.shouldShowDatePopup = shouldShowDatePopup
    return visit
}

/**
 * Links a scheduled visit to one trait, both referenced by id only.
 */
fun SyncTrialScheduledVisitObservationAPIModel.toScheduledVisitObservation(): ScheduledVisitObservation {
    val sviObs = ScheduledVisitObservation()
    sviObs.id = id.toString()
    sviObs.scheduledVisit = ScheduledVisit(scheduledVisitId.toString())
    sviObs.brameTor = BrameTor(brameTorId.toString())
    return sviObs
}

/**
 * The site uses its dimension's id as its own id. source is another Site built from sourceId, and
 * partner and customer are referenced by id.
 */
fun SyncTrialSiteAPIModel.toSite(): Site {
    val site = Site()
    site.id = dimensionId
    site.dimension = Dimension(dimensionId)
    site.partner = Partner(partnerId.toString())
    site.customer = Customer(customerId.toString())
    site.source = Site(sourceId)
    site.countryId = countryId
    site.lat = latitude
    site.lng = longitude
    return site
}

/**
 * Builds a SyncTreatment directly, in constructor order, and takes the trial id from the trial
 * argument.
 */
fun SyncTrialTreatmentAPIModel.toSyncTreatment(trial: TrialAPIModel): SyncTreatment {
    return SyncTreatment(
        this.id,
        this.name,
        this.isControl,
        this.isDisabled,
        this.isOptional,
        this.order,
        trial.id,
        this.factors
    )
}

/**
 * Builds a permission row for a site and a scheduled visit, tied to the trial passed in; the trial
 * id is stored as a string.
 */
fun SyncTrialSiteVisitPermissionAPIModel.toSyncTrialPermission(trial: TrialAPIModel): SyncTrialPermission {
    val syncVisPerm = SyncTrialPermission()
    syncVisPerm.id = id.toString()
    syncVisPerm.site = siteId
    syncVisPerm.scheduledVisit = scheduledVisitId
    syncVisPerm.trial = trial.id.toString()
    return syncVisPerm
}

/**
 * Upload record for a visit. scheduled_visit_id is converted with toInt(). The date becomes a
 * LocalDate in the device time zone through toLocalDate, and both timestamps keep millisecond
 * precision.
 */
fun SyncVisit.toVisitRecord(): VisitAPIModel {
    return VisitAPIModel(
        this.id,
        this.scheduled_visit_id.toInt(),
        this.site_id,
        this.deleted,
        this.history_id,
        this.date?.toLocalDate(),
        this.timestamp.toTimestamp(),
        this.created_timestamp.toTimestamp(),
        this.marked_completed
    )
}


/**
 * Copies the numeric bounds, the required flag and the precision. Date bounds are converted
 * through DateConverter only when present and stay null otherwise.
 */
fun BrameTorValidationAPIModel.toValidation(): Validation {
    return Validation().also { v ->
        v.number_min_value = minimumValueForNumber
        v.number_max_value = maximumValueForNumber
        v.date_min_value = minimumValueForDate?.let { DateConverter.toDate(it) }
        v.date_max_value = maximumValueForDate?.let { DateConverter.toDate(it) }
        v.precision = precision.toValidationPrecision()
        v.required = isRequired
    }
}
/**
 * Copies the maximum digit count and the maximum decimal places into the precision object.
 */
fun BrameTorValidationPrecisionAPIModel.toValidationPrecision(): Validation.ValidationPrecision {
    return Validation.ValidationPrecision().also { vp ->
        vp.digits = maximumNumberOfDigits
        vp.decimals = maximumDecimalPoint
    }
}

/**
 * Writes value into dim_<index>. The require rejects indices above 64, and indices 0 to 63 assign
 * a field. An index of 64 or a negative index passes the check but assigns nothing. toFact and
 * toExtra use the dimension order as the index.
 */
fun AbstractModelWithDimensions<*>.setDimensionValue(index: Int, value: String){
    require(index <= 64)
    when (index) {
        0 -> dim_0 = value
        1 -> dim_1 = value
        2 -> dim_2 = value
        3 -> dim_3 = value
        4 -> dim_4 = value
        5 -> dim_5 = value
        6 -> dim_6 = value
        7 -> dim_7 = value
        8 -> dim_8 = value
        9 -> dim_9 = value
        10 -> dim_10 = value
        11 -> dim_11 = value
        12 -> dim_12 = value
        13 -> dim_13 = value
        14 -> dim_14 = value
        15 -> dim_15 = value
        16 -> dim_16 = value
        17 -> dim_17 = value
        18 -> dim_18 = value
        19 -> dim_19 = value
        20 -> dim_20 = value
        21 -> dim_21 = value
        22 -> dim_22 = value
        23 -> dim_23 = value
        24 -> dim_24 = value
        25 -> dim_25 = value
        26 -> dim_26 = value
        27 -> dim_27 = value
        28 -> dim_28 = value
        29 -> dim_29 = value
        30 -> dim_30 = value
        31 -> dim_31 = value
        32 -> dim_32 = value
        33 -> dim_33 = value
        34 -> dim_34 = value
        35 -> dim_35 = value
        36 -> dim_36 = value
        37 -> dim_37 = value
        38 -> dim_38 = value
        39 -> dim_39 = value
        40 -> dim_40 = value
        41 -> dim_41 = value
        42 -> dim_42 = value
        43 -> dim_43 = value
        44 -> dim_44 = value
        45 -> dim_45 = value
        46 -> dim_46 = value
        47 -> dim_47 = value
        48 -> dim_48 = value
        49 -> dim_49 = value
        50 -> dim_50 = value
        51 -> dim_51 = value
        52 -> dim_52 = value
        53 -> dim_53 = value
        54 -> dim_54 = value
        55 -> dim_55 = value
        56 -> dim_56 = value
        57 -> dim_57 = value
        58 -> dim_58 = value
        59 -> dim_59 = value
        60 -> dim_60 = value
        61 -> dim_61 = value
        62 -> dim_62 = value
        63 -> dim_63 = value
    }
}

/**
 * Writes value into attr_<index>. There is no require here, so any index outside 0 to 63 is
 * ignored without error. toDimension passes an attribute meta's internalOrder.
 */
fun AbstractDimension.setDimensionAttr(index: Int, value: String){
    when (index) {
        0-> this.attr_0 = value
        1-> this.attr_1 = value
        2-> this.attr_2 = value
        3-> this.attr_3 = value
        4-> this.attr_4 = value
        5-> this.attr_5 = value
        6-> this.attr_6 = value
        7-> this.attr_7 = value
        8-> this.attr_8 = value
        9-> this.attr_9 = value
        10-> this.attr_10 = value
        11-> this.attr_11 = value
        12-> this.attr_12 = value
        13-> this.attr_13 = value
        14-> this.attr_14 = value
        15-> this.attr_15 = value
        16-> this.attr_16 = value
        17-> this.attr_17 = value
        18-> this.attr_18 = value
        19-> this.attr_19 = value
        20-> this.attr_20 = value
        21-> this.attr_21 = value
        22-> this.attr_22 = value
        23-> this.attr_23 = value
        24-> this.attr_24 = value
        25-> this.attr_25 = value
        26-> this.attr_26 = value
        27-> this.attr_27 = value
        28-> this.attr_28 = value
        29-> this.attr_29 = value
        30-> this.attr_30 = value
        31-> this.attr_31 = value
        32-> this.attr_32 = value
        33-> this.attr_33 = value
        34-> this.attr_34 = value
        35-> this.attr_35 = value
        36-> this.attr_36 = value
        37-> this.attr_37 = value
        38-> this.attr_38 = value
        39-> this.attr_39 = value
        40-> this.attr_40 = value
        41-> this.attr_41 = value
        42-> this.attr_42 = value
        43-> this.attr_43 = value
        44-> this.attr_44 = value
        45-> this.attr_45 = value
        46-> this.attr_46 = value
        47-> this.attr_47 = value
        48-> this.attr_48 = value
        49-> this.attr_49 = value
        50-> this.attr_50 = value
        51-> this.attr_51 = value
        52-> this.attr_52 = value
        53-> this.attr_53 = value
        54-> this.attr_54 = value
        55-> this.attr_55 = value
        56-> this.attr_56 = value
        57-> this.attr_57 = value
        58-> this.attr_58 = value
        59-> this.attr_59 = value
        60-> this.attr_60 = value
        61-> this.attr_61 = value
        62-> this.attr_62 = value
        63-> this.attr_63 = value

    }
}

/**
 * Reads mes_<index>. Indices above 80 throw IllegalArgumentException, while 80 and negative
 * indices return null through the else branch, which looks the same as an empty slot.
 * toMeasurementValue calls this with a trait's internalOrder.
 */
fun AbstractFact.getMeasurement(minternalOrder: Int): String?{
    require(minternalOrder <= 80)
    return when (minternalOrder) {
        0-> mes_0
        1-> mes_1
        2-> mes_2
        3-> mes_3
        4-> mes_4
        5-> mes_5
        6-> mes_6
        7-> mes_7
        8-> mes_8
        9-> mes_9
        10-> mes_10
        11-> mes_11
        12-> mes_12
        13-> mes_13
        14-> mes_14
        15-> mes_15
        16-> mes_16
        17-> mes_17
        18-> mes_18
        19-> mes_19
        20-> mes_20
        21-> mes_21
        22-> mes_22
        23-> mes_23
        24-> mes_24
        25-> mes_25
        26-> mes_26
        27-> mes_27
        28-> mes_28
        29-> mes_29
        30-> mes_30
        31-> mes_31
        32-> mes_32
        33-> mes_33
        34-> mes_34
        35-> mes_35
        36-> mes_36
        37-> mes_37
        38-> mes_38
        39-> mes_39
        40-> mes_40
        41-> mes_41
        42-> mes_42
        43-> mes_43
        44-> mes_44
        45-> mes_45
        46-> mes_46
        47-> mes_47
        48-> mes_48
        49-> mes_49
        50-> mes_50
        51-> mes_51
        52-> mes_52
        53-> mes_53
        54-> mes_54
        55-> mes_55
        56-> mes_56
        57-> mes_57
        58-> mes_58
        59-> mes_59
        60-> mes_60
        61-> mes_61
        62-> mes_62
        63-> mes_63
        64-> mes_64
        65-> mes_65
        66-> mes_66
        67-> mes_67
        68-> mes_68
        69-> mes_69
        70-> mes_70
        71-> mes_71
        72-> mes_72
        73-> mes_73
        74-> mes_74
        75-> mes_75
        76-> mes_76
        77-> mes_77
        78-> mes_78
        79-> mes_79
        else -> null
    }
}

/**
 * Reads mes_unit_<index> with the same index rules as getMeasurement. It pairs with getMeasurement
 * when a simple value is rebuilt for upload.
 */
fun AbstractFact.getMeasurementUnit(minternalOrder: Int): String? {
    require(minternalOrder <= 80)
    return when (minternalOrder) {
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
 * Maps the trial header. Crop, cultivation type, field preparation and irrigation are Dimension
 * references built from ids alone. stage and unitSystem get fixed values here rather than values
 * from the response.
 */
fun TrialAPIModel.toTrial(): Trial {
    val trial = Trial()
    trial.id = this.id.toString()
    trial.name = this.name
    trial.code = this.code
    trial.description = this.description
    trial.state = this.state
    trial.stage = 1
    trial.crop = Dimension(this.cropId)
    trial.cultivationType = Dimension(this.cultivationTypeId)
    trial.plants = this.plants
    trial.fieldPreparationType = Dimension(this.fieldPreparationTypeId)
    trial.spaceBetweenRows = this.spaceBetweenRows
    trial.spaceInsideRows = this.spaceInsideRows
    trial.squareMetersPerPlot = this.squareMetersPerPlot
    trial.rowsPerPlot = this.rowsPerPlot
    trial.border = this.border
    trial.fieldSelection = this.fieldSelection
    trial.plotLength = this.plotLength
    trial.plotWidth = this.plotWidth
    trial.irrigationType = Dimension(this.irrigationTypeId)
    // Trials without a planting date get a placeholder date
    trial.scheduledPlantingDate = this.scheduledPlantingDate?.let { DateConverter.toDate(it) }
        ?: DateFormats.dateFormat().parse("0000-01-01")
    trial.unitSystem = UnitSystem("1")
    trial.plotDesign = this.plotDesign
    trial.enableBidirSync = this.isBidirectionalSyncEnabled
    trial.disablePicturesFromGallery = this.disableSelectingPicturesFromGallery
    trial.requiredLocationAccuracy = this.requiredLocationAccuracy
    trial.warnLocationAccuracy = this.shouldShowLocationAccuracyWarning
    trial.startingCorner = this.startingCorner
    trial.walkOrder = this.walkingOrder
    trial.customPlotNumbers = this.hasCustomPlotNumbers
    trial.manualAllowCreateDimension = this.shouldAllowCreateDimension
    trial.canEdit = this.canEdit
    trial.version = this.version
    trial.permissionHash = this.permissionHash
    trial.shouldEnforceReasonForEditingObservations = this.shouldAskForChangeReason
    trial.shouldShowWarningWhenRequiredMeasurementsNotEntered = this.shouldShowWarningForMissingMeasurements
    // Each customer dimension and each customer becomes a join row that points to a new Trial with
    // the same id, appended to the trial's collections. Duplicates in the input are kept.
    for (dimensionId in this.customerDimensions) {
        val dimension = TrialCustomerDimension()
        dimension.trial = Trial(trial.id.toString())
        dimension.dimension = Dimension(dimensionId)
        trial.customerDimensions.add(dimension)
    }
    for (customerId in this.customerIds) {
        val customer = TrialCustomer()
        customer.trial = Trial(trial.id.toString())
        customer.customer = Customer(customerId.toString())
        trial.customers.add(customer)
    }
    return trial
}

/**
 * Lists the measurements to upload for the wrapped fact: every trait of the fact's dataset except
 * derived ones, keyed by the trait id as an Int. A trait whose slot cannot be encoded, such as an
 * unreadable geometry, still gets an entry with a null value.
 */
fun BaseSyncFact<*>.toMeasurementValues(): List<FactAttributeDto> {
    return fact.dataset.measurementMetas.filter { !it.derived }.map { meta ->
        FactAttributeDto(meta.id.toInt(), fact.toMeasurementValue(meta))
    }
}

/**
 * Copies the document's file metadata, with the trial referenced by id.
 */
fun SyncTrialDocumentAPIModel.toTrialDocument(): TrialDocument {
    val document = TrialDocument()
    document.id = id.toString()
    document.trial = Trial(trialId.toString())
    document.fileName = fileName
    document.userFileName = userFileName
    document.mimeType = mimeType
    return document
}

/**
 * Maps a server visit marked "synced". date, site and historyId stay null when absent, and the
 * timestamps come from server Instants.
 */
fun SyncTrialVisitAPIModel.toVisit(): Visit {
    val vis = Visit()
    vis.id = id
    vis.scheduledVisit = ScheduledVisit(scheduledVisitId.toString())
    vis.date = date?.let { DateConverter.toDate(it) }
    vis.site = siteId?.let{Dimension(it)}
    vis.timestamp = DateConverter.fromInstant(timestamp)
    vis.createdTimestamp = DateConverter.fromInstant(createdTimestamp)
    vis.deleted = isDeleted
    vis.historyId = historyId?.let{ UUID.fromString(it) }
    vis.state = "synced"
    vis.markedCompleted = isCompleted
    return vis
}

/**
 * Log variant of the visit record. It passes scheduled_visit_id unconverted and adds source_id and
 * version.
 */
fun SyncVisitLog.toVisitLogRecord(): VisitLogAPIModel {
    return VisitLogAPIModel(
        this.id,
        this.scheduled_visit_id,
        this.site_id,
        this.deleted,
        this.history_id,
        this.date?.toLocalDate(),
        this.timestamp.toTimestamp(),
        this.created_timestamp.toTimestamp(),
        this.source_id,
        this.version
    )
}

/**
 * Upload record for a fact. The arguments are positional, so they must follow the constructor's
 * order, which differs from SyncDataRequestFact in toFactLogRecord. Measurements come from
 * toMeasurementValues and dimensions from the fact's dimension map.
 */
fun SyncFact.toFactRecord(): SyncTrialRequestFactAPIModel {
    return SyncTrialRequestFactAPIModel(
        this.id,
        this.deleted,
        this.dataset_id.toInt(),
        this.timestamp.toTimestamp(),
        this.created_timestamp.toTimestamp(),
        location?.toLocationFix(),
        this.user_email,
        this.visit_id,
        this.history_id,
        this.treatment_id,
        this.updated_attrs,
        this.reference_dim_id,
        this.toMeasurementValues(),
        this.fact.dimensions.toDimensionList()
    )
}

/**
 * Log counterpart of toFactRecord that adds source_id and version, with the same conversions but
 * its own argument order.
 */
fun SyncFactLog.toFactLogRecord(): SyncDataRequestFact {
    return SyncDataRequestFact(
        this.id,
        this.dataset_id.toInt(),
        this.visit_id,
        this.reference_dim_id,
        this.timestamp.toTimestamp(),
        this.created_timestamp.toTimestamp(),
        this.history_id,
        this.deleted,
        this.treatment_id,
        this.location?.toLocationFix(),
        this.fact.dimensions.toDimensionList(),
        this.toMeasurementValues(),
        this.updated_attrs,
        this.user_email,
        this.source_id,
        this.version
    )
}

/**
 * Upload record for an extra. A null comment is sent as an empty string, and the argument after
 * file_name is always null. measurement_meta_id is converted to Int only when present.
 */
fun SyncExtra.toExtraRecord(): SyncTrialRequestExtraAPIModel {
    return SyncTrialRequestExtraAPIModel(
        this.id,
        this.dataset_id.toInt(),
        this.visit_id,
        this.reference_dim_id,
        this.timestamp.toTimestamp(),
        this.created_timestamp.toTimestamp(),
        this.history_id,
        this.deleted,
        this.comment ?: "",
        this.file_name,
        null,
        this.fact_id,
        this.measurement_meta_id?.toInt(),
        this.updated_attrs,
        this.user_email,
        this.extra.dimensions.toDimensionList(),
        this.location?.toLocationFix()
    )
}

/**
 * Same values as toExtraRecord, with source_id and version added at the end.
 */
internal fun SyncExtraLog.toExtraLogRecord(): SyncTrialRequestExtraLogAPIModel {
    return SyncTrialRequestExtraLogAPIModel(
        this.id,
        this.dataset_id.toInt(),
        this.visit_id,
        this.reference_dim_id,
        this.timestamp.toTimestamp(),
        this.created_timestamp.toTimestamp(),
        this.history_id,
        this.deleted,
        this.comment ?: "",
        this.file_name,
        null,
        this.fact_id,
        this.measurement_meta_id?.toInt(),
        this.updated_attrs,
        this.user_email,
        this.extra.dimensions.toDimensionList(),
        this.location?.toLocationFix(),
        this.source_id,
        this.version
    )
}

/**
 * Upload record for a dimension in the trial-sync request. dimension_meta_id is converted to Int,
 * country_id only when present, and the fourth argument is always an empty string.
 */
fun SyncWriteDimension.toTrialDimensionRecord(): SyncTrialRequestDimensionAPIModel {
    return SyncTrialRequestDimensionAPIModel(
        this.id,
        this.name,
        this.dimension_meta_id.toInt(),
        "",
        this.add_to_ddms,
        this.add_to_mms,
        this.customer_id,
        this.partner_id,
        this.country_id?.toInt(),
        this.created_from_id,
        this.lat,
        this.lng
    )
}

/**
 * Builds the same values as toTrialDimensionRecord, but for the sync-data request type.
 */
fun SyncWriteDimension.toDimensionRecord(): SyncDataRequestDimensionAPIModel {
    return SyncDataRequestDimensionAPIModel(
        this.id,
        this.name,
        this.dimension_meta_id.toInt(),
        "",
        this.add_to_ddms,
        this.add_to_mms,
        this.customer_id,
        this.partner_id,
        this.country_id?.toInt(),
        this.created_from_id,
        this.lat,
        this.lng
    )
}

/**
 * Stores a sync response. Only a ChangedTrial carries data; for any other variant trial is null,
 * every step is skipped, and only the trait-action save runs, with an empty list. Order matters:
 * attribute metas are saved before dimensions are mapped, because toDimension looks them up in
 * metaCache, and plots come after datasets, because toPlot reads a dataset from metaCache. An
 * exception from any mapper or save stops the remaining steps, and nothing here undoes earlier
 * saves.
 */
fun SyncTrialResponse.saveSyncResult(db: DatabaseOpenHelper, metaCache: MetaCache, localFiles: Set<String>){

    val trial = (this as? SyncTrialResponse.ChangedTrial)?.trial
    trial?.toTrial()?.save(db, metaCache)
    trial?.datasets?.forEach { dataset ->
        dataset.toDataset(trial.id).save(db, metaCache)
    }
    trial?.attributeChoiceLists?.forEach { acl ->
        acl.toAttributeChoiceListPair().also{
            // The list is saved first because each of its choices refers to it.
            it.first.save(db)
            it.second.forEach { aCh -> aCh.save(db) }
        }
    }
    trial?.attributeMetas?.forEach { attrMeta ->
        attrMeta.toAttributeMeta().save(db)
    }
    trial?.dimensions?.forEach {
        it.toDimension(metaCache, db).save(db)
    }
    trial?.datasetDimensionMetas?.forEach { ddm ->
        ddm.toDatasetDimensionMeta(trial.id).save(db, metaCache)
    }
    trial?.dimensionMetas?.forEach {
        it.toDimensionMeta().save(db, metaCache)
    }
    trial?.measurementMetas?.forEach { mm ->
        mm.toBrameTor().save(db, metaCache)
    }
    trial?.brameTorPictures?.forEach { mmp ->
        mmp.toBrameTorPicture().save(db, metaCache)
    }
    trial?.measurementTypes?.forEach { mt ->
        mt.toMeasurementType().save(db, metaCache)
    }
    trial?.measurementChoices?.forEach { mc ->
        mc.toChoiceModel().save(db, metaCache)
    }
    trial?.sites?.forEach { site ->
        site.toSite().save(db, metaCache)
    }
    trial?.scheduledVisits?.forEach { vis ->
        vis.toScheduledVisit(trial.id).save(db, metaCache)
    }
    trial?.scheduledVisitObservations?.forEach { obs ->
        obs.toScheduledVisitObservation().save(db, metaCache)
    }
    trial?.trialDocuments?.forEach { doc ->
        doc.toTrialDocument().save(db, metaCache)
    }
    trial?.visits?.forEach { visit ->
        visit.toVisit().save(db, metaCache)
    }

    // Plots are mapped after datasets and dimension metas are saved, because toPlot reads its
    // dataset and that dataset's dimension metas through metaCache.
    trial?.plots?.forEach { plot ->
        plot.toPlot(trial.id, db, metaCache).save(db, metaCache)
    }
    // localFiles lets toFact and toExtra mark files that exist only on this device as not yet
    // uploaded.
    trial?.facts?.forEach { fact ->
        fact.toFact(localFiles).save(db, metaCache)
    }
    trial?.extras?.forEach { extra ->
        extra.toExtra(localFiles).save(db, metaCache)
    }

    // Permissions and treatments take the API trial itself to supply their trial id.
    trial?.permissions?.forEach { perm ->
        perm.toSyncTrialPermission(trial).save(db, metaCache)
    }

    trial?.treatments?.forEach { treat ->
        treat.toSyncTreatment(trial).save(db, metaCache)
    }

    (db.getDao(TraitAction::class.java) as TraitActionDao).also { dao ->
        (trial?.traitActions?.map { it.toTraitAction() } ?: listOf()).also {
            // All trait actions are saved in one call. With no trial or no actions, the list is
            // empty but the call still runs.
            dao.save(it, db, metaCache)
        }
    }
}

/**
 * Maps a trait action and picks its properties by subtype. The trigger name is upper-cased with
 * Locale.ROOT, so the result does not depend on the device language. valueOf throws
 * IllegalArgumentException when no TraitActionTrigger has that name. targetMeasurementValue always
 * starts empty. The when over this has no else, so each subtype of Action needs a branch.
 */
fun Action.toTraitAction(): TraitAction {
    return TraitAction().also {
        it.id = this.index.toString()
        it.trigger = TraitActionTrigger.valueOf(this.target.uppercase(Locale.ROOT))
        it.sourceBrameTor = BrameTor(this.count.toString())
        it.targetBrameTor = BrameTor(this.delay.toString())
        it.targetMeasurementValue = ""
        it.trial = Trial(this.level.toString())
        it.type = this.key
        it.additionalProperties = when(this){
            is SetValueTraitActionAPIModel -> SetValueProperties()
            is AICanopyTraitActionAPIModel -> TODO()
            is StandardCanopyTraitActionAPIModel -> TODO()
            is PlaySoundTraitActionAPIModel -> PlaySoundProperties(properties.soundName)
        }
    }
}

/**
 * created_timestamp becomes a wall-clock LocalDateTime in the device's current time zone, so the
 * offset is lost. The same instant gives different values on devices in different zones.
 */
fun SyncWriteFeedback.toFeedbackRecord(): FeedbackAPIModel {
    return FeedbackAPIModel(
        this.id,
        this.message,
        this.user_email,
        Instant.fromEpochMilliseconds(this.created_timestamp.time).toLocalDateTime(TimeZone.currentSystemDefault())
    )
}

/**
 * Produces one entry per map entry, keyed by the dimension meta id as an Int, with the value's
 * string form. Order follows the map's iteration. A meta id that is not an integer string makes
 * toInt throw NumberFormatException.
 */
fun Map<DatasetDimensionMeta, IdOrDate>.toDimensionList(): List<FactDimensionEntryAPIModel> {
    return this.map { entry ->
        FactDimensionEntryAPIModel(entry.key.dimensionMeta.id.toInt(), entry.value.string)
    }
}

/**
 * Reads the slot chosen by the trait's internalOrder and wraps it by trait type. The types are
 * checked in order: multi-picture first, then everything that is neither geo nor location, and
 * finally geo and location types, which are parsed as GeoJSON. A geo or location slot that
 * GeoJSONShape.parse cannot read gives null.
 */
fun AbstractFact.toMeasurementValue(brameTor: BrameTor): FactMeasurementValueAPIModel? {
    if (BrameTorType.isMultiPicturesType(brameTor.type)) {
        // MultiPicture parses the JSON written by toMultiPictureJson. The created and modified
        // text goes back to Instants through Instant.parse, which throws if the text is not
        // ISO-8601.
        val items = MultiPicture(getMeasurement(brameTor.internalOrder)).items
        return FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel(items.map { item ->
            MultiPictureValueAPIModel(
                item.id,
                item.url,
                item.name,
                item.comment,
                item.modified?.let { Instant.parse(it) },
                item.created?.let { Instant.parse(it) }
            )
        })
    }
    // For types that are neither geo nor location, a picture goes out as a file value and any
    // other type as a simple value with its unit.
    if (!BrameTorType.isGeoType(brameTor.type) && !BrameTorType.isLocationType(brameTor.type)) {
        if (BrameTorType.isPictureType(brameTor.type)) {
            // The slot holds the file name stored by toValueUpdate, and the second argument is
            // always an empty string.
            return FactMeasurementValueAPIModel.FactMeasurementWithFileValueAPIModel(getMeasurement(brameTor.internalOrder), "")
        }
        return FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel(
            getMeasurement(brameTor.internalOrder),
            getMeasurementUnit(brameTor.internalOrder)
        )
    }
    // The shape's area is sent with the geometry as a property, and the geometry is rebuilt by
    // toGeoShape.
    val shape = GeoJSONShape.parse(getMeasurement(brameTor.internalOrder)) ?: return null
    return FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel(
        geometry = shape.geometry.toGeoShape(),
        properties = GeometryValuePropertiesAPIModel(shape.area())
    )
}

/**
 * Deletes the rows of every listed table except those belonging to trials in trialsToKeep. Staff
 * permissions and trait actions are handled through their DAOs rather than a Sync* class.
 */
fun SyncTrialResponse.clearTrialData(db: DatabaseOpenHelper, trialsToKeep: List<String>) {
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
    (db.getDao(StaffPermission::class.java) as StaffPermissionDao).deletePreservingTrials(trialsToKeep)
    SyncTreatment.deletePreservingTrials(db, trialsToKeep)

    (db.getDao(TraitAction::class.java) as TraitActionDao).deletePreservingTrials(trialsToKeep)
}

/**
 * Builds upload records for every change reason logged for one trial, found by equality on the
 * TRIAL_ID column. The fact log and fact ids are sent as strings. A trial id with no logged
 * reasons gives an empty list.
 */
fun toChangeReasonLogRecords(trialId: String): List<ChangeReasonLogAPIModel> {
    return Dao.changeReasonLog.queryForEq(ChangeReasonLog.TRIAL_ID, trialId).map{ changeReasonLog ->
       ChangeReasonLogAPIModel(
           changeReasonLog.id,
           changeReasonLog.factLog.id.toString(),
           changeReasonLog.fact.id.toString(),
           changeReasonLog.brameTor.id,
           changeReasonLog.trial.id,
           changeReasonLog.reason
       )
    }
}
