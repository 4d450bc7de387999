package app.di

import com.belvania.fieldtrials.backend.db.dao.UserDao
import com.belvania.fieldtrials.backend.db.dao.UserDaoInterface
import org.koin.dsl.module

/**
 * The overview's data on a v1-synced trial: the v1 store's user row, written at sign-in (AuthManager.logIn), names
 * the user of the values entered and synced there.
 */
val overview8aModule = module {
    single<UserDaoInterface> { UserDao() }
}
