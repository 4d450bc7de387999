package app.di

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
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

/**
 * A single Json instance serves both the HTTP content negotiation and getAppJson(), so the app and
 * the client parse with the same settings.
 */
private val appJson = Json {
    configureJsonBuilder(this)
}

fun getAppJson(): Json = appJson

/**
 * The settings every app Json shares (written from its callers): server payloads may carry fields
 * the models do not declare.
 */
fun configureJsonBuilder(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
}
