package app.di

import analytics.tracking.ContextReporter
import app.crashreport.ErrorReporter
import app.crashreport.SentryReporter
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Services that FieldTrialsApplication looks up while it starts.
 */
object ServiceModules {
    private val serviceModule = module {
        // One reporter serves both the user binding and the captured-error reports.
        single { SentryReporter() } binds arrayOf(ErrorReporter::class, ContextReporter::class)
    }

    @JvmStatic
    fun getServiceModule(): Module = serviceModule
}
