package com.belvania.fieldtrials

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.android.controller.ContentProviderController

/**
 * Creates the manifest's content providers the way Android does when it starts the app's process: after the
 * Application's attachBaseContext and before its onCreate, highest android:initOrder first, manifest order
 * otherwise. Robolectric creates a provider only when its authority is first used
 * (robolectric/robolectric#8461), so without this androidx.startup (WorkManager, ProcessLifecycleOwner),
 * FirebaseInitProvider, Sentry's and ML Kit's init providers would not have run when
 * FieldTrialsApplication.onCreate reaches them. A provider class that is missing fails here, as the process start
 * fails on a device.
 */
object ManifestProviders {
    fun install(app: Application) {
        val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
        val providers = app.packageManager.getPackageInfo(app.packageName, flags).providers.orEmpty()
        for (info in providers.filter { it.enabled }.sortedByDescending { it.initOrder }) {
            val type = Class.forName(info.name, true, app.classLoader).asSubclass(ContentProvider::class.java)
            ContentProviderController.of(type.getDeclaredConstructor().newInstance()).create(info)
        }
    }
}
