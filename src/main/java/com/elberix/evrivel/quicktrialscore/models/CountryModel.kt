/*
 * Holds a country's numeric id, display name and ISO code.
 */
package com.elberix.evrivel.quicktrialscore.models

data class CountryModel(
    val id: Long,
    val name: String,
    val isoCode: String,
)
