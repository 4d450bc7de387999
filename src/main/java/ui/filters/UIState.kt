/*
 * Holds one immutable snapshot of the filter screen. Its defaults describe the state before any
 * flow has emitted: empty texts, no menu items, the missing sync label and no update dialog.
 */
package ui.filters

import app.plot.filter.TrialFilterModel
import com.belvania.fieldtrials.R
import storage.check.RetentionStatus

data class UIState(
    val appBarTitle: String = "",
    val appBarSubtitle: String = "",
    val searchActive: Boolean = false,
    val searchQuery: String = "",
    val bottomLabel: Pair<Int, String?> = R.string.last_sync_missing to null,
    val menuItems: List<Int> = listOf(),
    val appliedFilters: TrialFilterModel = TrialFilterModel(),
    val showSyncTrialSelectionChanges: Boolean = false,
    val showTrialVersionChanges: Boolean = false,
    val isTrialSelectionActive: Boolean = false,
    val appUpdateDialogData: RetentionStatus? = null,
)
