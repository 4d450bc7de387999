/*
 * Reports this app's version code as a decimal string via the package manager, or "unknown" when
 * the package lookup fails.
 */
package com.elberix.evrivel.quicktrialscore.networking.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class AndroidAppVersionProvider(private val context: Context) : AppVersionProvider {
    override fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode needs API 28; older devices use the deprecated int versionCode,
            // widened to Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            "unknown"
        }
    }
}
