/*
 * Carries one query result row as an immutable value; most fields are nullable, while id, name and
 * isSelectedForSync always hold a value.
 */
package app.trial3

import kotlinx.datetime.LocalDate

data class GetWithSites(
    val id: Int,
    val name: String,
    val cropName: String?,
    val cropId: String?,
    val description: String?,
    val type: String?,
    val scheduledPlantingDate: LocalDate?,
    val version: String?,
    val isSelectedForSync: Boolean,
    val id_: String?,
    val name_: String?,
    val customer: String?,
    val partner: String?,
    val customerId: Int?,
    val partnerId: Int?,
    val trialId: Int?
)
