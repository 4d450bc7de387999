package app.ui2

import app.messages.android.Logger
import ve.d_2

/**
 * Errors are only logged under a fixed tag; nothing is rethrown.
 */
object ErrorLogger : d_2<Throwable> {
    override fun accept(error: Throwable) {
        Logger.e("Extensions.kt", "Error in observable", error)
    }
}
