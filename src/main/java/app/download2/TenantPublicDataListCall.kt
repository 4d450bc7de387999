package app.download2

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import com.elberix.evrivel.quicktrialscore.networking.models.response.TenantPublicData

/**
 * Convert a list of TenantPublicData.
 * @receiver The ktor [HttpResponse] object
 * @return List of TenantPublicData
 */
@Suppress("UNCHECKED_CAST")
suspend fun HttpResponse.TenantPublicDataListCall(): List<TenantPublicData> =
    call.bodyNullable(typeInfo<List<TenantPublicData>>()) as List<TenantPublicData>
