package networking.models.response

import app.models.DimensionMetaModel
import com.elberix.evrivel.quicktrialscore.networking.models.response.DimensionMetaResponse

/**
 * A system dimension meta of the tenant response as the dimension meta store keeps it.
 */
fun DimensionMetaResponse.toModel(): DimensionMetaModel = DimensionMetaModel(id, name, slug, isDate)
