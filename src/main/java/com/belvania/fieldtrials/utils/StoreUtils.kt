package com.belvania.fieldtrials.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object StoreUtils {

    private const val APP_ID = "com.belvania.evrivel.app"

    /**
     * Opens the app's page in the Play Store app; without the store app, the same page in a
     * browser. Nothing opens when neither is available.
     */
    @JvmStatic
    fun openGooglePlayWithBrowserFallback(activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$APP_ID")))
        } catch (e: ActivityNotFoundException) {
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$APP_ID"))
                )
            } catch (e: ActivityNotFoundException) {
                // No store and no browser; ignored
            }
        }
    }
}
