package app.visits

import Fg.N_2
import app.trial4.RowType

/**
 * Equality covers every field, so any changed flag or text makes two row models unequal.
 */
data class SiteSelectionUiModel(
    val id: String,
    val type: RowType,
    val title: String,
    val subtitle: String?,
    val header: String?,
    val counts: N_2<*>,
    val status: N_2<*>,
    val dataCollectionStatus: N_2<*>,
    val isExpanded: Boolean,
    val hasLocation: Boolean,
    val canDelete: Boolean,
    val canDuplicate: Boolean,
    val canMarkCompletion: N_2<*>,
    val isMarkedCompleted: N_2<*>,
    val isOptionsEnabled: Boolean
)
