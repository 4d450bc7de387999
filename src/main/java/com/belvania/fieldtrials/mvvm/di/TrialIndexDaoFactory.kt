/*
 * Koin factory that resolves AppDatabase from the scope and asks it for its TrialIndexDao, so the
 * DAO comes from whichever database instance Koin holds.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.mvvm.persistence.AppDatabase
import com.belvania.fieldtrials.mvvm.persistence.daos.TrialIndexDao

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object TrialIndexDaoFactory: (Scope, ParametersHolder) -> TrialIndexDao {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): TrialIndexDao {
        return scope.get<AppDatabase>().trialIndexDao()
    }
}
