package app.remoteconfig

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * Uses the default FirebaseApp; getInstance throws IllegalStateException if it was never
 * initialized.
 */
fun Firebase.getRemoteConfig(): FirebaseApp {
    val remoteConfig: FirebaseApp = FirebaseApp.getInstance()
    return remoteConfig
}

fun Firebase.getRemoteConfigOptions(): FirebaseOptions {
    val remoteConfigOptions: FirebaseOptions = Firebase.getRemoteConfig().options
    return remoteConfigOptions
}
