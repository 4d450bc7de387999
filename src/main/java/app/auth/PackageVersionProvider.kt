package app.auth

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * Provides application version information from Android's PackageInfo.
 *
 * This [AppCredentials] implementation extracts version data from the device's installed package.
 * - [primaryValue]: Returns the version code (build number)
 * - [secondaryValue]: Returns the version name (semantic version string)
 *
 * The version code is obtained using [PackageInfo.longVersionCode] on API 28+ or
 * [PackageInfo.versionCode] on earlier versions. Returns "unknown" if the package cannot be found.
 *
 * @param context Android context used to access [PackageManager]
 */
class PackageVersionProvider(
    context: Context,
) : AppCredentials {
    /**
     * Looked up once at construction with flags 0, so no extra package data is requested.
     */
    private val packageInfo: PackageInfo =
        context.packageManager.getPackageInfo(
            context.packageName,
            0,
        )

    override fun getPrimaryValue(): String =
            try {
                // longVersionCode exists only on API 28 and later. It is a Long that includes the
                // major version bits, so it can exceed the Int range.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode
                        .toString()
                }
            } catch (e: PackageManager.NameNotFoundException) {
                "unknown"
            }

    /**
     * A null versionName is reported as "unknown".
     */
    override fun getSecondaryValue(): String = packageInfo.versionName ?: "unknown"
}
