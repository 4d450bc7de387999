/*
 * Serializable polygon geometry whose type defaults to Polygon; coordinates nest rings of
 * positions, each a list of doubles.
 */
package app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.elberix.evrivel.quicktrialscore.models.PolygonGeometry")
internal data class PolygonGeometry(
    override val type: String = "Polygon",
    val coordinates: List<List<List<Double>>>,
    override val horizontalAccuracies: List<Double>
) : Geometry() {

  companion object
}
