/*
 * Supplies the IO dispatcher through one shared instance, and the private constructor leaves
 * INSTANCE as the only one.
 */
package app.core;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public final class DefaultDispatcherProvider implements DispatcherProvider {

    public static final DefaultDispatcherProvider INSTANCE = new DefaultDispatcherProvider();

    private DefaultDispatcherProvider() {
    }

    @Override
    public CoroutineDispatcher getDispatcher() {
        // Asks Dispatchers on every call; nothing is cached here.
        return Dispatchers.getIO();
    }
}
