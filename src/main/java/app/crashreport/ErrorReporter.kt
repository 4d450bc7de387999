package app.crashreport

/**
 * Tells the crash reports who was signed in. A null id and name clear the user.
 */
interface ErrorReporter {
    fun setUser(id: String?, name: String?)
}
