package networking.models.response

import app.models.DimensionMetaModel

/**
 * A system dimension meta of the tenant response as the dimension meta store keeps it.
 */
fun DimensionMeta2.toModel(): DimensionMetaModel = DimensionMetaModel(id, name, slug, isDate)
