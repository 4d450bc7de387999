package app.download2

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo
import com.elberix.evrivel.quicktrialscore.networking.models.response.SelectedTenant

/**
 * Convert a list of SelectedTenant.
 * @receiver The ktor [HttpResponse] object
 * @return List of SelectedTenant
 */
@Suppress("UNCHECKED_CAST")
suspend fun HttpResponse.SelectedTenantsListCall(): List<SelectedTenant> =
    call.bodyNullable(typeInfo<List<SelectedTenant>>()) as List<SelectedTenant>
