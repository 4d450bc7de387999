/*
 * Point geometry for kotlinx serialization; its SerialName tags it among Geometry subclasses, and
 * type defaults to "Point".
 */
package app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.fieldapp.fieldappcore.models.PointGeometry")
internal data class PointGeometry(
    override val type: String = "Point",
    val coordinates: List<Double>,
    override val horizontalAccuracies: List<Double>,
): Geometry()
