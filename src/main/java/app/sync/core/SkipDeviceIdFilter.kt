package app.sync.core

import app.filter.codec.TextTransformer
import app.functional.StringMatcher

/**
 * Decides whether a device may upload its database, based on the
 * "skip_database_upload_device_ids" value read from [valueProvider].
 */
class SkipDeviceIdFilter(
    private val valueProvider: TextTransformer
) : StringMatcher {

    private val skipKey: String = "skip_database_upload_device_ids"

    /** True unless [deviceId] occurs in the skip-list value. */
    override fun matches(deviceId: String): Boolean {
        val rawValue = valueProvider.normalize(skipKey)
        // Substring test on the whole raw value, not a split list: a listed id that contains
        // deviceId also blocks it.
        return !rawValue.contains(deviceId)
    }
}
