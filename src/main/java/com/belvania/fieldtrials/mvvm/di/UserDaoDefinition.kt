/*
 * Returns a new UserDao as UserDaoInterface each time Koin invokes it, without taking anything
 * from the scope or the parameters.
 */
package com.belvania.fieldtrials.mvvm.di

import com.belvania.fieldtrials.backend.db.dao.UserDao
import com.belvania.fieldtrials.backend.db.dao.UserDaoInterface
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object UserDaoDefinition : Function2<Scope, ParametersHolder, UserDaoInterface> {
    override fun invoke(scope: Scope, params: ParametersHolder): UserDaoInterface = UserDao()
}
