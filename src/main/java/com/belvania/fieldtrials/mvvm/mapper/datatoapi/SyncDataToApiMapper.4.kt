package com.belvania.fieldtrials.mvvm.mapper.datatoapi

import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeChoiceListAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.AttributeMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.BrameTorValidationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.BrameTorValidationPrecisionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.stringRepresentation
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDatasetDimensionMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDimensionAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDimensionMetaAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialMeasurementChoiceAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialBrameTorAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialBrameTorPictureAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialMeasurementTypeAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialSiteAPIModel
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.models.AbstractDimension
import com.belvania.fieldtrials.backend.db.models.AttributeChoice
import com.belvania.fieldtrials.backend.db.models.AttributeChoiceList
import com.belvania.fieldtrials.backend.db.models.AttributeMeta
import com.belvania.fieldtrials.backend.db.models.Customer
import com.belvania.fieldtrials.backend.db.models.DDMLimitTo
import com.belvania.fieldtrials.backend.db.models.Dataset
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.DimensionMeta
import com.belvania.fieldtrials.backend.db.models.MMLimitTo
import com.belvania.fieldtrials.backend.db.models.MeasurementChoice
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.BrameTorPicture
import com.belvania.fieldtrials.backend.db.models.MeasurementType
import com.belvania.fieldtrials.backend.db.models.Partner
import com.belvania.fieldtrials.backend.db.models.Site
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.TrialLimitTo
import com.belvania.fieldtrials.backend.db.models.Unit
import com.belvania.fieldtrials.backend.db.models.Validation
import com.belvania.fieldtrials.mvvm.mapper.apitodata.toDate
import com.belvania.fieldtrials.sync.SyncCache
import java.sql.SQLException
import java.util.Date

// Top-level functions that turn sync API models into database models: attribute setting,
// dimensions, attribute and measurement metadata, choices, validations, pictures,
// dataset dimension metadata and sites.
fun AbstractDimension.setAttribute(index: Int, value: String) {
    // Only indexes 0 to 63 have a slot. Any other index matches no branch and is silently ignored,
    // so the value is dropped without an error.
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
 * The SQLException declaration covers the attribute meta lookup, which is given the database.
 */
@Throws(SQLException::class)
fun SyncTrialDimensionAPIModel.toDimension(
    cache: SyncCache,
    database: DatabaseOpenHelper
) = Dimension().also { dimension ->
    dimension.id = id
    dimension.dimensionMeta = DimensionMeta(dimensionMetaId.toString())
    dimension.name = name
    // A null anonymizedCode is stored as an empty string.
    dimension.anonymizedCode = anonymizedCode ?: ""
    // Every mapped dimension starts as "synced". The timestamp is the time of mapping on this
    // device, not a server value.
    dimension.state = "synced"
    dimension.createdTimestamp = Date()

    attributes.forEach { apiModel ->
        cache.getAttributeMeta(database, apiModel.id.toString())?.internalOrder?.let {
            dimension.setAttribute(it, apiModel.stringRepresentation)
        }
    }
}


fun AttributeMetaAPIModel.toAttributeMeta() = AttributeMeta().also {
    it.id = id.toString()
    it.name = name
    it.code = code
    // The API order is not used here; every attribute meta gets order 0.
    it.order = 0
    it.internalOrder = internalOrder
    it.type = type
    it.dimensionMeta = DimensionMeta(dimensionMetaId.toString())
    // The choice list reference is only set when choiceListId is present. Otherwise it keeps its
    // default.
    choiceListId?.let { listId ->
        it.choiceList = AttributeChoiceList().apply {
            id = listId.toString()
        }
    }
}


fun AttributeChoiceListAPIModel.toPair(): Pair<AttributeChoiceList, List<AttributeChoice>> {
    val choiceList = AttributeChoiceList(name).apply { id = this@toPair.id.toString() }
    return Pair(
        choiceList,
        choices.map {
            AttributeChoice().apply {
                id = it.id.toString()
                setName(it.name)
                // Every choice points to the same choiceList instance that is returned as the
                // pair's first element.
                setChoiceList(choiceList)
            }
        }
    )
}


fun SyncTrialDimensionMetaAPIModel.toDimensionMeta() = DimensionMeta().also {
    it.id = id.toString()
    it.name = name
    it.slug = slug
    it.isDate = isDate
}


fun BrameTorValidationPrecisionAPIModel.map() = Validation.ValidationPrecision().also {
    it.digits = maximumNumberOfDigits
    it.decimals = maximumDecimalPoint
}

fun BrameTorValidationAPIModel.toValidation() = Validation().also {
    it.number_min_value = minimumValueForNumber
    it.number_max_value = maximumValueForNumber
    // A missing date bound stays null instead of becoming a default date.
    it.date_min_value = minimumValueForDate?.toDate()
    it.date_max_value = maximumValueForDate?.toDate()
    it.precision = precision.map()
    it.required = isRequired
}


fun SyncTrialBrameTorAPIModel.toBrameTor() = BrameTor().also {
    it.id = id.toString()
    it.dataset = Dataset(datasetId.toString())
    it.name = name
    it.code = code
    it.order = order
    it.internalOrder = internalOrder
    it.type = type
    // A null id on any of these optional references leaves that reference null.
    it.unit = unitId?.toInt()?.run { Unit(toString()) }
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
    // This is true for any non-null derivedTraits, whatever it contains, and independent of
    // isDerived.
    it.shouldBeCalculated = derivedTraits != null
    // The file fields are set to empty strings rather than left null.
    it.fileName = ""
    it.filePublicURL = ""

    // limitTo entries are numbered in the order of dimensionsToSelect, starting at 0. Three ids
    // give orders 0, 1 and 2. Each entry links back to this meta.
    var index = 0
    dimensionsToSelect.forEach { dimensionId ->
        it.limitTo.add(MMLimitTo().apply {
            order = index++
            dimension = Dimension(dimensionId)
            brameTor = it
        })
    }
    // trialLimitTo is replaced with a new list, while limitTo below is appended to. Each trial
    // link points back to this meta.
    it.trialLimitTo = trialLimitTos.map { trialId ->
        TrialLimitTo(it, Dimension(trialId))
    }
}


fun SyncTrialMeasurementTypeAPIModel.toMeasurementType() = MeasurementType().also {
    it.id = id.toString()
    it.name = name
    it.rating = isRating
}

fun SyncTrialBrameTorPictureAPIModel.toBrameTorPicture() =
    BrameTorPicture().also {
        it.id = id.toString()
        it.brameTor = BrameTor(brameTorId.toString())
        it.description = description
        it.fileName = fileName
        it.filePublicURL = fileURL
    }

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
        // The trial comes from the caller, not from the API model.
        meta.trial = Trial(trialId.toString())
        // Links are appended in API order with no order field. Each one points back to this meta.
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
    // A null file name or URL is stored as an empty string.
    it.fileName = fileName ?: ""
    it.filePublicURL = fileURL ?: ""
}


fun SyncTrialSiteAPIModel.toSite() = Site().also {
    // A site uses its dimension's id as its own id. Its source is a Site reference built from
    // sourceId.
    it.id = dimensionId
    it.dimension = Dimension(dimensionId)
    it.partner = Partner(partnerId.toString())
    it.customer = Customer(customerId.toString())
    it.source = Site(sourceId)
    it.countryId = countryId
    it.lat = latitude
    it.lng = longitude
}
