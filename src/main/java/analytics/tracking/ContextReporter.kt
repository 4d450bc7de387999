package analytics.tracking

/** Reports an error together with values that describe where it happened. */
interface ContextReporter {
    fun logError(throwable: Throwable, context: Map<String, Any?> = emptyMap())
}
