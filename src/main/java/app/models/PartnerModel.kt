/*
 * Immutable partner record with an integer id and a name, typed as a Model.
 */
package app.models


data class PartnerModel(
        val id: Int,
        val name: String
) : Model
