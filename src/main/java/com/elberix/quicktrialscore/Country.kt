/*
 * Immutable country record with an ID, a name and an ISO code; equality compares all three fields.
 */
package com.elberix.quicktrialscore

data class Country(val id: Long, val name: String, val isoCode: String)
