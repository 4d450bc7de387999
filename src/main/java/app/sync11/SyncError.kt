/*
 * Lists the ways a sync can fail as a closed set, so `when` expressions over it stay exhaustive;
 * ParsingError, UnknownError and UploadError carry an optional cause, and the rest are singletons.
 */
package app.sync11

sealed class SyncError {

    data object AuthenticationError : SyncError()

    data object AuthorizationError : SyncError()

    data object ClientError : SyncError()

    data object NetworkError : SyncError()

    data class ParsingError(val exception: Throwable?) : SyncError()

    data object PermissionError : SyncError()

    data object ServerError : SyncError()

    data object TenantExpiredError : SyncError()

    data class UnknownError(val exception: Throwable?) : SyncError()

    data class UploadError(val exception: Throwable?) : SyncError()

    data object VersionOutdatedError : SyncError()

}
