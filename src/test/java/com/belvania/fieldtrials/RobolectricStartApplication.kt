package com.belvania.fieldtrials

/**
 * FieldTrialsApplication started the way Android starts it on a device: the manifest's content providers first
 * (ManifestProviders: androidx.startup with WorkManager, FirebaseInitProvider, Sentry, ML Kit), then onCreate.
 * src/test/resources/robolectric.properties names it, so the start command and the job tests get this start.
 * A test that started the server stand-in before the app (in @BeforeClass) puts its URL in the system property
 * [SERVER_URL]; it is stored as the app's server-URL setting ("app_settings" server_url, the one ChangeServerActivity
 * writes), as on a device where that setting was made before the app started. Each start is a new process
 * (FreshProcess): nothing of the previous test's app is left.
 */
class RobolectricStartApplication : FieldTrialsApplication() {
    override fun onCreate() {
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
