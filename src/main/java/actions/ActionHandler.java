/*
 * Declares a request handler that takes a config, content and a continuation, and returns an
 * Object.
 */
package actions;

import coroutines.Continuation;

import request.RequestConfig;
import request.RequestContent;

public interface ActionHandler {
    Object handle(final RequestConfig requestConfig, final RequestContent requestContent, final Continuation continuation);
}
