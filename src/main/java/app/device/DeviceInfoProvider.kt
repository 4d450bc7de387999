/*
 * Builds a DeviceInfo snapshot from the Android Build constants and the app's package metadata,
 * reporting Android as both operating system types.
 */
package app.device

import android.content.Context
import android.os.Build
import histogram.DeviceInfo
import histogram.DeviceInfoSource

class DeviceInfoProvider(
    private val context: Context
) : DeviceInfoSource {

    override fun deviceInfo(): DeviceInfo {
        return DeviceInfo(
            deviceManufacturer = Build.MANUFACTURER,
            deviceModel = Build.MODEL,
            deviceOsType = "Android",
            deviceOsVersion = Build.VERSION.RELEASE,
            appOsType = "Android",
            appVersion = getAppVersion()
        )

    }


    private fun getAppVersion(): String? =
        try {
            context.packageManager
                .getPackageInfo(context.packageName, 0)
                .versionName
        } catch (e: Exception) {
            null
        }

}
