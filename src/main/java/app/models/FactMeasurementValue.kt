/*
 * Models one recorded measurement value as a sealed family with one variant per measurement kind,
 * each giving a string form, an optional unit id and a completeness flag. The companion's create()
 * turns a stored type, string, upload flag and unit id into the matching variant, parsing dates
 * and JSON where needed. Each variant's value getter goes the other way, so stored data
 * round-trips through value and then create. Variants that carry an upload flag are complete only
 * once uploaded, and the rest always report complete.
 */
package app.models

import app.di.getAppJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.datetime.LocalDate

/**
 * Sealed, so a when over the variants, as in withValueUnitId, must name every subclass, and adding
 * a variant stops compilation there until it is handled.
 */
sealed class FactMeasurementValue {
    /**
     * No variant returns DERIVED, so a value built by create from DERIVED reports TEXT here.
     */
    abstract val type: MeasurementType2
    /**
     * The string that create accepts back for the same type; JSON-backed variants rebuild it on
     * every access rather than caching it.
     */
    abstract val value: String
    /**
     * Only DecimalValueModel and IntegerValueModel can hold a non-null unit; every other variant
     * returns null.
     */
    abstract val valueUnitId: Int?
    abstract val isComplete: Boolean

    /**
     * Returns a copy with the new unit for the two numeric variants and the same instance for all
     * others, so a unit given to any other variant is dropped; for example
     * TextValueModel("a").withValueUnitId(3) still has valueUnitId null.
     */
    fun withValueUnitId(unitId: Int?): FactMeasurementValue =
        when (this) {
            is DecimalValueModel -> copy(valueUnitId = unitId)
            is IntegerValueModel -> copy(valueUnitId = unitId)
            is BarcodeValueModel -> this
            is ChoiceValueModel -> this
            is DateValueModel -> this
            is EntityValueModel -> this
            is FileValueModel -> this
            is GeoValueModel -> this
            is LocationValueModel -> this
            is LongTextValueModel -> this
            is MultiPictureValueModel -> this
            is PictureValueModel -> this
            is SignatureValueModel -> this
            is TextValueModel -> this
            is VideoValueModel -> this
        }

    /**
     * The number is kept as the raw string with no parsing or validation, and create passes the
     * unit id only to this variant and IntegerValueModel.
     */
    data class DecimalValueModel(override val value: String, override val valueUnitId: Int?) :
        FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.DECIMAL

