/*
 * Lets callers choose which coroutine dispatcher their work runs on.
 */
package app.core;

import kotlinx.coroutines.CoroutineDispatcher;

public interface DispatcherProvider {

    CoroutineDispatcher getDispatcher();
}
