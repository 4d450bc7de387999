package networking.models.response

import app.models.EntryDimensionModel

/**
 * A stored dimension of a fact or extra as the sync request sends it: under its internal order
 * in the dataset, with the chosen dimension's id (the reverse of ElementMapper.parseDimensions).
 */
fun EntryDimensionModel.toApiDimension(): ApiDimension = ApiDimension(order, dimensionId)
