package app.auth

import networking.request.BaseRequest

/**
 * Provides application and device metadata.
 *
 * This class combines the application version and client (device) information into
 * a single [BaseRequest] object.
 *
 * The app info includes:
 * - Application version code (via [appVersionProvider])
 * - Device identification and OS information (via [deviceInfoProvider])
 *
 * @property appVersionProvider Provides application version details
 * @property deviceInfoProvider Provides device/client information
 */
class DeviceAppInfo(
    private val appVersionProvider: AppCredentials,
    private val deviceInfoProvider: ClientProvider,
) {
    /**
     * Rebuilt on every read, so it reflects the providers at access time. Only primaryValue is
     * sent, and secondaryValue is not used.
     */
    fun getInfo(): BaseRequest =
            BaseRequest(
                appVersion = appVersionProvider.primaryValue,
                device = deviceInfoProvider.client,
            )
}
