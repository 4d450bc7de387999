package app.download2

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import networking.models.response.TrialIndexDataAPIModel

/**
 * Convert a list of TrialIndexDataAPIModel.
 * @receiver The ktor [HttpResponse] object
 * @return List of TrialIndexDataAPIModel
 */
@Suppress("UNCHECKED_CAST")
suspend fun HttpResponse.TrialIndexListCall(): List<TrialIndexDataAPIModel> =
    call.bodyNullable(typeInfo<List<TrialIndexDataAPIModel>>()) as List<TrialIndexDataAPIModel>
