/*
 * Declares one suspend-style call that processes a sync data response.
 */
package app.sync10;

import kotlin.coroutines.Continuation;

import com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse;

public interface TaskExecutor {

  Object execute(SyncDataResponse response, Continuation continuation);

}
