/*
 * Supplies, on each call, a serializer for the sealed SyncDataResponse type that picks between its
 * two response subclasses.
 */
package com.elberix.evrivel.quicktrialscore.networking.models.response.syncData

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

// Builds the polymorphic serializer for the sealed SyncDataResponse hierarchy.
internal object SyncDataResponseSerializerFactory : () -> KSerializer<Any> {
    /**
     * The subclass array and the serializer array are matched by index, so a new subclass needs an
     * entry at the same position in both. The result is cast to KSerializer<Any> without any
     * check.
     */
    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): KSerializer<Any> = SealedClassSerializer(
        "com.elberix.evrivel.quicktrialscore.networking.models.response.syncData.SyncDataResponse",
        SyncDataResponse::class,
        arrayOf(
            SyncDataResponse.SyncDataWithSyncBackResponse::class,
            SyncDataResponse.SyncDataWithoutSyncBackResponse::class
        ),
        arrayOf(
            SyncDataResponse.SyncDataWithSyncBackResponse.serializer(),
            SyncDataResponse.SyncDataWithoutSyncBackResponse.serializer()
        )
    ) as KSerializer<Any>
}
