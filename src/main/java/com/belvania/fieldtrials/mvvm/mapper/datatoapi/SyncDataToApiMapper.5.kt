package com.belvania.fieldtrials.mvvm.mapper.datatoapi

import com.google.android.gms.maps.model.LatLng
import com.elberix.evrivel.quicktrialscore.networking.models.response.FactMeasurementValueAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.GeometryAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.MultiPictureValueAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialDocumentAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialResponsePlotAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialScheduledVisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialScheduledVisitObservationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial.SyncTrialVisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.belvania.fieldtrials.backend.db.DatabaseOpenHelper
import com.belvania.fieldtrials.backend.db.models.AbstractFact
import com.belvania.fieldtrials.backend.db.models.DatasetDimensionMeta
import com.belvania.fieldtrials.backend.db.models.Dimension
import com.belvania.fieldtrials.backend.db.models.GeoJSONPoint
import com.belvania.fieldtrials.backend.db.models.GeoJSONShape
import com.belvania.fieldtrials.backend.db.models.BrameTor
import com.belvania.fieldtrials.backend.db.models.MultiPicture
import com.belvania.fieldtrials.backend.db.models.Plot
import com.belvania.fieldtrials.backend.db.models.ScheduledVisit
import com.belvania.fieldtrials.backend.db.models.ScheduledVisitObservation
import com.belvania.fieldtrials.backend.db.models.Treatment
import com.belvania.fieldtrials.backend.db.models.Trial
import com.belvania.fieldtrials.backend.db.models.TrialDocument
import com.belvania.fieldtrials.backend.db.models.Visit
import com.belvania.fieldtrials.mvvm.mapper.apitodata.toDate
import com.belvania.fieldtrials.sync.SyncCache
import kotlinx.datetime.Instant
import java.sql.SQLException
import java.util.Date
import java.util.HashMap
import java.util.UUID

