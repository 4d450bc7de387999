package app.sync7

import analytics.tracking.AnalyticEvent
import analytics.logException
import errors.toFailure
import errors.toOutcome
import kotlinx.coroutines.flow.SharedFlow
import app.sync11.SyncState2
import app.sync11.SyncStep2
import tenant.sync.SyncTenantResponse
import kotlin.jvm.internal.Ref

class SyncManager {

    private suspend fun processTrials(
        trialMap: Map<Int, Any>,
        shouldSync: Boolean,
        trialId: MutableList<Int>,
        tenant: SyncTenantResponse,
        updatedDate: Ref.ObjectRef<Any?>
    ) {
        var counter = 0

        for (tid in trialMap.keys) {
            val trialIdInt = tid

            try {
                val totalTrials = trialMap.size
                publishState(
                    SyncState2.Running(
                        !shouldSync,
                        SyncStep2.GettingTrialData(
                            counter,
                            totalTrials
                        )
                    )
                )
                logger.trace(AnalyticEvent.trialSyncStarted()) {
                    prepareTrial(trialIdInt)
                }
                val map = logger.trace(AnalyticEvent.trialDataRequested(trialIdInt)) {
                    getTrialRequest(trialIdInt, shouldSync)
                }

                publishState(
                    SyncState2.Running(
                        !shouldSync,
                        SyncStep2.GettingTrialResponse(
                            counter,
                            totalTrials
                        )
                    )
                )
                val trialResponse = logger.trace(AnalyticEvent.trialResponseRequested(trialIdInt)) {
                    getTrialResponse(trialIdInt, map)
                }

                publishState(
                    SyncState2.Running(
                        !shouldSync,
                        SyncStep2.SavingTrialResponse(
                            counter,
                            totalTrials
                        )
                    )
                )
                logger.trace(AnalyticEvent.trialResponseSaved(trialIdInt)) {
                    saveTrial(trialIdInt, trialResponse, tenant, trialMap)
                }
                logger.trace(AnalyticEvent.trialCompleted(trialIdInt)) {
                    completeTrial(trialIdInt)
                }

            } catch (e: Exception) {
                // A failing trial is recorded and the loop moves on to the next trial instead of
                // stopping the sync.
                trialId.add(trialIdInt)
                logger.logException(e)
                val error = toFailure(e)
                // Falls back to a generic error event when toFailure yields null.
                val event = error?.let { toOutcome(it, false) } ?: AnalyticEvent.errorEvent(e, false)
                logger.track(
                    event.copy(params = event.params + mapOf("trialId" to trialIdInt))
                )

                // Each failure overwrites this, so after the loop it holds only the mapped
                // exception of the last failing trial.
                updatedDate.element = mapException(e)
            }

            // Kept outside the try so a failed trial still advances the step index; with 3 trials
            // the steps report 0, 1 and 2 of 3.
            counter++
        }
    }

    // Never returns: the shared flow does not complete.
    private suspend fun SharedFlow<Int>.collect(bytesTransferred: Ref.IntRef, trialId: List<Int>) {
       collect {
           // Each emitted value is offset by bytesTransferred; the total shown is the size of
           // trialId.
           val progress = bytesTransferred.element + it
           publishState(
               SyncState2.Running(
               state.value.silent, SyncStep2.UploadingFiles(progress, trialId.size)
           ))
       }
    }
}
