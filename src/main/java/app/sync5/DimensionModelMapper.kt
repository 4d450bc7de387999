/*
 * Converts a DimensionModel, two optional lists of integer ids and an optional site into the
 * request model for one dimension in sync data.
 */
package app.sync5

import app.models.DimensionModel
import app.models.SiteModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.syncData.SyncDataRequestDimensionAPIModel

/**
 * A null id list becomes an empty list, and ids become decimal strings, so listOf(3, 12) gives
 * ["3", "12"]; a null site leaves every site-derived field null.
 */
fun DimensionModel.toModel(
    addToDdms: List<Int>?,
    addToMms: List<Int>?,
    site: SiteModel?
) =
    SyncDataRequestDimensionAPIModel(
        id = this.id,
        name = this.name,
        dimensionMetaId = this.dimensionMetaId,
        anonymizedCode = this.anonymizedCode,
        addToDdms = addToDdms?.map { it.toString() } ?: emptyList(),
        addToMms = addToMms?.map { it.toString() } ?: emptyList(),
        customerId = site?.customerId?.toString(),
        partnerId = site?.partnerId?.toString(),
        countryId = site?.countryId,
        sourceId = site?.sourceSiteId,
        latitude = site?.latitude,
        longitude = site?.longitude
    )
