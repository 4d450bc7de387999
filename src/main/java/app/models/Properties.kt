/*
 * Serializable holder for a single area value, serialized under a fixed name.
 */
package app.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.elberix.evrivel.quicktrialscore.models.Properties")
internal data class Properties(
    val area: Double
) {

  companion object
}
