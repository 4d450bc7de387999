package overview.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes the data column for a measurement.
 *
 * A column is identified by:
 * - the measurement (**brameTorId**)
 * - the visit (**visitId**)
 * - the dataset and its repetition (**datasetId**, **datasetRep**)
 * - the dimension combination (**dimensionIds**)
 */
@Serializable
@SerialName("com.example.evrivel.quicktrialscore.overview.models.ColumnKey")
data class ColumnKey(
    val visitId: String?,

    val datasetId: Int,

    val datasetRep: Int,

    val brameTorId: Int,

    val dimensionIds: Set<String>
)
