package root.detection

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Looks for signs that the device is rooted: a build signed with test keys, an su binary on the
 * usual paths, or a root manager app installed. Sign-in is refused on such a device.
 */
class DeviceIntegrityChecker(private val context: Context) {

    fun check(): IntegrityResult {
        val reasons = mutableListOf<String>()
        if (Build.TAGS?.contains("test-keys") == true) {
            reasons.add("test_keys")
        }
        SU_PATHS.firstOrNull { File(it).exists() }?.let { reasons.add("su_binary:$it") }
        ROOT_APP_PACKAGES.firstOrNull { isInstalled(it) }?.let { reasons.add("root_app:$it") }
        return IntegrityResult(reasons)
    }

    private fun isInstalled(packageName: String): Boolean =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /** reasons names each sign found; none means the device passed. */
    class IntegrityResult(val reasons: List<String>) {
        fun isCompromised(): Boolean = reasons.isNotEmpty()
    }

    private companion object {
        val SU_PATHS = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sbin/su",
            "/sbin/su",
            "/system/su",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su",
            "/vendor/bin/su",
            "/system/app/Superuser.apk",
        )
        val ROOT_APP_PACKAGES = listOf(
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.kingroot.kinguser",
            "com.kingo.root",
        )
    }
}
