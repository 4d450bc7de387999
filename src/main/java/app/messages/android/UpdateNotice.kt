package app.messages.android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/**
 * Opens this app's page in the Play Store, where the user can install the update.
 */
object UpdateNotice {
    @JvmStatic
    fun openStore(activity: Activity) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
        // Only the store app may take it; without one nothing opens.
        intent.setPackage("com.android.vending")
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No store app available; ignored
        }
    }
}
