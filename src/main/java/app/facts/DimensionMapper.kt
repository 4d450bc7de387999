/*
 * Copies a stored Site row into a SiteModel and uses its dimensionId as the model id.
 */
package app.facts

import app.models.SiteModel
import app.trial3.Site

fun Site.toDimension() = SiteModel(
    id = dimensionId,
    latitude = latitude,
    longitude = longitude,
    partnerId = partnerId,
    customerId = customerId,
    countryId = countryId,
    sourceSiteId = sourceSiteId,

    )
