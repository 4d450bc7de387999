package networking.models.response

import kotlinx.serialization.Serializable

/**
 * One dimension of a fact or extra as sent flat in its JSON object ("dim_<order>": id): the
 * dimension's internal order in the dataset and the id of the chosen dimension, null when none is
 * chosen. ElementMapper reads these keys.
 */
@Serializable
data class ApiDimension(
    val dimensionOrder: Int,
    val name: String?
)
