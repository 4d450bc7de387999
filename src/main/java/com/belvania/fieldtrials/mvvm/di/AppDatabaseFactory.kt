/*
 * Builds the AppDatabase for Koin by taking the Context registered in the calling scope and
 * handing it to a new AppDatabaseProvider; the ParametersHolder is ignored.
 */
package com.belvania.fieldtrials.mvvm.di

import android.content.Context

import com.belvania.fieldtrials.mvvm.persistence.AppDatabase
import database.AppDatabaseProvider

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object AppDatabaseFactory: (Scope, ParametersHolder) -> AppDatabase {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): AppDatabase {
        val context = scope.get<Context>()
        return AppDatabaseProvider().getDatabase(context)
    }
}
