package app.crashreport

/** The crash reporter's idea of who is signed in; null values clear it. */
interface ErrorReporter {
    fun setUser(id: String?, name: String?)
}
