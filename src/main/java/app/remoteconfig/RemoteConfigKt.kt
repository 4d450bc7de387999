/*
 * Extension functions on Firebase that return the default FirebaseApp and that app's
 * FirebaseOptions.
 */
package app.remoteconfig

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

fun Firebase.getRemoteConfig(): FirebaseApp {
    return FirebaseApp.getInstance()
}

fun Firebase.getRemoteConfigOptions(): FirebaseOptions {
    return Firebase.getRemoteConfig().options
}
