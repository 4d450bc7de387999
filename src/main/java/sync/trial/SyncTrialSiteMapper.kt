/*
 * Converts a decoded site record into the app's SiteModel, copying each value unchanged.
 */
package sync.trial

import app.models.SiteModel

fun SyncTrialSiteAPIModel.toDomainSite(): SiteModel {
    // dimensionId becomes the site id and sourceId becomes sourceSiteId, and null values pass
    // through as null.
    return SiteModel(
        id = dimensionId,
        latitude = latitude,
        longitude = longitude,
        partnerId = partnerId,
        customerId = customerId,
        countryId = countryId,
        sourceSiteId = sourceId
    )
}
