/*
 * Holds a static Compose composition local for the MessageResolver. Reading it with no value
 * provided higher in the composition throws IllegalStateException with "No StringProvider
 * provided".
 */
package app.ui.compose;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import app.core.MessageResolver;

public abstract class Strings {

    /**
     * Static local: changing the provided value recomposes the whole provided content instead of
     * tracking individual readers.
     */
    public static final ProvidableCompositionLocal<MessageResolver> stringProvider =
            CompositionLocalKt.staticCompositionLocalOf(() -> {
                        throw new IllegalStateException(
                                "No StringProvider provided");
                    }
            );

    public static final ProvidableCompositionLocal<MessageResolver> getStringProvider() {
        return stringProvider;
    }
}
