package com.belvania.fieldtrials

import android.Manifest
import org.robolectric.Shadows.shadowOf

/**
 * FieldTrialsApplication started the way Android starts it on a device: the manifest's content providers first
 * (ManifestProviders: androidx.startup with WorkManager, FirebaseInitProvider, Sentry, ML Kit), then onCreate.
 * src/test/resources/robolectric.properties names it, so the start command and the job tests get this start.
 * A test that started the server stand-in before the app (in @BeforeClass) puts its URL in the system property
 * [SERVER_URL]; it is stored as the app's server-URL setting ("app_settings" server_url, the one ChangeServerActivity
 * writes), as on a device where that setting was made before the app started. Each start is a new process
 * (FreshProcess): nothing of the previous test's app is left. The manifest's normal permissions (INTERNET,
 * ACCESS_NETWORK_STATE) are granted first, as Android grants them at install; Robolectric grants none, and without
 * them Firebase Analytics turns itself off.
 */
class RobolectricStartApplication : FieldTrialsApplication() {
    override fun onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        FreshProcess.reset()
        System.getProperty(SERVER_URL)?.let { url ->
            getSharedPreferences("app_settings", MODE_PRIVATE).edit().putString("server_url", url).commit()
        }
        ManifestProviders.install(this)
        super.onCreate()
    }

    companion object {
        const val SERVER_URL = "fieldtrials.server_url"
    }
}
