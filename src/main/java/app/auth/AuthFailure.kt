package app.auth

import analytics.tracking.AnalyticEvent
import com.belvania.fieldtrials.sync.exceptions.TrialPermissionException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidRequestException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidTokenException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TenantExpiredException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TokenTimeoutException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.UnauthorizedException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.VersionOutOfDateException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.ServerResponseException
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlinx.serialization.SerializationException

/**
 * Why a step of the v2 sync (app.sync7.SyncManager) failed, as ErrorMapper reads it from the
 * exception; SyncManager shows it as a SyncError and logs it as a sync_error event.
 */
sealed class AuthFailure {
    abstract val exception: Throwable

    data class NetworkFailure(override val exception: Throwable) : AuthFailure()
    data class ServerFailure(override val exception: Throwable) : AuthFailure()
    data class Forbidden(override val exception: Throwable) : AuthFailure()
    data class ClientFailure(override val exception: Throwable) : AuthFailure()
    data class TenantExpired(override val exception: Throwable) : AuthFailure()
    data class VersionOutdated(override val exception: Throwable) : AuthFailure()
    data class PermissionDenied(override val exception: Throwable) : AuthFailure()
    data class Unauthenticated(override val exception: Throwable) : AuthFailure()
    data class SessionExpired(override val exception: Throwable) : AuthFailure()
    data class Malformed(override val exception: Throwable) : AuthFailure()
}

/**
 * Maps the exceptions of the sync calls (the client's sync validation in HttpClientFactory, the
 * token and network errors) as the v1 sync (ActualSyncService) tells them apart; any other
 * throwable gives null. toOutcome gives the sync_error event of a failure.
 */
object ErrorMapper {
    fun toFailure(e: Throwable): AuthFailure? =
        when (e) {
            is InvalidTokenException -> AuthFailure.Unauthenticated(e)
            is TokenTimeoutException -> AuthFailure.SessionExpired(e)
            // A refused ID token (401): the sync screen asks the user to sign in again.
            is UnauthorizedException -> AuthFailure.Unauthenticated(e)
            is TenantExpiredException -> AuthFailure.TenantExpired(e)
            is VersionOutOfDateException -> AuthFailure.VersionOutdated(e)
            is TrialPermissionException -> AuthFailure.PermissionDenied(e)
            is InvalidRequestException -> AuthFailure.ClientFailure(e)
            is ClientRequestException -> when (e.response.status) {
                HttpStatusCode.Unauthorized -> AuthFailure.Unauthenticated(e)
                HttpStatusCode.Forbidden -> AuthFailure.Forbidden(e)
                else -> AuthFailure.ClientFailure(e)
            }
            is ServerResponseException -> AuthFailure.ServerFailure(e)
            is SerializationException -> AuthFailure.Malformed(e)
            is IOException -> AuthFailure.NetworkFailure(e)
            else -> null
        }

    /**
     * isEmpty is the events' flag (false for the v2 sync).
     */
    fun toOutcome(failure: AuthFailure, isEmpty: Boolean): AnalyticEvent {
        val e = failure.exception as? Exception ?: Exception(failure.exception)
        return when (failure) {
            is AuthFailure.NetworkFailure -> AnalyticEvent.syncNetworkError(e, isEmpty)
            is AuthFailure.ServerFailure -> AnalyticEvent.syncServerError(e, isEmpty)
            is AuthFailure.Forbidden -> AnalyticEvent.syncForbiddenRequest(e, isEmpty)
            is AuthFailure.ClientFailure -> AnalyticEvent.syncClientError(e, isEmpty)
            is AuthFailure.TenantExpired -> AnalyticEvent.syncTenantExpired(isEmpty)
            is AuthFailure.VersionOutdated -> AnalyticEvent.syncOutdatedVersion(isEmpty)
            is AuthFailure.PermissionDenied -> AnalyticEvent.syncAuthorizationError(isEmpty)
            is AuthFailure.Unauthenticated,
            is AuthFailure.SessionExpired -> AnalyticEvent.syncAuthenticationError(isEmpty)
            is AuthFailure.Malformed -> AnalyticEvent.syncParsingError(e, isEmpty)
        }
    }
}
