package app.di

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The app-wide part of the Koin graph that FieldTrialsApplication starts with. The definitions of
 * AppModules.N.kt join it as their classes compile; none does yet.
 */
object AppModules {
    private val appModule = module {
    }

    @JvmStatic
    fun getAppModule(): Module = appModule
}
