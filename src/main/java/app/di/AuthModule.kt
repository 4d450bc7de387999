package app.di

import app.database3.DatabaseClearer
import app.database3.TransactionalClearer
import org.koin.dsl.module

/** The account part: AuthManager.clearDatabases empties the shared store through this clearer. */
val authModule = module {
    single<DatabaseClearer> { TransactionalClearer(get()) }
}
