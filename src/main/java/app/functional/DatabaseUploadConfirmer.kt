/*
 * Reports whether the server confirms a database upload for this device, turning each known
 * network, token and JSON failure into a matching analytics event and a false result instead of an
 * exception.
 */
package app.functional

import io.ktor.serialization.JsonConvertException
import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.auth.DeviceAppInfo
import app.download2.CloudSyncApi
import com.elberix.evrivel.quicktrialscore.sync.exceptions.InvalidTokenException
import com.elberix.evrivel.quicktrialscore.sync.exceptions.TokenTimeoutException
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.RedirectResponseException
import io.ktor.client.plugins.ServerResponseException
import kotlin.coroutines.cancellation.CancellationException

class DatabaseUploadConfirmer(
    private val api: CloudSyncApi,
    private val requestProvider: DeviceAppInfo,
    private val logger: Logger,
) {
    private val operationName = "confirm_database_upload"
    /**
     * Returns the server's saved flag on success; any failure caught below is logged and then
     * falls through to return false.
     */
    suspend fun confirmUpload(): Boolean {
        try {
            return api.confirmDatabaseUploaded(requestProvider.getInfo()).saved

        } catch (error: HttpRequestTimeoutException) {
            logger.log(
                AnalyticEvent.timeoutError(
                    request = operationName,
                )
            )
        } catch (error: RedirectResponseException) {
            // Redirect, client and server response failures also log the HTTP status code so the
            // event records which response was received.
            logger.log(
                AnalyticEvent.redirectResponse(
                    request = operationName,
                    status = error.response.status.value
                )
            )
        } catch (e: ClientRequestException) {
            logger.log(
                AnalyticEvent.requestErrorResponse(
                    request = operationName,
                    status = e.response.status.value
                )
            )
        } catch (e: ServerResponseException) {
            logger.log(
                AnalyticEvent.serverErrorResponse(
                    request = operationName,
                    status = e.response.status.value
                )
            )
        } catch (e: JsonConvertException) {
            // A missing exception message is logged as an empty string rather than null.
            logger.log(
                AnalyticEvent.jsonConvertError(
                    request = operationName,
                    message = e.message ?: ""
                )
            )
        } catch (e: TokenTimeoutException) {
            logger.log(
                AnalyticEvent.tokenTimeoutError(
                    request = operationName
                )
            )
        } catch (e: InvalidTokenException) {
            logger.log(
                AnalyticEvent.invalidTokenError(
                    request = operationName
                )
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Any other failure, including errors that are not exceptions, is logged as unknown
            // and still yields false.
            logger.log(
                AnalyticEvent.unknownRequestError(
                    request = operationName,
                    message = error.message ?: "",
                )
            )
        }
        return false
    }
}
