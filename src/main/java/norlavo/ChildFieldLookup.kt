package norlavo

import androidx.compose.ui.Modifier
import java.lang.reflect.Field

/**
 * Cached lookup for the `child` field declared on [androidx.compose.ui.Modifier.Node].
 */
internal object ChildFieldLookup {
    /**
     * Null if the field is absent or cannot be made accessible. The lookup runs once, when the
     * object initializes.
     */
    val field: Field? =
        runCatching {
            Modifier.Node::class.java
                .getDeclaredField("child")
                .apply { isAccessible = true }
        }.getOrNull()
}
