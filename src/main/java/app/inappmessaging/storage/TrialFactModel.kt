/*
 * Pairs a FactModel with its plot id, which may be null.
 */
package app.inappmessaging.storage

import app.models.FactModel

data class TrialFactModel(
    val fact: FactModel,
    val plotId: String?,
)
