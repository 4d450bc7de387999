/*
 * Backs a searchable pick list. Arguments are read from the saved state once, turned into the
 * first UiState, and then changed only by toggling items, editing the search term or clearing. The
 * filtered list is derived on each read, not stored.
 */
package app.filter

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.mainfilter.SearchListRoute
import com.belvania.fieldtrials.R
import app.trial4.IdValuePair
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class SearchViewModel(
    savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * Kept for the whole lifetime of the view model, because the selection mode and clearSelection
     * both read the original arguments again.
     */
    private val argsHolder = SearchListRoute.fromSavedState(savedStateHandle)
    private val _state = MutableStateFlow(UiState.fromArgs(argsHolder.args))
    val state: StateFlow<UiState> get() = _state

    /**
     * Read from the arguments and not from UiState, so it never changes after creation.
     */
    private val isMultiSelect: Boolean get() = argsHolder.args.allowMultiSelect

    data class UiState(
        val titleRes: Int = R.string.courses_taught,
        val searchPlaceholder: Int = R.string.search,
        val itemsListLabelRes: Int = R.string.all_courses_list,
        val searchableItems: List<IdValuePair> = emptyList(),
        val searchTerm: String = "",
        val selectedItems: List<IdValuePair> = emptyList(),
        val id: Int = -1,
    ) {
        /**
         * Case-insensitive substring match. For example, "math" keeps "Applied Math", while a
         * blank term such as "  " returns every item.
         */
        val filteredItems: List<IdValuePair> get() = if (searchTerm.isNotBlank()) {
            searchableItems.filter { it.value.contains(searchTerm, ignoreCase = true) }
        } else {
            searchableItems
        }

        val hasActiveFilter: Boolean get() = searchTerm.isNotBlank() || selectedItems.isNotEmpty()

        companion object {
            // Copies the preselected items, so the screen opens with them already chosen, and
            // leaves searchTerm empty.
            fun fromArgs(args: SearchListArgs): UiState {
                return UiState(
                    titleRes = args.title,
                    searchPlaceholder = args.searchPlaceholder,
                    itemsListLabelRes = args.itemsListLabel,
                    searchableItems = args.searchableItems,
                    selectedItems = args.selectedItems,
                    id = args.uniqueId,
                )
            }
        }
    }

    /**
     * In multi-select mode, toggling A when [A] is selected gives [], and toggling B then gives
     * [B]. In single-select mode the list becomes just the tapped item, so tapping an already
     * selected item keeps it.
     */
    fun toggleItem(idValuePair: IdValuePair) {
        val current = _state.value.selectedItems
        if (isMultiSelect) {
            if (current.contains(idValuePair)) {
                _state.update { currentState -> currentState.copy(selectedItems = current - idValuePair) }
            } else {
                _state.update { currentState -> currentState.copy(selectedItems = current + idValuePair) }
            }
        } else {
            // Single select mode
            _state.update { currentState -> currentState.copy(selectedItems = listOf(idValuePair)) }
        }
    }

    // Restores the initial args with an empty search term and no selection
    fun clearSelection() {
        // Unlike fromArgs, this leaves selectedItems at its empty default and drops the
        // preselected items.
        _state.update {
            UiState(
                titleRes = argsHolder.args.title,
                searchPlaceholder = argsHolder.args.searchPlaceholder,
                itemsListLabelRes = argsHolder.args.itemsListLabel,
                searchableItems = argsHolder.args.searchableItems,
                id = argsHolder.args.uniqueId,
            )
        }
    }

    /**
     * Only the term is stored; filteredItems and hasActiveFilter follow from it on the next read.
     */
    fun updateSearchTerm(searchTerm: String) {
        _state.update { currentState -> currentState.copy(searchTerm = searchTerm) }
    }
}
