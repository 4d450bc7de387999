package app.sync

/**
 * Runs one selective (v2) sync outside the sync screen, for the legacy database migration
 * (backend/db/LegacyToSharedDatabaseMigrationWorker): fullSync false only uploads, uploadDatabase
 * also sends the database, as in app.sync7.SyncController. Only the member the migration calls.
 */
interface SyncRepository {
    suspend fun sync(fullSync: Boolean, uploadDatabase: Boolean)
}
