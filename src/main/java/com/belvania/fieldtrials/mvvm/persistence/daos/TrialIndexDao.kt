/*
 * Room DAO for trial_index and its sites; reads return a Single and writes a Completable, which
 * run when subscribed.
 */
package com.belvania.fieldtrials.mvvm.persistence.daos

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.belvania.fieldtrials.mvvm.persistence.models.TrialIndexDataModel
import com.belvania.fieldtrials.mvvm.persistence.models.TrialSiteDataModel
import com.belvania.fieldtrials.mvvm.persistence.models.TrialWithSitesDataModel

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

@Dao
interface TrialIndexDao {
    /**
     * The transaction reads the trial rows and their related site rows in one consistent pass.
     */
    @Transaction
    @Query("SELECT * FROM trial_index")
    fun getAll(): Single<List<TrialWithSitesDataModel>>

    /**
     * REPLACE deletes a conflicting row and inserts the new one, so a re-inserted trial takes the
     * incoming syncEnabled value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertTrials(trialIndex: List<TrialIndexDataModel>): Completable

    @Query("UPDATE trial_index SET syncEnabled = :syncEnabled WHERE id = :id")
    fun updateSyncEnabled(id: String, syncEnabled: Boolean): Completable

    /**
     * Clears only trial_index; site rows are not touched by this query.
     */
    @Query("DELETE FROM trial_index")
    fun deleteAll(): Completable

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertSites(trialSites: List<TrialSiteDataModel>): Completable
}
