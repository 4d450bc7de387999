package app.auth;

import coroutines.Continuation;

/**
 * Single-method action in the coroutine style: it takes a Continuation and returns Object.
 */
public interface AsyncAction {
    Object execute(final Continuation continuation);
}
