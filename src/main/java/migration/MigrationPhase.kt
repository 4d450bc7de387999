package migration

/**
 * Progress of the legacy-to-shared database migration, persisted by
 * [app.migration.LegacyMigrationStore] so a retried run resumes where the last one stopped:
 * nothing done yet, legacy rows seeded into the shared stores, or the upload finished.
 */
enum class MigrationPhase {
    NOT_STARTED,
    SEEDED_DONE,
    UPLOAD_DONE
}
