/*
 * Extends RequestHandlerInterface by adding a cancel operation to request execution.
 */
package com.belvania.fieldtrials.sync.infrastructure

interface SyncRequestHandlerInterface : RequestHandlerInterface {
    fun cancel()
}
