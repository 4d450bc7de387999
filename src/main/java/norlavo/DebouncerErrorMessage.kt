/*
 * A singleton whose invoke always returns the same debouncer error text, typed as nullable Any.
 */
package norlavo

object DebouncerErrorMessage : Function0<Any?> {
    override fun invoke() = "Debouncer error"
}
