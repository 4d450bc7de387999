/*
 * Builds the Room database under a fixed file name. It registers a migration from version 1 to 2
 * defined here and one from 2 to 3 imported from another package.
 */
package com.belvania.fieldtrials.mvvm.persistence

import android.content.Context
import android.database.SQLException
import android.util.Log

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import database.AppDatabaseProvider.Migration2To3

class AppDatabaseProvider {
    companion object {
        const val databaseName = "evrivel-database.db"
    }

    /**
     * Adds a nullable description column to trial_index, so existing rows get NULL.
     */
    val MIGRATION_1_2 = object : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            try {
                database.execSQL("ALTER TABLE trial_index ADD COLUMN description TEXT DEFAULT NULL")
            } catch (error: SQLException) {
                // The SQLException is logged and swallowed, so migrate returns normally even when
                // the column was not added.
                Log.d("roomQueryLog", "Migration 1_2 failed: ${error.message}")
            }
        }
    }

    /**
     * Each call builds a new database instance with the 1→2 and 2→3 migrations registered.
     */
    fun applyMigrationsAndBuildDatabase(context: Context): AppDatabase {
        return Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            databaseName
        ).addMigrations(MIGRATION_1_2, Migration2To3()).build()
    }
}
