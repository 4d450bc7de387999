package networking.models.response

import com.elberix.evrivel.quicktrialscore.networking.models.response.FactDimensionEntryAPIModel
import app.models.EntryDimensionModel

/**
 * A stored dimension of a fact or extra as the sync request sends it: under its internal order
 * in the dataset, with the chosen dimension's id (the reverse of FactDimensionEntryListSerializer.deserializeFromJsonObject).
 */
fun EntryDimensionModel.toApiDimension(): FactDimensionEntryAPIModel = FactDimensionEntryAPIModel(order, dimensionId)
