package com.belvania.fieldtrials.sync

import com.belvania.fieldtrials.mvvm.firebase.ValueProviderInterface

/**
 * A utility class for determining if a device should upload the database. It does this by checking if the
 * device id appears in the value provided for the key defined by the [skipDatabaseUploadKey] property.
 */

class DatabaseUploadChecker(private val valueProvider: ValueProviderInterface) {
    private val skipDatabaseUploadKey = "skip_database_upload_device_ids"

    /**
     * Returns a boolean indicating whether a device should upload the database.
     *
     * @param deviceId a unique identifier for the device
     *
     * @return A boolean value indicating whether a device should upload the database.
     */
    fun shouldUploadDatabase(deviceId: String): Boolean {
        // This is a substring check on the raw string, not a parsed list. An id contained within a
        // longer listed id also suppresses the upload.
        return !valueProvider.getString(skipDatabaseUploadKey).contains(deviceId)
    }
}
