package store

import app.models.ExtraModel

/**
 * Writes an extra (comment or photo) to storage with its history record; MeasurementRepository
 * implements it and the measurement form saves its extras through it.
 */
interface DataStore {
    suspend fun saveHistory(history: ExtraModel)
}
