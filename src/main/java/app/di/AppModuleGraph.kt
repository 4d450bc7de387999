package app.di

import app.auth.AsyncAction
import app.auth.createHttpClient
import app.download2.CloudSyncApi
import app.media.Settings
import auth.SessionTokenProvider
import com.elberix.evrivel.quicktrialscore.networking.API
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import net.valdelia.createHttpClientEngine
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The app-wide part of the Koin graph that FieldTrialsApplication starts with: the server client.
 * The definitions of AppModules.N.kt join it as their classes compile.
 */
object AppModules {
    private val appModule = module {
        single { createHttpClientEngine() }
        // Requests carry the signed-in user's ID token.
        single<AsyncAction<String?>> { SessionTokenProvider(get()) }
        single { createHttpClient(get(), get(), get()) }
        // The tenant is read again for every request, so a tenant switch applies at once.
        single { CloudSyncApi(Dispatchers.IO, get(), get()) { get<Settings>().lastTenantSlug } } bind API::class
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