fun SyncTrialScheduledVisitAPIModel.toScheduledVisit(trialId: Int): ScheduledVisit? {
    val result = ScheduledVisit().apply {
        this.id = this@toScheduledVisit.id.toString()
        // The trial and base date are built from their ids alone, with no database lookup.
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

    return result
}

fun SyncTrialScheduledVisitObservationAPIModel.toScheduledVisitObservation(): ScheduledVisitObservation? {
    val result = ScheduledVisitObservation().apply {
        this.id = this@toScheduledVisitObservation.id.toString()
        this.scheduledVisit = ScheduledVisit(this@toScheduledVisitObservation.scheduledVisitId.toString())
        this.brameTor = BrameTor(this@toScheduledVisitObservation.brameTorId.toString())
    }

    return result
}

fun SyncTrialDocumentAPIModel.toTrialDocument(): TrialDocument? {
    val result = TrialDocument().apply {
        this.id = this@toTrialDocument.id.toString()
        this.trial = Trial(this@toTrialDocument.trialId.toString())
        this.fileName = this@toTrialDocument.fileName
        this.userFileName = this@toTrialDocument.userFileName
        this.mimeType = this@toTrialDocument.mimeType
    }

    return result
}

/**
 * Anything finer than a millisecond is dropped, so 1500.7 ms after the epoch becomes Date(1500).
 */
internal fun Instant.toDate() = Date(toEpochMilliseconds())

fun SyncTrialVisitAPIModel.toVisit(): Visit? {
    val result = Visit().apply {
        this.id = this@toVisit.id
        this.scheduledVisit = ScheduledVisit(this@toVisit.scheduledVisitId.toString())
        this.date = this@toVisit.date?.toDate()
        this.site = this@toVisit.siteId?.let { Dimension(it) }
        this.timestamp = this@toVisit.timestamp.toDate()
        this.createdTimestamp = this@toVisit.createdTimestamp.toDate()
        this.deleted = this@toVisit.isDeleted
        // A historyId that is not a valid UUID string makes UUID.fromString throw
        // IllegalArgumentException, which fails the whole mapping.
        this.historyId = this@toVisit.historyId?.let { UUID.fromString(it) }
        // Visits taken from the server are marked "synced". A null date or siteId stays null.
        this.state = "synced"
        this.markedCompleted = this@toVisit.isCompleted
    }

    return result
}

@Throws(SQLException::class)
fun SyncTrialResponsePlotAPIModel.toPlot(trialId: Int, db: DatabaseOpenHelper, cache: SyncCache): Plot? {
    val plot = Plot().apply {
        this.id = this@toPlot.id
        // The dataset comes through the sync cache and can hit the database, which is why this
        // function declares SQLException.
        this.dataset = cache.getMasterDataset(db, trialId.toString())
        this.trial = Trial(trialId.toString())
        this.referenceDimId = this@toPlot.referenceDimensionId
        this.name = this@toPlot.name
        this.customName = this@toPlot.hasCustomName
        this.number = this@toPlot.number
        this.columnPosition = this@toPlot.columnPosition
        this.rangePosition = this@toPlot.rangePosition
        // Every plot starts with an empty point, since this model carries no location.
        this.setLocation(GeoJSONPoint())
        this.deleted = this@toPlot.isDeleted
        this.historyId = this@toPlot.historyId?.let { UUID.fromString(it) }
        this.customerPlot = this@toPlot.isCreatedOnDevice
        // The timestamp is cleared and the state is set to "synced" for rows taken from the
        // server.
        this.timestamp = null
        this.state = "synced"
        this.length = this@toPlot.length
    }

    // A treatment is attached only when the API gives an id. Otherwise the plot keeps whatever
    // treatment a new Plot has.
    this.treatmentId?.let {
        plot.treatment = Treatment().apply {
            this.id = it.toString()
        }
    }

    // Dataset dimension metas keyed by their dimension meta id
    val dsDimensionMap = HashMap<String, DatasetDimensionMeta>()
    // If two dataset dimension metas share a dimension meta id, the later one replaces the earlier
    // in the map.
    plot.dataset.datasetDimensionMetas.forEach {
        dsDimensionMap[it.dimensionMeta.id] = it
    }

    // Dimensions whose meta id is not among the dataset's dimension metas are skipped without
    // error, so the plot only gets dimensions its master dataset declares.
    this.dimensions.forEach { dimension ->
        dsDimensionMap[dimension.dimensionMetaId.toString()]?.let {
            plot.setDimension(it, dimension.dimensionId)
        }
    }
    return plot
}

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

fun GeometryAPIModel.toJsonString(): String {
    val geoJSONShape = GeoJSONShape()

    // API coordinates are ordered [longitude, latitude]
    when(this) {
        is GeometryAPIModel.PointGeometryValueAPIModel -> {
            // The point takes the first two numbers in swapped order, so [13.4, 52.5] becomes
            // LatLng(52.5, 13.4). Fewer than two numbers throws IndexOutOfBoundsException.
            geoJSONShape.coords =
                listOf<LatLng>(LatLng(coordinates[1].toDouble(), coordinates[0].toDouble()))
        }
        is GeometryAPIModel.PolygonGeometryValueAPIModel -> {
            // Only the first ring of the polygon is kept and any further rings are dropped. Each
            // position is swapped to latitude, longitude the same way as a point.
            geoJSONShape.coords = coordinates[0].map { LatLng(it[1].toDouble(), it[0].toDouble()) }
        }
    }

    return geoJSONShape.toString()
}

fun FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel.toJsonString(): String {
    return geometry.toJsonString()
}

fun MultiPictureValueAPIModel.toMultiPictureItem(): MultiPicture.MultiPictureItem {
    return MultiPicture.MultiPictureItem().apply {
        this.id = this@toMultiPictureItem.id
        this.name = this@toMultiPictureItem.name
        // Null creation or modification times stay null. Other values are stored using their
        // toString form.
        this.created = this@toMultiPictureItem.createdAt?.toString()
        this.url = this@toMultiPictureItem.url
        this.modified = this@toMultiPictureItem.modifiedAt?.toString()
        this.comment = this@toMultiPictureItem.comment
    }
}

fun FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel.toJsonString(): String {
    val multiImages = MultiPicture()

    // An empty value list still gives a MultiPicture with no items.
    this.value.forEach {
        multiImages.items.add(it.toMultiPictureItem())
    }

    return multiImages.toJSON()
}

/**
 * Simple values give their raw value, pictures give the file name, and geometry and multi-picture
 * values are serialised to JSON strings.
 */
fun FactMeasurementValueAPIModel.toValueString(): String? {
    return when(this) {
        is FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel -> value
        is FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel -> fileName
        is FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel -> toJsonString()
        is FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel -> toJsonString()
    }
}

fun FactMeasurementValueAPIModel.toUnitString(): String? {
    // Only simple values carry a unit. Every other kind gives null.
    return (this as? FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel)?.unitId
}

fun FactMeasurementValueAPIModel.toFileURLString(): String? {
    // Only single-picture values carry a file URL. Every other kind gives null.
    return (this as? FactMeasurementValueAPIModel.FactMeasurementPictureValueAPIModel)?.fileURL
}

fun AbstractFact.getMeasurement(index: Int): String? {
    // Indexes above 80 throw IllegalArgumentException. Index 80 and negative indexes pass the
    // check and fall through to null.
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
