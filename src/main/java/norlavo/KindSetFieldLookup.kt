/*
 * Looks up the declared kindSet field of Modifier.Node by reflection and makes it accessible; any
 * Throwable during the lookup yields null instead.
 */
package norlavo

import androidx.compose.ui.Modifier
import java.lang.reflect.Field

internal object KindSetFieldLookup : Function0<Field?> {
    override fun invoke(): Field? {
        return try {
            Modifier.Node::class.java.getDeclaredField("kindSet").apply {
                isAccessible = true
            }
        } catch (_: Throwable) {
            null
        }
    }
}
