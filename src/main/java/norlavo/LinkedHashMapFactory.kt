/*
 * Supplies a fresh, empty, insertion-ordered LinkedHashMap on each call, typed as Any.
 */
package norlavo

internal object LinkedHashMapFactory : () -> Any {
    override fun invoke(): Any {
        return linkedMapOf<Any, Any>()
    }
}
