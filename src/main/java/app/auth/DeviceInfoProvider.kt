package app.auth

import android.os.Build
import networking.request.AndroidDevice
import networking.request.Device

/**
 * Provides Android-specific device information.
 *
 * This [ClientProvider] implementation collects device information from [Build] and
 * constructs an [AndroidDevice] instance containing:
 * - Device model
 * - Device ID (provided at construction)
 * - Android OS version (release version string)
 *
 * @param deviceId Identifier of this device
 */
class DeviceInfoProvider(private val deviceId: String) : ClientProvider {

    private val model: String get() = Build.MODEL
    private val release: String get() = Build.VERSION.RELEASE

    /**
     * A new AndroidDevice is built on every read. Model and release are read from Build each time,
     * while deviceId is fixed at construction.
     */
    override fun getClient(): Device =
            AndroidDevice(
                deviceType = model,
                identifier = deviceId,
                version = release,
            )
}
