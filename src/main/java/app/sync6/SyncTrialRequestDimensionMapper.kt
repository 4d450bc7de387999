/*
 * Builds the sync-trial request form of a DimensionModel, filling location and ownership fields
 * from its linked site.
 */
package app.sync6

import com.elberix.evrivel.quicktrialscore.networking.models.request.syncTrial.SyncTrialRequestDimensionAPIModel
import app.models.DimensionModel
import app.models.SiteModel

/**
 * A null site leaves all six site-derived fields null.
 */
fun DimensionModel.toDimensionModel(
    ddmIds: List<Int>?,
    mmIds: List<Int>?,
    site: SiteModel?
): SyncTrialRequestDimensionAPIModel {
    // Arguments are positional, so their order must track the constructor; null id lists become
    // empty, and ids [3, 7] become ["3", "7"].
    return SyncTrialRequestDimensionAPIModel(
        id,
        name,
        dimensionMetaId,
        anonymizedCode,
        ddmIds?.map { it.toString() } ?: emptyList(),
        mmIds?.map { it.toString() } ?: emptyList(),
        site?.customerId?.toString(), // Add customerID of dimension - linked site
        site?.partnerId?.toString(),// Add partnerID of dimension - linked site
        site?.countryId,
        site?.sourceSiteId,
        site?.latitude,
        site?.longitude,
    )
}
