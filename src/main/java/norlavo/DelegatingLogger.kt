/*
 * Forwards log calls to an optional Logger and drops them when there is none. The lazy variants
 * build their message only when the level passes the delegate's threshold. Constructing an
 * instance also installs it as the logger used by ViewTreeStats.
 */
package norlavo

internal class DelegatingLogger(
    private val delegate: Logger?
) : Logger {

    init {
        // Installed on construction, so the most recently created instance is the one
        // ViewTreeStats logs through.
        ViewTreeStats.logger = this
    }

    fun debugLazy(lazyMsg: () -> String) {
        if (isLoggable(LogLevel.DEBUG)) {
            delegate?.debug(lazyMsg())
        }
    }

    fun logErrorWithThrowable(
        throwable: Throwable,
        lazyMsg: () -> String,
    ) {
        if (isLoggable(LogLevel.ERROR)) {
            delegate?.error(lazyMsg())
            // The stack trace is emitted as a second, separate error line after the message.
            delegate?.error(throwable.stackTraceToString())
        }
    }

    fun isLoggable(logMode: LogLevel): Boolean {
        // Compares levels by LogLevel's declared order. Without a delegate nothing is loggable, so
        // lazy lambdas are never evaluated.
        return delegate != null && delegate.getLogMode() <= logMode
    }

    fun errorLazy(lazyMsg: () -> String) {
        if (isLoggable(LogLevel.ERROR)) {
            delegate?.error(lazyMsg())
        }
    }

    fun infoLazy(lazyMsg: () -> String) {
        if (isLoggable(LogLevel.INFO)) {
            delegate?.info(lazyMsg())
        }
    }

    fun warnLazy(lazyMsg: () -> String) {
        if (isLoggable(LogLevel.WARN)) {
            delegate?.warn(lazyMsg())
        }
    }

    override fun debug(msg: String) {
        delegate?.debug(msg)
    }

    override fun error(msg: String) {
        delegate?.error(msg)
    }

    override fun getLogMode(): LogLevel {
        // Reports INFO when there is no delegate, even though isLoggable is false in that case.
        return delegate?.getLogMode() ?: LogLevel.INFO
    }

    override fun info(msg: String) {
        delegate?.info(msg)
    }

    override fun warn(msg: String) {
        delegate?.warn(msg)
    }
}
