package app.core;

import Cg.L_2;

public interface DispatcherProvider {

    /**
     * Callers obtain the dispatcher here instead of naming one directly.
     */
    L_2 getDispatcher();
}
