package app.di

import com.belvania.fieldtrials.backend.db.dao.UserDaoInterface
import com.belvania.fieldtrials.mvvm.di.UserDaoDefinition
import org.koin.dsl.module

/**
 * The overview's data on a v1-synced trial: the v1 store's user row, written at sign-in (AuthManager.logIn), names
 * the user of the values entered and synced there.
 */
val userDaoModule = module {
    single<UserDaoInterface>(definition = UserDaoDefinition)
}
