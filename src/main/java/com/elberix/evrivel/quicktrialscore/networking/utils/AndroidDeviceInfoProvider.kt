/*
 * Builds an AndroidDevice from the handset model, the caller-supplied device ID and the Android
 * release string, for use as request device info.
 */
package com.elberix.evrivel.quicktrialscore.networking.utils

import android.os.Build

import com.elberix.evrivel.quicktrialscore.networking.models.request.AndroidDevice
import com.elberix.evrivel.quicktrialscore.networking.models.request.Device

/**
 * deviceId is passed through unchanged; nothing here generates or validates it.
 */
class AndroidDeviceInfoProvider(private val deviceId: String) : DeviceInfoProvider {
    private fun getDeviceType(): String {
        return Build.MODEL
    }

    private fun getDeviceIdentifier(): String {
        return deviceId
    }

    private fun getOSVersion(): String {
        return Build.VERSION.RELEASE
    }

    override fun getDeviceInfo(): Device {
        return AndroidDevice(
            getDeviceType(),
            getDeviceIdentifier(),
            getOSVersion()
        )
    }
}
