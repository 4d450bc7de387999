/*
 * Classifies throwables into AppError categories and then maps each category to an analytics
 * event. toFailure matches by type and returns null for unrecognised throwables, so callers must
 * handle null. toOutcome takes the resulting AppError plus the isContext flag and picks the
 * matching AnalyticEvent factory. It passes the exception along only for the categories whose
 * factory takes one.
 */
package app.auth

import analytics.tracking.AnalyticEvent
import errors.AuthTokenMissingException
import errors.AuthTokenTimeoutException
import errors.OfflineException
import errors.ParseException
import errors.SerializationException
import errors.TimeoutException
import errors.UnauthorizedException
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.channels.UnresolvedAddressException

/**
 * Branches are tried in order and the first match wins, so any IOException subclass lands in
 * Network even if a later branch also names its type.
 */
fun Throwable.toFailure(): AppError? =
    when (this) {
        is nd.a_2,
        is SocketTimeoutException,
        is od.S_2,
        is UnresolvedAddressException,
        is IOException,
        -> AppError.Network(this)

        is AuthTokenMissingException,
        is AuthTokenTimeoutException,
        -> AppError.Unknown(this)

        is od.m0_2,
        is od.e0_2,
        -> AppError.Client(this)

        is od.e_2,
        -> AppError.Http(this)

        is Dd.d_2,
        -> AppError.Server(this)

        is UnauthorizedException,
        -> AppError.Unauthorized(this)

        is SerializationException,
        -> AppError.Serialization(this)

        is OfflineException,
        -> AppError.Offline(this)

        is TimeoutException,
        -> AppError.Timeout(this)

        is ParseException,
        -> AppError.Parse(this)

        else -> null
    }

/**
 * There is no else branch, so every AppError subtype must have a case here, and adding a subtype
 * requires a new branch.
 */
fun AppError.toOutcome(
    isContext: Boolean,
): AnalyticEvent =
    when (this) {
        is AppError.Unknown -> AnalyticEvent.unknown(isContext)
        is AppError.Unauthorized -> AnalyticEvent.unauthorized(isContext)
        is AppError.Http -> AnalyticEvent.http(exception, isContext)
        is AppError.Serialization -> AnalyticEvent.serialization(exception, isContext)
        is AppError.Parse -> AnalyticEvent.parse(exception, isContext)
        is AppError.Timeout -> AnalyticEvent.timeout(isContext)
        is AppError.Server -> AnalyticEvent.server(exception, isContext)
        is AppError.Client -> AnalyticEvent.client(exception, isContext)
        is AppError.Offline -> AnalyticEvent.offline(isContext)
        is AppError.Network -> AnalyticEvent.network(exception, isContext)
    }
