/*
 * Holds one row of the site selection list: fixed display text and menu flags sit next to
 * StateFlows for counts, status, data collection state and completion, so those parts can change
 * without the row being rebuilt.
 */
package app.visits

import kotlinx.coroutines.flow.StateFlow
import app.trial4.RowType
import com.belvania.fieldtrials.siteselection.DataCollectionStatus
import fields.UiField

data class SiteSelectionUiModel(
    val id: String,
    val type: RowType,
    val title: String,
    val subtitle: String?,
    val header: String?,
    val counts: StateFlow<UiField<Int>>,
    val status: StateFlow<UiField<String>>,
    val dataCollectionStatus: StateFlow<UiField<DataCollectionStatus>>,
    val isExpanded: Boolean,
    val hasLocation: Boolean,
    val canDelete: Boolean,
    val canDuplicate: Boolean,
    val canMarkCompletion: StateFlow<UiField<Boolean>>,
    val isMarkedCompleted: StateFlow<UiField<Boolean>>,
    val isOptionsEnabled: Boolean
)
