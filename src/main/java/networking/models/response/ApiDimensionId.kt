package networking.models.response

import kotlinx.serialization.Serializable

/**
 * One dimension of a plot as sent flat in its JSON object ("dim_<metaId>_id": id): the dimension
 * meta id and the id of the plot's dimension element. DimensionsSerializer reads and writes these
 * keys.
 */
@Serializable
data class ApiDimensionId(
    val dimensionId: Int,
    val dimensionElementId: String
)
