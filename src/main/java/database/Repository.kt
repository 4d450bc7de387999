package database

/**
 * Base type of the storage repositories in this package (OrmLiteRepository); it declares no members.
 */
interface Repository
