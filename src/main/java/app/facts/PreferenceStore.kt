/*
 * Writes app state flags and the minimum version through AppStateQueries, and reads one flag back.
 */
package app.facts

import app.inappmessaging.storage.ConfigWriter
import app.trial3.AppStateQueries

class PreferenceStore(private val queries: AppStateQueries) : ConfigWriter {
    override fun setLimit(limit: Int?) {
        queries.setMinimumVersion(limit)
    }

    override fun setEnabled(enabled: Boolean) {
        queries.setCapturingPicture(enabled)
    }

    /**
     * A missing row or a null value reads as false.
     */
    override fun isEnabled() = queries.selectShouldDownloadFile().executeAsOneOrNull() ?: false
    override fun setActive(active: Boolean) {
        queries.setSyncNeedsFileDownload(active)
    }
}
