package store

import app.models.ExtraModel

/**
 * Stores one extra of an observation (a note, a picture list entry, a deleted copy). Together with
 * app.data.Query it makes app.data.DataQuery, which app.data.MeasurementRepository implements.
 */
interface DataStore {
    suspend fun save(extra: ExtraModel)
}
