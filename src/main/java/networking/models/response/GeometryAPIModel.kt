/*
 * Models geometry values as a sealed family of two serializable shapes, point and polygon. Each
 * shape carries a type tag, coordinates nested to its own depth, and optional accuracies read from
 * horizontalAccuracies.
 */
package networking.models.response

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class GeometryAPIModel {

    @Serializable
    data class PointGeometryValueAPIModel(
        @EncodeDefault
        val type: String = "Point",
        val coordinates: List<Double>,
        @SerialName("horizontalAccuracies")
        val accuracies: List<Double>? = null,
    ) : GeometryAPIModel()

    @Serializable
    data class PolygonGeometryValueAPIModel(
        @EncodeDefault
        val type: String = "Polygon",
        val coordinates: List<List<List<Double>>>,
        @SerialName("horizontalAccuracies")
        val accuracies: List<Double>? = null,
    ) : GeometryAPIModel()
}
