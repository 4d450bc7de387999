/*
 * Chooses the concrete SyncTrialResponse subtype while decoding JSON by looking at the payload's
 * top-level keys, since the JSON carries no type discriminator.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncTrial

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

object SyncTrialResponseSerializer : JsonContentPolymorphicSerializer<SyncTrialResponse>(SyncTrialResponse::class) {
    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<SyncTrialResponse> {
        // An object holding a "trial" key decodes as ChangedTrial and any other object as
        // UnchangedTrial; jsonObject throws when the element is not a JSON object.
        return if ("trial" in element.jsonObject) SyncTrialResponse.ChangedTrial.serializer()
        else SyncTrialResponse.UnchangedTrial.serializer()
    }

}
