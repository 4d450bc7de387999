/*
 * Looks up the delegate field declared on DelegatingNode by reflection and makes it accessible. It
 * returns null on any Throwable, for example when no such field exists, and repeats the lookup on
 * every call.
 */
package norlavo

import androidx.compose.ui.node.DelegatingNode

import java.lang.reflect.Field

internal object DelegateFieldAccessor : () -> Field? {
    override fun invoke(): Field? {
        return try {
            val f = DelegatingNode::class.java.getDeclaredField("delegate")
            f.isAccessible = true
            f
        } catch (_: Throwable) {
            null
        }
    }
}
