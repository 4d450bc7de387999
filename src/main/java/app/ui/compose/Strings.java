package app.ui.compose;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

public abstract class Strings {

    /**
     * Static local with a throwing default: reading it with no StringProvider supplied higher in
     * the composition throws IllegalStateException.
     */
    private static final ProvidableCompositionLocal PROVIDER =
            CompositionLocalKt.staticCompositionLocalOf(() -> {
                        throw new IllegalStateException(
                                "No StringProvider provided");
                    }
            );

    public static final ProvidableCompositionLocal getStringProvider() {
        return PROVIDER;
    }
}