        override val isComplete: Boolean
            get() = true
    }

    /**
     * The value string is the filename, and the value does not count as complete until isUploaded
     * is true.
     */
    data class FileValueModel(
        val filename: String,
        val isUploaded: Boolean,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.FILE

        override val value: String
            get() = filename

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = isUploaded
    }

    /**
     * Same shape and completeness rule as FileValueModel; only the reported type differs.
     */
    data class VideoValueModel(
        val filename: String,
        val isUploaded: Boolean,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.VIDEO

        override val value: String
            get() = filename

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = isUploaded
    }

    /**
     * The entity string is stored and returned verbatim.
     */
    data class EntityValueModel(
        val entity: String,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.ENTITY

        override val value: String
            get() = entity

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = true
    }

    /**
     * The barcode text is stored and returned verbatim; it is always complete because nothing has
     * to be uploaded.
     */
    data class BarcodeValueModel(
        val barcode: String,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.BARCODE

        override val value: String
            get() = barcode

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = true
    }

    /**
     * create also builds this variant for DERIVED, so derived values come back typed as TEXT.
     */
    data class TextValueModel(
        override val value: String,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.TEXT

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = true
    }

    data class LongTextValueModel(
        override val value: String,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.LONG_TEXT

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = true
    }

    /**
     * Like DecimalValueModel, the string is not checked to be an integer here.
     */
    data class IntegerValueModel(override val value: String, override val valueUnitId: Int?) :
        FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.INTEGER

        override val isComplete: Boolean
            get() = true
    }

    /**
     * Like FileValueModel, the value is the filename, and it is complete only after upload.
     */
    data class SignatureValueModel(
        val filename: String,
        val isUploaded: Boolean,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.SIGNATURE

        override val value: String
            get() = filename

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = isUploaded
    }

    /**
     * value is the picture encoded as JSON. create() decodes it back with
     * getAppJson().
     */
    data class PictureValueModel(
        val picture: SinglePictureMeasurementValueItem,
        val isUploaded: Boolean,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.PICTURE

        /**
         * Encodes with the default Json instance rather than getAppJson(), which create uses to
         * decode, so the stored string follows default settings.
         */
        override val value: String
            get() =
                Json.encodeToString(picture)

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = isUploaded
    }

    /**
     * A single isUploaded flag covers the whole list, and an empty list encodes to "[]".
     */
    data class MultiPictureValueModel(
        val pictures: List<MultiPictureMeasurementValueItem>,
        val isUploaded: Boolean,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.MULTI_PICTURES

        /**
         * Serialises the list as a JSON array, which create decodes back into a list of
         * MultiPictureMeasurementValueItem.
         */
        override val value: String
            get() =
                Json.encodeToString(pictures)

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = isUploaded
    }

    data class ChoiceValueModel(
        val choice: String,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.CHOICE

        override val value: String
            get() = choice

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = true
    }

    /**
     * value uses LocalDate.toString(), the ISO year-month-day form that LocalDate.parse in create
     * reads back.
     */
    data class DateValueModel(
        val date: LocalDate,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.DATE

        override val value: String
            get() = date.toString()

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = true

        /**
         * Replaces the generated data-class text, so logs show this name and only the date.
         */
        override fun toString(): String = "DateFactMeasurementValueModel(value=$date)"
    }

    /**
     * Stored as a point feature whose geometry holds the coordinates and whose accuracies share
     * one list.
     */
    data class LocationValueModel(
        val location: LocationMeasurementValue,
        val horizontalAccuracy: Double?,
        val verticalAccuracy: Double?,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.LOCATION

        /**
         * Coordinates go in the order latitude, longitude, altitude, and a null altitude is
         * dropped. listOfNotNull also drops null accuracies, which shifts positions: with
         * horizontal null and vertical 2.0 the list is [2.0], which create reads back as
         * horizontalAccuracy.
         */
        override val value: String
            get() =
                Json.encodeToString(
                    PointFeature(
                        geometry =
                            PointGeometry(
                                coordinates =
                                    listOfNotNull(
                                        location.latitude,
                                        location.longitude,
                                        location.altitude,
                                    ),
                                horizontalAccuracies = listOfNotNull(horizontalAccuracy, verticalAccuracy),
                            ),
                    ),
                )

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = true
    }

    /**
     * Holds a polygon's points plus an area; only the area travels in the feature's properties.
     */
    data class GeoValueModel(
        val points: List<LocationMeasurementValue>,
        val horizontalAccuracy: Double?,
        val verticalAccuracy: Double?,
        val area: Double,
    ) : FactMeasurementValue() {
        override val type: MeasurementType2
            get() = MeasurementType2.GEO

        /**
         * Builds a polygon with one ring made from all points in order. For example, points (1,2)
         * with altitude 10.0 and (3,4) without altitude give coordinates [[[1,2,10],[3,4]]], with
         * area in properties.
         */
        override val value: String
            get() =
                Json.encodeToString(
                    PolygonFeature(
                        geometry =
                            PolygonGeometry(
                                coordinates =
                                    listOf(
                                        points.map { point ->
                                            point.altitude
                                                ?.let {
                                                    listOfNotNull(point.latitude, point.longitude, it)
                                                }
                                                ?: listOfNotNull(point.latitude, point.longitude)
                                        },
                                    ),
                                horizontalAccuracies = listOfNotNull(horizontalAccuracy, verticalAccuracy),
                            ),
                        properties = Properties(area),
                    ),
                )

        override val valueUnitId: Int?
            get() = null

        override val isComplete: Boolean
            get() = true
    }

    /**
     * Holds the factory that reverses the variants' value getters.
     */
    companion object {
        /**
         * The when must cover every MeasurementType2 constant because it is the return expression.
         * isUploaded is ignored by variants that do not store it, and valueUnitId is ignored by
         * all but DECIMAL and INTEGER.
         */
        fun create(
            type: MeasurementType2,
            value: String,
            isUploaded: Boolean,
            valueUnitId: Int?,
        ): FactMeasurementValue =
            when (type) {
                MeasurementType2.DECIMAL -> DecimalValueModel(value, valueUnitId)
                MeasurementType2.FILE -> FileValueModel(value, isUploaded)
                MeasurementType2.VIDEO -> VideoValueModel(value, isUploaded)
                MeasurementType2.ENTITY -> EntityValueModel(value)
                MeasurementType2.BARCODE -> BarcodeValueModel(value)
                MeasurementType2.TEXT -> TextValueModel(value)
                MeasurementType2.LONG_TEXT -> LongTextValueModel(value)
                MeasurementType2.INTEGER -> IntegerValueModel(value, valueUnitId)
                // DERIVED has no variant of its own and is read as plain text.
                MeasurementType2.DERIVED -> TextValueModel(value)
                MeasurementType2.SIGNATURE -> SignatureValueModel(value, isUploaded)
                MeasurementType2.PICTURE ->
                    PictureValueModel(
                        runCatching {
                            // runCatching followed by getOrThrow rethrows the same exception, so
                            // malformed picture JSON makes create throw.
                            getAppJson().decodeFromString<SinglePictureMeasurementValueItem>(value)
                        }.getOrThrow(),
                        isUploaded,
                    )
                MeasurementType2.MULTI_PICTURES ->
                    MultiPictureValueModel(
                        runCatching {
                            // A decode failure here is rethrown in the same way, so create throws.
                            getAppJson().decodeFromString<List<MultiPictureMeasurementValueItem>>(value)
                        }.getOrThrow(),
                        isUploaded,
                    )
                MeasurementType2.CHOICE -> ChoiceValueModel(value)
                // LocalDate.parse throws on anything that is not an ISO date, including an empty
                // string.
                MeasurementType2.DATE -> DateValueModel(LocalDate.parse(value))
                // Tries a polygon first, then a single point, then falls back to an empty
                // GeoValueModel. Because mapCatching also catches errors thrown while mapping, a
                // polygon coordinate with only one entry falls through to the point attempt rather
                // than throwing.
                MeasurementType2.GEO ->
                    runCatching { getAppJson().decodeFromString<PolygonFeature>(value) }
                        .mapCatching { polygonFeature ->
                            GeoValueModel(
                                points =
                                    polygonFeature.geometry.coordinates.firstOrNull()?.map { coordinates ->
                                        LocationMeasurementValue(
                                            latitude = coordinates[0],
                                            longitude = coordinates[1],
                                            altitude = coordinates.getOrNull(2),
                                        )
                                    } ?: emptyList(),
                                horizontalAccuracy = polygonFeature.geometry.horizontalAccuracies.getOrNull(0),
                                verticalAccuracy = polygonFeature.geometry.horizontalAccuracies.getOrNull(1),
                                area = polygonFeature.properties.area,
                            )
                        }.getOrElse {
                            // Falls back to reading a single point feature.
                            runCatching {
                                // Only this decode is caught. The coordinates[0] and [1] indexing
                                // below runs outside it, so a point with fewer than two
                                // coordinates throws out of create instead of reaching the empty
                                // fallback. A point read this way gets area 0.0.
                                getAppJson().decodeFromString<PointFeature>(value)
                            }.getOrNull()
                                ?.let { pointFeature ->
                                    GeoValueModel(
                                        points =
                                            listOf(
                                                LocationMeasurementValue(
                                                    latitude = pointFeature.geometry.coordinates[0],
                                                    longitude = pointFeature.geometry.coordinates[1],
                                                    altitude = pointFeature.geometry.coordinates.getOrNull(2),
                                                ),
                                            ),
                                        horizontalAccuracy = pointFeature.geometry.horizontalAccuracies.getOrNull(0),
                                        verticalAccuracy = pointFeature.geometry.horizontalAccuracies.getOrNull(1),
                                        area = 0.0,
                                    )
                                }
                                ?: GeoValueModel(
                                    points = emptyList(),
                                    horizontalAccuracy = null,
                                    verticalAccuracy = null,
                                    area = 0.0,
                                )
                        }
                // Unlike GEO, there is no fallback here. A decode error is rethrown by getOrThrow,
                // and map does not catch, so an index error on short coordinates also throws out
                // of create.
                MeasurementType2.LOCATION ->
                    runCatching { getAppJson().decodeFromString<PointFeature>(value) }
                        .map { pointFeature ->
                            LocationValueModel(
                                location =
                                    LocationMeasurementValue(
                                        latitude = pointFeature.geometry.coordinates[0],
                                        longitude = pointFeature.geometry.coordinates[1],
                                        altitude = pointFeature.geometry.coordinates.getOrNull(2),
                                    ),
                                horizontalAccuracy = pointFeature.geometry.horizontalAccuracies.getOrNull(0),
                                verticalAccuracy = pointFeature.geometry.horizontalAccuracies.getOrNull(1),
                            )
                        }.getOrThrow()
            }
    }
}
