/*
 * Reflectively fetches the declared "nodes" field from the cached layout node class and makes it
 * accessible. It returns null when that class is not cached or when the lookup throws.
 */
package norlavo

import java.lang.reflect.Field

internal object NodesFieldLookup : Function0<Field?> {
    override fun invoke(): Field? {
        val layoutNodeClazz = LayoutFieldCache.layoutNodeClass
        if (layoutNodeClazz != null) {
            return try {
                layoutNodeClazz.getDeclaredField("nodes").apply {
                    isAccessible = true
                }
            } catch (_: Throwable) {
                null
            }
        }
        return null
    }
}
