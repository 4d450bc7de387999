package platform

/** The operating system the shared code runs on. */
enum class Platform {
    ANDROID,
    IOS
}

/** This build is the Android app. */
fun getPlatform(): Platform = Platform.ANDROID
