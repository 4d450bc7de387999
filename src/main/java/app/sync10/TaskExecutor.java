package app.sync10;

import kotlin.coroutines.Continuation;

import app.syncdata.SyncDataResponse;

/**
 * Runs work for a SyncDataResponse; a Continuation is passed with it.
 */
public interface TaskExecutor {

  Object execute(SyncDataResponse response, Continuation continuation);

}
