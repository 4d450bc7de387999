package com.elberix.evrivel.quicktrialscore.networking.utils

/**
 * Abstraction over app version.
 */
interface AppVersionProvider {
    /**
     * The Android implementation returns the version code, or "unknown" if package lookup fails.
     */
    fun getAppVersion(): String
}
