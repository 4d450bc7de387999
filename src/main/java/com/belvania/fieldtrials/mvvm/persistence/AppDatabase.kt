/*
 * Declares the Room database at schema version 3 over the trial index and trial site tables, with
 * no auto migrations; the generated subclass lazily builds the DAO returned by trialDao.
 */
package com.belvania.fieldtrials.mvvm.persistence

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteQuery

import app.trials.data.DataSource

import com.belvania.fieldtrials.mvvm.persistence.models.TrialIndexDataModel
import com.belvania.fieldtrials.mvvm.persistence.models.TrialSiteDataModel

import android.database.Cursor
import android.os.CancellationSignal

@Database(
        version = 3,
        entities = [TrialIndexDataModel::class, TrialSiteDataModel::class],
        autoMigrations = [],
)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Only forwards to Room's own query.
     */
    override fun query(query: SupportSQLiteQuery, signal: CancellationSignal?): Cursor {
        return super.query(query, signal)
    }

    abstract fun trialDao(): DataSource
}
