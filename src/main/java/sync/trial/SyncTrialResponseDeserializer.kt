/*
 * Chooses which SyncTrialResponse subtype decodes a trial sync response by looking at the JSON
 * content before any decoding. The chosen serializer then decodes that same element.
 */
package sync.trial

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

object SyncTrialResponseDeserializer : JsonContentPolymorphicSerializer<SyncTrialResponse>(
    baseClass = SyncTrialResponse::class
) {
    // A response that carries a "trial" object is decoded as a changed trial.
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<SyncTrialResponse> {
        // Only the presence of the key counts, so "trial": null still selects ChangedTrial;
        // jsonObject throws if the response is not a JSON object.
        return when (element.jsonObject.containsKey("trial")) {
            true -> SyncTrialResponse.ChangedTrial.serializer()
            false -> SyncTrialResponse.UnchangedTrial.serializer()
        }
    }
}
