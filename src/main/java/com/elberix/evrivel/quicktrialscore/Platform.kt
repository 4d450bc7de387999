package com.elberix.evrivel.quicktrialscore

/**
 * The platform the shared core runs on (the multiplatform module's expect declarations; this
 * build is the Android one).
 */
enum class Platform {
    ANDROID,
    IOS,
}

val platform: Platform = Platform.ANDROID
