package overview.models

import app.models.EntryDimensionModel
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes the identity of a plot structure on a trial plan.
 * A plot structure is identified by the combination of entry dimensions present
 * and the dimension that acts as the reference.
 */
@Serializable
@SerialName("com.example.evrivel.quicktrialscore.overview.models.TrialPlotKey")
data class TrialPlotKey(
    val dimensions: List<EntryDimensionModel>,
    val referenceDimension: String?,
)
