/*
 * Converts one fact attribute from a network response into the app's measurement model. The
 * attribute id is looked up to get a local id and a measurement type. The value's API subtype
 * picks the branch, and for simple and file-backed values the type then picks the model. Pictures
 * and files get an upload flag from their remote URL and the local file names.
 */
package app.models

import kotlinx.datetime.Clock
import kotlinx.datetime.toLocalDate
import networking.models.response.FactAttributeDto
import networking.models.response.FactMeasurementValueAPIModel.FactMeasurementGeometryValueAPIModel
import networking.models.response.FactMeasurementValueAPIModel.FactMeasurementMultiPictureValueAPIModel
import networking.models.response.FactMeasurementValueAPIModel.FactMeasurementSimpleValueAPIModel
import networking.models.response.FactMeasurementValueAPIModel.FactMeasurementSinglePictureValueAPIModel
import networking.models.response.FactMeasurementValueAPIModel.FactMeasurementWithFileValueAPIModel
import networking.models.response.GeometryAPIModel.PointGeometryValueAPIModel
import networking.models.response.GeometryAPIModel.PolygonGeometryValueAPIModel

/**
 * Returns null when the attribute has no value or its order has no entry in
 * brameTorOrderToIds, so such attributes are dropped.
 */
fun FactAttributeDto.toFactMeasurementModel(
    brameTorOrderToIds: Map<Int, Pair<Int, MeasurementType2>>,
    localFiles: List<String>,
): FactMeasurementModel? {
    val attribute = this.value ?: return null
    // Its pair gives the local brameTorId and the measurement type that later selects the model
    // for simple and file-backed values.
    val (brameTorId, measurementType) = brameTorOrderToIds[this.id] ?: return null

    // Only the single-picture and file-backed branches set this; every other branch leaves it
    // null, and it ends up as the returned model's url.
    var associatedRemoteImage: String? = null

    val value = when (attribute) {
        is FactMeasurementGeometryValueAPIModel -> {
            when (val geometry = attribute.geometry) {
                is PointGeometryValueAPIModel -> {
                    // Coordinates are read longitude first: [10.5, 59.9, 12.0] gives latitude
                    // 59.9, longitude 10.5 and altitude 12.0, while a two-entry array gives a null
                    // altitude; fewer than two entries throws.
                    val location = LocationMeasurementValue(
                        latitude = geometry.coordinates[1],
                        longitude = geometry.coordinates[0],
                        altitude = geometry.coordinates.getOrNull(2),
                    )
                    // Index 0 is taken as horizontal and index 1 as vertical accuracy; a missing
                    // list or entry yields null rather than failing.
                    val horizontalAccuracy = geometry.accuracies?.getOrNull(0)
                    val verticalAccuracy = geometry.accuracies?.getOrNull(1)

                    FactMeasurementValue.LocationValueModel(
                        location = location,
                        horizontalAccuracy = horizontalAccuracy,
                        verticalAccuracy = verticalAccuracy,
                    )
                }

                is PolygonGeometryValueAPIModel -> {
                    // Only the outer ring of the polygon is used
                    val locations = geometry.coordinates.first().map {
                        // Each ring position is converted exactly as a point is; first() throws if
                        // the polygon has no rings.
                        LocationMeasurementValue(
                            latitude = it[1],
                            longitude = it[0],
                            altitude = it.getOrNull(2),
                        )
                    }
                    val horizontalAccuracy = geometry.accuracies?.getOrNull(0)
                    val verticalAccuracy = geometry.accuracies?.getOrNull(1)
                    // Area falls back to 0.0 when the properties or their area are absent.
                    val area = attribute.properties?.area ?: 0.0

                    FactMeasurementValue.GeoValueModel(
                        points = locations,
                        horizontalAccuracy = horizontalAccuracy,
                        verticalAccuracy = verticalAccuracy,
                        area = area,
                    )
                }
            }
        }

        is FactMeasurementSinglePictureValueAPIModel -> {
            val pictureValue = attribute.value
            // The picture URL, possibly null, is what the returned model exposes as its url.
            associatedRemoteImage = pictureValue.url

            val item = SinglePictureMeasurementValueItem(
                name = pictureValue.name,
                url = pictureValue.url,
            )
            // True when a remote URL exists or the name is not among localFiles; only a picture
            // with no URL whose file is local yields false.
            val shouldUploadFile = pictureValue.url != null || !localFiles.contains(pictureValue.name)

            FactMeasurementValue.PictureValueModel(item, shouldUploadFile)
        }

        is FactMeasurementMultiPictureValueAPIModel -> {
            val items = attribute.value.map {
                // A missing createdAt becomes the current time, so repeated mappings can differ; a
                // missing name becomes an empty string.
                MultiPictureMeasurementValueItem(
                    id = it.id,
                    createdAt = it.createdAt ?: Clock.System.now(),
                    modifiedAt = it.modifiedAt,
                    comment = it.comment,
                    url = it.url,
                    name = it.name ?: "",
                )
            }
            // False as soon as any item lacks a URL while its name is in localFiles; an empty
            // picture list gives true.
            val shouldUploadFiles = !attribute.value.any { it.url == null && localFiles.contains(it.name) }

            FactMeasurementValue.MultiPictureValueModel(items, shouldUploadFiles)
        }

        is FactMeasurementWithFileValueAPIModel -> {
            // File-backed values always expose their file URL, "" until the file is uploaded;
            // fileName must be non-null or !! throws.
            associatedRemoteImage = attribute.fileURL
            // Example: fileURL "" with fileName in localFiles gives false; a non-empty fileURL, or
            // a name not held locally, gives true.
            val isUploaded = attribute.fileURL.isNotEmpty() || !localFiles.contains(attribute.fileName)

            // Barcodes ignore the upload flag, and every type other than barcode, file and
            // signature is built as a video value.
            when (measurementType) {
                MeasurementType2.BARCODE -> {
                    FactMeasurementValue.BarcodeValueModel(attribute.fileName!!)
                }

                MeasurementType2.FILE -> {
                    FactMeasurementValue.FileValueModel(attribute.fileName!!, isUploaded)
                }

                MeasurementType2.SIGNATURE -> {
                    FactMeasurementValue.SignatureValueModel(attribute.fileName!!, isUploaded)
                }

                else -> {
                    FactMeasurementValue.VideoValueModel(attribute.fileName!!, isUploaded)
                }
            }
        }

        is FactMeasurementSimpleValueAPIModel -> {
            // value must be non-null for every type here; !! throws NullPointerException
            // otherwise.
            when (measurementType) {
                MeasurementType2.BARCODE -> {
                    FactMeasurementValue.BarcodeValueModel(attribute.value!!)
                }

                MeasurementType2.FILE -> {
                    // True when the value is not a local file name; signatures and videos use the
                    // same check.
                    val shouldUploadFile = !localFiles.contains(attribute.value)

                    FactMeasurementValue.FileValueModel(attribute.value!!, shouldUploadFile)
                }

                MeasurementType2.SIGNATURE -> {
                    val shouldUploadFile = !localFiles.contains(attribute.value)

                    FactMeasurementValue.SignatureValueModel(attribute.value!!, shouldUploadFile)
                }

                MeasurementType2.CHOICE -> {
                    FactMeasurementValue.ChoiceValueModel(attribute.value!!)
                }

                MeasurementType2.DATE -> {
                    // Parses the text as an ISO year-month-day date; text in another form throws.
                    val date = attribute.value!!.toLocalDate()

                    FactMeasurementValue.DateValueModel(date)
                }

                MeasurementType2.DECIMAL -> {
                    FactMeasurementValue.DecimalValueModel(attribute.value!!, attribute.unitId?.toInt())
                }

                MeasurementType2.ENTITY -> {
                    FactMeasurementValue.EntityValueModel(attribute.value!!)
                }

                MeasurementType2.INTEGER -> {
                    FactMeasurementValue.IntegerValueModel(attribute.value!!, attribute.unitId?.toInt())
                }

                MeasurementType2.TEXT -> {
                    FactMeasurementValue.TextValueModel(attribute.value!!)
                }

                MeasurementType2.LONG_TEXT -> {
                    FactMeasurementValue.LongTextValueModel(attribute.value!!)
                }

                MeasurementType2.VIDEO -> {
                    val shouldUploadFile = !localFiles.contains(attribute.value)

                    FactMeasurementValue.VideoValueModel(attribute.value!!, shouldUploadFile)
                }

                else -> {
                    FactMeasurementValue.TextValueModel(attribute.value!!)
                }
            }
        }
    }

    // order repeats the lookup id; value is never null here though the model allows it.
    return FactMeasurementModel(
        url = associatedRemoteImage,
        brameTorId = brameTorId,
        order = this.id,
        value = value,
    )
}
