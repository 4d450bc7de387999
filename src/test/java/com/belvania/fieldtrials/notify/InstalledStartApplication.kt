package com.belvania.fieldtrials.notify

import android.Manifest
import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.FreshProcess
import com.belvania.fieldtrials.ManifestProviders
import com.belvania.fieldtrials.RobolectricStartApplication
import org.robolectric.Shadows.shadowOf

/**
 * RobolectricStartApplication's start (see there), with the normal permissions of the manifest that Firebase
 * Analytics needs (INTERNET, ACCESS_NETWORK_STATE) granted first, as Android grants them at install; Robolectric
 * grants none, and without them Firebase Analytics turns itself off.
 */
class InstalledStartApplication : FieldTrialsApplication() {
    override fun onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        FreshProcess.reset()
        System.getProperty(RobolectricStartApplication.SERVER_URL)?.let { url ->
            getSharedPreferences("app_settings", MODE_PRIVATE).edit().putString("server_url", url).commit()
        }
        ManifestProviders.install(this)
        super.onCreate()
    }
}
