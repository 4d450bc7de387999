package platform

import com.elberix.evrivel.quicktrialscore.Platform
import com.elberix.evrivel.quicktrialscore.platform

/** The operating system the shared code runs on: the core's [Platform], this build being the Android app. */
fun getPlatform(): Platform = platform
