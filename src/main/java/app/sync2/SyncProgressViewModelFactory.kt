/*
 * Builds a SyncProgressViewModel on the one shared SyncState flow for any requested class, with an
 * unchecked cast to T.
 */
package app.sync2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.sync11.SyncState
import kotlinx.coroutines.flow.StateFlow

class SyncProgressViewModelFactory(
    private val syncState: StateFlow<SyncState>,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SyncProgressViewModel(syncState) as T
}
