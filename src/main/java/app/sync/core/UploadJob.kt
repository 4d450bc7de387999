/*
 * Pairs an uploader function with a cancellation check; it declares no other members.
 */
package app.sync.core

import app.functional.MapSuspendFunction

class UploadJob<in A, in S : Any, R>(
    private val uploader: MapSuspendFunction,
    private val cancellationChecker: () -> Boolean
)
