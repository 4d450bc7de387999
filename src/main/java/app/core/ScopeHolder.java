/*
 * Builds one coroutine scope for each instance and exposes it.
 */
package app.core;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class ScopeHolder {

    private final CoroutineScope scope;

    public ScopeHolder() {
        // SupervisorJob keeps a failed child from cancelling its siblings, and the work runs on
        // Dispatchers.Default.
        this.scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
    }

    public final CoroutineScope getScope() {
        return this.scope;
    }
}
