package app.core

/** The text of a key that takes no params. */
fun MessageResolver.format(key: MessageKey): String = getString(key)

/** Holds [format] for the callers that write it as LabelFormatter.format(resolver, key). */
object LabelFormatter {
    fun format(resolver: MessageResolver, key: MessageKey): String = resolver.format(key)
}
