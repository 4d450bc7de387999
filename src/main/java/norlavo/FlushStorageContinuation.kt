/*
 * Flushes the given session's storage, and can only be called from a coroutine because it is
 * suspending.
 */
package norlavo

import com.amplitude.android.norlavo.a_2

internal suspend fun flushStorage(session: a_2) {
    session.storage.flush()
}
