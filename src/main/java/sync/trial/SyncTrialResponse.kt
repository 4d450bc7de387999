/*
 * Models a trial sync reply as either unchanged or changed, decoded through
 * SyncTrialResponseDeserializer.
 */
package sync.trial

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = SyncTrialResponseDeserializer::class)
sealed class SyncTrialResponse {

    @Serializable
    data class UnchangedTrial(
        @SerialName("saved") val isSaved: Boolean
    ) : SyncTrialResponse()

    /**
     * trial is nullable, so a changed reply may carry no trial.
     */
    @Serializable
    data class ChangedTrial(
        @SerialName("saved") val isSaved: Boolean,
        val trial: TrialAPIModel?
    ) : SyncTrialResponse()
}
