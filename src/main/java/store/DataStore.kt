package store

import app.models.ExtraModel

/**
 * The extras half of app.data.DataQuery (app/data/MeasurementRepository implements both): stores
 * an extra (comment, photo) and its change log.
 */
interface DataStore {
    suspend fun saveHistory(history: ExtraModel)
}
