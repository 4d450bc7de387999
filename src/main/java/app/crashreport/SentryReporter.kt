/*
 * Sends the current user and captured exceptions to Sentry's process-wide static API.
 */
package app.crashreport

import analytics.tracking.ContextReporter
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.protocol.User

class SentryReporter : ErrorReporter, ContextReporter {
  override fun setUser(id: String?, name: String?) {
    val sentryUser = User().apply {
      this.id = null
      this.name = name
    }

    Sentry.setUser(sentryUser)
  }

  override fun logError(throwable: Throwable, context: Map<String, Any?>) {
    // Each context entry is copied into the Hint under its own key, and a null value is stored as
    // given.
    Sentry.captureException(throwable, Hint().apply {
      context.forEach {
        this.set(it.key, it.value)
      }
    })
  }
}
