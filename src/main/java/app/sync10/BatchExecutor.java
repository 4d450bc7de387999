/*
 * Declares two suspend-style calls that take a Kotlin Continuation and return Object, applying a
 * tenant sync response alone or with a trial response and a collection.
 */
package app.sync10;

import kotlin.coroutines.Continuation;

import sync.trial.SyncTrialResponse;

import tenant.sync.SyncTenantResponse;

import java.util.Collection;

public interface BatchExecutor {

  Object execute(SyncTenantResponse response, Continuation continuation);

  Object executeBatch(int items, SyncTrialResponse list, SyncTenantResponse batch, Collection collection, boolean conditional, Continuation continuation);

}
