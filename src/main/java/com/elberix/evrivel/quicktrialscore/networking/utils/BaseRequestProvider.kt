/*
 * Assembles a BaseRequest from the current app version and device info, asking both providers
 * afresh on every getRequest call.
 */
package com.elberix.evrivel.quicktrialscore.networking.utils

import com.elberix.evrivel.quicktrialscore.networking.models.request.BaseRequest

class BaseRequestProvider(
    private val appVersionProvider: AppVersionProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
) {
    fun getRequest(): BaseRequest {
        return BaseRequest(appVersionProvider.getAppVersion(), deviceInfoProvider.getDeviceInfo())
    }
}
