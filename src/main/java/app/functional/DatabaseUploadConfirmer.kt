package app.functional

import Dd.g_2
import analytics.tracking.AnalyticEvent
import analytics.tracking.Logger
import app.auth.DeviceAppInfo
import app.download2.CloudSyncApi
import errors.InvalidTokenException
import errors.TokenTimeoutException
import od.S_2
import od.e0_2
import od.e_2
import od.m0_2

class DatabaseUploadConfirmer(
    private val api: CloudSyncApi,
    private val requestProvider: DeviceAppInfo,
    private val logger: Logger,
) {
    private val operationName = "confirm_database_upload"
    /**
     * Every failure is tracked and turned into false rather than thrown, so callers only see
     * success or not.
     */
    suspend fun confirmUpload(): Boolean {
        // The branches are tried top to bottom; the Throwable branch must stay last or it would
        // hide the more specific ones.
        try {
            return api.confirmDatabaseUploaded(requestProvider.getInfo()).saved

        } catch (error: S_2) {
            logger.track(
                AnalyticEvent.timeoutError(
                    operation = operationName,
                )
            )
        } catch (error: e0_2) {
            logger.track(
                AnalyticEvent.redirectResponse(
                    operation = operationName,
                    maybe = error.a().e().k0()
                )
            )
        } catch (e: e_2) {
            logger.track(
                AnalyticEvent.requestErrorResponse(
                    operation = operationName,
                    maybe = e.a().e().k0()
                )
            )
        } catch (e: m0_2) {
            logger.track(
                AnalyticEvent.serverErrorResponse(
                    operation = operationName,
                    maybe = e.a().e().k0()
                )
            )
        } catch (e: g_2) {
            logger.track(
                AnalyticEvent.jsonConvertError(
                    operation = operationName,
                    message = e.message ?: ""
                )
            )
        } catch (e: TokenTimeoutException) {
            logger.track(
                AnalyticEvent.tokenTimeoutError(
                    operation = operationName
                )
            )
        } catch (e: InvalidTokenException) {
            logger.track(
                AnalyticEvent.invalidTokenError(
                    operation = operationName
                )
            )
        } catch (error: Throwable) {
            logger.track(
                AnalyticEvent.unknownRequestError(
                    operation = operationName,
                    message = error.message ?: "",
                )
            )
        }
        // Reached only after a caught failure; the try returns directly on success.
        return false
    }
}
