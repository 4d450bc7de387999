/*
 * Hands any Throwable to Logger.e with a fixed tag and message.
 */
package app.ui2

import app.messages.android.Logger
import io.reactivex.rxjava3.functions.Consumer

object ErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Logger.e("Extensions.kt", "Error in observable", error)
    }
}
