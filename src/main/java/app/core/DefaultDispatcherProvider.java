package app.core;

import Cg.L_2;
import Cg.g0_2;

public final class DefaultDispatcherProvider implements DispatcherProvider {

    public static final DefaultDispatcherProvider INSTANCE = new DefaultDispatcherProvider();

    private DefaultDispatcherProvider() {
    }

    @Override
    public L_2 getDispatcher() {
        // Asks g0_2 on every call; nothing is cached here.
        return g0_2.b();
    }
}
