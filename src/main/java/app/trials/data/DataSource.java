/*
 * Exposes all items as a coroutine Flow, plus a suspending-style load that takes a boolean flag.
 */
package app.trials.data;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface DataSource {
    Flow getAll();

    Object load(boolean z, Continuation continuation);
}
