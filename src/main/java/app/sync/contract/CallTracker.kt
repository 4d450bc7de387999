package app.sync.contract

/**
 * Told when a call starts and when it has finished, whether it succeeded or not.
 */
interface CallTracker<T> {
    fun onStarted(call: T)

    fun onCompleted(call: T)
}
