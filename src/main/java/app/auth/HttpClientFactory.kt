package app.auth

import app.models.AppConfig
import com.elberix.evrivel.quicktrialscore.sync.exceptions.UnauthorizedException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpCallValidatorConfig
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import kotlinx.serialization.modules.plus
import com.elberix.evrivel.quicktrialscore.di.JsonConfiguration
import networking.models.response.MinimumRequiredAndroidAppVersionResponse
import networking.models.response.MinimumRequiredAppVersionResponse
import networking.models.response.MinimumRequiredIOSAppVersionResponse
import com.elberix.evrivel.quicktrialscore.networking.models.response.ValidationError
import networking.models.response.validate
import networking.request.AndroidDevice
import networking.request.Device
import networking.request.IOSDevice

/*
 * The app's Ktor client, set up as app/di/AppModules.kt's createHttpClient/configureHttpClient
 * do it; the helpers that file calls (installDefaults, configureRequestPlugin, configurePlugin,
 * configureDefaultRequest, configureCallHandling, configureJsonBuilder) stand here.
 */

/**
 * A single Json instance serves both the HTTP content negotiation and the sync decoders, so the
 * app and the client parse with the same settings.
 */
val appJson = Json {
    configureJsonBuilder(this)
}

fun createHttpClient(
    engine: HttpClientEngine,
    tokenProvider: AsyncAction<String?>,
    config: () -> AppConfig
): HttpClient = HttpClient(engine) {
    // The Logging plugin is only installed for debug configs; release clients log nothing.
    if (config().isDebug) {
        install(Logging) {
            level = LogLevel.ALL
            // Masks the Authorization value in the log output.
            sanitizeHeader { header -> header == HttpHeaders.Authorization }
            logger = object : Logger {
                override fun log(message: String) {
                    println(message)
                }
            }
        }
    }
    install(ContentNegotiation) {
        json(appJson)
    }
    install(AuthPlugin) {
        installDefaults(tokenProvider, config(), this)
    }
    install(HttpTimeout) {
        configureRequestPlugin(config(), this)
    }
    install(plugin) {
        configurePlugin(this)
    }
    // Runs for every request, so the settings are read again: a changed server URL applies at once.
    defaultRequest {
        configureDefaultRequest(config(), this)
    }
    // With expectSuccess, a 3xx is not followed but thrown as a redirect exception.
    followRedirects = false
    expectSuccess = true
    HttpResponseValidator {
        configureCallHandling(this)
    }
}

/**
 * The token comes from tokenProvider (the Firebase ID token), waited for at most
 * config.tokenTimeout milliseconds.
 */
fun installDefaults(tokenProvider: AsyncAction<String?>, config: AppConfig, policy: RequestPolicy) {
    policy.handler = tokenProvider
    policy.timeoutMillis = config.tokenTimeout
}

/**
 * One millisecond value limits both the whole request and the wait between received packets.
 */
fun configureRequestPlugin(config: AppConfig, timeout: HttpTimeoutConfig) {
    timeout.requestTimeoutMillis = config.requestTimeout
    timeout.socketTimeoutMillis = config.requestTimeout
}

fun configurePlugin(holder: SessionHolder) {
    holder.session = Gzip
}

/**
 * Relative request paths resolve against the server URL; every request names the user's language
 * (for example "en_US") and the zone ID of the system time zone (for example "Europe/Berlin").
 */
fun configureDefaultRequest(config: AppConfig, request: DefaultRequest.DefaultRequestBuilder) {
    request.url(config.baseURL)
    request.header(HttpHeaders.AcceptLanguage, config.languageCode)
    request.header("Time-Zone", TimeZone.currentSystemDefault().id)
}

/**
 * Only 4xx answers of sync calls are mapped: a 400 whose body names the app version, the tenant or
 * records becomes VersionOutOfDateException, TenantExpiredException or InvalidRequestException, a
 * 401 becomes UnauthorizedException. Anything else keeps the client error.
 */
fun configureCallHandling(validator: HttpCallValidatorConfig) {
    validator.handleResponseExceptionWithRequest { cause, request ->
        val clientException = cause as? ClientRequestException ?: return@handleResponseExceptionWithRequest
        // Sync paths end in "sync/", so their second-to-last segment is "sync".
        val segments = request.url.rawSegments
        if (segments.size < 2 || segments[segments.size - 2] != "sync") return@handleResponseExceptionWithRequest
        when (clientException.response.status) {
            HttpStatusCode.BadRequest -> {
                val error = try {
                    clientException.response.body<ValidationError>()
                } catch (e: Throwable) {
                    throw clientException
                }
                error.validate()
                throw clientException
            }
            HttpStatusCode.Unauthorized -> throw UnauthorizedException()
            else -> throw clientException
        }
    }
}

/**
 * Polymorphic payloads carry their concrete type in the "jsonModelType" field. Both the app's and
 * the core's request models go out through this Json: the core's JsonConfiguration registers its
 * devices and minimum versions, and the app's are added to that module.
 */
fun configureJsonBuilder(json: JsonBuilder) {
    JsonConfiguration(json)
    json.serializersModule += SerializersModule {
        polymorphic(Device::class) {
            subclass(AndroidDevice::class)
            subclass(IOSDevice::class)
        }
        polymorphic(MinimumRequiredAppVersionResponse::class) {
            subclass(MinimumRequiredAndroidAppVersionResponse::class)
            subclass(MinimumRequiredIOSAppVersionResponse::class)
        }
    }
    json.encodeDefaults = true
}
