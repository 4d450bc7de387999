/*
 * Point and polygon geometries as a sealed serializable hierarchy, each subclass fixing its type
 * string as a default and optionally carrying horizontal accuracies.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class GeometryAPIModel {

    abstract val type: String

    companion object {
        internal const val TYPE_POINT = "Point"
        internal const val TYPE_POLYGON = "Polygon"
    }

    @Serializable
    data class PointGeometryValueAPIModel(
        @EncodeDefault
        override val type: String = TYPE_POINT,
        val coordinates: List<Double>,
        @SerialName(value = "horizontalAccuracies")
        val accuracies: List<Double>? = null
    ) : GeometryAPIModel()

    /**
     * The coordinates are nested as rings, then positions, then numbers.
     */
    @Serializable
    data class PolygonGeometryValueAPIModel(
        @EncodeDefault
        override val type: String = TYPE_POLYGON,
        val coordinates: List<List<List<Double>>>,
        @SerialName(value = "horizontalAccuracies")
        val accuracies: List<Double>? = null
    ) : GeometryAPIModel()
}
