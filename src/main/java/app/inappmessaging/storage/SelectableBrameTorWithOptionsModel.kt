/*
 * Groups a brameTor's id, name and rating flag with an untyped list of options.
 */
package app.inappmessaging.storage

data class SelectableBrameTorWithOptionsModel(
    val brameTorId: Int,
    val name: String,
    val isRating: Boolean,
    val options: List<Any>,
)
