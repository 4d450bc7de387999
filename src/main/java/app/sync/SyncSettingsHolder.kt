/*
 * Holds a sync repository and an analytics object supplied at construction.
 */
package app.sync

import metrics.Analytics

class SyncSettingsHolder(
    private val syncRepository: SyncRepository,
    private val selectiveSyncEnabledStore: Analytics
)
