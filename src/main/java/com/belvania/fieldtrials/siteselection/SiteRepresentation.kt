/*
 * Holds one selectable site with optional coordinates and partner and customer details, compared
 * by value so that identical sites count as equal.
 */
package com.belvania.fieldtrials.siteselection

import com.belvania.fieldtrials.utils.DoubleUtils

import java.util.Objects

class SiteRepresentation(
    val id: String,
    val name: String,
    val lat: Double?,
    val lng: Double?,
    val partnerId: String?,
    val partnerName: String?,
    val customerId: String?,
    val customerName: String?,
) {
    /**
     * Equal only to another SiteRepresentation whose eight fields all match. Latitude and
     * longitude are compared through DoubleUtils.isEqual, which can receive nulls.
     */
    override fun equals(other: Any?): Boolean {
        val site =
            other as? SiteRepresentation
                ?: return false

        return ((((((id == site.id) &&
            (name == site.name)) &&
            DoubleUtils.isEqual(lat, site.lat)) &&
            DoubleUtils.isEqual(lng, site.lng)) &&
            (partnerId == site.partnerId)) &&
            (partnerName == site.partnerName)) &&
            (customerId == site.customerId) &&
            (customerName == site.customerName)
    }

    override fun hashCode(): Int = Objects.hash(id, name, lat, lng, partnerId, partnerName, customerId, customerName)
}
