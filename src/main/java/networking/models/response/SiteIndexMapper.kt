package networking.models.response

import app.models.SiteIndexModel

/**
 * Takes a [SiteIndexDataAPIModel] and maps it to the [SiteIndexModel] class used for the local database.
 */
fun SiteIndexDataAPIModel.toSiteIndex() : SiteIndexModel {
    // Fields are copied across unchanged, so null customer and partner values stay null in the
    // local model.
    return SiteIndexModel(
        id = this.id,
        name = this.name,
        customer = this.customer,
        customerId = this.customerId,
        partner = this.partner,
        partnerId = this.partnerId
    )
}
