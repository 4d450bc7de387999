/*
 * Builds a SiteModel from a synced site API record, taking the site id from dimensionId.
 */
package app.models

import app.syncdata.SyncDataSiteApiModel

fun SyncDataSiteApiModel.toSiteModel(): SiteModel = SiteModel(
	id = this.dimensionId,
	latitude = this.latitude,
	longitude = this.longitude,
	partnerId = this.partnerId?.toInt(),
	customerId = this.customerId?.toInt(),
	countryId = this.countryId?.toInt(),
	sourceSiteId = this.sourceId
)
